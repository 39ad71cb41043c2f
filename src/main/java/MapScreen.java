/*
 * Loads one map scene and draws it: parseConfig reads key/value lines from SceneLoader.sceneLines,
 * then load() reads two tile layers, an event table, scene-object and checkpoint tables, and a
 * fixed overlay list chosen by mapId. Tile graphics are painted into an off-screen image that
 * wraps around like a ring, so drawMapView repaints only the tile columns and rows that scrolling
 * newly exposes, then copies the visible part to the screen in up to four pieces. Events, scene
 * objects, checkpoints, overlays and hint text are queued to Painter each frame through drawAll.
 * The camera position, tile layers and several tables are static and shared by every instance.
 * followTarget eases the camera toward a point and, when a listener is waiting, tells its
 * EventScript to jump to a tag once the camera arrives.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen
{
    /**
     * Screen size in pixels, set by the constructor and shared by all instances; drawMapView,
     * clampX, clampY and drawTileRow all read it.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Tile size in pixels; createMapImage sets both to 16, and each loadTileMap call later
     * overwrites them with the values in its file header.
     */
    static byte tileWidth;
    static byte tileHeight;
    /**
     * Map size in tiles: index 0 is the column count and index 1 the row count. Both are read
     * unsigned from each layer file, so values up to 255 are possible, and each loadTileMap call
     * replaces the previous header.
     */
    static int[] mapTiles = new int[2];
    /**
     * Per layer, the passability value for each tile index; isWalkable looks up
     * tileValues[layer][tile & 0x3F].
     */
    short[][] tileValues = new short[2][];
    int spawnX;
    int spawnY;
    /**
     * Per layer, the label string for each tile index, handed to Painter.loadTileNames after that
     * layer loads.
     */
    String[][] tileLabels = new String[2][];
    // 摄像机当前位置，通过 setCamera() 设置
    static int cameraX;
    static int cameraY;
    /**
     * The two tile grids, stored column by column, so a cell's byte sits at column * rows + row
     * (see tileAt). Layer 1 comes from the 'a' file and is drawn first; layer 0 comes from the 'b'
     * file and is drawn over it.
     */
    static byte[][] tileLayers = new byte[2][];

    /**
     * Static, so an assignment in any constructor changes the loader that every instance uses; it
     * supplies readShortTable for the event, scene-object and checkpoint tables.
     */
    static GameScreen loader;
    /**
     * Raw event rows from /data/<dat>.bin; activeEvents holds independent copies of these rows.
     */
    public static short[][] eventData;

    byte mapId;
    String mapName; // 当前地图名称，由 parseConfig 设置
    String dataName; // 当前地图数据文件名
    int bgmId;
    byte[] enemyIds; // 遭遇的敌人ID数组，由 parseConfig 设置, 可为 null
    int enemyLevel; // 遭遇战敌人等级, 由 parseConfig 设置
    short battleBgId;
    int openEffect;
    int closeEffect;

    /**
     * Splits each line on spaces; the first token is the key and the second is its value, and keys
     * not listed here are ignored. A recognised key needs a second token, or parts[1] throws. For
     * 'enemys 3,5,7' the value is split on commas and enemyIds becomes {3, 5, 7}, while the value
     * 'null' sets it to null. id and the enemy ids are cast to byte and battleBg to short, so
     * larger numbers wrap.
     */
    private void parseConfig(String[] lines)
    {
        for (int i = 0; i < lines.length; i++)
        {
            String[] parts = EventScript.splitTrimmed(lines[i], " ");
            if (parts[0].equals("id"))
            {
                mapId = (byte)EventScript.parseInt(parts[1]);
            }
            else
            if (parts[0].equals("name"))
            {
                mapName = parts[1];
            }
            else
            if (parts[0].equals("dat"))
            {
                dataName = parts[1];
            }
            else
            if (parts[0].equals("BGM"))
            {
                bgmId = EventScript.parseInt(parts[1]);
            }
            else
            if (parts[0].equals("enemys"))
            {
                if (!parts[1].equals("null"))
                {
                    String[] ids = EventScript.splitTrimmed(parts[1], ",");
                    enemyIds = new byte[ids.length];
                    for (int idx = 0; idx < enemyIds.length; idx++)
                    {
                        enemyIds[idx] = (byte)EventScript.parseInt(ids[idx]);
                    }
                }
                else
                {
                    enemyIds = null;
                }
            }
            else
            if (parts[0].equals("battleBg"))
            {
                battleBgId = (short)EventScript.parseInt(parts[1]);
            }
            else
            if (parts[0].equals("openEffect"))
            {
                openEffect = EventScript.parseInt(parts[1]);
            }
            else
            if (parts[0].equals("closeEffect"))
            {
                closeEffect = EventScript.parseInt(parts[1]);
            }
            else
            if (parts[0].equals("enemyLevel"))
            {
                enemyLevel = EventScript.parseInt(parts[1]);
            }
        }
    }

    /**
     * Stores the screen size in the static fields and puts the camera at the origin; no map exists
     * until load() is called.
     */
    public MapScreen(GameScreen loader, int screenWidth, int screenHeight)
    {
        MapScreen.screenWidth = screenWidth;
        MapScreen.screenHeight = screenHeight;
        setCamera(0, 0);
        this.loader = loader;
    }

    public static void setCamera(int x, int y)
    {
        cameraX = x;
        cameraY = y;
    }

    public static final byte MODE_IDLE = 0;
    public static final byte MODE_ACTIVE = 1;
    public static final byte MODE_DONE = 2;
    public static final byte MODE_HIDDEN = 3;
    public static final byte DIR_DOWN = 0;
    public static final byte DIR_LEFT = 1;
    public static final byte DIR_RIGHT = 2;
    public static final byte DIR_UP = 3;
    public static final byte DIR_FRAME4 = 4;
    public static final byte DIR_FRAME5 = 5;
    // per-type config: {typeCode(short), sprite(short), spriteDrawOffX, spriteDrawOffY, hitW, hitH}
    final short[][] TILE_TABLE = {
            {0, 83, 0, 0, 32, 48},
            {1, 84, 1, 0, 32, 48},
            {2, 87, -8, 0, 0, 0},
            {3, 88, 0, 0, 48, 32},
            {4, 88, 0, 0, 48, 32},
            {5, 89, 7, -6, 0, 0},
            {6, 90, 7, -6, 0, 0},
            {7, 91, 6, -7, 0, 0},
            {8, 92, 6, -7, 0, 0},
            {9, 94, 0, 0, 48, 80},
            {10, 95, 0, 0, 32, 16},
            {11, 96, 0, 0, 48, 16},
            {12, 97, 0, 0, 16, 16},
            {13, 98, 0, 0, 32, 32},
            {14, 100, 3, -2, 32, 32},
            {15, 101, 0, -7, 0, 0},
            {16, 102, 2, 0, 16, 16},
            {17, 103, 0, 0, 48, 16},
            {18, 104, 0, 0, 112, 16},
            {19, 108, 0, 0, 0, 0},
            {20, 109, -23, 0, 0, 0},
            {21, 110, -2, 0, 0, 0},
            {22, 111, -2, 0, 0, 0},
            {23, 112, -2, 0, 0, 0},
            {24, 113, -5, 0, 16, 16},
            {25, 115, 0, 0, 0, 0},
            {26, 116, 0, 0, 0, 0},
            {27, 117, 1, 0, 0, 0},
            {28, 123, -2, 23, 16, 16},
            {29, 124, -2, 0, 16, 16},
            {30, 105, 0, 0, 64, 32},
            {31, 126, 0, 0, 64, 48},
            {32, 127, 0, 9, 0, 0},
            {33, 128, 0, 9, 0, 0},
            {34, 129, 0, 11, 0, 0},
            {35, 131, -9, 0, 16, 16},
            {36, 132, 0, 0, 16, 16},
            {37, 118, 0, 0, 32, 64},
            {38, 118, 0, 0, 32, 16},
            {39, 119, 0, 0, 16, 176},
            {40, 120, 0, 0, 16, 16},
            {41, 121, 0, 6, 0, 0},
            {42, 122, 0, 0, 16, 64},
            {43, 122, 5, 0, 16, 64},
            {44, 82, 14, 0, 128, 16},
    };

    /**
     * Copy of the event rows currently on the map. Column 0 is the event type looked up in
     * TILE_TABLE, columns 1 and 2 are the world position (its y is the bottom edge used by
     * hitEvent), and column 3 is the flip byte passed to Painter.
     */
    static short[][] activeEvents;



    public static final byte KIND_PLAIN = 0;
    public static final byte KIND_DOOR = 1;
    public static final byte KIND_CHEST = 2;
    /**
     * Pixels the camera moves per followTarget call on each axis while it is farther than this
     * from its goal.
     */
    public static byte SCROLL_SPEED = 10;
    /**
     * Where the followed target should appear on screen. load() sets half the width, and half the
     * height plus 20, and the camera goal is the target minus this offset.
     */
    int offsetX;
    int offsetY;

    /**
     * Set outside this class; while it is true, followTarget calls notifyDone once the camera
     * reaches the target, then clears it.
     */
    static boolean followPending;
    /**
     * EventScript and tag to resume when a camera move finishes; notifyDone uses them once and
     * then clears both.
     */
    EventScript listener;
    String listenerTag;

    /**
     * Ring-buffer image of tiles. World tile (x, y) always lands at pixel (x*tileWidth mod
     * mapWidthPx, y*tileHeight mod mapHeightPx), so scrolling only needs the newly exposed tiles
     * redrawn.
     */
    Image mapImage;
    int mapWidthPx;
    int mapHeightPx;

    /**
     * When true, the next drawMapView repaints the whole visible tile range; createMapImage sets
     * it.
     */
    boolean needsRedraw;
    /**
     * Inclusive tile range currently painted into mapImage, compared with the new range in
     * drawMapView to find which columns and rows still need painting.
     */
    int cachedStartX;
    int cachedStartY;
    int cachedEndX;
    int cachedEndY;

    public static final byte ACT_NONE = 0;
    public static final byte ACT_ONE = 1;
    public static final byte ACT_TWO = 2;
    public static final byte ACT_THREE = 3;
    public static final byte ACT_FOUR = 4;
    public static final byte ACT_FIVE = 5;
    public static final byte STATE_OFF = 0;
    public static final byte STATE_ON = 1;
    public static final byte STATE_LOCKED = 2;

    //0:类型   1:x坐标   2:y坐标   4:状态   5:触发
    static short[][] sceneObjects;
    /**
     * Rows from /data/ck<mapId>.bin. Columns 1 and 2 are the position, column 4 is the direction
     * read by drawCheckpoints, and a non-zero column 0 shifts directions 0 and 2 by 8 px.
     */
    short[][] checkpoints;
    /**
     * Six 16x16 source rectangles {x, y, w, h}, laid out as two rows of three frames in a 48x32
     * image; drawCheckpoints picks entry 0-2 or 3-5 from the frame counter.
     */
    byte[][] frameRects = {
            {0, 0, 16, 16},
            {16, 0, 16, 16},
            {32, 0, 16, 16},
            {0, 16, 16, 16},
            {16, 16, 16, 16},
            {32, 16, 16, 16},
    };
    /**
     * Per-map decorations built by setupOverlays; each row is {x, y, type, visible, direction}.
     */
    static short[][] overlays;

    /**
     * Reads /data/<name>.bin and rebuilds activeEvents with a freshly allocated copy of each row,
     * so later edits to activeEvents leave eventData unchanged. If the table is null, activeEvents
     * is not touched; load() clears it beforehand.
     */
    void loadEvents(String name)
    {
        String eventName = "/data/" + name + ".bin";
        eventData = loader.readShortTable(eventName);
        Vector rowList = new Vector();
        if (eventData != null)
        {
            for (int i = 0; i < eventData.length; i++)
            {
                rowList.addElement(eventData[i]);
            }
            activeEvents = new short[rowList.size()][];
            for (int i = 0; i < activeEvents.length; i++)
            {
                short row[] = (short[]) rowList.elementAt(i);
                activeEvents[i] = new short[row.length];
                System.arraycopy(row, 0, activeEvents[i], 0, row.length);
            }
        }
    }

    /**
     * Loads the 'b' file into layer 0 and the 'a' file into layer 1. Each layer's labels go to
     * Painter only after its file is read, because loadTileNames receives the array that
     * loadTileMap has just created.
     */
    void loadMapLayers()
    {
        loadTileMap("/map/" + dataName + "b.dat", 0);
        Painter.loadTileNames(tileLabels[0], 1);
        loadTileMap("/map/" + dataName + "a.dat", 1);
        Painter.loadTileNames(tileLabels[1], 2);
    }

    //地图初始化
    public void load()
    {
        // clearTiles and createMapImage run before parseConfig, so the image is sized with a tile
        // size of 16; loadMapLayers later overwrites tileWidth and tileHeight from the file
        // headers.
        clearTiles();
        createMapImage();
        // Event state is cleared first, so a map without an event file shows none of the previous
        // map's events.
        eventData = null;
        activeEvents = null;
        offsetX = screenWidth / 2;
        offsetY = screenHeight / 2 + 20;
        // parseConfig assigns enemyIds only when an 'enemys' line is present, so it is reset here.
        // bgmId, battleBgId and the effect fields are not reset and keep their earlier values if
        // their keys are missing.
        enemyIds = null;

        // Must run before the loads below, because they read dataName and mapId, which parseConfig
        // sets.
        parseConfig(SceneLoader.sceneLines);
        loadMapLayers();
        loadEvents(dataName);
        loadSceneObjects(mapId);
        loadCheckpoints(mapId);
        setupOverlays();
    }

    /**
     * Fills a fixed 240x320 black rectangle at the camera position, whatever screenWidth and
     * screenHeight are.
     */
    public void drawBackdrop(Graphics g)
    {
        g.setColor(0);
        g.fillRect(cameraX, cameraY, 240, 320);
    }

    /**
     * Draws the tile map for the current camera first, then queues the sprites through drawAll.
     */
    public void render(Graphics g)
    {
        drawMapView(g, cameraX, cameraY);
        drawAll();
    }

    /**
     * Only queues sprites with Painter; the order of calls here is the order in which each group
     * is queued.
     */
    public void drawAll()
    {
        drawEventSprites();
        drawSceneObjects();
        drawCheckpoints();
        drawSpecialSprites();
        drawOverlays();
        drawTitleHint();
    }

    /**
     * For each active event, looks up its TILE_TABLE row and draws the sprite at the event
     * position plus the row's draw offset; events of unknown type are skipped. Most cases pass
     * worldY + 30 as Painter's last argument, while types 0, 1 and 27 pass 30 and types 32-34 and
     * 41 pass 4800.
     */
    public void drawEventSprites()
    {
        if (activeEvents == null) {
            return;
        }
        //遍历地图上的事件
        for (int i = 0; i < activeEvents.length; i++)
        {
            short eventId = activeEvents[i][0];
            short worldX = activeEvents[i][1];
            short worldY = activeEvents[i][2];
            byte flip = (byte) activeEvents[i][3];
            int idx = findEventIndex(eventId);
            if (idx == -1) continue;
            short offX = TILE_TABLE[idx][2];
            short offY = TILE_TABLE[idx][3];
            short spriteId = TILE_TABLE[idx][1];
            switch (idx)
            {
                // Type 18 is built from image 103 plus two regions of its own sprite: a 64x48
                // lower part at the position, and a 45x11 strip from source y 48 placed 64 px
                // right and 13 px up.
                case 18: // 3-part sprite
                    Painter.queueImage(103, worldX + offX+64, worldY + offY-3, 36, flip, worldY + 30); //柜子顶
                    Painter.queueImageRegion(spriteId, worldX + offX, worldY + offY, 0, 0, 64, 48, 36, flip, worldY + 30); //柜子下半部
                    Painter.queueImageRegion(spriteId, worldX + offX+64, worldY + offY-13, 0, 48, 45, 11, 36, flip, worldY + 30); //顶的外沿部分
                    break;
                case 27:
                case 0:
                case 1:
                    Painter.queueImage(spriteId, worldX + offX, worldY + offY, 36, flip, 30);
                    break;
                // Source x steps through three 15-px frames; frameCounter 7 gives 7 % 3 = 1, so x
                // = 15.
                case 12: // 3-frame animated
                    Painter.queueImageRegion(spriteId, worldX + offX, worldY + offY,
                            (MainCanvas.frameCounter % 3) * 15, 0, 15, 36, 36, flip, worldY + 30);
                    break;
                case 41:
                case 32:
                case 33:
                case 34:
                    Painter.queueImage(spriteId, worldX + offX, worldY + offY, 36, flip, 4800);
                    break;
                // Draws source rows 32-47 sixteen pixels above the position and source rows 16-31
                // at the position.
                case 3: // 2-part
                    Painter.queueImageRegion(spriteId, worldX + offX, worldY + offY-16, 0, 32, 48, 16,36, flip, worldY + 30);
                    Painter.queueImageRegion(spriteId, worldX + offX, worldY + offY, 0, 16, 48, 16,36, flip, worldY + 30);
                    break;
                case 4:
                    Painter.queueImageRegion(spriteId, worldX + offX, worldY + offY, 0, 0, 48, 32,36, flip, worldY + 30);
                    break;
                default:
                    Painter.queueImage(spriteId, worldX + offX, worldY + offY, 36, flip, worldY + 30);
                    break;
            }
        }
    }

    /**
     * Linear search on column 0 of TILE_TABLE. Each row's column 0 equals its own index, so this
     * returns eventId for 0-44 and -1 for any other value.
     */
    int findEventIndex(int eventId)
    {
        for (int i = 0; i < TILE_TABLE.length; i++)
        {
            if (TILE_TABLE[i][0] == eventId)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the activeEvents index of the first event whose hit box contains the point, or -1.
     * The box spans hw pixels right from x and hh pixels up from y, with the bottom row and the
     * top edge both excluded: a type-0 event (32x48) at (100, 200) accepts px 100-131 and py
     * 153-199. Types with zero width or height are never hit.
     */
    public int hitEvent(int px, int py) //点中事件
    {
        if (activeEvents == null)
        {
            return -1;
        }
        for (int i = 0; i < activeEvents.length; i++)
        {
            int idx = findEventIndex(activeEvents[i][0]);
            if (idx == -1) continue;

            short hw = TILE_TABLE[idx][4];
            short hh = TILE_TABLE[idx][5];
            if (hw == 0 || hh == 0) continue;
            if (px >= activeEvents[i][1] && px < activeEvents[i][1] + hw &&
                    py < activeEvents[i][2] && py > activeEvents[i][2] - hh)
            {
                return i;
            }
        }
        return -1;
    }

    //不考虑格子的旋转状态
    public static int getSpriteIndex(int tileValue)
    {
        // Keeps the low 6 bits, the image index; bits 6-7 hold the rotation read by
        // getTileRotation. A byte of -1 arrives as int -1 and gives 63.
        return tileValue & 0x3F;
    }

    // 根据地图具体坐标点获得瓦片索引
    public int tileIndexAt(int pixelX, int pixelY, int layer)
    {
        // Passes the signed byte from tileAt straight through, so a -1 cell yields index 63 rather
        // than a distinct value.
        return getSpriteIndex(tileAt(pixelX, pixelY, layer));
    }

    /**
     * File layout: an unsigned column count, an unsigned row count, the tile width and the tile
     * height (one byte each); then columns*rows tile bytes; then a short count followed by that
     * many entries, each a length byte, that many label bytes and a short value. Any exception is
     * printed and swallowed, leaving whatever was already assigned, and the stream is closed only
     * on success.
     */
    public void loadTileMap(String filename, int layer)
    {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
        try
        {
            mapTiles[0] = toUnsigned(dis.readByte());
            mapTiles[1] = toUnsigned(dis.readByte());
            tileWidth = dis.readByte();
            tileHeight = dis.readByte();
            // For a 40x20 map this reads 800 tile bytes.
            int tileCount = mapTiles[0] * mapTiles[1];
            tileLayers[layer] = new byte[tileCount];
            dis.readFully(tileLayers[layer]);
            for (int i = 0; i < tileLayers[layer].length; i++)
            {
                tileLayers[layer][i] = tileLayers[layer][i];
            }
            short tileValueCount = dis.readShort();
            tileLabels[layer] = new String[tileValueCount];
            tileValues[layer] = new short[tileValueCount];
            for (int i = 0; i < tileValueCount; i++)
            {
                // The label length is a signed byte, so labels are limited to 127 bytes; new
                // String decodes them with the platform default charset.
                byte[] labelBytes = new byte[dis.readByte()];
                dis.readFully(labelBytes);
                tileLabels[layer][i] = new String(labelBytes);
                tileValues[layer][i] = dis.readShort();
            }
            dis.close();
        }
        catch (Exception e)
        {
            System.out.println("map error:" + layer);
            e.printStackTrace();
        }
    }

    /**
     * Sizes the ring image to the screen rounded down to whole tiles, plus two tiles on each axis.
     * A 240x320 screen gives 272x352, exactly the 17 columns and 22 rows that drawMapView keeps
     * painted.
     */
    void createMapImage()
    {
        mapImage = null;
        needsRedraw = true;
        tileWidth = 16;
        tileHeight = 16;
        mapWidthPx = screenWidth - screenWidth % tileWidth + tileWidth * 2;
        mapHeightPx = screenHeight - screenHeight % tileHeight + tileHeight * 2;
        mapImage = Image.createImage(mapWidthPx, mapHeightPx);
    }

    /**
     * Clips to the screen rectangle (screenX, screenY, width, height) and draws the whole image
     * shifted so that image pixel (imgX, imgY) lands at (screenX, screenY); the clip is then reset
     * to the full screen.
     */
    void drawTileRegion(Graphics g,int imgX, int imgY, int width, int height, int screenX, int screenY)
    {
        g.setClip(screenX, screenY, width, height);
        g.drawImage(mapImage,
                screenX - imgX,
                screenY - imgY,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Works out the inclusive tile range for the scroll position: scrollX 100 with 16-px tiles on
     * a 240-px screen gives columns 6 to 22. After needsRedraw it repaints everything; otherwise
     * it paints only the columns or rows missing from the cached range. It then copies the visible
     * window out of the ring image.
     */
    void drawMapView(Graphics g, int scrollX, int scrollY)
    {
        Graphics mapImageGraphics = mapImage.getGraphics();
        int startX = scrollX / tileWidth;
        int endX = startX + screenWidth / tileWidth + 1;
        int startY = scrollY / tileHeight;
        int endY = startY + screenHeight / tileHeight + 1;
        if (needsRedraw)
        {
            needsRedraw = false;
            drawTiles(mapImageGraphics, startX, startY, endX, endY);
            cachedStartX = startX;
            cachedStartY = startY;
            cachedEndX = endX;
            cachedEndY = endY;
        }
        // When scrolling right, this paints the columns after the old end up to the new end; when
        // scrolling left, it paints from the new start to just before the old start. The new row
        // range is used so the strip covers the full visible height.
        if (cachedStartX != startX)
        {
            int bx1;
            int bx2;
            if (cachedStartX < startX)
            {
                bx1 = cachedEndX + 1;
                bx2 = endX;
            }
            else
            {
                bx1 = startX;
                bx2 = cachedStartX - 1;
            }
            drawTiles(mapImageGraphics, bx1, startY, bx2, endY);
            cachedStartX = startX;
            cachedEndX = endX;
        }
        // Vertical scrolling is handled the same way, after the cached column range has been
        // updated, so the new column range is used.
        if (cachedStartY != startY)
        {
            int by1;
            int by2;
            if (cachedStartY < startY)
            {
                by1 = cachedEndY + 1;
                by2 = endY;
            }
            else
            {
                by1 = startY;
                by2 = cachedStartY - 1;
            }
            drawTiles(mapImageGraphics, startX, by1, endX, by2);
            cachedStartY = startY;
            cachedEndY = endY;
        }
        // Source window in the ring image; when the end wraps below the start, the copy is split.
        // With mapWidthPx 272 and scrollX 100, srcX is 100 and srcX2 is 340 % 272 = 68, so image
        // columns 100-271 go to screen x 0-171 and columns 0-67 go to screen x 172-239.
        int srcX = scrollX % mapWidthPx;
        int srcY = scrollY % mapHeightPx;
        int srcX2 = (scrollX + screenWidth) % mapWidthPx;
        int srcY2 = (scrollY + screenHeight) % mapHeightPx;
        // Up to four copies cover the four cases: no wrap, vertical wrap only, horizontal wrap
        // only, and both.
        if (srcX2 > srcX)
        {
            if (srcY2 > srcY)
            {
                drawTileRegion(g,srcX, srcY, screenWidth, screenHeight, 0, 0);
            }
            else
            {
                drawTileRegion(g,srcX, srcY, screenWidth, screenHeight - srcY2, 0, 0);
                drawTileRegion(g,srcX, 0, screenWidth, srcY2, 0, screenHeight - srcY2);
            }
        }
        else if (srcY2 > srcY)
        {
            drawTileRegion(g,srcX, srcY, screenWidth - srcX2, screenHeight, 0, 0);
            drawTileRegion(g,0, srcY, srcX2, screenHeight, screenWidth - srcX2, 0);
        }
        else
        {
            drawTileRegion(g,srcX, srcY, screenWidth - srcX2, screenHeight - srcY2, 0, 0);
            drawTileRegion(g,srcX, 0, screenWidth - srcX2, srcY2, 0, screenHeight - srcY2);
            drawTileRegion(g,0, srcY, srcX2, screenHeight - srcY2, screenWidth - srcX2, 0);
            drawTileRegion(g,0, 0, srcX2, srcY2, screenWidth - srcX2, screenHeight - srcY2);
        }
    }

    /**
     * Paints an inclusive tile rectangle into the ring image, stepping the image position by one
     * tile at a time and wrapping it at the image size. Each cell is clipped to its own tile area
     * and gets layer 1 (image 600 + index), then layer 0 (image 300 + index) on top. After each
     * cell the clip is set to a fixed 240x350 rectangle at the camera.
     */
    void drawTiles(Graphics g, int startX, int startY, int endX, int endY)
    {
        // startY * tileHeight % mapHeightPx puts world row startY at its fixed ring position; for
        // example, row 25 with 16-px tiles and a 352-px image lands at 400 % 352 = 48.
        int imgY = startY * tileHeight % mapHeightPx;
        for (int y = startY; y <= endY; y++)
        {
            int imgX = startX * tileWidth % mapWidthPx;
            for (int x = startX; x <= endX; x++)
            {
                // Layer 1 (bottom)
                byte tileValue = tileAt(x * tileWidth, y * tileHeight, 1);
                int tileIndex = getSpriteIndex(tileValue);
                int rotation = getTileRotation(tileValue);
                if (tileValue != -1)
                {
                    g.setClip(imgX, imgY, tileWidth, tileHeight);
                    Painter.drawRegion(g, 600 + tileIndex, imgX, imgY, 0, 0, tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT, rotation);
                    g.setClip(cameraX, cameraY, 240, 350);
                }
                else
                {
                    // An empty bottom cell is filled black, which erases tiles left in this ring
                    // slot by an earlier scroll position; an empty top cell draws nothing, so the
                    // bottom layer shows through.
                    g.setClip(imgX, imgY, tileWidth, tileHeight);
                    g.setColor(0);
                    g.fillRect(imgX, imgY, tileWidth, tileHeight);
                    g.setClip(cameraX, cameraY, 240, 350);
                }
                // Layer 0 (top)
                tileValue = tileAt(x * tileWidth, y * tileHeight, 0);
                tileIndex = getSpriteIndex(tileValue);
                rotation = getTileRotation(tileValue);
                if (tileValue != -1)
                {
                    g.setClip(imgX, imgY, tileWidth, tileHeight);
                    Painter.drawRegion(g, 300 + tileIndex, imgX, imgY, 0, 0, tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT, rotation);
                    g.setClip(cameraX, cameraY, 240, 350);
                }
                imgX += tileWidth;
                if (imgX >= mapWidthPx)
                {
                    imgX -= mapWidthPx;
                }
            }
            imgY += tileHeight;
            if (imgY >= mapHeightPx)
            {
                imgY -= mapHeightPx;
            }
        }
    }

    /**
     * Reads /data/sg<mapId>.bin. The table is dropped on map 23 when flag 233 is set and on map 35
     * when flag 234 is set, so those maps then have no scene objects.
     */
    void loadSceneObjects(int mapId)
    {
        String sgName = "/data/sg" + mapId + ".bin";
        sceneObjects = null;
        sceneObjects = loader.readShortTable(sgName);
        if (mapId == 23 && SceneLoader.flags[233] == 1)
        {
            sceneObjects = null;
        }
        if (mapId == 35 && SceneLoader.flags[234] == 1)
        {
            sceneObjects = null;
        }
    }

    /**
     * Repeats the flag check from loadSceneObjects every frame, so setting flag 233 or 234 while
     * on map 23 or 35 removes the objects from the next draw onward. Rows are read as type, x, y,
     * state (column 4) and triggered (column 5). Each type updates its own state here and is then
     * queued for drawing.
     */
    void drawSceneObjects()
    {
        if (mapId == 23 && SceneLoader.flags[233] == 1)
        {
            sceneObjects = null;
        }
        if (mapId == 35 && SceneLoader.flags[234] == 1)
        {
            sceneObjects = null;
        }
        if (sceneObjects == null) return;
        for (int i = 0; i < sceneObjects.length; i++)
        {
            short action = sceneObjects[i][0];
            short objX = sceneObjects[i][1];
            short objY = sceneObjects[i][2];
            short state = sceneObjects[i][4];
            short triggered = sceneObjects[i][5];
            switch (action)
            {
                // ACT_NONE draws the 16x18 frame at source x 0 when ON and at source x 16
                // otherwise.
                case ACT_NONE:
                    Painter.queueImageRegion(85, objX, objY, (state == STATE_ON) ? 0 : 16, 0, 16, 18, 36, (byte) 0, 29);
                    break;
                case ACT_ONE:
                    // A triggered, ON ACT_ONE turns OFF and sets currentScene 3 only when
                    // interactAt returns -1 at all four inner corners of the current NPC's 16x16
                    // box; the && stops at the first other result. interactAt is not a pure query:
                    // a probe on an ON ACT_NONE turns it OFF, and a probe on an ON ACT_ONE marks
                    // it triggered.
                    if (triggered == 1 && state == STATE_ON)
                    {
                        if (interactAt(GameScreen.npcs[GameScreen.currentNpcIndex].posX + 1, GameScreen.npcs[GameScreen.currentNpcIndex].posY-1)==-1 &&
                                interactAt(GameScreen.npcs[GameScreen.currentNpcIndex].posX + 15, GameScreen.npcs[GameScreen.currentNpcIndex].posY-15)==-1 &&
                                interactAt(GameScreen.npcs[GameScreen.currentNpcIndex].posX + 15, GameScreen.npcs[GameScreen.currentNpcIndex].posY-1)==-1 &&
                                interactAt(GameScreen.npcs[GameScreen.currentNpcIndex].posX + 1, GameScreen.npcs[GameScreen.currentNpcIndex].posY-15)==-1 )
                        {
                            sceneObjects[i][4] = STATE_OFF;
                            SceneLoader.currentScene = 3;
                        }
                    }
                    // ON shows the 16x18 frame at source y 0 with last argument 29; OFF shows a
                    // 16x36 region from source y 18 with objY + 30.
                    Painter.queueImageRegion(114, objX, objY, 0, (state == STATE_ON) ? 0 : 18, 16, (state == STATE_ON) ? 18 : 36, 36, (byte) 0, (state == STATE_ON) ? 29 : objY + 30);
                    break;
                case ACT_TWO:
                    // An OFF ACT_TWO switches ON, shows a message and sets currentScene 5 once
                    // allCleared finds no ACT_NONE still ON. It fires only once, because its state
                    // has changed.
                    if (state == STATE_OFF && allCleared())
                    {
                        MainCanvas.showMessage(new String[] {"成功！"});
                        sceneObjects[i][4] = STATE_ON;
                        SceneLoader.currentScene = 5;
                    }
                    Painter.queueImageRegion(93, objX, objY, 0, (state == STATE_ON) ? 63 : 0, 32, (state == STATE_ON) ? 18 : 63, 36, (byte) 0, (state == STATE_ON) ? 29 : objY + 30);
                    break;
            }
        }
    }

    /**
     * Restores the starting states: ACT_NONE to ON, ACT_ONE to ON and untriggered, ACT_TWO to OFF.
     * sceneObjects must be non-null, since there is no null check here.
     */
    void resetSceneObjects()
    {
        for (int i = 0; i < sceneObjects.length; i++)
        {
            switch (sceneObjects[i][0])
            {
                case ACT_NONE:
                    sceneObjects[i][4] = STATE_ON;
                    break;
                case ACT_ONE:
                    sceneObjects[i][4] = STATE_ON;
                    sceneObjects[i][5] = 0;
                    break;
                case ACT_TWO:
                    sceneObjects[i][4] = STATE_OFF;
                    break;
            }
        }
    }

    /**
     * True when no ACT_NONE row is ON, which includes a table with no ACT_NONE rows at all.
     */
    boolean allCleared()
    {
        for (int i = 0; i < sceneObjects.length; i++)
        {
            if (sceneObjects[i][0] == ACT_NONE && sceneObjects[i][4] == STATE_ON)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Return codes: -1 when nothing is reported. An ON ACT_ONE is marked triggered and returns its
     * row index negated. An OFF ACT_ONE or OFF ACT_TWO returns its row index. Hitting an ON
     * ACT_NONE turns it OFF and sets SceneLoader.currentScene 3, then scanning goes on. The byte cast keeps
     * indices meaningful only below 128.
     */
    byte interactAt(int worldX, int worldY)
    {
        if (sceneObjects == null)
        {
            return -1;
        }
        for (int i = 0; i < sceneObjects.length; i++)
        {
            short action = sceneObjects[i][0];
            short objX = sceneObjects[i][1];
            short objY = sceneObjects[i][2];
            short state = sceneObjects[i][4];
            // The hit width stays 0 for any other type, so such rows can never pass worldX >= objX
            // && worldX < objX + 0.
            int hitW = 0;
            int hitH = 0;
            switch (action)
            {
                case ACT_NONE:
                case ACT_ONE:
                    hitW = 16;
                    hitH = 16;
                    break;
                case ACT_TWO:
                    hitW = 32;
                    hitH = 16;
                    break;
            }
            // Same box rule as hitEvent: hitW wide to the right of objX and hitH tall upward from
            // objY, with the bottom row objY and the top edge both excluded.
            if (worldX >= objX && worldX < objX + hitW && worldY < objY && worldY > objY - hitH)
            {
                switch (action)
                {
                    case ACT_NONE:
                        if (state == STATE_ON)
                        {
                            SceneLoader.currentScene = 3;
                            sceneObjects[i][4] = STATE_OFF;
                        }
                        break;
                    case ACT_ONE:
                        if (state == STATE_ON)
                        {
                            sceneObjects[i][5] = 1;
                            return (byte) -i;
                        }
                        return (byte) i;
                    case ACT_TWO:
                        if (state == STATE_OFF)
                        {
                            return (byte) i;
                        }
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * Maps battleBgId through BattleController.battleBackgrounds and calls Painter.getImage for
     * the values 0, 1, 2 or 4, discarding the result; any other value does nothing.
     */
    public void preloadBattleBackground()
    {
        switch (BattleController.battleBackgrounds[battleBgId])
        {
            case 0:
                Painter.getImage(0);
                break;
            case 1:
                Painter.getImage(1);
                break;
            case 2:
                Painter.getImage(2);
                break;
            case 4:
                Painter.getImage(4);
                break;
        }
    }

    public static void drawTileRow(int imgIndex, int drawY, int bgX, int layer)
    {
        int w = Painter.getImage(imgIndex).getWidth();
        int h = Painter.getImage(imgIndex).getHeight();
        int count = screenWidth / w + 2;
        // Parallax start: startX = cameraX * bgX / 100, then advanced by whole image widths until it is
        // less than one width left of cameraX. count adds two images to cover partial ones at both
        // ends. With w 100, a 240-px screen, cameraX 500 and bgX 50, startX goes 250, 350, 450, and
        // four copies cover 450..849.
        int startX = (cameraX * bgX * 10) / 1000;
        // bgX 100 makes startX equal to cameraX, so the strip stays fixed on screen. bgX 0 starts
        // at 0 and steps to the multiple of w at or just left of cameraX, so the strip moves with
        // the world.
        while (cameraX - startX >= w)
        {
            startX += w;
        }
        for (int j = 0; j < count; j++)
        {
            Painter.queueImageRegion(imgIndex, startX + j * w, drawY, 0, 0, w, h, 20, (byte) 0, layer);
        }
    }

    /**
     * Map-specific extras: maps 44 and 54 draw the loader's curtain, and map 44 also draws a fixed
     * image. Map 9 draws a fixed image, plus a three-frame animation while flag 15 is 1 and flag
     * 55 is 0.
     */
    void drawSpecialSprites()
    {
        if (mapId == 44)
        {
            loader.drawCurtain(0, 29);
            Painter.queueImage(145, 48, 112, 20, (byte) 0, 29);
        }
        if (mapId == 9)
        {
            Painter.queueImage(130, 96, 540, 20, (byte) 0, 3000);

            if (SceneLoader.flags[15] == 1 && SceneLoader.flags[55] == 0)
            {
                Painter.queueImageRegion(107, 272, 64, (MainCanvas.frameCounter % 3) * 16, 0, 16, 16, 36, (byte) 1, 29);
            }
        }
        if (mapId == 54)
        {
            loader.drawCurtain(0, 29);
        }
    }

    /**
     * Drops the previous map's checkpoints before reading /data/ck<mapId>.bin.
     */
    void loadCheckpoints(int mapId) //检查点
    {
        checkpoints = null;
        String ckName = "/data/ck" + mapId + ".bin";
        checkpoints = loader.readShortTable(ckName);
    }

    /**
     * All checkpoints animate in step using frameCounter % 3. Directions 0 and 2 use the top-row
     * frames with flip byte 0 or 2; directions 1 and 3 use the bottom-row frames (index + 3) with
     * flip byte 1 for direction 1 and 0 for direction 3. Other direction values are not drawn.
     */
    void drawCheckpoints()
    {
        if (checkpoints == null) return;
        byte frameIndex = (byte) (MainCanvas.frameCounter % 3);
        for (int i = 0; i < checkpoints.length; i++)
        {
            switch (checkpoints[i][4])
            {
                case 0:
                case 2:
                {
                    int ox = (checkpoints[i][0] == 0) ? 0 : 8;
                    Painter.queueImageRect(106, checkpoints[i][1] + ox, checkpoints[i][2], frameRects[frameIndex], 36,
                            (checkpoints[i][4] == 0) ? (byte) 0 : (byte) 2, 29);
                    break;
                }
                case 1:
                case 3:
                    Painter.queueImageRect(106, checkpoints[i][1], checkpoints[i][2], frameRects[frameIndex + 3], 36,
                            (checkpoints[i][4] == 1) ? (byte) 1 : (byte) 0, 29);
                    break;
            }
        }
    }

    /**
     * Type 0 draws image 125 and type 1 draws a 32x32 frame of image 99 chosen by direction, both
     * only when the visible column is 1. Type 2 steps through three 66-px frames of image 86 and
     * ignores the visible column.
     */
    void drawOverlays()
    {
        if (overlays == null) return;
        //0:x坐标   1:y坐标   2:类型  3：是否显示  4：方向
        for (int i = 0; i < overlays.length; i++)
        {
            switch (overlays[i][2])
            {
                case 0:
                    if (overlays[i][3] == 1)
                    {
                        Painter.queueImage(125, overlays[i][0], overlays[i][1], 36, (byte) 0, overlays[i][1] + 30);
                    }
                    break;
                case 1: // directional
                    if (overlays[i][3] == 1)
                    {
                        switch (overlays[i][4])
                        {
                            case 0:
                            case 2:
                                Painter.queueImageRegion(99, overlays[i][0], overlays[i][1], 0, 0, 32, 32, 36,
                                        (overlays[i][4] == 0) ? (byte) 0 : (byte) 2, 29);
                                break;
                            case 1:
                            case 3:
                                Painter.queueImageRegion(99, overlays[i][0], overlays[i][1], 32, 0, 32, 32, 36,
                                        (overlays[i][4] == 1) ? (byte) 1 : (byte) 0, 29);
                                break;
                        }
                    }
                    break;
                case 2: // 3-frame animated
                    Painter.queueImageRegion(86, overlays[i][0], overlays[i][1], (MainCanvas.frameCounter % 3) * 66, 0, 66, 56, 36, (byte) 0, 29);
                    break;
            }
        }
    }

    /**
     * Builds the overlay table for maps 20, 24, 28, 30-33, 36 and 53 and leaves it null for every
     * other map. The rows are new arrays on each call, so changes made to overlays do not carry
     * over to the next load.
     */
    void setupOverlays()
    {
        overlays = null;
        switch (mapId)
        {
            case 24:
            case 53:
                overlays = new short[][]
                        {
                                {87, 198, 2, 0, 0},
                        };
                break;
            case 20:
                overlays = new short[][]
                        {
                                {80, 32, 1, 0, 2},
                        };
                break;
            case 31:
                overlays = new short[][]
                        {
                                {144, 160, 0, 1, 0},
                                {176, 160, 0, 1, 0},
                                {352, 160, 0, 1, 0},
                                {384, 160, 0, 1, 0},
                        };
                break;
            case 32:
                overlays = new short[][]
                        {
                                {224, 80, 0, 1, 0},
                        };
                break;
            case 33:
                overlays = new short[][]
                        {
                                {464, 272, 0, 1, 0},
                        };
                break;
            case 30:
                overlays = new short[][]
                        {
                                {16, 416, 1, 1, 0},
                        };
                break;
            case 28:
                overlays = new short[][]
                        {
                                {112, 32, 1, 0, 2},
                        };
                break;
            case 36:
                overlays = new short[][]
                        {
                                {144, 192, 0, 1, 0},
                                {256, 96, 1, 1, 2},
                                {64, 240, 1, 1, 3},
                        };
                break;
        }
    }

    /**
     * On map 23 (flag 53 set, flag 233 clear) or map 35 (flag 112 set, flag 234 clear), queues the
     * red hint text centred near the top of the view. frameCounter % 6 < 3 shows it for three
     * frames out of every six. Setting flag 233 or 234 hides both the hint and, through
     * drawSceneObjects, the scene objects.
     */
    void drawTitleHint()
    {
        if (SceneLoader.flags[53] == 1 && mapId == 23 && SceneLoader.flags[233] == 0 &&
                MainCanvas.frameCounter % 6 < 3)
        {
            Painter.queueText((byte) 4, "0键施展神原之术", cameraX + screenWidth / 2, cameraY + 30, Graphics.BOTTOM | Graphics.HCENTER, 0xff0000, 9999);
        }
        if (SceneLoader.flags[112] == 1 && mapId == 35 && SceneLoader.flags[234] == 0 &&
                MainCanvas.frameCounter % 6 < 3)
        {
            Painter.queueText((byte) 4, "0键施展神原之术", cameraX + screenWidth / 2, cameraY + 30, Graphics.BOTTOM | Graphics.HCENTER, 0xff0000, 9999);
        }
    }

    /**
     * Turns a target x into a camera x: value minus offsetX, raised to at least 0, then capped at
     * map width minus screen width. With offsetX 120, a 640-px map and a 240-px screen, value 600
     * gives min(480, 400) = 400. The cap is applied last, so on a map narrower than the screen the
     * result is negative.
     */
    public int clampX(int value)
    {
        return (short) Math.min(
                (short) Math.max((short) (value - offsetX), 0),
                mapTiles[0] * tileWidth - screenWidth);
    }

    /**
     * Same as clampX on the vertical axis, using offsetY and the map height.
     */
    public int clampY(int value)
    {
        return (short) Math.min(
                (short) Math.max((short) (value - offsetY), 0),
                mapTiles[1] * tileHeight - screenHeight);
    }

    /**
     * Moves the camera at most SCROLL_SPEED pixels per axis per call toward the target minus
     * offset, and snaps exactly once the gap is SCROLL_SPEED or less. With SCROLL_SPEED 10,
     * cameraX 0, offsetX 120 and targetX 300, the gap is 180, so cameraX rises by 10 per call
     * until the gap reaches 10 or less. Each axis is then clamped to the map in the same way as
     * clampX and clampY.
     */
    public void followTarget(int targetX, int targetY)
    {
        if (Math.abs(targetX - cameraX - offsetX) > SCROLL_SPEED)
        {
            if (targetX - cameraX - offsetX >= SCROLL_SPEED)
            {
                cameraX += SCROLL_SPEED;
            }
            else
            {
                cameraX -= SCROLL_SPEED;
            }
        }
        else
        {
            cameraX = (short) (targetX - offsetX);
        }
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, mapTiles[0] * tileWidth - screenWidth);
        if (Math.abs(targetY - cameraY - offsetY) > SCROLL_SPEED)
        {
            if (targetY - cameraY - offsetY >= SCROLL_SPEED)
            {
                cameraY += SCROLL_SPEED;
            }
            else
            {
                cameraY -= SCROLL_SPEED;
            }
        }
        else
        {
            cameraY = (short) (targetY - offsetY);
        }
        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, mapTiles[1] * tileHeight - screenHeight);
        // isNear compares against the same clamped goal, so a target near a map edge still
        // completes; notifyDone runs once because followPending is cleared first.
        if (followPending && isNear(targetX, targetY))
        {
            followPending = false;
            notifyDone();
        }
    }

    /**
     * True when the camera is within 5 px on both axes of the clamped position it would have for
     * this target; the test is strictly below 6.
     */
    public boolean isNear(int targetX, int targetY)
    {
        int snapThreshold = 6;
        short clampedX = (short) Math.min(
                (short) Math.max((short) (targetX - offsetX), 0),
                mapTiles[0] * tileWidth - screenWidth);
        short clampedY = (short) Math.min(
                (short) Math.max((short) (targetY - offsetY), 0),
                mapTiles[1] * tileHeight - screenHeight);
        return Math.abs(cameraX - clampedX) < snapThreshold &&
                Math.abs(cameraY - clampedY) < snapThreshold;
    }

    /**
     * Registers the script and tag that notifyDone will resume; a second call before completion
     * replaces the first.
     */
    public void setListener(EventScript script, String tag) //设置当前事件
    {
        listener = script;
        listenerTag = tag;
    }

    /**
     * Calls jumpTo before clearing the fields, so a listener registered from inside jumpTo would
     * be cleared straight away; with no listener, nothing happens.
     */
    public void notifyDone() //设置当前事件已完成，跳转到对应标记
    {
        if (listener != null) {
            listener.jumpTo(listenerTag);
            listener = null;
            listenerTag = null;
        }
    }

    /**
     * A point is walkable only if its layer 1 tile exists and its value passes Painter.isPassable
     * with 15, and its layer 0 tile is either -1 or also passes. Points with a negative
     * coordinate, or beyond the map bounds, are rejected first.
     */
    public boolean isWalkable(int px, int py) //是否可通行
    {
        if (tileLayers == null) return true;
        if (px < 0 || px > mapTiles[0] * tileHeight ||
                py < 0 || py > mapTiles[1] * tileHeight)
        {
            return false;
        }
        byte tile1 = tileAt(px, py, 1);
        if (tile1 == -1) return false;
        if (Painter.isPassable(tileValues[1][getTileIndex(tile1)], 15))
        {
            // 再检查背景层
            byte tile0 = tileAt(px, py, 0);
            if (tile0 == -1) return true;
            if (Painter.isPassable(tileValues[0][getTileIndex(tile0)], 15)) return true;
        }
        return false;
    }

    /**
     * The grid is column-major: with 16-px tiles and 20 rows, pixel (40, 50) is column 2, row 3,
     * index 2 * 20 + 3 = 43. Indices outside the layer array give -1, the same value drawTiles
     * treats as an empty cell.
     */
    public static byte tileAt(int pixelX, int pixelY, int layer) //得到瓦片值
    {
        int idx = pixelX / tileWidth * mapTiles[1] + pixelY / tileHeight;
        if (idx < 0 || idx >= tileLayers[layer].length) return -1;
        return tileLayers[layer][idx];
    }

//角度
    public static int getTileRotation(int tileValue)
    {
        // Takes bits 6 and 7 as a value 0-3, which is passed to Painter.drawRegion as the
        // rotation. The byte 0x85 (-123) gives (-123 >> 6) & 3 = 2.
        return (tileValue >> 6) & 3;
    }

//标志位
    public static int getTileFlag(int tileValue)
    {
        // Shifting left 1, arithmetic-shifting right 7 and masking keeps bit 6; 0x40 gives 0x80 >>
        // 7 = 1.
        return (tileValue << 1) >> 7 & 1; //第7位
    }

//低6位
    public static int getTileIndex(int tileValue)
    {
        // Same mask as getSpriteIndex; isWalkable uses it to index tileValues.
        return tileValue & 0x3F;
    }

    /**
     * Reinterprets a byte as 0-255, so -56 becomes 200.
     */
    static int toUnsigned(byte value)
    {
        int i = value;
        if (value < 0)
        {
            i = value + 256;
        }
        return i;
    }

    /**
     * Drops both layers, leaving the two slots null until loadMapLayers refills them, and asks the
     * VM to collect the old arrays.
     */
    public void clearTiles()
    {
        tileLayers = new byte[2][];
        System.gc();
    }
}
