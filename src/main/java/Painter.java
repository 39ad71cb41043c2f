import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The drawing layer and the image cache. Scenes queue commands in map coordinates with a depth
 * (the last argument of every queue call); MainCanvas.flushSprites sorts the queue by depth,
 * calls render once per command and empties it. Only drawRegion(Graphics, ...) draws at once.
 */
public final class Painter {
    // Command kinds kept in cmdKind.
    static final byte KIND_ROUND_RECT = 0;
    static final byte KIND_RECT = 1;
    static final byte KIND_ARC = 2;
    static final byte KIND_IMAGE = 3;
    static final byte KIND_TEXT = 4;
    static final byte KIND_OUTLINED_TEXT = 5;
    static final byte KIND_WHOLE_IMAGE = 6;

    /** Commands beyond this many in one frame are dropped. */
    static final int QUEUE_MAX = 1024;

    // Read and reordered by MainCanvas.sortSprites and flushSprites, which also reset queueSize.
    static int queueSize;
    static int[] queueOrder = new int[QUEUE_MAX];
    static int[] queueDepth = new int[QUEUE_MAX];

    // One slot per queued command.
    static byte[] cmdKind = new byte[QUEUE_MAX];
    static int[] cmdId = new int[QUEUE_MAX];
    static int[] cmdX = new int[QUEUE_MAX];
    static int[] cmdY = new int[QUEUE_MAX];
    static int[] cmdSx = new int[QUEUE_MAX];
    static int[] cmdSy = new int[QUEUE_MAX];
    static int[] cmdW = new int[QUEUE_MAX];
    static int[] cmdH = new int[QUEUE_MAX];
    static int[] cmdAnchor = new int[QUEUE_MAX];
    static int[] cmdColor = new int[QUEUE_MAX];
    static int[] cmdColor2 = new int[QUEUE_MAX];
    static byte[] cmdTrans = new byte[QUEUE_MAX];
    static boolean[] cmdFill = new boolean[QUEUE_MAX];
    static String[] cmdText = new String[QUEUE_MAX];

    // The game's transform bytes 0 none, 1 mirror, 2 flip, 3 both, as MIDP transforms.
    static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
    };
    // Map tile rotations are quarter turns.
    static final int[] ROTATIONS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270
    };

    // Named images: "s<n>" NPC sprites, "f<n>" battle units, "eft<n>" effects, "head<n>"
    // portraits. Tile sets take ids slot * 300 + i (slots 1 and 2, up to 64 tiles each).
    static final int SPRITE_BASE = 1000, SPRITE_COUNT = 128;
    static final int FIGHTER_BASE = 1200, FIGHTER_COUNT = 128;
    static final int EFFECT_BASE = 1400, EFFECT_COUNT = 36;
    static final int HEAD_BASE = 1600, HEAD_COUNT = 6;
    static final int IMAGE_COUNT = HEAD_BASE + HEAD_COUNT;

    /**
     * The name of each image id, or null for a numbered image. Image id loads
     * "/img/<name>.png", or "/img/<id>.png" when it has no name.
     */
    static String[] spriteNames = new String[IMAGE_COUNT];
    static Image[] images = new Image[IMAGE_COUNT];
    // Stands in for an image whose file is missing; large enough for any cell a byte can address.
    static Image blankImage;

    static {
        for (int i = 0; i < SPRITE_COUNT; i++)
            spriteNames[SPRITE_BASE + i] = "s" + i;
        for (int i = 0; i < FIGHTER_COUNT; i++)
            spriteNames[FIGHTER_BASE + i] = "f" + i;
        for (int i = 0; i < EFFECT_COUNT; i++)
            spriteNames[EFFECT_BASE + i] = "eft" + i;
        for (int i = 0; i < HEAD_COUNT; i++)
            spriteNames[HEAD_BASE + i] = "head" + i;
    }

    /** Returns image id, loading and keeping it on first use. Never null. */
    public static Image getImage(int id) {
        if (id < 0 || id >= IMAGE_COUNT)
            return blank();
        if (images[id] == null) {
            String name = spriteNames[id] != null ? spriteNames[id] : String.valueOf(id);
            try {
                images[id] = Image.createImage("/img/" + name + ".png");
            } catch (Exception e) {
                System.out.println("image error:" + name);
                images[id] = blank();
            }
        }
        return images[id];
    }

    static Image blank() {
        if (blankImage == null)
            blankImage = Image.createRGBImage(new int[256 * 256], 256, 256, true);
        return blankImage;
    }

    /** Drops one cached image; the next use loads it again. */
    public static void releaseImage(int id) {
        if (id >= 0 && id < IMAGE_COUNT)
            images[id] = null;
    }

    /** Drops every cached image except the ids in keep; an empty array drops all. */
    public static void releaseImages(int[] keep) {
        for (int i = 0; i < IMAGE_COUNT; i++) {
            boolean kept = false;
            for (int k = 0; k < keep.length; k++) {
                if (keep[k] == i)
                    kept = true;
            }
            if (!kept)
                images[i] = null;
        }
    }

    /**
     * Binds a map palette's tile names to image ids slot * 300 + i, so tile i of the layer loads
     * "/img/<names[i]>.png". Images of the previous map in that range are dropped.
     */
    public static void loadTileNames(String[] names, int slot) {
        if (names == null)
            return;
        for (int i = 0; i < 64; i++) {
            spriteNames[slot * 300 + i] = i < names.length ? names[i] : null;
            images[slot * 300 + i] = null;
        }
    }

    /** Reserves the next queue slot at the given depth, or returns -1 when the queue is full. */
    static int add(byte kind, int x, int y, int anchor, int layer) {
        int n = queueSize;
        if (n >= QUEUE_MAX)
            return -1;
        queueOrder[n] = n;
        queueDepth[n] = layer;
        cmdKind[n] = kind;
        cmdX[n] = x;
        cmdY[n] = y;
        cmdAnchor[n] = anchor;
        queueSize++;
        return n;
    }

    /** Queues a whole image. */
    public static void queueImage(int id, int x, int y, int anchor, byte t, int layer) {
        int n = add(KIND_WHOLE_IMAGE, x, y, anchor, layer);
        if (n < 0)
            return;
        cmdId[n] = id;
        cmdTrans[n] = t;
    }

    /** Queues the region (sx, sy, w, h) of an image. */
    public static void queueImageRegion(int id, int x, int y, int sx, int sy, int w, int h,
            int anchor, byte t, int layer) {
        int n = add(KIND_IMAGE, x, y, anchor, layer);
        if (n < 0)
            return;
        cmdId[n] = id;
        cmdSx[n] = sx;
        cmdSy[n] = sy;
        cmdW[n] = w;
        cmdH[n] = h;
        cmdTrans[n] = t;
    }

    /** Queues the region rect {sx, sy, w, h} of an image. */
    public static void queueImageRect(int id, int x, int y, byte[] rect, int anchor, byte t, int layer) {
        queueImageRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, t, layer);
    }

    /**
     * Queues a frame built of several cells. Each frame in layouts is a run of five-value entries
     * {cell, x, y, xMirrored, transform}: the cell {sx, sy, w, h} from cells goes top-left at
     * (x + entry x, y + entry y). Mirrored frames use xMirrored and mirror every part. The x
     * fields are unsigned.
     */
    public static void drawSpritePalette(int id, byte[][] layouts, byte[][] cells, int x, int y,
            int frame, boolean mirror, int layer) {
        byte[] parts = layouts[frame];
        for (int i = 0; i + 4 < parts.length; i += 5)
            queuePart(id, cells[parts[i]], x + ((mirror ? parts[i + 3] : parts[i + 1]) & 0xFF),
                    y + parts[i + 2], parts[i + 4], mirror, layer);
    }

    /** The same for a frame table held in shorts (SpriteData.sheetMapB). */
    public static void drawSpritePalette(int id, short[][] layouts, byte[][] cells, int x, int y,
            int frame, boolean mirror, int layer) {
        short[] parts = layouts[frame];
        for (int i = 0; i + 4 < parts.length; i += 5)
            queuePart(id, cells[parts[i]], x + (mirror ? parts[i + 3] : parts[i + 1]),
                    y + parts[i + 2], parts[i + 4], mirror, layer);
    }

    static void queuePart(int id, byte[] cell, int x, int y, int t, boolean mirror, int layer) {
        t = (t & 3) ^ (mirror ? 1 : 0);
        queueImageRegion(id, x, y, cell[0], cell[1], cell[2], cell[3], Graphics.TOP | Graphics.LEFT,
                (byte) t, layer);
    }

    /** Queues a filled or outlined rectangle. kind is the callers' rect tag (1). */
    public static void queueRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor,
            int color, int layer) {
        queueShape(KIND_RECT, x, y, w, h, 0, 0, fill, anchor, color, layer);
    }

    /** Queues a round rectangle. kind is the callers' tag (0). */
    public static void queueRoundRect(byte kind, int x, int y, int w, int h, int arcW, int arcH,
            boolean fill, int anchor, int color, int layer) {
        queueShape(KIND_ROUND_RECT, x, y, w, h, arcW, arcH, fill, anchor, color, layer);
    }

    /** Queues an arc or a full ring. kind is the callers' tag (2). */
    public static void drawRing(byte kind, int x, int y, int w, int h, int startAngle, int arcAngle,
            boolean fill, int anchor, int color, int layer) {
        queueShape(KIND_ARC, x, y, w, h, startAngle, arcAngle, fill, anchor, color, layer);
    }

    static void queueShape(byte kind, int x, int y, int w, int h, int a, int b, boolean fill,
            int anchor, int color, int layer) {
        int n = add(kind, x, y, anchor, layer);
        if (n < 0)
            return;
        cmdW[n] = w;
        cmdH[n] = h;
        cmdSx[n] = a;
        cmdSy[n] = b;
        cmdFill[n] = fill;
        cmdColor[n] = color;
    }

    /** Queues a string in the current font. kind is the callers' text tag (4). */
    public static void queueText(byte kind, String text, int x, int y, int anchor, int color, int layer) {
        int n = add(KIND_TEXT, x, y, anchor, layer);
        if (n < 0)
            return;
        cmdText[n] = text;
        cmdColor[n] = color;
    }

    /** Queues a string in color with a one-pixel outline in outline. */
    public static void queueOutlinedText(byte kind, String text, int x, int y, int anchor,
            int outline, int color, int layer) {
        int n = add(KIND_OUTLINED_TEXT, x, y, anchor, layer);
        if (n < 0)
            return;
        cmdText[n] = text;
        cmdColor[n] = color;
        cmdColor2[n] = outline;
    }

    /**
     * Queues a number drawn from a digit strip, digit d being the region (d * glyphW, 0, glyphW,
     * glyphH). y is the bottom edge. align 1 puts the last digit's left edge at x and grows left;
     * align 3 puts the first digit's left edge at x and grows right. gap is the space between
     * digits. A negative value is drawn without its sign.
     */
    public static void queueNumber(int value, int imageId, int x, int y, int glyphW, int glyphH,
            int gap, int align, int layer) {
        if (value < 0)
            value = -value;
        int count = glyphCount(value);
        int left = align == 1 ? x - (count - 1) * (glyphW + gap) : x;
        for (int i = count - 1; i >= 0; i--) {
            int d = value % 10;
            value /= 10;
            queueImageRegion(imageId, left + i * (glyphW + gap), y, d * glyphW, 0, glyphW, glyphH,
                    Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
        }
    }

    /** The number of decimal digits of value, at least 1. */
    public static int glyphCount(int value) {
        if (value < 0)
            value = -value;
        int count = 1;
        while (value >= 10) {
            value /= 10;
            count++;
        }
        return count;
    }

    /** Draws queued command index at once, relative to the camera. */
    public static void render(Graphics g, int index) {
        int x = cmdX[index] - MapScreen.cameraX;
        int y = cmdY[index] - MapScreen.cameraY;
        int anchor = cmdAnchor[index];
        int w = cmdW[index];
        int h = cmdH[index];
        try {
            switch (cmdKind[index]) {
            case KIND_WHOLE_IMAGE:
                Image img = getImage(cmdId[index]);
                w = img.getWidth();
                h = img.getHeight();
                if ((cmdTrans[index] & 3) == 0)
                    g.drawImage(img, anchorX(x, w, anchor), anchorY(y, h, anchor), Graphics.TOP | Graphics.LEFT);
                else
                    g.drawRegion(img, 0, 0, w, h, TRANSFORMS[cmdTrans[index] & 3],
                            anchorX(x, w, anchor), anchorY(y, h, anchor), Graphics.TOP | Graphics.LEFT);
                break;
            case KIND_IMAGE:
                // Empty or negative regions (a bar at zero or below) draw nothing.
                if (w > 0 && h > 0)
                    g.drawRegion(getImage(cmdId[index]), cmdSx[index], cmdSy[index], w, h,
                            TRANSFORMS[cmdTrans[index] & 3], anchorX(x, w, anchor),
                            anchorY(y, h, anchor), Graphics.TOP | Graphics.LEFT);
                break;
            case KIND_RECT:
            case KIND_ROUND_RECT:
            case KIND_ARC:
                if (w <= 0 || h <= 0)
                    break;
                g.setColor(cmdColor[index]);
                x = anchorX(x, w, anchor);
                y = anchorY(y, h, anchor);
                int a = cmdSx[index];
                int b = cmdSy[index];
                if (cmdKind[index] == KIND_RECT) {
                    if (cmdFill[index])
                        g.fillRect(x, y, w, h);
                    else
                        g.drawRect(x, y, w, h);
                } else if (cmdKind[index] == KIND_ROUND_RECT) {
                    if (cmdFill[index])
                        g.fillRoundRect(x, y, w, h, a, b);
                    else
                        g.drawRoundRect(x, y, w, h, a, b);
                } else {
                    if (cmdFill[index])
                        g.fillArc(x, y, w, h, a, b);
                    else
                        g.drawArc(x, y, w, h, a, b);
                }
                break;
            case KIND_TEXT:
                g.setColor(cmdColor[index]);
                g.drawString(cmdText[index], x, y, anchor);
                break;
            case KIND_OUTLINED_TEXT:
                g.setColor(cmdColor2[index]);
                g.drawString(cmdText[index], x - 1, y, anchor);
                g.drawString(cmdText[index], x + 1, y, anchor);
                g.drawString(cmdText[index], x, y - 1, anchor);
                g.drawString(cmdText[index], x, y + 1, anchor);
                g.setColor(cmdColor[index]);
                g.drawString(cmdText[index], x, y, anchor);
                break;
            }
        } catch (RuntimeException e) {
            // One bad command must not stop the frame before MainCanvas empties the queue.
            System.out.println("draw error:" + cmdKind[index] + " " + cmdId[index]);
        }
        cmdText[index] = null;
    }

    // Left and top edges of a w x h box placed at (x, y) with a MIDP anchor.
    static int anchorX(int x, int w, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0)
            return x - w;
        if ((anchor & Graphics.HCENTER) != 0)
            return x - w / 2;
        return x;
    }

    static int anchorY(int y, int h, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0)
            return y - h;
        if ((anchor & Graphics.VCENTER) != 0)
            return y - h / 2;
        return y;
    }

    /**
     * Draws the region of an image into g at once, in g's own coordinates; used for map tiles.
     * rotation is a count of quarter turns.
     */
    public static void drawRegion(Graphics g, int id, int x, int y, int sx, int sy, int w, int h,
            int anchor, int rotation) {
        g.drawRegion(getImage(id), sx, sy, w, h, ROTATIONS[rotation & 3], x, y, anchor);
    }

    /** True with a chance of percent in 100. */
    public static boolean chance(int percent) {
        return GameScreen.randomUpTo(99) < percent;
    }

    /**
     * Whether box 1 overlaps box 2. A box's y is its bottom edge and it grows up by its height,
     * so a point (w1 = h1 = 0) overlaps when it lies strictly inside box 2.
     */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x1 + w1 > x2 && y1 - h1 < y2 && y1 > y2 - h2;
    }

    /** Whether a tile with this palette value can be walked on: no bit of mask is set. */
    public static boolean isPassable(int value, int mask) {
        return (value & mask) == 0;
    }
}
