/*
 * Runs the whole game screen of a MIDP canvas: a byte scene id selects, on every paint, which
 * screen is drawn and, on every key press, which handler runs. Drawing is deferred: the draw
 * helpers queue rectangles, text and image regions into Painter with a layer number, and paint
 * ends by sorting that queue by layer and rendering it, so helpers may be called in any order.
 * Scenes change through setScene, which resets the shared sceneTick counter that many screens use
 * as a timer, cursor or page index. Menus for the party, bag, equipment, shops and skills edit
 * GameScreen state directly, and a record store keeps two save slots and a purchase record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas {
   public static byte unusedG = 0;
   public static final int screenWidth = 240;
   public static final int screenHeight = 320;
   /**
    * Font.getFont(0, 0, size) requests the system face in plain style; 8 is SIZE_SMALL, 0
    * SIZE_MEDIUM and 16 SIZE_LARGE. Only smallFont is set on the Graphics in paint, and
    * fontHeight, taken from it, offsets text rows and spaces characters throughout this class.
    */
   protected static final Font smallFont = Font.getFont(0, 0, 8);
   protected static final Font mediumFont = Font.getFont(0, 0, 0);
   protected static final Font largeFont = Font.getFont(0, 0, 16);
   public static int fontHeight = smallFont.getHeight();
   /**
    * These codes are only labels: keyPressed and the scene handlers compare against the literal
    * numbers. The arrow, fire, soft and clear codes are negative handset codes, while 48 to 57, 42
    * and 35 are the character codes of the digits, '*' and '#', as MIDP uses for KEY_NUM0 to
    * KEY_NUM9, KEY_STAR and KEY_POUND.
    */
   public static final int keyUp = -1;
   public static final int keyDown = -2;
   public static final int keyLeft = -3;
   public static final int keyRight = -4;
   public static final int keySoft1 = -6;
   public static final int keySoft2 = -7;
   public static final int keyFire = -5;
   public static final int keyClear = -11;
   public static final byte keyNum0 = 48;
   public static final byte keyNum1 = 49;
   public static final byte keyNum2 = 50;
   public static final byte keyNum3 = 51;
   public static final byte keyNum4 = 52;
   public static final byte keyNum5 = 53;
   public static final byte keyNum6 = 54;
   public static final byte keyNum7 = 55;
   public static final byte keyNum8 = 56;
   public static final byte keyNum9 = 57;
   public static final byte KEY_STAR = 42;
   public static final byte KEY_POUND = 35;
   // scene ids
   protected static final byte SCENE_NEG3 = -3;
   protected static final byte SCENE_NEG2 = -2;
   protected static final byte SCENE_NEG1 = -1;
   protected static final byte SCENE_0 = 0;
   protected static final byte SCENE_1 = 1;
   protected static final byte SCENE_MAIN_MENU = 2;
   protected static final byte SCENE_PAUSE_MENU = 3;
   protected static final byte constZ = 4;
   protected static final byte SCENE_HELP = 5;
   protected static final byte constR2 = 6;
   protected static final byte constM = 7;
   protected static final byte constN = 8;
   protected static final byte constO = 9;
   protected static final byte constP = 10;
   protected static final byte constQ = 11;
   protected static final byte constR = 12;
   protected static final byte constS = 14;
   protected static final byte constT = 15;
   protected static final byte constU = 16;
   protected static final byte constV = 18;
   protected static final byte constW = 19;
   protected static final byte SCENE_LOADING = 20;
   protected static final byte unusedE = 21;
   protected static final byte constB = 22;
   protected static final byte constC = 23;
   protected static final byte constD = 24;
   protected static final byte unusedF = 25;
   protected static final byte SCENE_26 = 26;
   protected static final byte unusedC = 27;
   /**
    * Scene ids are not in numeric order here (this one is 50), and paint and keyPressed switch on
    * the literal values rather than on these names, so changing a value here does not change which
    * screen runs.
    */
   protected static final byte SCENE_SETTINGS_LIST = 50;
   protected static final byte SCENE_STATUS = 28;
   protected static final byte SCENE_ITEM_OPTIONS = 29;
   protected static final byte SCENE_30 = 30;
   protected static final byte SCENE_31 = 31;
   protected static final byte SCENE_EQUIP_SELECT = 32;
   protected static final byte SCENE_PARTY_MENU = 33;
   protected static final byte SCENE_34 = 34;
   protected static final byte SCENE_SELL_CONFIRM = 35;
   protected static final byte SCENE_EQUIP_SHOP = 36;
   protected static final byte constX = 37;
   protected static final byte constY = 38;
   protected static final byte constE = 39;
   protected static final byte constF = 40;
   protected static final byte constG = 41;
   protected static final byte constH = 42;
   protected static final byte constI = 63;
   protected static final byte SCENE_MESSAGE = 64;
   protected static final byte constK = 66;
   protected static final byte constL = 67;
   /**
    * previousScene holds only the scene that the last setScene replaced, so going back twice with
    * setScene(previousScene) swaps between the same two scenes instead of unwinding further.
    */
   static byte currentScene = -2;
   static byte previousScene = -2;
   /**
    * Cleared by every setScene, and its meaning depends on the scene: a frame count on loading,
    * fade, wipe and exit screens, the cursor row on the main menu (0 to 5), the pause menu (0 to
    * 4) and the shop, and the page number on the help and about screens.
    */
   static int sceneTick = 0;
   static int sceneTickPrev = 0;
   /**
    * Incremented once at the start of each paint; blinking text, arrow nudges, frame corners and
    * sprite animation all take it modulo a short cycle length, so it only has to keep counting.
    */
   public static int frameCounter = 0;
   GameScreen game;
   static MainCanvas instance;
   /**
    * Created on the second paint of loading scene 20; openShopItem and the pause, battle-end and
    * shop handlers use it, so none of them may run before that.
    */
   static PayPrompt shop;
   Scene soundPlayer = new Scene();
   int unusedA = 0;
   int unusedB = 0;
   /**
    * Text for the intro scroll of scene 63, wrapped at 11 characters per line by drawIntroScroll.
    */
   public static String message;
   byte menuCursor;
   byte partySlotCursor;
   byte bagCursor;
   /**
    * Built by filterBagByType in step with bagEntries: position 0 is -1 for the unequip entry, and
    * every later position is the bagSlots index of the row shown at the same position of
    * bagEntries, so equipItemAt can act on the real bag row.
    */
   byte[] bagIndexMap;
   /**
    * Every bag-style row is {quantity, kind, id}: quantity 0 marks an empty cell, kind 0 looks the
    * id up in GameScreen.equipments and kind 1 in GameScreen.items.
    */
   byte[][] bagEntries;
   byte[][] consumableEntries;
   /**
    * Parallel to consumableEntries: the bagSlots index each compacted row came from, with -1 in
    * the unused positions.
    */
   byte[] consumableSlots;
   /**
    * Cell index in the bag and shop grids, kept between 0 and slotLimit - 1 by the movement keys;
    * it indexes bagSlots in the bag scenes and shopEntries or potionEntries in the shop scenes.
    */
   byte cursorIndex;
   byte spareByte;
   /**
    * Percentage applied to every shown and charged price as price * pricePercent / 100; 100 leaves
    * list prices unchanged, and 150 would turn a price of 40 into 60.
    */
   static int pricePercent = 100;
   byte[][] shopEntries;
   byte[][] potionEntries;
   byte shopQuantity;
   /**
    * Six columns times gridRows rows make one grid page of 24 cells; cells from index 24 on are
    * drawn on a second page that replaces the first once cursorIndex reaches 24.
    */
   int pageSize = 6;
   int gridRows = 4;
   byte equipCursor;
   byte equipCursorMax;
   /**
    * 0 or 1, flipped by left and right in the confirm scenes; which value carries out the action
    * depends on the scene, 0 on the buy and sell screens and 1 on the drop screen.
    */
   byte confirmChoice;
   byte targetMember;
   /**
    * Set by a confirm key in keyPressed and read by the paint of scenes 31, 35, 37, 39 and 40,
    * which carry out the action and clear the flag.
    */
   boolean actionConfirmed;
   byte skillCursor;
   /**
    * skillCount and skillEnabled are filled by drawCharacterBody on each paint; the skill screen's
    * key handler reads them, so they describe the member as last drawn.
    */
   byte skillCount;
   boolean skillEnabled;
   byte saveSlotCursor;
   /**
    * While true, drawSaveSlots runs one save step per paint and the slot screen ignores cancel and
    * slot changes.
    */
   boolean savingInProgress;
   int titleTick;
   /**
    * Position indices of the four title-screen clouds; drawCloudLayer advances each by one per
    * paint up to its last entry and resetCloudFrames sets them back to 0 on fixed title ticks.
    */
   byte introFrameA = 0;
   byte introFrameB = 3;
   byte introFrameC = 21;
   byte introFrameD = 18;
   int scrollOffset;
   /**
    * Eight {x, y, w, h} regions of image 140 used as the particle animation frames.
    */
   byte[][] spriteRects = {{0, 0, 6, 5}, {6, 0, 6, 5}, {12, 0, 6, 5}, {18, 0, 6, 5}, {24, 0, 6, 5}, {30, 0, 6, 5},
         {36, 0, 6, 5}, {42, 0, 6, 5}};
   /**
    * Fifteen particles of seven shorts each: x, y, current frame, fall step, horizontal burst,
    * drift and vertical burst, all written by drawSnowParticles.
    */
   short[][] particles = new short[15][7];
   int particleTick = 0;
   byte spareCounter = 0;
   /**
    * One tip is picked at random while the continue screen's load is at phase 1 and shown in
    * 11-character lines until loading ends.
    */
   String[] loadingTips = {"路过保存点的时候保存下游戏，是个很不错的选择",
         "战斗中按数字9号键可以自动战斗，再次按下取消",
         "装备类道具必须装在身上才能发挥作用",
         "当你忘了要做什么的时候，按下键盘*号键可以查看当前任务",
         "购买商城中的功能可以帮您更好的驰骋游戏",
         "宝箱里面的道具有助于你的冒险，尽量不要放过任何一个宝箱",
         "战斗中也可以买恢复道具，但是价格要比平时贵点",
         "支持国产，支持正版"};
   String currentTip;
   /**
    * Page state of drawTextPage; one page is linesPerPage characters laid out in a single row, and
    * listPageCount is recomputed from textLines on each paint.
    */
   static byte listPage;
   static byte listPageCount;
   static String titleLabel;
   static short titleIcon;
   static byte bannerStyle;
   static byte noLabel;
   static boolean textPaging = false;
   /**
    * Despite the name, the count of characters per text row, since parseTextLines stores one
    * character per entry of textLines.
    */
   static int linesPerPage = 10;
   static int listColor;
   public static int score;
   public static String pendingText;
   static int settingsCursor;
   static String[] settingsNames;
   static boolean settingsFlag;
   static String[] textLines;
   static int[][] textColorMap;
   /**
    * Tile size in pixels for both the square fade of scene 15 and the column wipe of
    * runWipeTransition.
    */
   static byte transitionTileSize = 15;
   /**
    * Step of the column wipe; it is static, so only one wipe can run at a time, and
    * runWipeTransition resets it to 0 when the wipe finishes.
    */
   static byte transitionStep;
   private static final String[] creditsLines = {"开发:", "示例游戏工作室", "客服电话", "000-00000000", "客服邮箱", "support@", "mail.example"};
   private static final String[] helpLines = {"[故事背景]", "   千年前，祭使闻悟与", "剑使冷月奉罗刹神之命欲", "用天地星辰之力让暗界重", "回人间，由于女娲神使东", "华真人的破坏，使得祭使", "闻悟堕入轮回，而千年之", "后这段不为人知的传奇将", "再次在这片悠久的土地上", "苏醒…", "", "[操作介绍]", "方向上键（数字2键）：", "-控制角色或光标上移", "方向下键（数字8键）：", "-控制角色或光标下移", "方向左键（数字4键）：", "-控制角色或光标左移", "方向右键（数字6键）：", "-控制角色或光标右移", "确定键（数字5键）：", "-角色对话或确定选择", "左软键：", "-角色属性菜单", "右软键：", "-返回或取消选择", "*号键：", "-任务快捷键", "战斗中9号键：", "-自动战斗快捷键"};
   // colour index per help line: 0 black, 1 heading, 2 highlight
   int[] helpLineColors = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0};
   /**
    * Shared by the help, about and quest screens: each draw sets it for its own text and their key
    * handlers read it, so a page limit is right only once that scene has painted.
    */
   private int helpPageCount;
   int helpPageSize = 9;
   static boolean keyHeld;
   boolean keyIsDown = false;
   boolean keyRepeatActive = false;
   /**
    * Set on fire, '5' or the left soft key and cleared on any release and by setScene, so it is
    * true only while a confirm key is down in the current scene.
    */
   public static boolean confirmPressed = false;
   int pendingX;
   int pendingY;
   /**
    * Popup animation step from 0 to 15, indexing the slide offsets in drawPopupMessages.
    */
   public static byte messageTimer;
   public static String[] messageLines;
   static final byte DEFAULT_TILE_SIZE = 15;
   public static boolean messageVisible;
   boolean pauseTriggered = false;
   /**
    * Scene to go back to when the pause overlay, scene 9, is dismissed; showNotify sets it.
    */
   byte returnScene;
   int marqueeOffset = 0;
   /**
    * Three 16×16 regions of panel image 200: the corner, the side edge and the top and bottom
    * edge, in the order drawPanel expects.
    */
   byte[][] panelSprites = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
   protected static final byte SCENE_65 = 65;
   /**
    * Current page of the quest screen; setScene resets it to 0.
    */
   static int questPage;
   static short questIndex;
   static RecordStore saveStore;
   /**
    * The two save slots live in record ids 1 and 2 of the record store and record 3 holds the
    * purchase data; the arrays below are indexed by slot.
    */
   static byte saveSlotCount = 2;
   /**
    * Per slot: month, day, hour and minute of the save. A day of 0 marks an empty slot, since
    * captureSaveSlot always stores a day of the month, which starts at 1.
    */
   static byte[][] saveSlotDates = new byte[saveSlotCount][4];
   static byte[][] saveSlotParty = new byte[saveSlotCount][];
   static byte[][] saveSlotLevels = new byte[saveSlotCount][];
   Calendar calendar;
   byte saveStep;
   protected static final byte shopEnter = 99;
   protected static final byte SCENE_SHOP = 98;
   /**
    * Number of rows shown in the shop of scene 98; it starts at 6, is saved and loaded with each
    * slot, and must stay within shopItemIds.length.
    */
   static byte shopItemCount = 6;
   /**
    * Only written to and read from the save records; the battle checks in this class use
    * GameScreen.inBattle instead.
    */
   static byte inBattle;
   /**
    * Maps a shop row to the PayPrompt id whose name, remaining count and purchase that row shows.
    */
   byte[] shopItemIds = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

   /**
    * Full-screen mode gives the canvas the whole 240×320 display; instance is set before
    * GameScreen is constructed, so MainCanvas.instance is already valid while it is built.
    */
   public MainCanvas() {
      this.setFullScreenMode(true);
      instance = this;
      this.game = new GameScreen();
   }

   /**
    * Every scene change goes through here: sceneTick restarts at 0, the old scene becomes
    * previousScene for one-step back navigation, confirmPressed is cleared until the next confirm
    * press, and the quest page restarts at 0.
    */
   public static void setScene(byte scene) {
      sceneTick = 0;
      previousScene = currentScene;
      currentScene = scene;
      confirmPressed = false;
      questPage = 0;
   }

   /**
    * Queues a full-screen rectangle at the camera position on layer 0, so every panel queued on a
    * higher layer is drawn over it.
    */
   public void drawWindowFrame() {
      Painter.queueRect((byte) 1, MapScreen.cameraX, MapScreen.cameraY, 240, 320, true, 20, 0, 0);
   }

   /**
    * Scene 63: the message rises from below the screen 2 px per paint; the up and down keys change
    * sceneTick and so move the text, and the left soft key skips to scene 7.
    */
   private void drawIntroScroll(int cx, int cy) {
      Painter.queueRect((byte) 1, cx, cy, 240, 320, true, 20, 0, 0);
      Painter.queueRect((byte) 1, cx, cy, 240, 30, true, 20, 0, 10);
      Painter.queueRect((byte) 1, cx, cy + 320 - 30, 240, 30, true, 20, 0, 10);
      // Number of paints until the last line has left the top: the block is lines * 19 px tall,
      // starts 340 px down and moves 2 px per paint. For 5 lines, (95 + 340) / 2 = 217, when the
      // last line sits at 340 + 76 - 434 = -18.
      int totalHeight = (wrapText(message, 11).length * 19 + 320 + 20) / 2;

      for (int i = 0; i < wrapText(message, 11).length; i++) {
         Painter.queueText((byte) 4, wrapText(message, 11)[i], MapScreen.cameraX + 120, MapScreen.cameraY + 320 + 20 + i * 19 - sceneTick * 2, 33, 16775337, 2);
      }

      // Scene 7, which updates and draws the game, follows once the scroll has run its course.
      if (++sceneTick >= totalHeight) {
         setScene((byte) 7);
      }

      // The label sits at the bottom-left, above the left soft key that keyPressed maps to
      // skipping.
      Painter.queueText((byte) 4, "\u8df3\u8fc7", cx + 12, cy + 320 - 10 + fontHeight / 2, 36, 16777215, 20);
   }

   /**
    * Scene 12 asks about sound before loading; in keyPressed the right soft key sets volume 0, and
    * both answers start music track 0 and go to loading scene 20.
    */
   private void drawSoundPrompt(Graphics g) {
      fillScreen(g, 0);
      Painter.queueText((byte) 4, "要打开声音吗？", MapScreen.cameraX + 120, MapScreen.cameraY + 160, 0x20 | 1, 16777215, 50);
      drawSoftKeyIcons(0, 1, false);
   }

   /**
    * The y passed to Painter is moved down by half the height and both rectangles use anchor 36,
    * so the fill and the outline cover the same area on the same layer.
    */
   public void drawBox(int x, int y, int width, int height, int layer) {
      Painter.queueRect((byte) 1, x, y + height / 2, width, height, true, 36, 4985856, layer);
      Painter.queueRect((byte) 1, x, y + height / 2, width, height, false, 36, 0, layer);
   }

   /**
    * Scene 2: sceneTick is the selected option 0 to 5, and keyPressed keeps it in that range,
    * matching the six entries of the frame array below.
    */
   private void drawMainMenu(Graphics g) {
      MapScreen.setCamera(0, 0);
      Painter.queueImage(152, MapScreen.cameraX, MapScreen.cameraY, 20, (byte) 0, 0);
      // The chosen option picks a 12 px tall row of image 147 at y = option * 12, so option 3
      // reads from y 36.
      Painter.queueImageRegion(147, 88, 201, 0, new byte[] {0, 1, 2, 3, 4, 5}[sceneTick] * 12, 64, 12, 36, (byte) 0, 10);
      drawArrow(80, 195, 3, 9);
      drawArrow(160, 195, 1, 9);
   }

   /**
    * Scene 19: shows the leaving panel and calls GameMIDlet.quit on the eleventh paint, when the
    * pre-incremented tick passes 10.
    */
   private void drawExitScreen(int cx, int cy) {
      this.drawWindowFrame();
      int px = 50;
      int py = 148;
      drawPanel((short) 200, this.panelSprites, cx + px, cy + py, 140, 24, 15062383, 1, false);
      Painter.queueText((byte) 4, "正在退出游戏", cx + px + 70, cy + py + 12, 33, 0, 2);
      if (++sceneTick > 10) {
         GameMIDlet.quit();
      }
   }

   private void onIdle() {
   }

   /**
    * Scene 3: sceneTick is the cursor row 0 to 4, and the highlight rectangle is queued on layer
    * 2, under the text on layer 3.
    */
   private void drawPauseMenu(Graphics g, int cx, int cy) {
      this.drawWindowFrame();
      String[] items = new String[]{"继续游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单"};
      byte count = (byte) items.length;
      // Panel height rounds the 20 px rows down to a multiple of 16 and adds 16: 5 rows give 100 /
      // 16 * 16 + 16 = 112, so py = (320 - 112) / 2 = 104 and the text starts (112 - 100) / 2 + 10
      // = 16 px inside.
      short h = (short) (count * 20 / 16 * 16 + 16);
      int px = 72;
      short py = (short) ((320 - h) / 2);
      this.drawPanel((short) 200, this.panelSprites, cx + px, cy + py, 96, h, 15062383, 1, false);

      for (int i = 0; i < items.length; i++) {
         Painter.queueText((byte) 4, items[i], cx + px + 48, cy + py + (count * 20 / 16 * 16 + 16 - count * 20) / 2 + 10 + i * 20, 33, sceneTick == i ? 0 : 7679249, 3);
         // While the purchase of type 3 still has uses left, the save entry is queued again in a
         // second colour over its normal place, and keyPressed sends that entry to the purchase
         // prompt instead of the save slots.
         if (PayPrompt.hasRemaining(shop.indexOfType(3))) {
            Painter.queueText((byte) 4, items[1], cx + px + 48, cy + py + (count * 20 / 16 * 16 + 16 - count * 20) / 2 + 10 + 20, 33, 16711680, 3);
         }
      }

      Painter.queueRect((byte) 1, cx + px + 3, cy + py + (count * 20 / 16 * 16 + 16 - count * 20) / 2 + 10 + sceneTick * 20 + 10, 90, 20, true, 36, 12825423, 2);
   }

   /**
    * One-line banner near the top of the view on layer 9999, so it covers everything else queued
    * in that frame.
    */
   public void drawMessage(String text) {
      this.drawPanel((short) 200, this.panelSprites, MapScreen.cameraX + 36, MapScreen.cameraY + 5, 168, 24, 15062383, 9999, false);
      Painter.queueText((byte) 4, text, MapScreen.cameraX + 120, MapScreen.cameraY + 17, 33, 0, 9999);
   }

   /**
    * The head comes from column typeId * 39 of image 12; the two 25 px pieces of image 13 share
    * one animation column, the second drawn 24 px further right with transform 1.
    */
   void drawCharacterCard(BattleUnit unit, int cx, int cy, int memberIndex, int layer) {
      Painter.queueImageRegion(12, cx + 5, cy + 5, unit.typeId * 39, 0, 39, 21, 20, (byte) 0, layer);
      byte[] animFrames = new byte[] {0, 1, 2, 1};
      // Active members cycle frames 0, 1, 2, 1 on frameCounter; the others stay on frame 0.
      Painter.queueImageRegion(13, cx, cy + 2, (GameScreen.input.isMemberActive(memberIndex) ? animFrames[frameCounter % 4] : (byte) 0) * 25, 0, 25, 27, 20, (byte) 0, layer);
      Painter.queueImageRegion(13, cx + 24, cy + 2, (GameScreen.input.isMemberActive(memberIndex) ? animFrames[frameCounter % 4] : (byte) 0) * 25, 0, 25, 27, 20, (byte) 1, layer);
      drawStatBars(unit, cx + 4, cy + 30, layer);
   }

   /**
    * Three rows 11 px apart for HP, MP and rage, each with a bar background, a separator glyph,
    * the current value and the maximum.
    */
   void drawStatBars(BattleUnit unit, int x, int y, int layer) {
      for (int i = 0; i < 3; i++) {
         Painter.queueImageRegion(14, x, y + 7 + i * 11, 0, i * 4, 41, 4, 20, (byte) 0, layer);
         Painter.queueImageRegion(19, x + 17, y + i * 11, 50, 0, 7, 7, 20, (byte) 0, layer);
      }

      Painter.queueNumber(unit.hp, 19, x + 11, y + 7, 5, 7, 0, 1, layer);
      Painter.queueNumber(unit.maxHp, 19, x + 25, y + 7, 5, 7, 0, 3, layer);
      Painter.queueNumber(unit.mp, 19, x + 11, y + 18, 5, 7, 0, 1, layer);
      Painter.queueNumber(unit.maxMp, 19, x + 25, y + 18, 5, 7, 0, 3, layer);
      Painter.queueNumber(unit.rage, 19, x + 11, y + 29, 5, 7, 0, 1, layer);
      // Rage always shows a maximum of 100, the cap applyItemEffect clamps it to.
      Painter.queueNumber(100, 19, x + 25, y + 29, 5, 7, 0, 3, layer);
      // Bar widths scale to 39 px: hp 50 of maxHp 200 gives 50 * 39 / 200 = 9 px. maxHp and maxMp
      // must be above zero, and a value over the maximum gives a bar wider than 39 px.
      Painter.queueImageRegion(14, x + 1, y + 8, 0, 12, unit.hp * 39 / unit.maxHp, 2, 20, (byte) 0, layer);
      Painter.queueImageRegion(14, x + 1, y + 19, 0, 14, unit.mp * 39 / unit.maxMp, 2, 20, (byte) 0, layer);
      Painter.queueImageRegion(14, x + 1, y + 30, 0, 16, unit.rage * 39 / 100, 2, 20, (byte) 0, layer);
   }

   /**
    * Scene 33: one 60 px row per party member, a column of six menu icons 15 px apart with
    * menuCursor framed, and the gold total below.
    */
   private void drawPartyScreen(int cx, int cy, int layer) {
      this.drawWindowFrame();
      int px = 32;
      int py = 58;
      this.drawPanelOutline(cx + px, cy + py, 176, 204, 17470, 15062383, layer);

      // partyIndices holds fighter indices, so members are looked up in GameScreen.fighters
      // through it.
      for (int i = 0; i < GameScreen.partyIndices.length; i++) {
         this.drawPartyMember(cx + px + 3, cy + py + 3 + i * 60, GameScreen.fighters[GameScreen.partyIndices[i]], layer);
      }

      this.drawPanel((short) 200, this.panelSprites, cx + px + 135, cy + py + 3, 38, 96, 15062383, layer, false);
      byte[] menuIcons = new byte[]{0, 1, 2, 3, 4, 5};

      for (int i = 0; i < menuIcons.length; i++) {
         Painter.queueImageRegion(208, cx + px + 141, cy + py + 7 + 15 * i, 0, i * 13, 26, 13, 20, (byte) 0, 1);
      }

      // menuCursor 0 to 5 lines up with the icons and with the scenes keyPressed opens for them:
      // 28, 26, 25, 27, 65 and 3.
      this.drawFrameCorners(cx + px + 135, cy + py + 6 + 15 * this.menuCursor, 38, 15, 1, true);
      this.drawMoney(cx + px + 56, cy + py + 202, layer);
      drawSoftKeyIcons(0, 1, true);
   }

   /**
    * Card with portrait, level, stat bars and a vertical experience gauge at the right edge.
    */
   void drawPartyMember(int x, int y, BattleUnit unit, int layer) {
      this.drawPanel((short) 200, this.panelSprites, x, y, 130, 58, 15062383, layer, false);
      this.drawPortrait(x + 3, y + 4, unit, layer);
      Painter.queueImageRegion(205, x + 62, y + 4, 0, 52, 39, 13, 20, (byte) 0, layer);
      Painter.queueNumber(unit.level, 218, x + 98, y + 15, 8, 10, 1, 1, layer);
      this.drawStatBars(unit, x + 60, y + 21, layer);
      Painter.queueImageRegion(201, x + 115, y + 4, 0, 0, 9, 50, 20, (byte) 0, layer);
      // The gauge is 46 px tall and fills from the bottom: exp 30 of expToNext 120 gives 11 px, so
      // the source row starts at 46 - 11 = 35. Experience above expToNext shows as full, and
      // expToNext must be above zero.
      Painter.queueImageRegion(201, x + 117, y + 52, 9, 46 - Math.min(unit.exp, unit.expToNext) * 46 / unit.expToNext, 5, Math.min(unit.exp, unit.expToNext) * 46 / unit.expToNext, 36, (byte) 0, layer);
   }

   /**
    * Fill then outline at the same rectangle and layer; equal layers render in queue order, so the
    * outline ends up on top.
    */
   void drawPanelOutline(int px, int py, int pw, int ph, int fillColor, int strokeColor, int layer) {
      Painter.queueRect((byte) 1, px, py, pw, ph, true, 20, fillColor, layer);
      Painter.queueRect((byte) 1, px, py, pw, ph, false, 20, strokeColor, layer);
   }

   /**
    * tab selects a 13 px row of image 208, the same rows the party menu uses for its icons; the
    * screens pass 0 for status, 1 for the bag, 2 for equipment, 3 for skills, 4 for the quest and
    * 7 for the shops.
    */
   void drawSlotArrows(int y, int tab, int layer) {
      Painter.queueImage(212, MapScreen.cameraX + 120 - 84, y, 20, (byte) 0, layer);
      Painter.queueImage(212, MapScreen.cameraX + 120, y, 20, (byte) 1, layer);
      Painter.queueImageRegion(208, MapScreen.cameraX + 120 - 20, y + 3, 0, tab * 13, 13, 13, 20, (byte) 0, layer);
      Painter.queueImageRegion(208, MapScreen.cameraX + 120 + 7, y + 3, 13, tab * 13, 13, 13, 20, (byte) 0, layer);
   }

   /**
    * icon chooses a 14 px column of image 215 and a 13 px column of image 214 together, so one
    * index picks both pictures; the number is drawn valueOffset px to the right.
    */
   private void drawStatRow(int x, int y, int icon, int valueOffset, int value, int layer) {
      Painter.queueImageRegion(215, x, y, icon * 14, 0, 14, 12, 20, (byte) 0, layer);
      Painter.queueImageRegion(214, x + 17, y - 1, icon * 13, 0, 13, 13, 20, (byte) 0, layer);
      Painter.queueNumber(value, 219, x + valueOffset, y + 10, 5, 8, 1, 1, layer);
   }

   /**
    * The fill is value * 60 / max px wide and row picks the 5 px strip at y 9 + 5 * row; mp 30 of
    * 40 gives 45 px.
    */
   private void drawValueBar(int x, int y, int row, int value, int max, int layer) {
      Painter.queueImageRegion(204, x, y + 1, 0, 0, 64, 9, 20, (byte) 0, layer);
      Painter.queueImageRegion(204, x + 2, y + 3, 0, 9 + 5 * row, value * 60 / max, 5, 20, (byte) 0, layer);
   }

   /**
    * Stat row with a bar and value/max numbers; the same icon index also selects the bar's strip.
    */
   private void drawStatLine(int x, int y, int icon, int value, int max, int layer) {
      Painter.queueImageRegion(215, x, y, icon * 14, 0, 14, 12, 20, (byte) 0, layer);
      Painter.queueImageRegion(214, x + 17, y - 1, icon * 13, 0, 13, 13, 20, (byte) 0, layer);
      this.drawValueBar(x + 32, y + 1, icon, value, max, layer);
      Painter.queueImageRegion(219, x + 122, y + 2, 50, 0, 5, 8, 20, (byte) 0, layer);
      Painter.queueNumber(value, 219, x + 116, y + 10, 5, 8, 1, 1, layer);
      Painter.queueNumber(max, 219, x + 128, y + 10, 5, 8, 1, 3, layer);
   }

   /**
    * Frame image, head from column typeId * 39 of image 12 and name tag from row typeId * 13 of
    * image 205.
    */
   private void drawPortrait(int x, int y, BattleUnit unit, int layer) {
      Painter.queueImage(202, x, y, 20, (byte) 0, layer);
      Painter.queueImageRegion(12, x + 6, y + 6, unit.typeId * 39, 0, 39, 31, 20, (byte) 0, layer);
      Painter.queueImageRegion(205, x + 7, y + 30, 0, unit.typeId * 13, 37, 13, 20, (byte) 0, layer);
   }

   /**
    * Scene 28; left and right change GameScreen.selectedMember in keyPressed, and the arrows for
    * that are drawn only when the party has more than one member.
    */
   private void drawStatusScreen(int cx, int cy, BattleUnit unit) {
      int px = 32;
      int py = 58;
      this.drawWindowFrame();
      this.drawPanelOutline(cx + px, cy + py, 176, 204, 17470, 15062383, 0);
      this.drawPanel((short) 200, this.panelSprites, cx + px + 4, cy + py + 24, 168, 76, 15062383, 1, false);
      this.drawPanel((short) 200, this.panelSprites, cx + px + 4, cy + py + 101, 168, 88, 15062383, 1, true);
      this.drawSlotArrows(cy + py + 3, 0, 2);
      this.drawPortrait(cx + px + 15, cy + py + 38, unit, 1);
      Painter.queueImageRegion(205, cx + px + 97, cy + py + 27, 0, 52, 39, 13, 20, (byte) 0, 1);
      Painter.queueNumber(unit.level, 218, cx + px + 136, cy + py + 40, 8, 10, 1, 1, 1);
      this.drawStatRow(cx + px + 80, cy + py + 43, 4, 60, unit.attack, 1);
      this.drawStatRow(cx + px + 80, cy + py + 57, 5, 60, unit.defense, 1);
      this.drawStatRow(cx + px + 80, cy + py + 71, 6, 60, unit.magicAttack, 1);
      this.drawStatRow(cx + px + 80, cy + py + 85, 7, 60, unit.magicDefense, 1);
      // From level 35 on the experience line is left out, and the HP, MP and rage lines keep their
      // places below it.
      if (unit.level < 35) {
         // min keeps the bar full once exp has passed expToNext.
         this.drawStatLine(cx + px + 16, cy + py + 106, 0, Math.min(unit.exp, unit.expToNext), unit.expToNext, 1);
      }

      this.drawStatLine(cx + px + 16, cy + py + 122, 1, unit.hp, unit.maxHp, 1);
      this.drawStatLine(cx + px + 16, cy + py + 138, 2, unit.mp, unit.maxMp, 1);
      byte energy = unit.rage;
      this.drawStatLine(cx + px + 16, cy + py + 154, 3, energy, 100, 1);
      if (GameScreen.partyIndices.length > 1) {
         this.drawArrow(cx + px + 9, cy + py + 74, 3, 1);
         this.drawArrow(cx + px + 70, cy + py + 74, 1, 1);
      }

      drawSoftKeyIcons(-1, 1, true);
   }

   /**
    * Shared by scene 25, which picks an equipment slot, and scene 32, which picks bag equipment
    * for that slot; the detail, arrows and bag strip depend on which one is current.
    */
   private void drawItemScreen(int cx, int cy, BattleUnit unit) {
      this.drawWindowFrame();
      int px = 32;
      int py = 58;
      this.drawPanelOutline(cx + px, cy + py, 176, 204, 17470, 15062383, 0);
      this.drawPanel((short) 200, this.panelSprites, cx + px + 4, cy + py + 24, 168, 70, 15062383, 1, false);
      this.drawPanel((short) 200, this.panelSprites, cx + px + 4, cy + py + 96, 168, 92, 15062383, 1, false);
      this.drawBagDots(cx + px + 9, cy + py + 122, 1);
      this.drawSlotArrows(cy + py + 3, 2, 2);
      this.drawPortrait(cx + px + 9, cy + py + 36, unit, 1);

      // Each equipment row is a bag-style {quantity, kind, id} row; quantity 0 leaves the slot's
      // name blank.
      for (int i = 0; i < unit.equipment.length; i++) {
         byte qty = unit.equipment[i][0];
         byte itemId = unit.equipment[i][2];
         Painter.queueImageRegion(206, cx + px + 66, cy + py + 28 + i * 22, i * 18, 0, 18, 18, 20, (byte) 0, 1);
         Painter.queueRoundRect((byte) 0, cx + px + 86, cy + py + 28 + i * 22, 82, 18, 4, 4, true, 20, 12825423, 1);
         if (qty != 0) {
            Painter.queueText((byte) 4, GameScreen.equipments[itemId].name, cx + px + 88, cy + py + 37 + fontHeight / 2 + i * 22, 36, 7679249, 1);
         }
      }

      if (currentScene == 25) {
         this.drawItemDetail(cx + px + 9, cy + py + 122, unit.equipment[this.partySlotCursor], 1);
         if (GameScreen.partyIndices.length > 1) {
            this.drawArrow(cx + px + 7, cy + py + 60, 3, 1);
            this.drawArrow(cx + px + 62, cy + py + 60, 1, 1);
         }
      }

      for (int i = 0; i < 6; i++) {
         Painter.queueImage(211, cx + px + 24 + i * 22, cy + py + 100, 20, (byte) 0, 1);
      }

      // The slot frame is animated only in scene 25; in scene 32 it stays still to show which slot
      // is being filled.
      this.drawFrameCorners(cx + px + 65, cy + py + 27 + this.partySlotCursor * 22, 104, 20, 2, currentScene == 25);
      int perPage = 6;
      if (currentScene == 32) {
         // Six bag entries per page: the page starts at bagCursor / 6 * 6, so bagCursor 8 shows
         // entries 6 to 11 with the frame on column 2.
         for (int i = this.bagCursor / perPage * perPage; i < Math.min(this.bagEntries.length, this.bagCursor / perPage * perPage + perPage); i++) {
            // Entry 0 is the unequip placeholder from filterBagByType, so it gets its own icon
            // and, under the cursor, the text below instead of item details.
            if (i == 0) {
               Painter.queueImageRegion(206, cx + px + 24, cy + py + 100, 54, 0, 18, 18, 20, (byte) 0, 1);
            } else {
               byte imgId = GameScreen.equipments[this.bagEntries[i][2]].iconIndex;
               Painter.queueImageRegion(53, cx + px + 25 + (i - this.bagCursor / perPage * perPage) * 22, cy + py + 101, imgId * 16, 0, 16, 16, 20, (byte) 0, 1);
            }
         }

         if (this.bagCursor == 0) {
            Painter.queueText((byte) 4, "卸下装备", cx + px + 9 + 3, cy + py + 122 + 11 + fontHeight / 2, 36, 7679249, 1);
         } else {
            this.drawItemDetail(cx + px + 9, cy + py + 122, this.bagEntries[this.bagCursor], 1);
            // Markers show how the candidate's stats differ from the equipped item.
            this.drawEquipCompare(cx + px + 9, cy + py + 122, unit.equipment[this.partySlotCursor], this.bagEntries[this.bagCursor], 1);
         }

         this.drawFrameCorners(cx + px + 24 + this.bagCursor % perPage * 22, cy + py + 100, 18, 18, 2, true);
         // Arrows appear only when there is an earlier page or more entries after this page.
         if (this.bagCursor / perPage * perPage != 0) {
            this.drawArrow(cx + px + 14, cy + py + 109, 3, 1);
         }

         if (this.bagEntries.length > this.bagCursor / perPage * perPage + perPage) {
            this.drawArrow(cx + px + 162, cy + py + 109, 1, 1);
         }
      }

      drawSoftKeyIcons(0, 1, true);
   }

   /**
    * Slot types 0 to 3 compare attack and magic attack, 4 and 5 defense and magic defense, and
    * type 6 shows no comparison. With an empty slot the delta is forced to 1, which shows as a
    * gain.
    */
   private void drawEquipCompare(int x, int y, byte[] equipped, byte[] candidate, int layer) {
      byte slotType = GameScreen.equipments[candidate[2]].slotType;
      byte equippedQty = equipped[0];
      if (slotType == 6) {
         return;
      }

      switch (slotType) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.drawDeltaBar(x + 64, y + 36, equippedQty == 0 ? 1 : GameScreen.equipments[candidate[2]].attack - GameScreen.equipments[equipped[2]].attack, layer);
         this.drawDeltaBar(x + 144, y + 36, equippedQty == 0 ? 1 : GameScreen.equipments[candidate[2]].magicAttack - GameScreen.equipments[equipped[2]].magicAttack, layer);
         break;
      case 4:
      case 5:
         this.drawDeltaBar(x + 64, y + 36, equippedQty == 0 ? 1 : GameScreen.equipments[candidate[2]].defense - GameScreen.equipments[equipped[2]].defense, layer);
         this.drawDeltaBar(x + 144, y + 36, equippedQty == 0 ? 1 : GameScreen.equipments[candidate[2]].magicDefense - GameScreen.equipments[equipped[2]].magicDefense, layer);
         break;
      default:
         break;
      }
   }

   /**
    * Positive deltas use the 8 px column at x 0, negative ones the column at x 8, and 0 draws
    * nothing; the marker lifts 1 px on two of every four frames.
    */
   private void drawDeltaBar(int x, int y, int value, int layer) {
      if (value != 0) {
         Painter.queueImageRegion(198, x - 4, y - (frameCounter % 4 < 2 ? 0 : 1), value > 0 ? 0 : 8, 0, 8, 11, 36, (byte) 0, layer);
      }
   }

   /**
    * dir 3 and 1 are horizontal, using transforms 1 and 0 of one 10 px sprite; 0 and 2 are
    * vertical, using transforms 0 and 2 of the next sprite. On two of every four frames each arrow
    * shifts 1 px in its own direction.
    */
   private void drawArrow(int x, int y, int dir, int layer) {
      if (dir == 3 || dir == 1) {
         Painter.queueImageRegion(197, x - 5 + (frameCounter % 4 < 2 ? (dir == 3 ? -1 : 1) : 0), y + 5, 0, 0, 10, 11, 36, dir == 3 ? (byte) 1 : (byte) 0, layer);
      } else {
         Painter.queueImageRegion(197, x - 5, y + 5 + (frameCounter % 4 < 2 ? (dir == 0 ? -1 : 1) : 0), 10, 0, 11, 11, 36, dir == 0 ? (byte) 0 : (byte) 2, layer);
      }
   }

   /**
    * Called on confirm in scene 32. bagCursor 0 takes the item off, which needs an occupied slot
    * and a free bag slot; any other entry is put on when its required level is at most the
    * member's level. recalcStats runs afterwards on every path, popups included.
    */
   private void equipItemAt(BattleUnit unit) {
      if (this.bagCursor == 0) {
         if (unit.equipment[this.partySlotCursor][0] == 0) {
            return;
         }

         if (this.game.hasFreeSlot(GameScreen.bagSlots)) {
            // The removed item goes into the bag before its slot is cleared, and the list is
            // rebuilt so the new bag row appears in it.
            GameScreen.addToBag(unit.equipment[this.partySlotCursor], GameScreen.bagSlots);
            GameScreen.clearSlot(this.partySlotCursor, unit.equipment);
            this.filterBagByType(this.slotEquipType());
         } else {
            showPopup(new String[]{"包裹已经满了"});
         }
      } else if (GameScreen.equipments[GameScreen.bagSlots[this.bagIndexMap[this.bagCursor]][2]].requiredLevel <= unit.level) {
         if (unit.equipment[this.partySlotCursor][0] == 0) {
            // With an empty slot, swapSlots moves the bag row into the slot and removeSlot drops
            // what is left of that bag row; the list becomes one entry shorter, so the cursor
            // steps back one.
            GameScreen.swapSlots(unit.equipment, GameScreen.bagSlots, this.partySlotCursor, this.bagIndexMap[this.bagCursor]);
            GameScreen.removeSlot(this.bagIndexMap[this.bagCursor], GameScreen.bagSlots);
            this.bagCursor--;
         } else {
            // With an occupied slot, the swap moves the worn item into the bag row that held the
            // new one, so the list length stays the same.
            GameScreen.swapSlots(unit.equipment, GameScreen.bagSlots, this.partySlotCursor, this.bagIndexMap[this.bagCursor]);
         }

         this.filterBagByType(this.slotEquipType());
      } else {
         showPopup(new String[]{"等级不够"});
      }

      unit.recalcStats();
   }

   // equipment type that fits the selected hero's selected slot, or -1
   private byte slotEquipType() {
      byte role = GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]].typeId;
      // Slot 2 takes type 6 for every character type; slots 0 and 1 depend on typeId below.
      if (this.partySlotCursor == 2) {
         return 6;
      }

      // typeId 0 fits types 0 and 4, 1 fits 1 and 5, 2 fits 2 and 5, and 3 fits 3 and 4; any other
      // slot or typeId gives -1.
      switch (role) {
      case 0:
         switch (this.partySlotCursor) {
         case 0:
            return 0;
         case 1:
            return 4;
         default:
            return -1;
         }
      case 1:
         switch (this.partySlotCursor) {
         case 0:
            return 1;
         case 1:
            return 5;
         default:
            return -1;
         }
      case 2:
         switch (this.partySlotCursor) {
         case 0:
            return 2;
         case 1:
            return 5;
         default:
            return -1;
         }
      case 3:
         switch (this.partySlotCursor) {
         case 0:
            return 3;
         case 1:
            return 4;
         default:
            return -1;
         }
      default:
         break;
      }

      return -1;
   }

   /**
    * Rebuilds the list shown in scene 32: the unequip placeholder first, then every non-empty
    * equipment row of bagSlots whose slotType equals type, in bag order, with bagIndexMap
    * recording each bagSlots index.
    */
   public void filterBagByType(byte type) {
      this.bagEntries = new byte[][]{{-1, 0, 0}};
      this.bagIndexMap = new byte[]{-1};

      for (int i = 0; i < GameScreen.bagSlots.length; i++) {
         // bagSlots[i][1] == 0 keeps equipment only; kind 1 rows never appear in this list.
         if (GameScreen.bagSlots[i][0] != 0 && GameScreen.bagSlots[i][1] == 0 && GameScreen.equipments[GameScreen.bagSlots[i][2]].slotType == type) {
            this.bagEntries = GameScreen.appendRow(this.bagEntries, GameScreen.bagSlots[i]);
            this.bagIndexMap = GameScreen.appendByte(this.bagIndexMap, (byte) i);
         }
      }
   }

   /**
    * Builds a compacted list of usable items: only kind 1 rows whose item usage is 2 or 3, in bag
    * order, with consumableSlots holding the bag index of each. bagSlots must have at least
    * slotLimit rows.
    */
   void collectUsableItems() {
      this.consumableEntries = null;
      this.consumableSlots = null;
      if (GameScreen.bagSlots == null) {
         System.out.println("背包空！！！");
         return;
      }

      // New rows start as {0, 0, 0}, so quantity 0 marks the first free row in the loop below.
      this.consumableEntries = new byte[GameScreen.slotLimit][3];
      this.consumableSlots = new byte[GameScreen.slotLimit];

      for (int i = 0; i < this.consumableSlots.length; i++) {
         this.consumableSlots[i] = -1;
      }

      for (int i = 0; i < GameScreen.slotLimit; i++) {
         if (GameScreen.bagSlots[i][0] != 0 && GameScreen.bagSlots[i][1] == 1) {
            if (GameScreen.items[GameScreen.bagSlots[i][2]].usage != 2 && GameScreen.items[GameScreen.bagSlots[i][2]].usage != 3) {
               continue;
            }

            // Rows fill in order, so the row chosen here and the position chosen in
            // consumableSlots below always share the same index.
            for (int j = 0; j < this.consumableEntries.length; j++) {
               if (this.consumableEntries[j][0] == 0) {
                  this.consumableEntries[j][0] = GameScreen.bagSlots[i][0];
                  this.consumableEntries[j][1] = GameScreen.bagSlots[i][1];
                  this.consumableEntries[j][2] = GameScreen.bagSlots[i][2];
                  break;
               }
            }

            for (int j = 0; j < this.consumableSlots.length; j++) {
               if (this.consumableSlots[j] == -1) {
                  this.consumableSlots[j] = (byte) i;
                  break;
               }
            }
         }
      }
   }

   /**
    * Scenes 26, 31, 34, 36 and 38 draw through here; entries may be null, in which case only the
    * empty cells are drawn and no detail.
    */
   void drawBagGrid(int x, int y, byte[][] entries, int layer) {
      this.drawWindowFrame();
      this.drawPanelOutline(x, y, 176, 204, 17470, 15062383, layer);
      this.drawPanel((short) 200, this.panelSprites, x + 4, y + 24, 168, 92, 15062383, layer, false);
      this.drawPanel((short) 200, this.panelSprites, x + 4, y + 118, 168, 72, 15062383, layer, false);
      this.drawBagDots(x + 9, y + 123, layer);
      if (GameScreen.slotLimit > 24) {
      }

      this.drawBagItems(x + 24, y + 28, entries, layer);
      if (entries != null) {
         this.drawItemDetail(x + 9, y + 123, entries[this.cursorIndex], layer);
      }

      // The frame follows cursorIndex: column cursorIndex % 6, and row cursorIndex / 6 on page one
      // or (cursorIndex - 24) / 6 on page two, so 27 lands on column 3, row 0.
      this.drawFrameCorners(x + 24 + this.cursorIndex % this.pageSize * 22, y + 28 + (this.cursorIndex < this.pageSize * this.gridRows ? this.cursorIndex / this.pageSize : (this.cursorIndex - this.pageSize * this.gridRows) / this.pageSize) * 22, 18, 18, layer, true);
      this.drawMoney(x + 56, y + 202, layer);
      drawSoftKeyIcons(0, 1, true);
   }

   void drawBagPanel(int cx, int cy, int tab, int layer) {
      int px = 32;
      int py = 58;
      this.drawBagGrid(cx + px, cy + py, GameScreen.bagSlots, layer);
      this.drawSlotArrows(cy + py + 3, tab, layer);
   }

   /**
    * Gold total with image 148 beside it.
    */
   void drawMoney(int x, int y, int layer) {
      Painter.queueImage(148, x, y, 36, (byte) 0, layer);
      Painter.queueNumber(GameScreen.gold, 218, x + 16, y - 1, 8, 10, 0, 3, layer);
   }

   /**
    * Also shows GameScreen.gold, with image 149 instead of 148.
    */
   void drawPriceTag(int x, int y, int layer) {
      Painter.queueImage(149, x, y, 36, (byte) 0, layer);
      Painter.queueNumber(GameScreen.gold, 218, x + 16, y - 1, 8, 10, 0, 3, layer);
   }

   /**
    * Scene 35 sells the whole stack under cursorIndex; a row that has become empty sends the
    * screen back to the scene before.
    */
   private void drawSellConfirm(int cx, int cy, int layer) {
      byte qty = GameScreen.bagSlots[this.cursorIndex][0];
      byte kind = GameScreen.bagSlots[this.cursorIndex][1];
      byte itemId = GameScreen.bagSlots[this.cursorIndex][2];
      if (qty == 0) {
         setScene(previousScene);
         return;
      }

      short basePrice;
      if (kind == 0) {
         basePrice = GameScreen.equipments[itemId].price;
      } else {
         basePrice = GameScreen.items[itemId].price;
      }

      // Unit price after the percentage, truncated: 45 at 100 stays 45, at 90 it becomes 40.
      short unitPrice = (short) (basePrice * pricePercent / 100);
      StringBuffer buffer = new StringBuffer();
      String name;
      if (kind == 0) {
         name = GameScreen.equipments[itemId].name;
      } else {
         name = GameScreen.items[itemId].name;
      }

      String label = buffer.append(name).append("×").append(qty).toString();
      int px = 48;
      int py = 128;
      this.drawPanel((short) 200, this.panelSprites, cx + px, cy + py, 144, 64, 15062383, layer, false);
      // The offer shown is the unit price times the whole quantity, so 45 for 3 pieces reads 135.
      Painter.queueText((byte) 4, new StringBuffer().append("以").append(unitPrice * qty).append("两出售").toString(), cx + 120, cy + py + 12, 33, 0, layer);
      Painter.queueText((byte) 4, label, cx + 120, cy + py + 32, 33, 7679249, layer);
      this.drawYesNoButtons(cx, cy + py + 43, 10, 0, layer);
      // actionConfirmed is set only by the key handler. The sale runs here on the next paint, and the
      // flag is cleared so it runs once.
      if (this.actionConfirmed) {
         // Equipment whose isActive is false cannot be sold; items always can.
         if (kind == 0 && !GameScreen.equipments[itemId].isActive) {
            showPopup(new String[]{"不可卖出"});
            setScene((byte) 34);
         } else {
            // At least 1 gold is paid, so an item that scales to a price of 0 still sells for 1.
            GameScreen.gold += Math.max(1, unitPrice * qty);
            this.game.consumeBagItem(this.cursorIndex, qty, (byte) 34, true);
         }

         this.actionConfirmed = false;
      }
   }

   /**
    * Every row starts as {0, 0, 0}, so cells past the stock stay empty, and the first stock.length
    * rows become single pieces of equipment. stock must not be longer than slotLimit.
    */
   public void setEquipShopStock(byte[] stock) {
      this.shopEntries = new byte[GameScreen.slotLimit][3];

      for (int i = 0; i < stock.length; i++) {
         this.shopEntries[i][0] = 1;
         this.shopEntries[i][1] = 0;
         this.shopEntries[i][2] = stock[i];
      }
   }

   /**
    * Shop grids reuse the bag grid, with tab 7 in the header.
    */
   public void drawShopGrid(int cx, int cy, byte[][] entries, int layer) {
      int px = 32;
      int py = 58;
      this.drawBagGrid(cx + px, cy + py, entries, layer);
      this.drawSlotArrows(cy + py + 3, 7, layer);
   }

   /**
    * Scene 37 buys one piece of equipment from shopEntries at the scaled price.
    */
   public void drawBuyEquipConfirm(int cx, int cy, int layer) {
      byte qty = this.shopEntries[this.cursorIndex][0];
      byte kind = this.shopEntries[this.cursorIndex][1];
      byte itemId = this.shopEntries[this.cursorIndex][2];
      if (qty == 0) {
         setScene(previousScene);
         return;
      }

      // Cast to short after scaling, like every price in this class.
      short price = (short) (GameScreen.equipments[itemId].price * pricePercent / 100);
      String name = GameScreen.equipments[itemId].name;
      int px = 48;
      int py = 128;
      this.drawPanel((short) 200, this.panelSprites, cx + px, cy + py, 144, 64, 15062383, layer, false);
      Painter.queueText((byte) 4, new StringBuffer().append("以").append(price).append("两购买").toString(), cx + 120, cy + py + 12, 33, 0, layer);
      Painter.queueText((byte) 4, name, cx + 120, cy + py + 32, 33, 7679249, layer);
      this.drawYesNoButtons(cx, cy + py + 43, 10, 0, layer);
      // The purchase is carried out in paint. Every path below ends by clearing actionConfirmed, so a
      // single key press buys once.
      if (this.actionConfirmed) {
         if (qty == 0) {
            setScene((byte) 36);
            this.actionConfirmed = false;
            return;
         }

         if (this.game.hasFreeSlot(GameScreen.bagSlots)) {
            if (GameScreen.gold >= price) {
               GameScreen.gold -= price;
               GameScreen.addToBag(this.shopEntries[this.cursorIndex], GameScreen.bagSlots);
               showPopup(new String[]{new StringBuffer().append("买入 ").append(name).append("×").append(qty).toString()});
            } else {
               showPopup(new String[]{"钱不够了"});
            }
         } else {
            showPopup(new String[]{"包裹已经满了"});
         }

         setScene((byte) 36);
         this.actionConfirmed = false;
      }
   }

   /**
    * Same layout as setEquipShopStock, but each row is kind 1, an item id.
    */
   public void setItemShopStock(byte[] stock) {
      this.potionEntries = new byte[GameScreen.slotLimit][3];

      for (int i = 0; i < stock.length; i++) {
         this.potionEntries[i][0] = 1;
         this.potionEntries[i][1] = 1;
         this.potionEntries[i][2] = stock[i];
      }
   }

   /**
    * Scene 39 buys shopQuantity pieces, 1 to 9, of one item in a single bag row.
    */
   public void drawBuyItemConfirm(int cx, int cy, int layer) {
      byte qty = this.potionEntries[this.cursorIndex][0];
      byte kind = this.potionEntries[this.cursorIndex][1];
      byte itemId = this.potionEntries[this.cursorIndex][2];
      if (qty == 0) {
         setScene(previousScene);
         return;
      }

      short price = (short) (GameScreen.items[itemId].price * pricePercent / 100);
      String name = GameScreen.items[itemId].name;
      int px = 48;
      int py = 128;
      this.drawPanel((short) 200, this.panelSprites, cx + px, cy + py, 144, 64, 15062383, layer, false);
      // The shown and charged total is the unit price times shopQuantity, so 12 times 3 reads 36.
      Painter.queueText((byte) 4, new StringBuffer().append("以").append(price * this.shopQuantity).append("两购买").toString(), cx + 120, cy + py + 12, 33, 0, layer);
      Painter.queueNumber(this.shopQuantity, 218, cx + 120 - 35, cy + py + 37, 8, 10, 0, 1, layer);
      this.drawArrow(cx + 120 - 20, cy + py + 32 - 5, 0, layer);
      this.drawArrow(cx + 120 - 20, cy + py + 32 + 5, 2, layer);
      Painter.queueText((byte) 4, name, cx + 120 + 5, cy + py + 32 + fontHeight / 2, 36, 7679249, layer);
      this.drawYesNoButtons(cx, cy + py + 43, 10, 0, layer);
      if (this.actionConfirmed) {
         if (qty == 0) {
            setScene((byte) 38);
            this.actionConfirmed = false;
            return;
         }

         if (this.game.hasFreeSlot(GameScreen.bagSlots)) {
            // gold must cover the whole quantity; otherwise nothing is bought and the popup says
            // so.
            if (GameScreen.gold >= price * this.shopQuantity) {
               GameScreen.gold -= price * this.shopQuantity;
               byte[] bought = {this.shopQuantity, 1, itemId};
               GameScreen.addToBag(bought, GameScreen.bagSlots);
               showPopup(new String[]{new StringBuffer().append("买入 ").append(name).append("×").append(this.shopQuantity).toString()});
            } else {
               showPopup(new String[]{"钱不够了"});
            }
         } else {
            showPopup(new String[]{"包裹已经满了"});
         }

         // In a battle the battle input is set to state 12 instead of going back to the item shop
         // grid.
         if (GameScreen.inBattle) {
            GameScreen.input.changeState((byte) 12);
         } else {
            setScene((byte) 38);
         }

         this.actionConfirmed = false;
      }
   }

   /**
    * Only non-empty rows are drawn; kind 0 icons come from image 53 and kind 1 icons from image
    * 134, 16 px each, and a count is drawn only for quantities other than 1.
    */
   private void drawBagItems(int x, int y, byte[][] entries, int layer) {
      this.drawBagSlots(x, y, layer);
      if (entries == null) {
         return;
      }

      for (int i = 0; i < entries.length; i++) {
         byte qty = entries[i][0];
         byte kind = entries[i][1];
         byte itemId = entries[i][2];
         int image = 53;
         byte icon = 0;
         if (qty != 0) {
            switch (kind) {
            case 0:
               image = 53;
               icon = GameScreen.equipments[itemId].iconIndex;
               break;
            case 1:
               image = 134;
               icon = GameScreen.items[itemId].iconIndex;
               break;
            default:
               break;
            }

            // With the cursor on the first 24 cells only entries 0 to 23 are drawn; otherwise only
            // entries from 24 on, moved back by 24 into the same cells.
            if (this.cursorIndex < this.pageSize * this.gridRows) {
               if (i < this.pageSize * this.gridRows) {
                  Painter.queueImageRegion(image, x + 1 + i % this.pageSize * 22, y + 1 + i / this.pageSize * 22, icon * 16, 0, 16, 16, 20, (byte) 0, layer);
                  if (qty != 1) {
                     Painter.queueNumber(qty, 220, x + 11 + i % this.pageSize * 22, y + 17 + i / this.pageSize * 22, 6, 7, 1, 1, layer);
                  }
               }
            } else if (i >= this.pageSize * this.gridRows) {
               Painter.queueImageRegion(image, x + 1 + (i - this.pageSize * this.gridRows) % this.pageSize * 22, y + 1 + (i - this.pageSize * this.gridRows) / this.pageSize * 22, icon * 16, 0, 16, 16, 20, (byte) 0, layer);
               if (qty != 1) {
                  Painter.queueNumber(qty, 220, x + 11 + (i - this.pageSize * this.gridRows) % this.pageSize * 22, y + 17 + (i - this.pageSize * this.gridRows) / this.pageSize * 22, 6, 7, 1, 1, layer);
               }
            }
         }
      }
   }

   /**
    * Empty cell backgrounds for a 6 × 4 grid, 22 px apart.
    */
   private void drawBagSlots(int x, int y, int layer) {
      for (int i = 0; i < this.pageSize; i++) {
         for (int j = 0; j < this.gridRows; j++) {
            Painter.queueImage(211, x + i * 22, y + j * 22, 20, (byte) 0, layer);
         }
      }
   }

   /**
    * Rounded backdrop behind the detail text, fill then outline on the same layer.
    */
   private void drawBagDots(int x, int y, int layer) {
      Painter.queueRoundRect((byte) 0, x, y, 158, 62, 4, 4, true, 20, 12825423, layer);
      Painter.queueRoundRect((byte) 0, x, y, 158, 62, 4, 4, false, 20, 8615979, layer);
   }

   private void drawItemDetail(int x, int y, byte[] entry, int layer) {
      if (entry == null) {
         return;
      }

      byte qty = entry[0];
      byte kind = entry[1];
      byte itemId = entry[2];
      short price = 0;
      if (qty == 0) {
         return;
      }

      String name = "";
      switch (kind) {
      case 0: {
         price = (short) (GameScreen.equipments[itemId].price * pricePercent / 100);
         name = GameScreen.equipments[itemId].name;
         Painter.queueImageRegion(205, x + 84, y + 4, 13, 52, 13, 13, 20, (byte) 0, layer);
         Painter.queueNumber(GameScreen.equipments[itemId].requiredLevel, 218, x + 75, y + 16, 8, 10, 0, 1, layer);
         // Slot types 0 to 3 show attack and magic attack and 4 and 5 defense and magic defense;
         // any other type has no stat row and shows both effect texts instead.
         switch (GameScreen.equipments[itemId].slotType) {
         case 0:
         case 1:
         case 2:
         case 3:
            this.drawStatRow(x + 3, y + 25, 4, 50, GameScreen.equipments[itemId].attack, layer);
            this.drawStatRow(x + 83, y + 25, 6, 50, GameScreen.equipments[itemId].magicAttack, layer);
            Painter.queueText((byte) 4, SkillEffectText.describeEffect(GameScreen.equipments[itemId].effectType, GameScreen.equipments[itemId].effectValue), x + 3, y + 51 + fontHeight / 2, 36, 999858, layer);
            break;
         case 4:
         case 5:
            this.drawStatRow(x + 3, y + 25, 5, 50, GameScreen.equipments[itemId].defense, layer);
            this.drawStatRow(x + 83, y + 25, 7, 50, GameScreen.equipments[itemId].magicDefense, layer);
            Painter.queueText((byte) 4, SkillEffectText.describeEffect(GameScreen.equipments[itemId].effectType, GameScreen.equipments[itemId].effectValue), x + 3, y + 51 + fontHeight / 2, 36, 999858, layer);
            break;
         default:
            Painter.queueText((byte) 4, SkillEffectText.describeEffect(GameScreen.equipments[itemId].effectType, GameScreen.equipments[itemId].effectValue), x + 3, y + 31 + fontHeight / 2, 36, 999858, layer);
            Painter.queueText((byte) 4, SkillEffectText.describeEffect(GameScreen.equipments[itemId].extraEffectType, GameScreen.equipments[itemId].extraEffectValue), x + 3, y + 51 + fontHeight / 2, 36, 999858, layer);
            break;
         }
         break;
      }
      case 1: {
         price = (short) (GameScreen.items[itemId].price * pricePercent / 100);
         name = GameScreen.items[itemId].name;
         for (int i = 0; i < wrapText(GameScreen.items[itemId].description, 8).length; i++) {
            Painter.queueText((byte) 4, wrapText(GameScreen.items[itemId].description, 8)[i], x + 3, y + 31 + fontHeight / 2 + i * 20, 36, 0, layer);
         }
         break;
      }
      default:
         break;
      }

      Painter.queueImage(149, x + 110, y + 16, 36, (byte) 0, layer);
      Painter.queueNumber(price, 220, x + 124, y + 16, 6, 7, 1, 3, layer);
      Painter.queueText((byte) 4, name, x + 3, y + 11 + fontHeight / 2, 36, 7679249, layer);
   }

   /**
    * Four 8×8 corner pieces with transforms 0 to 3 around a w×h box. Animated frames run 0, 0, 1,
    * 1, 2, 2, 1, 1, so each frame lasts two paints and the cycle swings back; the still version
    * stays on frame 1.
    */
   private void drawFrameCorners(int x, int y, int w, int h, int layer, boolean animated) {
      byte[] frames = {0, 0, 1, 1, 2, 2, 1, 1};
      if (!animated) {
         frames = new byte[]{1, 1, 1, 1, 1, 1, 1, 1};
      }

      Painter.queueImageRegion(207, x - 2, y - 2, frames[frameCounter % frames.length] * 8, 0, 8, 8, 20, (byte) 0, layer);
      Painter.queueImageRegion(207, x + w - 6, y - 2, frames[frameCounter % frames.length] * 8, 0, 8, 8, 20, (byte) 1, layer);
      Painter.queueImageRegion(207, x - 2, y + h - 6, frames[frameCounter % frames.length] * 8, 0, 8, 8, 20, (byte) 2, layer);
      Painter.queueImageRegion(207, x + w - 6, y + h - 6, frames[frameCounter % frames.length] * 8, 0, 8, 8, 20, (byte) 3, layer);
   }

   /**
    * Three nested rectangles, each 1 px smaller on every side, form a 30×18 button.
    */
   private void drawTripleFrame(int x, int y, int layer) {
      Painter.queueRect((byte) 1, x, y, 30, 18, true, 20, 0, layer);
      Painter.queueRect((byte) 1, x + 1, y + 1, 28, 16, true, 20, 11631129, layer);
      Painter.queueRect((byte) 1, x + 2, y + 2, 26, 14, true, 20, 12825423, layer);
   }

   /**
    * One 30×18 button per option, 18 px apart, labelled from 11 px rows of image 213. The first
    * option always uses row 0; with two options the second uses row 22, with three they use rows
    * 11 and 22, so the last option always shows row 22.
    */
   private void drawOptionMenu(int x, int y, int optionCount, int layer) {
      for (int i = 0; i < optionCount; i++) {
         this.drawTripleFrame(x, y + i * 18, layer);
      }

      Painter.queueImageRegion(213, x + 15 - 11, y + 9 - 5, 0, 0, 23, 11, 20, (byte) 0, layer + 1);
      if (optionCount == 2) {
         Painter.queueImageRegion(213, x + 15 - 11, y + 9 - 5 + 18, 0, 22, 23, 11, 20, (byte) 0, layer + 1);
      } else if (optionCount == 3) {
         Painter.queueImageRegion(213, x + 15 - 11, y + 9 - 5 + 18, 0, 11, 23, 11, 20, (byte) 0, layer + 1);
         Painter.queueImageRegion(213, x + 15 - 11, y + 9 - 5 + 36, 0, 22, 23, 11, 20, (byte) 0, layer + 1);
      }

      // The highlight follows equipCursor, which keyPressed keeps between 0 and equipCursorMax.
      Painter.queueRect((byte) 1, x + 2, y + this.equipCursor * 18 + 2, 26, 14, true, 20, 62971, layer);
   }

   /**
    * Scene 29: sets equipCursorMax from the option count before keyPressed needs it, and goes back
    * when the cell has become empty.
    */
   void drawItemOptions(int x, int y) {
      byte qty = GameScreen.bagSlots[this.cursorIndex][0];
      byte kind = GameScreen.bagSlots[this.cursorIndex][1];
      byte itemId = GameScreen.bagSlots[this.cursorIndex][2];
      if (qty == 0) {
         setScene(previousScene);
         return;
      }

      int px = 32;
      int py = 58;
      int optionCount = this.countItemOptions(kind, itemId);
      this.equipCursorMax = (byte) (optionCount - 1);
      // Cells in columns 0 to 3 get the menu 45 px to their right; columns 4 and 5 get it 9 px to
      // the left so it stays inside the panel.
      int offsetX = this.cursorIndex % this.pageSize < 4 ? 45 : -9;
      // Each option is 18 px tall, so each extra option moves the menu up by 9, keeping its middle
      // at the same height: 61, 52, 43.
      int offsetY = optionCount == 1 ? 61 : (optionCount == 2 ? 52 : 43);
      this.drawOptionMenu(x + px + offsetX + this.cursorIndex % this.pageSize * 22, y + py + offsetY, optionCount, 10);
   }

   /**
    * Equipment has two options; items have three when their usage is 1 or 3 and two otherwise. In
    * scene 29 the middle of three options uses the item, and the last option always leads to the
    * drop confirmation.
    */
   int countItemOptions(byte kind, byte itemId) {
      if (kind == 0) {
         return 2;
      }

      if (GameScreen.items[itemId].usage != 1 && GameScreen.items[itemId].usage != 3) {
         return 2;
      }

      return 3;
   }

   /**
    * Removes the whole bag row under the cursor unless it is equipment whose isActive is false,
    * then goes back to the bag grid either way.
    */
   void dropBagItem() {
      byte qty = GameScreen.bagSlots[this.cursorIndex][0];
      byte kind = GameScreen.bagSlots[this.cursorIndex][1];
      byte itemId = GameScreen.bagSlots[this.cursorIndex][2];
      if (kind == 0 && !GameScreen.equipments[itemId].isActive) {
         showPopup(new String[]{"不可丢弃"});
      } else {
         GameScreen.removeSlot(this.cursorIndex, GameScreen.bagSlots);
      }

      setScene((byte) 26);
   }

   /**
    * Scene 30 asks before dropping; items show their quantity, equipment only its name.
    */
   private void drawDropConfirm(int cx, int cy, int layer) {
      int px = 70;
      int py = 128;
      this.drawPanel((short) 200, this.panelSprites, cx + px, cy + py, 100, 64, 15062383, layer, false);
      byte qty = GameScreen.bagSlots[this.cursorIndex][0];
      byte kind = GameScreen.bagSlots[this.cursorIndex][1];
      byte itemId = GameScreen.bagSlots[this.cursorIndex][2];
      String label;
      if (kind == 0) {
         label = GameScreen.equipments[itemId].name;
      } else {
         label = new StringBuffer().append(GameScreen.items[itemId].name).append("X").append(qty).toString();
      }

      Painter.queueText((byte) 4, "确定丢弃", cx + px + 50, cy + py + 12, 33, 0, layer);
      Painter.queueText((byte) 4, label, cx + px + 50, cy + py + 32, 33, 7679249, layer);
      // Style 1 matches keyPressed for this scene, where choice 1 drops, while on the buy and sell
      // screens choice 0 acts.
      this.drawYesNoButtons(cx, cy + py + 43, 10, 1, layer);
   }

   /**
    * Two 30 px buttons gap px apart, centred on x + 120 for any gap, since (180 - gap) / 2 + (60 +
    * gap) / 2 = 120. Style 0 puts label row 33 on the first button and row 0 on the second and
    * style 1 swaps them, so row 33 is always on the button that acts.
    */
   private void drawYesNoButtons(int x, int y, int gap, int style, int layer) {
      int startX = (180 - gap) / 2;

      for (int i = 0; i < 2; i++) {
         this.drawTripleFrame(x + startX + i * (gap + 30), y, layer);
      }

      Painter.queueRect((byte) 1, x + startX + 2 + this.confirmChoice * (gap + 30), y + 2, 26, 14, true, 20, 62971, layer);
      Painter.queueImageRegion(213, x + startX + 3, y + 3, 0, style == 0 ? 33 : 0, 23, 11, 20, (byte) 0, layer);
      Painter.queueImageRegion(213, x + startX + 3 + (gap + 30), y + 3, 0, style == 0 ? 0 : 33, 23, 11, 20, (byte) 0, layer);
   }

   /**
    * effectKind 0 and 1 open target selection, scene 31, with the first member chosen and no
    * pending confirm; effectKind 2 opens the save slot screen, scene 11.
    */
   private void useSelectedItem() {
      switch (GameScreen.items[GameScreen.bagSlots[this.cursorIndex][2]].effectKind) {
      case 0:
      case 1:
         setScene((byte) 31);
         this.targetMember = 0;
         this.actionConfirmed = false;
         break;
      case 2:
         setScene((byte) 11);
         break;
      default:
         break;
      }
   }

   /**
    * Scene 31 draws over the bag. The item's kind decides the target: 1 is the selected member, 2
    * is every member. After a confirm, one piece is taken from the bag and the scene goes back to
    * 26.
    */
   private void drawItemTarget(int cx, int cy, int layer) {
      byte targetMode = GameScreen.items[GameScreen.bagSlots[this.cursorIndex][2]].kind;
      this.drawPartyRows(cx, cy, targetMode, layer);
      if (this.actionConfirmed) {
         if (targetMode == 1) {
            this.applyItemEffect(GameScreen.fighters[GameScreen.partyIndices[this.targetMember]], GameScreen.items[GameScreen.bagSlots[this.cursorIndex][2]]);
         } else if (targetMode == 2) {
            for (int i = 0; i < GameScreen.partyIndices.length; i++) {
               this.applyItemEffect(GameScreen.fighters[GameScreen.partyIndices[i]], GameScreen.items[GameScreen.bagSlots[this.cursorIndex][2]]);
            }
         }

         this.game.consumeBagItem(this.cursorIndex, 1, (byte) 26, true);
      }
   }

   /**
    * Rows are 40 px tall and centred: three members give py = (320 - 120) / 2 = 100. targetMode 1
    * frames only targetMember, 2 frames every row.
    */
   private void drawPartyRows(int cx, int cy, int targetMode, int layer) {
      int px = 55;
      int py = (320 - GameScreen.partyIndices.length * 40) / 2;

      for (int i = 0; i < GameScreen.partyIndices.length; i++) {
         this.drawPanel((short) 200, this.panelSprites, cx + px, cy + py + i * 40, 130, 40, 15062383, layer, false);
         Painter.queueImageRegion(205, cx + px + 7, cy + py + 6 + i * 40, 0, GameScreen.fighters[GameScreen.partyIndices[i]].typeId * 13, 37, 13, 20, (byte) 0, layer);
         Painter.queueImageRegion(205, cx + px + 4, cy + py + 22 + i * 40, 0, 52, 37, 13, 20, (byte) 0, layer);
         Painter.queueNumber(GameScreen.fighters[GameScreen.partyIndices[i]].level, 218, cx + px + 39, cy + py + 34 + i * 40, 8, 10, 1, 1, layer);
         Painter.queueImageRegion(215, cx + px + 49, cy + py + 4 + i * 40, 14, 0, 14, 12, 20, (byte) 0, layer);
         Painter.queueImageRegion(215, cx + px + 49, cy + py + 15 + i * 40, 28, 0, 14, 12, 20, (byte) 0, layer);
         Painter.queueImageRegion(215, cx + px + 49, cy + py + 26 + i * 40, 42, 0, 14, 12, 20, (byte) 0, layer);
         this.drawValueBar(cx + px + 62, cy + py + 4 + i * 40, 1, GameScreen.fighters[GameScreen.partyIndices[i]].hp, GameScreen.fighters[GameScreen.partyIndices[i]].maxHp, layer);
         this.drawValueBar(cx + px + 62, cy + py + 15 + i * 40, 2, GameScreen.fighters[GameScreen.partyIndices[i]].mp, GameScreen.fighters[GameScreen.partyIndices[i]].maxMp, layer);
         byte energy = GameScreen.fighters[GameScreen.partyIndices[i]].rage;
         this.drawValueBar(cx + px + 62, cy + py + 26 + i * 40, 3, energy, 100, layer);
      }

      if (targetMode == 1) {
         this.drawFrameCorners(cx + px, cy + py + this.targetMember * 40, 130, 40, layer, true);
      } else if (targetMode == 2) {
         for (int i = 0; i < GameScreen.partyIndices.length; i++) {
            this.drawFrameCorners(cx + px, cy + py + i * 40, 130, 40, layer, true);
         }
      }

      if (this.actionConfirmed && targetMode != 1 && targetMode == 2) {
         for (int i = 0; i < GameScreen.partyIndices.length; i++) {
         }
         return;
      }
   }

   /**
    * Applies one item to one member. Kind 0 restores HP, MP and rage through scaleWithBonus and
    * applies a status effect; kind 1 teaches a skill and announces it. Values are clamped to their
    * maximums afterwards and actionConfirmed is cleared, so the next paint does not apply the item
    * again.
    */
   public void applyItemEffect(BattleUnit unit, ActionDef item) {
      switch (item.effectKind) {
      case 0:
         unit.hp += this.game.scaleWithBonus(item.hpGain, unit.maxHp, item.extraParam);
         unit.mp += this.game.scaleWithBonus(item.mpGain, unit.maxMp, item.mpCap);
         // rage is a byte, so the sum is capped at 100 before the cast.
         unit.rage = (byte) Math.min(unit.rage + this.game.scaleWithBonus(item.energyAmount, 100, item.rageGain), 100);
         this.game.applySkillEffect(item.statusEffect, unit);
         break;
      case 1:
         GameScreen.learnSkill(unit, item.extraParam);
         String[] lines = new String[]{new StringBuffer().append(unit.name).append("学会").append(GameScreen.skills[item.extraParam].name).toString()};
         showPopup(lines);
         break;
      default:
         break;
      }

      // Clamping after the switch covers both kinds and any overshoot from scaleWithBonus.
      unit.hp = Math.min(unit.hp, unit.maxHp);
      unit.mp = Math.min(unit.mp, unit.maxMp);
      unit.rage = (byte) Math.min(unit.rage, 100);
      this.actionConfirmed = false;
   }

   /**
    * Scene 27, and the background of scene 40.
    */
   void drawCharStats(BattleUnit unit, int x, int y, int layer) {
      this.drawWindowFrame();
      int px = 32;
      int py = 58;
      this.drawCharSkills(x + px, y + py, layer);
      this.drawCharacterBody(unit, x + px, y + py, layer, false);
      if (GameScreen.partyIndices.length > 1) {
         this.drawArrow(x + px + 5, y + py + 71, 3, layer);
         this.drawArrow(x + px + 58, y + py + 71, 1, layer);
      }
   }

   /**
    * Draws the member's skills four per page, with the description of the skill under skillCursor,
    * and sets skillEnabled and skillCount for keyPressed. A member without skills gets only the
    * portrait, with skillCount 0 and skillEnabled false.
    */
   void drawCharacterBody(BattleUnit unit, int x, int y, int layer, boolean battleMode) {
      this.drawPortrait(x + 6, y + 44, unit, layer);
      this.skillCount = 0;
      if (unit.skillIds == null) {
         this.skillEnabled = false;
         return;
      }

      // Usable means both the cost check for this mode and the general permission check;
      // keyPressed opens scene 40 only when this is true.
      this.skillEnabled = this.game.canUseSkill(unit, GameScreen.skills[unit.skillIds[this.skillCursor]], battleMode) && this.game.isSkillAllowed(GameScreen.skills[unit.skillIds[this.skillCursor]]);
      this.skillCount = (byte) unit.skillIds.length;
      int itemsPerPage = 4;

      // The page starts at skillCursor / 4 * 4, so cursor 5 shows skills 4 to 7 with the frame on
      // row 1.
      for (int i = this.skillCursor / itemsPerPage * itemsPerPage; i < Math.min(unit.skillIds.length, this.skillCursor / itemsPerPage * itemsPerPage + itemsPerPage); i++) {
         int rowY = y + 29 + (i - this.skillCursor / itemsPerPage * itemsPerPage) * 22;
         Painter.queueImageRegion(209, x + 61, rowY, GameScreen.skills[unit.skillIds[i]].iconIndex * 16, 0, 16, 16, 20, (byte) 0, layer);
         // Names of skills that can't be used now are drawn in a second colour.
         Painter.queueText((byte) 4, GameScreen.skills[unit.skillIds[i]].name, x + 82, y + 37 + fontHeight / 2 + (i - this.skillCursor / itemsPerPage * itemsPerPage) * 22, 36, this.game.canUseSkill(unit, GameScreen.skills[unit.skillIds[i]], battleMode) && this.game.isSkillAllowed(GameScreen.skills[unit.skillIds[i]]) ? 7679249 : 16711680, layer);
      }

      this.drawFrameCorners(x + 58, y + 26 + 22 * (this.skillCursor % itemsPerPage), 100, 22, layer, true);
      String[] lines = wrapText(GameScreen.skills[unit.skillIds[this.skillCursor]].description, 8);

      for (int i = 0; i < lines.length; i++) {
         Painter.queueText((byte) 4, lines[i], x + 12, y + 135 + fontHeight / 2 + i * 20, 36, 0, layer);
      }
   }

   /**
    * Fixed frame of the skill screen: four icon slots and name backgrounds 22 px apart, and the
    * description box.
    */
   void drawCharSkills(int x, int y, int layer) {
      this.drawPanelOutline(x, y, 176, 204, 17470, 15062383, layer);
      this.drawSlotArrows(y + 3, 3, layer);
      this.drawPanel((short) 200, this.panelSprites, x + 4, y + 24, 168, 94, 15062383, layer, false);
      this.drawPanel((short) 200, this.panelSprites, x + 4, y + 120, 168, 69, 15062383, layer, false);
      this.drawBagDots(x + 9, y + 124, layer);

      for (int i = 0; i < 4; i++) {
         Painter.queueImage(210, x + 60, y + 28 + i * 22, 20, (byte) 0, layer);
         Painter.queueRoundRect((byte) 0, x + 80, y + 27 + i * 22, 76, 20, 4, 4, true, 20, 12825423, layer);
      }

      drawSoftKeyIcons(0, 1, true);
   }

   /**
    * Scene 40 follows the same target rules as items, using the skill's targetMode; after the
    * effects, the caster pays the cost once.
    */
   private void drawSkillItem(int cx, int cy, Skill skill, int layer) {
      byte targetMode = skill.targetMode;
      this.drawPartyRows(cx, cy, targetMode, layer);
      if (this.actionConfirmed) {
         if (targetMode == 1) {
            this.applySkill(GameScreen.fighters[GameScreen.partyIndices[this.targetMember]], skill);
         } else if (targetMode == 2) {
            for (int i = 0; i < GameScreen.partyIndices.length; i++) {
               this.applySkill(GameScreen.fighters[GameScreen.partyIndices[i]], skill);
            }
         }

         this.game.applySkillCost(GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]], skill);
      }
   }

   /**
    * Heals by powers[0] scaled against maxHp with no bonus, clamps to maxHp and clears
    * actionConfirmed.
    */
   void applySkill(BattleUnit unit, Skill skill) {
      unit.hp += this.game.scaleWithBonus(skill.powers[0], unit.maxHp, 0);
      unit.hp = Math.min(unit.hp, unit.maxHp);
      this.actionConfirmed = false;
   }

   /**
    * Cuts by character count, not by words: 25 characters at width 11 give lines of 11, 11 and 3.
    * An empty string gives no lines. The count is a byte, so the text must not need more than 127
    * lines.
    */
   public static String[] wrapText(String text, int width) {
      byte lines = (byte) (text.length() / width + (text.length() % width == 0 ? 0 : 1));
      String[] result = new String[lines];

      for (int i = 0; i < lines; i++) {
         result[i] = text.substring(i * width, Math.min(i * width + width, text.length()));
      }

      return result;
   }

   /**
    * Draws straight to the Graphics instead of the queue, so everything flushed at the end of
    * paint lands on top of it.
    */
   public void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, 240, 320);
   }

   /**
    * Scenes 11 (save) and 66 (load) share this screen; slots are 98 px apart, and a slot shows its
    * party portraits, levels and date only when its stored day is not 0.
    */
   public void drawSaveSlots(int cx, int cy, int layer) {
      int px = 32;
      int py = 58;
      this.drawWindowFrame();
      this.drawPanelOutline(cx + px, cy + py, 176, 204, 17470, 15062383, layer);

      for (int i = 0; i < saveSlotCount; i++) {
         this.drawPanel((short) 200, this.panelSprites, cx + px + 4, cy + py + 5 + i * 98, 168, 96, 15062383, layer, false);
         if (saveSlotDates[i][1] != 0) {
            for (int k = 0; k < saveSlotParty[i].length; k++) {
               this.drawPortrait(cx + px + 8 + k * 54, cy + py + 10 + i * 98, GameScreen.fighters[saveSlotParty[i][k]], layer);
               Painter.queueImageRegion(205, cx + px + 10 + k * 54, cy + py + 62 + i * 98, 0, 52, 39, 13, 20, (byte) 0, layer);
               Painter.queueNumber(saveSlotLevels[i][k], 218, cx + px + 47 + k * 54, cy + py + 74 + i * 98, 8, 10, 1, 1, layer);
            }

            // Date as month, day, hour and minute from saveSlotDates.
            Painter.queueOutlinedText((byte) 4, new StringBuffer().append(saveSlotDates[i][0]).append("月").append(saveSlotDates[i][1]).append("日").append(saveSlotDates[i][2]).append("时").append(saveSlotDates[i][3]).append("分").toString(), cx + px + 12, cy + py + 98 + i * 98, 36, 14654, 16760832, layer);
         } else {
            Painter.queueOutlinedText((byte) 4, new StringBuffer().append("存档").append(i).append("： 空").toString(), cx + px + 12, cy + py + 32 + i * 98, 36, 14654, 16760832, layer);
         }
      }

      this.drawFrameCorners(cx + px + 4, cy + py + 5 + 98 * this.saveSlotCursor, 168, 96, layer, true);
      if (this.savingInProgress) {
         // The notice runs the save itself, one step per paint, one layer above the slots.
         this.drawSavingNotice(cx, cy, layer + 1);
      }

      drawSoftKeyIcons(0, 1, false);
   }

   /**
    * The bar grows 10 px per step, so at step 4 it is 80 * 4 / 8 = 40 px wide. When saveGameStep
    * reports completion, the step and the flag are cleared, which frees the slot screen's keys
    * again.
    */
   void drawSavingNotice(int cx, int cy, int layer) {
      int px = 70;
      int py = 140;
      this.drawPanel((short) 200, this.panelSprites, cx + px, cy + py, 100, 40, 15062383, layer, false);
      Painter.queueText((byte) 4, "保存中", cx + px + 50, cy + py + 14, 33, 0, layer);
      Painter.queueRect((byte) 1, cx + px + 10, cy + py + 40 - 6, 80 * this.saveStep / 8, 3, true, 20, 16711680, layer);
      Painter.queueRect((byte) 1, cx + px + 10, cy + py + 40 - 6, 80, 3, false, 20, 0, layer);
      if (this.saveGameStep(this.saveSlotCursor)) {
         this.saveStep = 0;
         this.savingInProgress = false;
      }
   }

   /**
    * Scene 18: three lines for 30 paints, then the return screen, scene 21.
    */
   private void drawThanks() {
      MapScreen.setCamera(0, 0);
      this.drawWindowFrame();
      String[] lines = new String[]{"辛苦了", "敬请期待下一部", "感谢使用！"};

      for (int i = 0; i < lines.length; i++) {
         Painter.queueText((byte) 4, lines[i], 120, 130 + i * 20, 33, 16777215, 20);
      }

      if (++sceneTick >= 30) {
         setScene((byte) 21);
      }
   }

   /**
    * Scene 0: all layers are queued each paint, and every 84 ticks titleTick and the particle
    * burst restart together.
    */
   private void drawTitleScene(Graphics g) {
      this.fillScreen(g, 0);
      drawSkyBackground();
      drawCloudLayer();
      drawLandscape(MapScreen.cameraX + 120, MapScreen.cameraY + 175, 5);
      resetCloudFrames();
      drawRainLayer(MapScreen.cameraX, MapScreen.cameraY + 80);
      drawSnowParticles(MapScreen.cameraX - 60, MapScreen.cameraY + 50);
      if (++this.titleTick >= 84) {
         this.titleTick = 0;
         this.particleTick = 0;
      }
   }

   /**
    * Sets a cloud back to its first position on the listed ticks of the 84-tick title loop, so
    * each cloud crosses again at its own times.
    */
   void resetCloudFrames() {
      if (titleTick == 0 || titleTick == 12 || titleTick == 18 || titleTick == 22 || titleTick == 43 || titleTick == 47 || titleTick == 54 || titleTick == 63 || titleTick == 67 || titleTick == 71) {
         introFrameA = 0;
      }

      if (titleTick == 4 || titleTick == 15 || titleTick == 20 || titleTick == 33 || titleTick == 40 || titleTick == 45 || titleTick == 61 || titleTick == 65 || titleTick == 70 || titleTick == 74 || titleTick == 83) {
         introFrameB = 0;
      }

      if (titleTick == 2 || titleTick == 26 || titleTick == 55) {
         introFrameC = 0;
      }

      if (titleTick == 15 || titleTick == 40) {
         introFrameD = 0;
      }
   }

   /**
    * The middle layer is drawn twice, 240 px apart and offset by frameCounter % 240, so as one
    * copy leaves the right edge the other fills in from the left.
    */
   void drawSkyBackground() {
      Painter.queueImage(135, MapScreen.cameraX, MapScreen.cameraY, 20, (byte) 0, 50);
      Painter.queueImage(137, MapScreen.cameraX + frameCounter % 240, MapScreen.cameraY + 70, 20, (byte) 0, 0);
      Painter.queueImage(137, MapScreen.cameraX + frameCounter % 240 - 240, MapScreen.cameraY + 70, 20, (byte) 0, 0);
      Painter.queueImage(136, MapScreen.cameraX, MapScreen.cameraY + 320, 36, (byte) 0, 50);
   }

   /**
    * Each cloud walks through its position table one entry per paint and stops on the last entry,
    * 300, beyond the 240 px screen, until resetCloudFrames restarts it.
    */
   void drawCloudLayer() {
      short[] cloudAPositions = new short[]{-80, 0, 80, 160, 300};
      Painter.queueImage(142, MapScreen.cameraX + cloudAPositions[Math.min(introFrameA, 4)], MapScreen.cameraY + 198, 36, (byte) 0, 10);
      short[] cloudBPositions = new short[]{-30, 50, 130, 210, 300};
      Painter.queueImageRegion(142, MapScreen.cameraX + cloudBPositions[Math.min(introFrameB, 4)], MapScreen.cameraY + 198, 88, 5, 68, 22, 36, (byte) 0, 10);
      short[] cloudCPositions = new short[]{-75, -60, -45, -30, -15, 0, 15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 180, 195, 210, 235, 300};
      Painter.queueImage(138, MapScreen.cameraX + cloudCPositions[Math.min(introFrameC, 21)], MapScreen.cameraY + 134, 36, (byte) 0, 2);
      short[] cloudDPositions = new short[]{-100, -80, -60, -40, -20, 0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200, 220, 240, 300};
      Painter.queueImage(139, MapScreen.cameraX + cloudDPositions[Math.min(introFrameD, 18)], MapScreen.cameraY + 155, 36, (byte) 0, 2);
      introFrameD = (byte) (introFrameD < 18 ? introFrameD + 1 : 18);
      introFrameC = (byte) (introFrameC < 21 ? introFrameC + 1 : 21);
      introFrameA = (byte) (introFrameA < 4 ? introFrameA + 1 : 4);
      introFrameB = (byte) (introFrameB < 4 ? introFrameB + 1 : 4);
   }

   /**
    * Bobs through 0, -1, -2, -1, 0, 1, 2, 1 over eight paints while cycling three 48 px frames;
    * effects are queued every third, fourth and fifth paint at three points.
    */
   void drawLandscape(int cx, int cy, int layer) {
      byte[] bobOffsets = new byte[]{0, -1, -2, -1, 0, 1, 2, 1};
      Painter.queueImageRegion(141, cx - 24, cy - 9 + bobOffsets[frameCounter % 8], frameCounter % 3 * 48, 0, 48, 49, 36, (byte) 0, layer);
      if (frameCounter % 3 == 0) {
         EffectQueue.queueEffect(cx + 5, cy - 13 + bobOffsets[frameCounter % 8], 34, 0, layer + 1);
      }

      if (frameCounter % 4 == 0) {
         EffectQueue.queueEffect(cx + 35, cy - 13 + bobOffsets[frameCounter % 8], 34, 0, layer + 1);
      }

      if (frameCounter % 5 == 0) {
         EffectQueue.queueEffect(cx + 65, cy - 13 + bobOffsets[frameCounter % 8], 34, 0, layer + 1);
      }
   }

   /**
    * Shows image 143 through a window at most 60 px wide that moves with scrollOffset, one pixel
    * per paint; the cycle lasts the image width plus 60 paints and then restarts.
    */
   void drawRainLayer(int cx, int cy) {
      int visibleWidth = 60;
      int width = Painter.getImage(143).getWidth();
      int height = Painter.getImage(143).getHeight();
      Painter.queueImageRegion(143, cx + (this.scrollOffset >= width ? this.scrollOffset - width : 0), cy, Math.max(0, width - this.scrollOffset), 0, Math.min(Math.max(0, this.scrollOffset >= width ? visibleWidth - (this.scrollOffset - width) : this.scrollOffset), visibleWidth), height, 20, (byte) 0, 10);
      if (++this.scrollOffset >= visibleWidth + width) {
         this.scrollOffset = 0;
      }
   }

   /**
    * Particles restart at (cx, cy) on tick 0, burst outward on ticks 1 to 4, then drift right and
    * fall until tick 200 or a title loop restart resets the tick.
    */
   public void drawSnowParticles(int cx, int cy) {
      if (this.particleTick == 0) {
         for (int j = 0; j < this.particles.length; j++) {
            this.particles[j][0] = (short) cx;
            this.particles[j][1] = (short) cy;
            this.particles[j][2] = (short) GameScreen.randomUpTo(7);
            this.particles[j][3] = (short) (1 + GameScreen.randomUpTo(5));
            this.particles[j][4] = (short) (120 - GameScreen.randomUpTo(240));
            this.particles[j][5] = (short) (2 - GameScreen.randomUpTo(5));
            // A wider horizontal burst leaves a narrower vertical range: a burst of 100 gives
            // spread (120 - 100 + 1) / 2 = 10, and the vertical value is spread minus a random
            // amount bounded by 21.
            int spread = (120 - Math.abs(this.particles[j][4]) + 1) / 2;
            this.particles[j][6] = (short) (spread - GameScreen.randomUpTo(120 - Math.abs(this.particles[j][4]) + 1));
         }
      } else if (this.particleTick < 5) {
         for (int j = 0; j < this.particles.length; j++) {
            this.particles[j][0] += this.particles[j][4] / 4;
            // The vertical burst moves by the signed square of the value over 16, so large values
            // travel much further: 8 moves 4 px, 16 moves 16 px.
            this.particles[j][1] += this.particles[j][6] * this.particles[j][6] * (this.particles[j][6] > 0 ? 1 : -1) / 16;
         }
      } else {
         for (int j = 0; j < this.particles.length; j++) {
            // Rightward drift of the particle's own drift plus small random jitter, and a fall of
            // its own step on every paint.
            this.particles[j][0] = (short) (this.particles[j][0] + (this.particles[j][5] + (1 - GameScreen.randomUpTo(3)) + 6 + GameScreen.randomUpTo(4)));
            this.particles[j][1] += this.particles[j][3];
         }
      }

      if (this.particleTick > 0) {
         for (int j = 0; j < this.particles.length; j++) {
            Painter.queueImageRect(140, this.particles[j][0], this.particles[j][1], this.spriteRects[this.particles[j][2]], 20, (byte) 0, 11);
            // A frame index wraps back to 0 once it reaches 7.
            if (++this.particles[j][2] >= this.spriteRects.length - 1) {
               this.particles[j][2] = 0;
            }
         }
      }

      if (++this.particleTick > 200) {
         this.particleTick = 0;
      }
   }

   /**
    * Startup chain: -3 waits on a white screen for a key, -2 shows image 225 for 19 paints, -1
    * shows image 20 for 29 paints, and 20 loads data. Each ends by calling keyPressed(48), so the
    * same code advances the chain on a timer or on a real key.
    */
   private void drawLoadingScene(Graphics g, int state) {
      switch (state) {
      case -3:
         this.fillScreen(g, 16777215);
         break;
      case -2:
         this.fillScreen(g, 16777215);
         if (++sceneTick < 20) {
            g.drawImage(Painter.getImage(225), 120, 160, 1 | 2);
            break;
         }
         this.keyPressed(48);
         break;
      case -1:
         if (++sceneTick < 30) {
            this.fillScreen(g, 0);
            g.drawImage(Painter.getImage(20), 120, 160, 1 | 2);
            break;
         }
         this.keyPressed(48);
         break;
      case 20:
         // sceneTick is 0 on the first paint, so the data tables load on the second paint and the
         // save store and title images on the third, after the loading text has appeared.
         if (sceneTick == 1) {
            this.game.loadEquipments();
            this.game.loadFighters();
            this.game.loadItems();
            this.game.loadSkills();
            this.game.createFighters();
            this.game.loadSpriteData();
            this.game.applyPendingSpawn();
            shop = new PayPrompt();
         }

         if (sceneTick == 2) {
            this.initSaveStore();
            this.loadGameSlot(0, false);
            this.loadGameSlot(1, false);
            this.loadSaveData();
            // getImage is called here for every title image; leaving the title with the left soft
            // key releases the same ids, 135 to 143.
            Painter.getImage(135);
            Painter.getImage(136);
            Painter.getImage(137);
            Painter.getImage(138);
            Painter.getImage(139);
            Painter.getImage(140);
            Painter.getImage(141);
            Painter.getImage(142);
            Painter.getImage(143);
         }

         // keyPressed in scene 20 only moves on once sceneTick is at least 5, so both loading
         // paints have run before the title starts.
         if (++sceneTick < 15) {
            this.fillScreen(g, 0);
            Painter.queueText((byte) 4, "加载中", 120, 160, 0x20 | 1, 16777215, 10);
            break;
         }
         this.keyPressed(48);
         break;
      default:
         break;
      }
   }

   /**
    * Per frame: the popup is queued if visible, then effects, the screen flash and the current
    * scene, and flushSprites sorts everything queued by layer and renders it. Anything a scene
    * draws straight to the Graphics ends up under all queued sprites.
    */
   protected void paint(Graphics g) {
      g.setFont(smallFont);
      frameCounter++;
      if (messageVisible) {
         this.drawPopupMessages();
      }

      EffectQueue.drawEffects(g);
      this.game.updateFlash();
      switch (currentScene) {
      case -3:
         this.drawLoadingScene(g, -3);
         break;
      case -2:
         this.drawLoadingScene(g, -2);
         break;
      case -1:
         this.drawLoadingScene(g, -1);
         break;
      case 0:
         this.fillScreen(g, 0);
         this.drawTitleScene(g);
         break;
      case 1:
         this.fillScreen(g, 0);
         this.drawContinueScene(g);
         break;
      case 2:
         this.fillScreen(g, 0);
         this.drawMainMenu(g);
         break;
      case 3:
         this.drawPauseMenu(g, MapScreen.cameraX, MapScreen.cameraY);
         break;
      case 4:
         this.drawSoundSettings(MapScreen.cameraX, MapScreen.cameraY);
         break;
      case 5:
         this.drawHelpScreen(MapScreen.cameraX, MapScreen.cameraY);
         break;
      case 6:
         this.drawAboutScreen(MapScreen.cameraX, MapScreen.cameraY);
         break;
      case 7:
         this.game.update();
         this.game.draw(g);
         // Switching to 9 directly, without setScene, keeps sceneTick and previousScene of the
         // paused scene.
         if (this.pauseTriggered) {
            currentScene = 9;
         }
         break;
      case 8:
         this.fillScreen(g, 0);
         this.drawGameOver(MapScreen.cameraX, MapScreen.cameraY);
         break;
      // The pause overlay draws straight to the Graphics on every paint and blinks with
      // frameCounter; any key goes back to returnScene.
      case 9:
         g.setColor(frameCounter % 3 == 0 ? 16711680 : 16777215);
         g.drawString("暂 停", 120, 160, 0x10 | 1);
         g.drawString("按任意键返回", 120, 180, 0x10 | 1);
         this.pauseTriggered = false;
         break;
      case 10:
         this.game.draw(g);
         this.drawTextPage(g, MapScreen.cameraX, MapScreen.cameraY + 320);
         break;
      case 11:
      case 66:
         this.drawSaveSlots(MapScreen.cameraX, MapScreen.cameraY, 10);
         break;
      case 12:
         this.drawSoundPrompt(g);
         break;
      case 14:
         this.game.draw(g);
         this.game.updateCamera();
         this.drawFadeOut(g);
         break;
      case 15:
         this.drawFadeTransition(g);
         break;
      case 16:
         this.onBattleEnd(g);
         this.game.draw(g);
         break;
      case 18:
         this.fillScreen(g, 0);
         this.drawThanks();
         break;
      case 19:
         this.fillScreen(g, 0);
         this.drawExitScreen(MapScreen.cameraX, MapScreen.cameraY);
         break;
      case 20:
         this.drawLoadingScene(g, 20);
         break;
      case 21:
         this.fillScreen(g, 0);
         this.drawReturnScreen(MapScreen.cameraX, MapScreen.cameraY);
         break;
      case 22:
         GameScreen.input.update();
         GameScreen.input.draw();
         break;
      case 23:
         this.game.draw(g);
         this.drawBattleLoading();
         break;
      case 24:
         GameScreen.input.draw();
         this.drawTextPage(g, MapScreen.cameraX, MapScreen.cameraY + 320);
         break;
      case 25:
         this.drawItemScreen(MapScreen.cameraX, MapScreen.cameraY, GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]]);
         break;
      case 26:
         this.drawBagPanel(MapScreen.cameraX, MapScreen.cameraY, 1, 2);
         break;
      case 27:
         this.drawCharStats(GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]], MapScreen.cameraX, MapScreen.cameraY, 1);
         break;
      case 28:
         this.drawStatusScreen(MapScreen.cameraX, MapScreen.cameraY, GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]]);
         break;
      case 29:
         this.drawItemOptions(MapScreen.cameraX, MapScreen.cameraY);
         break;
      case 30:
         this.drawDropConfirm(MapScreen.cameraX, MapScreen.cameraY, 2);
         break;
      case 31:
         this.drawBagPanel(MapScreen.cameraX, MapScreen.cameraY, 1, 2);
         this.drawItemTarget(MapScreen.cameraX, MapScreen.cameraY, 10);
         break;
      case 32:
         this.drawItemScreen(MapScreen.cameraX, MapScreen.cameraY, GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]]);
         break;
      case 33:
         this.drawPartyScreen(MapScreen.cameraX, MapScreen.cameraY, 1);
         break;
      case 34:
         this.drawBagPanel(MapScreen.cameraX, MapScreen.cameraY, 7, 2);
         break;
      case 35:
         this.drawSellConfirm(MapScreen.cameraX, MapScreen.cameraY, 10);
         break;
      case 36:
         this.drawShopGrid(MapScreen.cameraX, MapScreen.cameraY, this.shopEntries, 10);
         break;
      case 37:
         this.drawBuyEquipConfirm(MapScreen.cameraX, MapScreen.cameraY, 10);
         break;
      case 38:
         this.drawShopGrid(MapScreen.cameraX, MapScreen.cameraY, this.potionEntries, 10);
         break;
      case 39:
         this.drawBuyItemConfirm(MapScreen.cameraX, MapScreen.cameraY, 10);
         break;
      case 40:
         this.drawCharStats(GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]], MapScreen.cameraX, MapScreen.cameraY, 1);
         this.drawSkillItem(MapScreen.cameraX, MapScreen.cameraY, GameScreen.skills[GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]].skillIds[this.skillCursor]], 10);
         break;
      case 41:
         GameScreen.input.update();
         GameScreen.input.draw();
         this.enterBattleAfterWipe();
         break;
      case 42:
         this.returnToMap();
         break;
      case 50:
         this.drawSettingsList(MapScreen.cameraX, MapScreen.cameraY + 320);
         break;
      case 63:
         this.drawIntroScroll(MapScreen.cameraX, MapScreen.cameraY);
         break;
      case 64:
         if (GameScreen.inBattle) {
            GameScreen.input.draw();
         } else {
            this.game.draw(g);
         }

         this.drawPopupMessages();
         break;
      case 65:
         this.drawInfoScreen(MapScreen.cameraX, MapScreen.cameraY);
         break;
      case 67:
         this.game.update();
         this.game.draw(g);
         this.drawCutsceneTransition();
         break;
      case 98:
         this.drawShopScreen(MapScreen.cameraX, MapScreen.cameraY);
         break;
      case 99:
         shop.paintPrompt(g, MapScreen.cameraX, MapScreen.cameraY);
         break;
      default:
         break;
      }

      // Must stay last so that every draw call above is rendered and the queue is emptied for the
      // next frame.
      this.flushSprites(g);
   }

   /**
    * Scene 16 follows the wipe of scene 14, reached both after loading and after leaving a battle.
    * With purchase type 20 still open and at least 500 points scored it opens that prompt and
    * resets the score; otherwise play resumes in scene 7. The encounter count restarts and
    * encounters are blocked either way.
    */
   private void onBattleEnd(Graphics g) {
      if (PayPrompt.hasRemaining(shop.indexOfType(20)) && BattleController.totalScore >= 500) {
         openShopItem(20);
         BattleController.totalScore = 0;
      } else {
         setScene((byte) 7);
      }

      this.game.encounterSteps = 0;
      this.game.encounterBlocked = true;
   }

   /**
    * Scene 8; any key leaves it through keyPressed.
    */
   private void drawGameOver(int cx, int cy) {
      this.drawWindowFrame();
      int px = 80;
      int py = 148;
      this.drawPanel((short) 200, this.panelSprites, cx + px, cy + py, 80, 24, 15062383, 1, false);
      Painter.queueText((byte) 4, "游戏失败", cx + 120, cy + py + 12, 33, 0, 2);
      Painter.queueText((byte) 4, "按任意键回主菜单", cx + 120, cy + 320 - 30, 33, frameCounter % 3 == 0 ? 16777215 : 12301493, 2);
   }

   /**
    * Scene 1: runLoadStep is called once per paint; while it returns false a tip and a progress
    * bar are drawn, and once it returns true the camera is centred on the current character and
    * the wipe of scene 14 starts.
    */
   private void drawContinueScene(Graphics g) {
      if (this.game.runLoadStep()) {
         setScene((byte) 14);
         MapScreen.cameraX = GameScreen.viewport.clampX(GameScreen.npcs[GameScreen.currentNpcIndex].posX + 8);
         MapScreen.cameraY = GameScreen.viewport.clampY(GameScreen.npcs[GameScreen.currentNpcIndex].posY - 8);
      } else {
         MapScreen.setCamera(0, 0);
         if (this.game.phase != 1) {
            String[] lines = wrapText(this.currentTip, 11);

            for (int i = 0; i < lines.length; i++) {
               Painter.queueText((byte) 4, lines[i], 120, 30 + i * 20, 33, 16775337, 3);
            }
         } else {
            // A new tip is chosen while phase is 1 and drawn only on the other phases, so no tip
            // shows during phase 1.
            this.currentTip = this.loadingTips[GameScreen.randomUpTo(this.loadingTips.length - 1)];
         }

         Painter.queueImage(20, 32, 230, 36, (byte) 0, 3);
         Painter.queueImageRegion(144, 60, 250, 0, 0, 120, 30, 20, (byte) 0, 3);
         // Fill width is phase * 76 / 40: phase 20 gives 38 px, phase 40 the full 76 px.
         Painter.queueImageRegion(144, 82, 260, 22, 30, this.game.phase * 76 / 40, 10, 20, (byte) 0, 3);
      }
   }

   /**
    * Scene 50: a list in the bottom 66 px band under the title bar, 20 px rows with settingsCursor
    * highlighted.
    */
   public void drawSettingsList(int cx, int cy) {
      this.drawTitleBar(cx, cy);
      Painter.queueRect((byte) 1, cx + 4, cy - 64 + settingsCursor * 20, 232, 20, true, 20, 150095, 5000);

      for (int i = 0; i < settingsNames.length; i++) {
         Painter.queueText((byte) 4, settingsNames[i], cx + 10, cy - 64 + 10 + i * 20 + fontHeight / 2, 36, i == settingsCursor ? 16760832 : 16315514, 5100);
      }
   }

   /**
    * 'A' and 'B' give the same colour; any other letter gives 0.
    */
   public static int colorForChar(char prefix) {
      switch (prefix) {
      case 'A':
         return 16315514;
      case 'B':
         return 16315514;
      default:
         return 0;
      }
   }

   // '#' followed by a colour letter marks where the text colour changes
   public static void parseTextLines(String text) {
      StringBuffer buffer = new StringBuffer();
      int length = text.length();
      byte markerCount = 0;

      // First pass: skips each '#' and the letter after it and counts the markers, so buffer holds
      // only the visible characters.
      for (int i = 0; i < length; i++) {
         char ch = text.charAt(i);
         if (ch == '#') {
            markerCount++;
            i++;
         } else {
            buffer.append(ch);
         }
      }

      // Second pass records, for marker c at raw position i, the position in the stripped text
      // where its colour starts: i - 2c, since each earlier marker removed two characters. For
      // "ab#Acd#Be" the markers map to 2 ('c') and 4 ('e').
      textColorMap = new int[markerCount][2];

      for (int i = 0; i < length; i++) {
         if (text.charAt(i) == '#') {
            for (int c = 0; c < textColorMap.length; c++) {
               if (textColorMap[c][1] == 0) {
                  textColorMap[c][0] = i - 2 * c;
                  textColorMap[c][1] = colorForChar(text.charAt(i + 1));
                  break;
               }
            }
         }
      }

      // One single-character string per visible character; drawTextPage places them fontHeight
      // apart, a fixed advance per character.
      textLines = new String[buffer.length()];

      for (int i = 0; i < buffer.length(); i++) {
         textLines[i] = new StringBuffer().append(buffer.charAt(i)).append("").toString();
      }
   }

   /**
    * Two halves of image 15, the right one with transform 1, 66 px above cy.
    */
   void drawTitleBar(int cx, int cy) {
      Painter.queueImage(15, cx, cy - 66, 20, (byte) 0, 5000);
      Painter.queueImage(15, cx + 120, cy - 66, 20, (byte) 1, 5000);
   }

   /**
    * Scenes 10 and 24: shows the current page of characters and, if there is one, the next page on
    * a second row, in the bottom band. Once keyPressed has set textPaging, the next paint leaves
    * the scene instead.
    */
   private void drawTextPage(Graphics g, int cx, int cy) {
      if (!textPaging) {
         this.drawTitleBar(cx, cy);
         // A title label equal to the string "null" hides the label, and titleIcon -1 hides the
         // icon.
         if (!titleLabel.equals("null")) {
            Painter.queueOutlinedText((byte) 4, titleLabel, cx + 12, cy - 53 + fontHeight / 2, 36, 14654, 16760832, 5001);
         }

         if (titleIcon != -1) {
            // noLabel 0 puts the icon at the left with no transform; otherwise it is right-aligned
            // at x 238 with transform 1.
            Painter.queueImage(titleIcon, cx + (noLabel == 0 ? 2 : 238 - Painter.getImage(titleIcon).getWidth()), cy - 66, 36, noLabel == 0 ? (byte) 0 : (byte) 1, 5001);
         }

         int length = textLines.length;
         // Pages count characters: 25 characters at 10 per page give 3 pages.
         listPageCount = (byte) (length / linesPerPage + (length % linesPerPage == 0 ? 0 : 1));

         for (int i = listPage * linesPerPage; i < Math.min(length, (listPage + 1) * linesPerPage); i++) {
            for (int j = 0; j < textColorMap.length; j++) {
               if (textColorMap[j][0] == i) {
                  // listColor is static and only changes at a marker, so a colour stays in effect
                  // across rows, pages and frames until the next marker.
                  listColor = textColorMap[j][1];
               }
            }

            Painter.queueText((byte) 4, textLines[i], cx + 12 + (i - listPage * linesPerPage) * fontHeight, cy - 33 + fontHeight / 2, 36, listColor, 5001);
         }

         // Two rows are visible at once, which is why keyPressed moves listPage by two. With 3
         // pages, page 0 shows characters 0 to 19, the next press moves to page 2 with 20 to 24
         // alone, and the press after that ends the text.
         if (listPage != listPageCount - 1) {
            for (int i = (listPage + 1) * linesPerPage; i < Math.min(length, (listPage + 2) * linesPerPage); i++) {
               for (int j = 0; j < textColorMap.length; j++) {
                  if (textColorMap[j][0] == i) {
                     listColor = textColorMap[j][1];
                  }
               }

               Painter.queueText((byte) 4, textLines[i], cx + 12 + (i - (listPage + 1) * linesPerPage) * fontHeight, cy - 13 + fontHeight / 2, 36, listColor, 5001);
            }
            return;
         }
         return;
      }

      // On leaving, sceneReady sends to the main menu and is cleared; otherwise scene 10 goes back
      // to play (7) and scene 24 goes back to battle scene 22 after moving
      // BattleController.eventIndex on.
      if (GameScreen.sceneReady) {
         setScene((byte) 2);
         GameScreen.sceneReady = false;
      } else {
         if (currentScene == 24) {
            BattleController.eventIndex++;
         }

         setScene(currentScene == 10 ? (byte) 7 : (byte) 22);
      }

      textPaging = false;
   }

   /**
    * Scene 15: for ticks 0 to 8 black squares grow from the centre of each 15 px tile, 2 * tick
    * wide, so at tick 8 each 16 px square covers its tile. At tick 9 the screen is filled black
    * and the next scene is chosen.
    */
   private void drawFadeTransition(Graphics g) {
      if (sceneTick <= 8) {
         // 320 / 15 + 1 = 22 rows and 240 / 15 + 1 = 17 columns, enough to cover the whole screen.
         for (int i = 0; i < 320 / transitionTileSize + 1; i++) {
            for (int j = 0; j < 240 / transitionTileSize + 1; j++) {
               Painter.queueRect((byte) 1, MapScreen.cameraX + j * transitionTileSize + transitionTileSize / 2 - sceneTick, MapScreen.cameraY + i * transitionTileSize + transitionTileSize / 2 - sceneTick, sceneTick * 2, sceneTick * 2, true, 20, 0, 9999);
            }
         }
      } else {
         Painter.queueRect((byte) 1, MapScreen.cameraX, MapScreen.cameraY, 240, 320, true, 20, 0, 9999);
         // The ending, scene 18, when sceneReady is set; in a battle, scene 42 after an escape,
         // game over (8) after a defeat and scene 42 otherwise; outside a battle the continue
         // screen, scene 1.
         if (GameScreen.sceneReady) {
            setScene((byte) 18);
         } else if (GameScreen.inBattle) {
            if (BattleController.escaped) {
               GameScreen.prepareReturn();
               setScene((byte) 42);
            } else if (GameScreen.input.isDefeated()) {
               setScene((byte) 8);
            } else {
               setScene((byte) 42);
            }
         } else {
            setScene((byte) 1);
         }
      }

      // This runs after any setScene above, so the chosen scene starts with sceneTick 1, not 0.
      sceneTick++;
   }

   /**
    * Scene 23: tick 1 starts a flash; from tick 6 the curtain and the waiting text are drawn, and
    * at tick 7 the battle is prepared and scene 41 takes over, starting at sceneTick 1 because of
    * the increment below.
    */
   private void drawBattleLoading() {
      if (sceneTick == 1) {
         GameScreen.startFlash(2, 16777215);
      }

      if (sceneTick >= 6) {
         MapScreen.setCamera(0, 0);
         this.game.drawCurtain(0, 9999);
         Painter.queueText((byte) 4, "请稍侯", MapScreen.cameraX + 120, MapScreen.cameraY + 320 - 30, 33, 16777215, 9999);
         if (sceneTick == 7) {
            this.game.prepareBattle();
            setScene((byte) 41);
         }
      }

      sceneTick++;
   }

   /**
    * Scene 42: restores the map spawn, centres the camera, loops the map's music, revives defeated
    * fighters with 1 HP and hands over to the wipe of scene 14.
    */
   private void returnToMap() {
      this.game.applyPendingSpawn();
      System.gc();
      GameScreen.inBattle = false;
      MapScreen.cameraX = GameScreen.viewport.clampX(GameScreen.npcs[GameScreen.currentNpcIndex].posX + 8);
      MapScreen.cameraY = GameScreen.viewport.clampY(GameScreen.npcs[GameScreen.currentNpcIndex].posY - 8);
      Scene.play(GameScreen.viewport.bgmId, -1);

      // Every fighter is checked, not only the party members.
      for (int i = 0; i < GameScreen.fighters.length; i++) {
         if (GameScreen.fighters[i].hp <= 0) {
            GameScreen.fighters[i].hp = 1;
         }
      }

      GameScreen.setHeroNormal();
      GameScreen.heroActive = false;
      setScene((byte) 14);
   }

   /**
    * Scene 41 keeps the battle input running under the wipe and switches to scene 22 with input
    * state 0 once the wipe has finished.
    */
   private void enterBattleAfterWipe() {
      if (runWipeTransition()) {
         setScene((byte) 22);
         GameScreen.input.changeState((byte) 0);
      }
   }

   // column wipe over the screen; returns true once it has finished
   static boolean runWipeTransition() {
      // 240 / 15 + 1 = 17 columns. Drawing goes on while transitionStep is at most 17 + 15 / 3 =
      // 22, so the wipe draws for 23 paints and reports completion on the 24th call.
      byte tileCount = (byte) (240 / transitionTileSize + 1);
      int speed = 3;
      if (transitionStep <= tileCount + transitionTileSize / speed) {
         for (int i = 0; i < tileCount; i++) {
            // Column i stays fully black until the step reaches i, then becomes a strip of 12 - 3
            // * (step - i) px moving 3 px right per step: 12, 9, 6, 3, then gone, so the columns
            // open from left to right.
            if (transitionStep >= i) {
               Painter.queueRect((byte) 1, MapScreen.cameraX + speed * (transitionStep - i) + i * transitionTileSize, MapScreen.cameraY, Math.max(0, 12 - (transitionStep - i) * speed), 320, true, 20, 0, 9999);
            } else {
               Painter.queueRect((byte) 1, MapScreen.cameraX + i * transitionTileSize, MapScreen.cameraY, transitionTileSize, 320, true, 20, 0, 9999);
            }
         }

         transitionStep++;
         return false;
      }

      // Resetting here lets the next caller start a new wipe from step 0.
      transitionStep = 0;
      GameScreen.transitionActive = false;
      return true;
   }

   /**
    * Scene 14: after the wipe, scene 16 decides what follows, and the game's phase is reset to 0.
    */
   private void drawFadeOut(Graphics g) {
      if (runWipeTransition()) {
         setScene((byte) 16);
         this.game.phase = 0;
      }
   }

   /**
    * Scene 6: sceneTick is the page number, at 11 lines per page, so the 7 credit lines fit on one
    * page.
    */
   private void drawAboutScreen(int cx, int cy) {
      this.drawWindowFrame();
      this.drawPanelOutline(cx, cy, 240, 320, 17470, 15062383, 0);
      this.drawPanel((short) 200, this.panelSprites, cx + 120 - 50, cy + 10, 100, 32, 15062383, 1, false);
      this.drawPanel((short) 200, this.panelSprites, cx + 8, cy + 50, 224, 254, 15062383, 1, false);
      this.helpPageSize = 11;
      this.helpPageCount = (creditsLines.length - 1) / this.helpPageSize + 1;
      // An out-of-range page wraps modulo the page count, so -1 with 3 pages becomes 2.
      if (sceneTick >= this.helpPageCount || sceneTick < 0) {
         sceneTick = (sceneTick + this.helpPageCount) % this.helpPageCount;
      }

      int startIdx = sceneTick * this.helpPageSize;
      Painter.queueText((byte) 4, "关于", cx + 120, cy + 10 + 16, 33, 0, 1);

      for (int i = 0; i < this.helpPageSize && startIdx + i < creditsLines.length; i++) {
         Painter.queueText((byte) 4, creditsLines[startIdx + i], cx + 18, MapScreen.cameraY + 50 + 22 + i * 19, 36, 0, 1);
      }

      if (sceneTick != 0) {
         Painter.queueText((byte) 4, "<<", MapScreen.cameraX + 120 - 4, MapScreen.cameraY + 320 - 4, 40, frameCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }

      if (sceneTick != this.helpPageCount - 1) {
         Painter.queueText((byte) 4, ">>", MapScreen.cameraX + 120 + 4, MapScreen.cameraY + 320 - 4, 36, frameCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }

      drawSoftKeyIcons(-1, 1, false);
   }

   /**
    * left and right are 0 or 1 to pick the upper or lower 11 px icon, or -1 for none; raised moves
    * the icons from the screen corners at y 319 up to y 260, next to the menu panels.
    */
   public void drawSoftKeyIcons(int left, int right, boolean raised) {
      byte[][] iconRects = new byte[][]{{0, 0, 23, 11}, {0, 11, 23, 11}};
      int[][] positions = new int[][]{{1, 319, 216, 319}, {34, 260, 183, 260}};
      if (left != -1) {
         Painter.queueImageRect(199, MapScreen.cameraX + positions[raised ? 1 : 0][0], MapScreen.cameraY + positions[raised ? 1 : 0][1], iconRects[left], 36, (byte) 0, 9999);
      }

      if (right != -1) {
         Painter.queueImageRect(199, MapScreen.cameraX + positions[raised ? 1 : 0][2], MapScreen.cameraY + positions[raised ? 1 : 0][3], iconRects[right], 36, (byte) 0, 9999);
      }
   }

   /**
    * Scene 5 works like the about screen, with each line's colour taken from helpLineColors
    * through colour index 0, 1 or 2.
    */
   private void drawHelpScreen(int cx, int cy) {
      this.drawWindowFrame();
      this.drawPanelOutline(cx, cy, 240, 320, 17470, 15062383, 0);
      this.drawPanel((short) 200, this.panelSprites, cx + 120 - 50, cy + 10, 100, 32, 15062383, 1, false);
      this.drawPanel((short) 200, this.panelSprites, cx + 8, cy + 50, 224, 254, 15062383, 1, false);
      this.helpPageSize = 11;
      this.helpPageCount = (helpLines.length - 1) / this.helpPageSize + 1;
      if (sceneTick >= this.helpPageCount || sceneTick < 0) {
         sceneTick = (sceneTick + this.helpPageCount) % this.helpPageCount;
      }

      int startIdx = sceneTick * this.helpPageSize;
      Painter.queueText((byte) 4, "帮助", cx + 120, cy + 10 + 16, 33, 0, 1);

      for (int i = 0; i < this.helpPageSize && startIdx + i < helpLines.length; i++) {
         int[] colors = new int[]{0, 7679249, 999858};
         // helpLineColors is indexed by the absolute help line, so it needs at least as many entries as
         // helpLines. The line count is 30, giving (30 - 1) / 11 + 1 = 3 pages.
         Painter.queueText((byte) 4, helpLines[startIdx + i], cx + 18, MapScreen.cameraY + 50 + 22 + i * 19, 36, colors[this.helpLineColors[i + sceneTick * this.helpPageSize]], 1);
      }

      if (sceneTick != 0) {
         Painter.queueText((byte) 4, "<<", MapScreen.cameraX + 120 - 4, MapScreen.cameraY + 320 - 2, 40, frameCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }

      if (sceneTick != this.helpPageCount - 1) {
         Painter.queueText((byte) 4, ">>", MapScreen.cameraX + 120 + 4, MapScreen.cameraY + 320 - 2, 36, frameCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }

      drawSoftKeyIcons(-1, 1, false);
   }

   /**
    * Scene 4: keyPressed changes the volume in steps of 20 between 0 and 100, shown here as a
    * percentage.
    */
   private void drawSoundSettings(int cx, int cy) {
      this.drawWindowFrame();
      this.drawPanelOutline(cx, cy, 240, 320, 17470, 15062383, 0);
      this.drawPanel((short) 200, this.panelSprites, cx + 120 - 50, cy + 10, 100, 32, 15062383, 1, false);
      this.drawPanel((short) 200, this.panelSprites, cx + 8, cy + 50, 224, 254, 15062383, 1, false);
      Painter.queueText((byte) 4, "声音设置", cx + 120, cy + 10 + 16, 33, 0, 1);
      Painter.queueText((byte) 4, "音量", cx + 120 - 40, cy + 4 + 120, 33, 0, 1);
      Painter.queueText((byte) 4, new StringBuffer().append(Scene.volume).append("%").toString(), cx + 120 + 30, cy + 4 + 120, 33, 0, 1);
      this.drawArrow(cx + 120 + 30 - 35, cy + 4 + 120, 3, 1);
      this.drawArrow(cx + 120 + 30 + 35, cy + 4 + 120, 1, 1);
      drawSoftKeyIcons(-1, 1, false);
   }

   /**
    * Handlers only change state and scene; the screens react on the next paint, which also carries
    * out confirmed purchases, sales and item uses.
    */
   public void keyPressed(int keyCode) {
      // Fire, '5' and the left soft key are the confirm keys on most screens.
      if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
         confirmPressed = true;
      }

      keyHeld = true;
      // While a popup is up, only the held and confirm flags change; the popup ends by itself
      // after 15 paints.
      if (messageVisible) {
         return;
      }

      switch (currentScene) {
      case -3:
         setScene((byte) -2);
         break;
      case -2:
         setScene((byte) -1);
         // Image 225 is drawn only in scene -2, so it is released as soon as that scene ends.
         Painter.releaseImage(225);
         break;
      case -1:
         setScene((byte) 12);
         break;
      case 0:
         switch (keyCode) {
         case -6:
            // The title reacts only to the left soft key; its images 135 to 143 are released
            // before the main menu opens.
            Painter.releaseImage(135);
            Painter.releaseImage(136);
            Painter.releaseImage(137);
            Painter.releaseImage(138);
            Painter.releaseImage(139);
            Painter.releaseImage(140);
            Painter.releaseImage(141);
            Painter.releaseImage(142);
            Painter.releaseImage(143);
            setScene((byte) 2);
            break;
         default:
            break;
         }
         break;
      case 2:
         switch (keyCode) {
         case -6:
         case -5:
         case 53:
            // Main menu options: 0 load (66), 1 new game (resetGameState, then scene 1 with
            // loadPending), 2 sound (4), 3 help (5), 4 about (6), 5 exit (19).
            switch (sceneTick) {
            case 0:
               this.saveSlotCursor = 0;
               setScene((byte) 66);
               break;
            case 1:
               this.game.resetGameState();
               setScene((byte) 1);
               GameScreen.loadPending = true;
               break;
            case 2:
               setScene((byte) 4);
               break;
            case 3:
               setScene((byte) 5);
               break;
            case 4:
               setScene((byte) 6);
               break;
            case 5:
               setScene((byte) 19);
               break;
            default:
               break;
            }
            break;
         case -4:
         case 54:
            // Right and left wrap the cursor between 0 and 5.
            sceneTick = sceneTick == 5 ? 0 : sceneTick + 1;
            break;
         case -3:
         case 52:
            sceneTick = sceneTick == 0 ? 5 : sceneTick - 1;
            break;
         default:
            break;
         }
         break;
      case 3:
         switch (keyCode) {
         case -11:
         case -7:
            setScene((byte) 33);
            break;
         case -6:
         case -5:
         case 53:
            switch (sceneTick) {
            case 0:
               setScene((byte) 7);
               break;
            case 1:
               // With purchase type 3 still open, the save entry opens that purchase prompt
               // instead of the save slots.
               if (PayPrompt.hasRemaining(shop.indexOfType(3))) {
                  openShopItem(3);
                  break;
               }

               this.saveSlotCursor = 0;
               setScene((byte) 11);
               break;
            case 2:
               setScene((byte) 5);
               break;
            case 3:
               setScene((byte) 4);
               break;
            case 4:
               setScene((byte) 21);
               break;
            default:
               break;
            }
            break;
         case -2:
         case 56:
            sceneTick = sceneTick == 4 ? 0 : sceneTick + 1;
            break;
         case -1:
         case 50:
            sceneTick = sceneTick == 0 ? 4 : sceneTick - 1;
            break;
         default:
            break;
         }
         break;
      case 4:
         switch (keyCode) {
         case -11:
         case -7:
            setScene(previousScene);
            break;
         case -4:
         case 54:
            // 80 becomes 100 and 100 stays; the new volume is applied at once.
            Scene.volume = (byte) (Scene.volume == 100 ? 100 : Scene.volume + 20);
            Scene.setVolume(Scene.volume);
            break;
         case -3:
         case 52:
            Scene.volume = (byte) (Scene.volume == 0 ? 0 : Scene.volume - 20);
            Scene.setVolume(Scene.volume);
            break;
         default:
            break;
         }
         break;
      case 5:
      case 6:
         switch (keyCode) {
         case -7:
            setScene(previousScene);
            break;
         case -4:
         case 54:
            // Paging stops at the first and last page here; the wrap in the draw code only matters
            // for values set elsewhere.
            if (sceneTick < this.helpPageCount - 1) {
               sceneTick++;
            }
            break;
         case -3:
         case 52:
            if (sceneTick > 0) {
               sceneTick--;
            }
            break;
         default:
            break;
         }
         break;
      case 7:
         this.game.onKeyPressed(keyCode);
         // The map handler gets every key first; these shortcuts only act while scripts are
         // enabled, and -7, -6 and '*' also need the current character at home.
         if (SceneLoader.scriptEnabled) {
            switch (keyCode) {
            case -7:
               if (GameScreen.npcs[GameScreen.currentNpcIndex].atHome) {
                  setScene((byte) 98);
               }
               break;
            case -6:
               if (GameScreen.npcs[GameScreen.currentNpcIndex].atHome) {
                  setScene((byte) 33);
               }
               break;
            case 42:
               if (GameScreen.npcs[GameScreen.currentNpcIndex].atHome) {
                  setScene((byte) 65);
               }
               break;
            case 48:
               // '0' starts a scripted move, scene 67, to a fixed position when the flags and the
               // map match; pendingX and pendingY hold the target for drawCutsceneTransition.
               if (SceneLoader.flags[53] == 1 && GameScreen.viewport.mapId == 23 && SceneLoader.flags[233] == 0) {
                  this.pendingX = 128;
                  this.pendingY = 416;
                  setScene((byte) 67);
               }

               if (SceneLoader.flags[112] == 1 && GameScreen.viewport.mapId == 35 && SceneLoader.flags[234] == 0) {
                  this.pendingX = 32;
                  this.pendingY = 592;
                  setScene((byte) 67);
               }
               break;
            case 55:
               // '7' toggles the hero's special form when the current character is at home and
               // character 0 is in state -1. Outside map 22, while purchase type 4 still has uses,
               // the key instead opens that prompt when shopItemCount is at least 7, and does
               // nothing otherwise.
               if (GameScreen.npcs[GameScreen.currentNpcIndex].atHome && GameScreen.npcs[0].currentState == -1) {
                  if (GameScreen.viewport.mapId != 22) {
                     if (PayPrompt.hasRemaining(shop.indexOfType(4))) {
                        if (shopItemCount >= 7) {
                           openShopItem(4);
                        }
                        break;
                     }
                  }

                  if (GameScreen.heroActive) {
                     GameScreen.setHeroNormal();
                     GameScreen.heroActive = false;
                     break;
                  }

                  GameScreen.setHeroSpecial();
                  GameScreen.heroActive = true;
               }
               break;
            default:
               break;
            }
         }
         break;
      case 8:
         // The lost battle ends here; scene 15 would otherwise keep taking the next scene change for
         // a defeat.
         GameScreen.inBattle = false;
         setScene((byte) 21);
         break;
      case 9:
         // Direct assignment keeps sceneTick and previousScene of the paused scene, so it carries
         // on where it stopped.
         currentScene = this.returnScene;
         Scene.resume();
         break;
      case 10:
      case 24:
         switch (keyCode) {
         case -5:
         case 53:
            // listPage at least listPageCount - 2 means the last two pages are already on screen,
            // so this press ends the text; otherwise move two pages, capped at the last page.
            if (listPage >= Math.max(listPageCount - 2, 0)) {
               textPaging = true;
               sceneTick = 0;
               listPage = 0;
               break;
            }

            listPage = (byte) Math.min(listPage + 2, Math.max(listPageCount - 1, 0));
            break;
         default:
            break;
         }
         break;
      case 11:
      case 66:
         switch (keyCode) {
         case -7:
            // Keys that leave or change slots are ignored while saving.
            if (!this.savingInProgress) {
               setScene(previousScene);
            }
            break;
         case -6:
         case -5:
         case 53:
            // Scene 11 saves into the chosen slot step by step through the saving notice; scene 66
            // loads it fully and starts the continue screen.
            if (currentScene == 11) {
               this.savingInProgress = true;
               break;
            }

            if (currentScene == 66) {
               if (this.loadGameSlot(this.saveSlotCursor, true)) {
                  GameScreen.loadPending = true;
                  setScene((byte) 1);
               } else {
                  showPopup(new String[]{"没有记录"});
               }
            }
            break;
         case -2:
         case -1:
         case 50:
         case 56:
            if (!this.savingInProgress) {
               // Any of the four vertical keys toggles between the two slots.
               this.saveSlotCursor = (byte) (this.saveSlotCursor == 0 ? 1 : 0);
            }
            break;
         default:
            break;
         }
         break;
      case 12:
         switch (keyCode) {
         case -7:
            Scene.setVolume(0);
            Scene.play(0, -1);
            setScene((byte) 20);
            break;
         case -6:
         case -5:
         case 53:
            Scene.play(0, -1);
            setScene((byte) 20);
            break;
         default:
            break;
         }
         break;
      case 20:
         // Keys before tick 5 are ignored, so the loading steps on ticks 1 and 2 always run first.
         if (sceneTick >= 5) {
            setScene((byte) 0);
         }
         break;
      case 22:
         GameScreen.input.onKey(keyCode);
         break;
      case 25:
         switch (keyCode) {
         case -11:
         case -7:
            setScene((byte) 33);
            break;
         case -6:
         case -5:
         case 53:
            this.filterBagByType(this.slotEquipType());
            setScene((byte) 32);
            this.bagCursor = 0;
            break;
         case -4:
         case 54:
            // Left and right wrap through the party members; up and down wrap partySlotCursor
            // through slots 0 to 2.
            GameScreen.selectedMember = (byte) (GameScreen.selectedMember == GameScreen.partyIndices.length - 1 ? 0 : GameScreen.selectedMember + 1);
            break;
         case -3:
         case 52:
            GameScreen.selectedMember = (byte) (GameScreen.selectedMember == 0 ? GameScreen.partyIndices.length - 1 : GameScreen.selectedMember - 1);
            break;
         case -2:
         case 56:
            this.partySlotCursor = (byte) (this.partySlotCursor == 2 ? 0 : this.partySlotCursor + 1);
            break;
         case -1:
         case 50:
            this.partySlotCursor = (byte) (this.partySlotCursor == 0 ? 2 : this.partySlotCursor - 1);
            break;
         default:
            break;
         }
         break;
      case 26:
      case 34:
      case 36:
      case 38:
         switch (keyCode) {
         case -11:
         case -7:
            // Cancel goes back to where each grid was opened from: the bag to the party menu or,
            // in a battle, to scene 22; the sell and equipment grids to play; the item shop to
            // play or to the battle.
            if (currentScene == 26) {
               setScene(GameScreen.inBattle ? (byte) 22 : (byte) 33);
               break;
            }

            if (currentScene == 34) {
               setScene((byte) 7);
               break;
            }

            if (currentScene == 36) {
               setScene((byte) 7);
               break;
            }

            if (currentScene == 38) {
               setScene(GameScreen.inBattle ? (byte) 22 : (byte) 7);
            }
            break;
         case -6:
         case -5:
         case 53:
            if (currentScene == 26) {
               // Confirm opens the next step: the item options (29), the sell confirmation (35)
               // with choice 0, the equipment purchase (37), or the item purchase (39) with
               // quantity 1.
               this.equipCursor = 0;
               this.equipCursorMax = 0;
               setScene((byte) 29);
               break;
            }

            if (currentScene == 34) {
               setScene((byte) 35);
               this.confirmChoice = 0;
               break;
            }

            if (currentScene == 36) {
               setScene((byte) 37);
               break;
            }

            if (currentScene == 38) {
               this.shopQuantity = 1;
               setScene((byte) 39);
            }
            break;
         case -4:
         case 54:
            // Right and left move one slot and down and up move a row of pageSize. A move that
            // would leave 0..slotLimit-1 is ignored.
            this.cursorIndex = (byte) (this.cursorIndex + 1 < GameScreen.slotLimit ? this.cursorIndex + 1 : this.cursorIndex);
            break;
         case -3:
         case 52:
            this.cursorIndex = (byte) (this.cursorIndex - 1 >= 0 ? this.cursorIndex - 1 : this.cursorIndex);
            break;
         case -2:
         case 56:
            this.cursorIndex = (byte) (this.cursorIndex + this.pageSize < GameScreen.slotLimit ? this.cursorIndex + this.pageSize : this.cursorIndex);
            break;
         case -1:
         case 50:
            this.cursorIndex = (byte) (this.cursorIndex - this.pageSize >= 0 ? this.cursorIndex - this.pageSize : this.cursorIndex);
            break;
         default:
            break;
         }
         break;
      case 27:
         switch (keyCode) {
         case -11:
         case -7:
            setScene((byte) 33);
            break;
         case -6:
         case -5:
         case 53:
            // Needs skills and the skillEnabled value from the last paint; the first member is
            // preselected as the target.
            if (GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]].skillIds != null && this.skillEnabled) {
               setScene((byte) 40);
               this.targetMember = 0;
            }
            break;
         case -4:
         case 54:
            GameScreen.selectedMember = (byte) (GameScreen.selectedMember == GameScreen.partyIndices.length - 1 ? 0 : GameScreen.selectedMember + 1);
            this.skillCursor = 0;
            break;
         case -3:
         case 52:
            GameScreen.selectedMember = (byte) (GameScreen.selectedMember == 0 ? GameScreen.partyIndices.length - 1 : GameScreen.selectedMember - 1);
            this.skillCursor = 0;
            break;
         case -2:
         case 56:
            // Up and down stop at the first and last skill instead of wrapping.
            this.skillCursor = (byte) (this.skillCursor == this.skillCount - 1 ? this.skillCount - 1 : this.skillCursor + 1);
            break;
         case -1:
         case 50:
            this.skillCursor = (byte) (this.skillCursor == 0 ? 0 : this.skillCursor - 1);
            break;
         default:
            break;
         }
         break;
      case 28:
         switch (keyCode) {
         case -7:
            setScene((byte) 33);
            break;
         case -4:
         case 54:
            GameScreen.selectedMember = (byte) (GameScreen.selectedMember == GameScreen.partyIndices.length - 1 ? 0 : GameScreen.selectedMember + 1);
            break;
         case -3:
         case 52:
            GameScreen.selectedMember = (byte) (GameScreen.selectedMember == 0 ? GameScreen.partyIndices.length - 1 : GameScreen.selectedMember - 1);
            break;
         default:
            break;
         }
         break;
      case 29:
         switch (keyCode) {
         case -7:
            setScene(previousScene);
            break;
         case -6:
         case -5:
         case 53:
            // Option 0 goes back; option 1 uses the item when there are three options and drops it
            // when there are two; option 2 drops.
            switch (this.equipCursor) {
            case 0:
               setScene(previousScene);
               break;
            case 1:
               if (this.equipCursorMax == 1) {
                  setScene((byte) 30);
                  this.confirmChoice = 0;
                  break;
               }

               this.useSelectedItem();
               break;
            case 2:
               setScene((byte) 30);
               this.confirmChoice = 0;
               break;
            default:
               break;
            }
            break;
         case -2:
         case 56:
            this.equipCursor = (byte) (this.equipCursor == this.equipCursorMax ? 0 : this.equipCursor + 1);
            break;
         case -1:
         case 50:
            this.equipCursor = (byte) (this.equipCursor == 0 ? this.equipCursorMax : this.equipCursor - 1);
            break;
         default:
            break;
         }
         break;
      case 30:
         switch (keyCode) {
         case -7:
            setScene((byte) 26);
            break;
         case -6:
         case -5:
         case 53:
            // Choice 1 drops the item and choice 0 goes back to the bag.
            switch (this.confirmChoice) {
            case 0:
               setScene((byte) 26);
               break;
            case 1:
               this.dropBagItem();
               break;
            default:
               break;
            }
            break;
         case -4:
         case -3:
         case 52:
         case 54:
            this.confirmChoice = (byte) (this.confirmChoice == 0 ? 1 : 0);
            break;
         default:
            break;
         }
         break;
      case 31:
      case 40:
         switch (keyCode) {
         case -7:
            if (currentScene == 31) {
               setScene((byte) 26);
               break;
            }

            if (currentScene == 40) {
               setScene((byte) 27);
            }
            break;
         case -6:
         case -5:
         case 53:
            // Items always accept the confirm; skills only when canUseSkill allows the cast
            // outside a battle, the false argument.
            if (currentScene == 31) {
               this.actionConfirmed = true;
               break;
            }

            if (currentScene == 40) {
               this.actionConfirmed = this.game.canUseSkill(GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]], GameScreen.skills[GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]].skillIds[this.skillCursor]], false);
            }
            break;
         case -2:
         case 56:
            // Targets wrap through the party members.
            this.targetMember = (byte) (this.targetMember == GameScreen.partyIndices.length - 1 ? 0 : this.targetMember + 1);
            break;
         case -1:
         case 50:
            this.targetMember = (byte) (this.targetMember == 0 ? GameScreen.partyIndices.length - 1 : this.targetMember - 1);
            break;
         default:
            break;
         }
         break;
      case 32:
         switch (keyCode) {
         case -7:
            setScene((byte) 25);
            break;
         case -6:
         case -5:
         case 53:
            this.equipItemAt(GameScreen.fighters[GameScreen.partyIndices[GameScreen.selectedMember]]);
            break;
         case -4:
         case 54:
            // Right and left stop at the ends of the filtered list.
            this.bagCursor = (byte) (this.bagCursor == this.bagEntries.length - 1 ? this.bagEntries.length - 1 : this.bagCursor + 1);
            break;
         case -3:
         case 52:
            this.bagCursor = (byte) (this.bagCursor == 0 ? 0 : this.bagCursor - 1);
            break;
         default:
            break;
         }
         break;
      case 33:
         switch (keyCode) {
         case -7:
            setScene((byte) 7);
            break;
         case -6:
         case -5:
         case 53:
            // Party menu options map to scenes 28, 26, 25, 27, 65 and 3, resetting the cursor that
            // the target screen uses.
            switch (this.menuCursor) {
            case 0:
               setScene((byte) 28);
               break;
            case 1:
               setScene((byte) 26);
               this.cursorIndex = 0;
               break;
            case 2:
               setScene((byte) 25);
               this.bagCursor = 0;
               break;
            case 3:
               setScene((byte) 27);
               this.skillCursor = 0;
               break;
            case 4:
               setScene((byte) 65);
               break;
            case 5:
               setScene((byte) 3);
               break;
            default:
               break;
            }
            break;
         case -2:
         case 56:
            this.menuCursor = (byte) (this.menuCursor == 5 ? 0 : this.menuCursor + 1);
            break;
         case -1:
         case 50:
            this.menuCursor = (byte) (this.menuCursor == 0 ? 5 : this.menuCursor - 1);
            break;
         default:
            break;
         }
         break;
      case 35:
      case 37:
      case 39:
         switch (keyCode) {
         case -7:
            setScene(previousScene);
            break;
         case -6:
         case -5:
         case 53:
            // Choice 0 sets actionConfirmed for the confirm scene's paint to act on; choice 1
            // cancels.
            switch (this.confirmChoice) {
            case 0:
               this.actionConfirmed = true;
               break;
            case 1:
               setScene(previousScene);
               break;
            default:
               break;
            }
            break;
         case -4:
         case -3:
         case 52:
         case 54:
            this.confirmChoice = (byte) (this.confirmChoice == 0 ? 1 : 0);
            break;
         case -2:
         case 56:
            if (currentScene == 39) {
               // Only the item purchase has a quantity: down lowers it and wraps from 1 to 9, up
               // raises it and wraps from 9 to 1.
               this.shopQuantity = (byte) (this.shopQuantity == 1 ? 9 : this.shopQuantity - 1);
            }
            break;
         case -1:
         case 50:
            if (currentScene == 39) {
               this.shopQuantity = (byte) (this.shopQuantity == 9 ? 1 : this.shopQuantity + 1);
            }
            break;
         default:
            break;
         }
         break;
      case 50:
         switch (keyCode) {
         case -7:
            // Cancel leaves only when settingsFlag is set, and then leaves settingsCursor at -1;
            // confirm always leaves with the chosen row in settingsCursor.
            if (settingsFlag) {
               setScene((byte) 7);
               settingsCursor = -1;
            }
            break;
         case -6:
         case -5:
         case 53:
            setScene((byte) 7);
            break;
         case -2:
         case 56:
            settingsCursor = Math.min(settingsCursor + 1, settingsNames.length - 1);
            break;
         case -1:
         case 50:
            settingsCursor = Math.max(settingsCursor - 1, 0);
            break;
         default:
            break;
         }
         break;
      case 63:
         switch (keyCode) {
         case -6:
            setScene((byte) 7);
            break;
         case -2:
         case 56:
            // Up adds to sceneTick and so moves the scroll forward 2 px; down moves it back.
            sceneTick--;
            break;
         case -1:
         case 50:
            sceneTick++;
            break;
         default:
            break;
         }
         break;
      case 64:
         // A key only acts once the popup has reached its hold step 4; jumping to 10 leaves five
         // more paints before it closes at 15.
         if (messageTimer == 4) {
            messageTimer = 10;
         }
         break;
      case 65:
         switch (keyCode) {
         case -7:
            setScene(previousScene);
            break;
         case -4:
         case 54:
            // The page limit comes from the quest screen's last paint.
            if (questPage < this.helpPageCount - 1) {
               questPage++;
            }
            break;
         case -3:
         case 52:
            if (questPage > 0) {
               questPage--;
            }
            break;
         default:
            break;
         }
         break;
      case 98:
         switch (keyCode) {
         case -7:
            setScene((byte) 7);
            break;
         case -6:
         case -5:
         case 53:
            // Only rows whose purchase still has uses react. Row 2 first offers purchase type 20
            // when fighter 0's level is above rankCap minus levelGain, then needs
            // anyMemberBelowCap; row 5 needs one free bag slot and rows 7 to 9 need three.
            if (PayPrompt.hasRemaining(this.shopItemIds[sceneTick])) {
               switch (sceneTick) {
               case 2:
                  if (PayPrompt.hasRemaining(shop.indexOfType(20)) && GameScreen.fighters[0].level > BattleUnit.rankCap - GameScreen.levelGain) {
                     openShopItem(20);
                     break;
                  }

                  if (this.game.anyMemberBelowCap()) {
                     shop.selectItem(this.shopItemIds[sceneTick]);
                     break;
                  }

                  showPopup(new String[]{"您已经满级了"});
                  break;
               case 5:
                  if (this.game.freeSlotCount() >= 1) {
                     shop.selectItem(this.shopItemIds[sceneTick]);
                     break;
                  }

                  showPopup(new String[]{"请您先清空包裹", "至少留出一空格"});
                  break;
               case 7:
               case 8:
               case 9:
                  if (this.game.freeSlotCount() >= 3) {
                     shop.selectItem(this.shopItemIds[sceneTick]);
                     break;
                  }

                  showPopup(new String[]{"请您先清空包裹", "至少留出三空格"});
                  break;
               default:
                  shop.selectItem(this.shopItemIds[sceneTick]);
                  break;
               }
            }
            break;
         case -2:
         case 56:
            // Up and down wrap over the shopItemCount visible rows.
            sceneTick = sceneTick == shopItemCount - 1 ? 0 : sceneTick + 1;
            break;
         case -1:
         case 50:
            sceneTick = sceneTick == 0 ? shopItemCount - 1 : sceneTick - 1;
            break;
         default:
            break;
         }
         break;
      case 99:
         shop.onKey(keyCode);
         break;
      default:
         break;
      }
   }

   /**
    * Any release clears all held state, even if another key is still down; in play the map also
    * gets the released key.
    */
   public void keyReleased(int keyCode) {
      keyHeld = false;
      this.keyIsDown = false;
      this.keyRepeatActive = false;
      confirmPressed = false;
      switch (currentScene) {
      case 7:
         this.game.interruptNpc(keyCode);
         break;
      default:
         break;
      }
   }

   /**
    * Scene 21: shows the returning panel, calls Painter.releaseImages at tick 1 and opens the main
    * menu on the eleventh paint.
    */
   private void drawReturnScreen(int cx, int cy) {
      this.drawWindowFrame();
      int px = 50;
      int py = 148;
      this.drawPanel((short) 200, this.panelSprites, cx + px, cy + py, 140, 24, 15062383, 1, false);
      Painter.queueText((byte) 4, "正在返回主界面", cx + px + 70, cy + py + 12, 33, 0, 2);
      if (sceneTick == 1) {
         Painter.releaseImages(new int[0]);
      }

      if (++sceneTick > 10) {
         setScene((byte) 2);
      }
   }

   /**
    * Overlay popup over any scene, run by paint while messageVisible is set; it blocks keys and
    * closes itself after 15 paints.
    */
   public static void showPopup(String[] text) {
      messageTimer = 0;
      messageLines = text;
      messageVisible = true;
   }

   /**
    * Popup as its own scene 64, which draws the battle or the map below it; messageVisible is not
    * set, so keys reach scene 64's handler and release the hold.
    */
   public static void showMessage(String[] text) {
      messageTimer = 0;
      messageLines = text;
      setScene((byte) 64);
   }

   /**
    * Scene 67: the wipe starts at once, and at tick 1, behind it, the hero is moved to pendingX,
    * pendingY, the map refreshed and the camera recentred. When the wipe ends, play resumes and on
    * map 23 or 35 the matching purchase prompt opens.
    */
   void drawCutsceneTransition() {
      if (sceneTick >= 0 && runWipeTransition()) {
         setScene((byte) 7);
         if (GameScreen.viewport.mapId == 23) {
            openShopItem(80);
         } else if (GameScreen.viewport.mapId == 35) {
            openShopItem(81);
         }
      }

      if (sceneTick == 1) {
         GameScreen.viewport.resetSceneObjects();
         GameScreen.warpTo(this.pendingX, this.pendingY, 0, true);
         this.game.refreshMap();
         MapScreen.cameraX = GameScreen.viewport.clampX(GameScreen.npcs[GameScreen.currentNpcIndex].posX + 8);
         MapScreen.cameraY = GameScreen.viewport.clampY(GameScreen.npcs[GameScreen.currentNpcIndex].posY - 8);
      }

      sceneTick++;
   }

   public void drawPopupMessages() {
      if (messageLines == null) {
         return;
      }
      int lineCount = messageLines.length;
      // Box height is 4 px plus 20 per line, centred on y 160: two lines give a 44 px box.
      int boxHeight = 4 + 20 * lineCount;
      // Slide positions by step: 0 to 2 enter from the right, 3 to 11 stay in place, 12 to 15
      // leave to the left.
      int[] slideOffsets = new int[]{120, 60, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, -30, -60, -120, -240};
      this.drawPanel((short) 200, this.panelSprites, MapScreen.cameraX + slideOffsets[Math.min(messageTimer, 15)], MapScreen.cameraY + 160 - boxHeight / 2, 240, boxHeight, 15062383, 9999, false);
      for (int i = 0; i < lineCount; i++) {
         Painter.queueText((byte) 4, messageLines[i], MapScreen.cameraX + 120 + slideOffsets[Math.min(messageTimer, 15)], MapScreen.cameraY + 160 - boxHeight / 2 + 12 + i * 20, 33, 0, 9999);
      }
      // in scene 64 the popup holds at step 4 until a key is pressed
      if (currentScene == 64) {
         if (messageTimer < 4 || messageTimer > 4) {
            messageTimer++;
         }
      } else {
         messageTimer++;
      }
      // Done after step 15; in scene 64 the scene goes back to the battle or to play.
      if (messageTimer >= 15) {
         messageTimer = 0;
         messageVisible = false;
         if (currentScene == 64) {
            setScene(GameScreen.inBattle ? (byte) 22 : (byte) 7);
         }
      }
   }

   /**
    * Renders the queue in layer order and empties it for the next frame.
    */
   private void flushSprites(Graphics g) {
      this.sortSprites();
      for (int idx = 0; idx < Painter.queueSize; idx++) {
         Painter.render(g, Painter.queueOrder[idx]);
      }
      Painter.queueSize = 0;
   }

   // insertion sort of the draw queue by depth
   private void sortSprites() {
      for (int i = 1; i < Painter.queueSize; i++) {
         // Only an item with a lower layer than its predecessor is moved, and the shift stops at
         // the first item with an equal or lower layer, so items on the same layer keep their
         // queue order; drawPanel and drawPanelOutline rely on that to put later pieces on top.
         if (Painter.queueDepth[Painter.queueOrder[i]] < Painter.queueDepth[Painter.queueOrder[i - 1]]) {
            int current = Painter.queueOrder[i];
            int j = i - 1;
            do {
               Painter.queueOrder[j + 1] = Painter.queueOrder[j];
            } while (--j >= 0 && Painter.queueDepth[current] < Painter.queueDepth[Painter.queueOrder[j]]);
            Painter.queueOrder[j + 1] = current;
         }
      }
   }

   /**
    * On return to the foreground, any scene above 0 except the pause overlay and the purchase
    * prompt is paused behind scene 9; the purchase prompt resumes sound directly instead.
    */
   public void showNotify() {
      if (currentScene > 0 && currentScene != 9 && currentScene != 99) {
         this.returnScene = currentScene;
         currentScene = 9;
      }
      if (currentScene == 99) {
         Scene.resume();
      }
      this.repaint();
   }

   /**
    * Sound pauses whenever the canvas is hidden; it resumes when scene 9 is dismissed or on return
    * to the purchase prompt.
    */
   public void hideNotify() {
      Scene.pause();
      this.repaint();
   }

   /**
    * Keeps the marquee offset between calls in marqueeOffset.
    */
   void drawScrollingText(int x, int y, int visibleChars, int speed, String text) {
      this.marqueeOffset = scrollText(x, y, visibleChars, speed, text, this.marqueeOffset);
   }

   /**
    * Marquee of visibleChars characters 18 px apart, entering on the right and leaving on the
    * left; offset runs from 0 to length + visibleChars - 1 and advances every speed paints. For
    * "abcde" with 3 visible, offset 1 shows only 'a', in the third place.
    */
   static int scrollText(int x, int y, int visibleChars, int speed, String text, int offset) {
      int length = text.length();
      if (offset >= length + visibleChars) {
         offset = 0;
      }

      char[] chars = text.toCharArray();

      for (int i = offset - visibleChars; i < offset; i++) {
         if (i >= 0 && i < length) {
            Painter.queueText((byte) 4, new String(new char[]{chars[i]}), x + (i - offset + visibleChars) * 18, y + fontHeight / 2, 36, 16777215, 9550);
         }
      }

      if (frameCounter % speed == 0) {
         offset++;
         if (offset >= length + visibleChars) {
            offset = 0;
         }
      }

      return offset;
   }

   /**
    * Nine-part frame from frameData: [0] corner, [1] side edge, [2] top and bottom edge, with edge
    * steps taken from the corner's size and the fill inset 3 px. Width 168 gives 168 / 16 - 2 = 8
    * plus 1 for the 8 px remainder, so 9 edge tiles from x + 16; the overhang is covered by the
    * corners queued afterwards on the same layer.
    */
   public void drawPanel(short imageIdx, byte[][] frameData, int x, int y, int w, int h, int fillColor, int layer, boolean shadow) {
      Painter.queueRect((byte) 1, x + 3, y + 3, w - 6, h - 6, true, 20, fillColor, layer);
      byte columns = (byte) (w / frameData[0][2] - 2);
      byte rows = (byte) (h / frameData[0][3] - 2);
      if (w % frameData[0][2] != 0) {
         columns++;
      }

      if (h % frameData[0][3] != 0) {
         rows++;
      }

      for (int i = 0; i < columns; i++) {
         Painter.queueImageRect(imageIdx, x + frameData[0][2] + i * frameData[0][2], y, frameData[2], 20, (byte) 0, layer);
         Painter.queueImageRect(imageIdx, x + frameData[0][2] + i * frameData[0][2], y + h - frameData[0][3], frameData[2], 20, (byte) 2, layer);
      }

      for (int i = 0; i < rows; i++) {
         Painter.queueImageRect(imageIdx, x, y + frameData[0][3] + i * frameData[0][3], frameData[1], 20, (byte) 0, layer);
         Painter.queueImageRect(imageIdx, x + w - frameData[0][2], y + frameData[0][3] + i * frameData[0][3], frameData[1], 20, (byte) 1, layer);
      }

      Painter.queueImageRect(imageIdx, x, y, frameData[0], 20, (byte) 0, layer);
      Painter.queueImageRect(imageIdx, x + w - frameData[0][2], y, frameData[0], 20, (byte) 1, layer);
      // shadow replaces the two bottom corners with image 216 hanging below the panel.
      if (shadow) {
         Painter.queueImage(216, x, y + h, 36, (byte) 0, layer);
         Painter.queueImage(216, x + w - 19, y + h, 36, (byte) 1, layer);
      } else {
         Painter.queueImageRect(imageIdx, x, y + h - frameData[0][3], frameData[0], 20, (byte) 2, layer);
         Painter.queueImageRect(imageIdx, x + w - frameData[0][2], y + h - frameData[0][3], frameData[0], 20, (byte) 3, layer);
      }
   }

   /**
    * Scene 65: quest text for questIndex in 8-character lines, 7 lines per page; keyPressed moves
    * questPage and setScene resets it.
    */
   void drawInfoScreen(int cx, int cy) {
      this.drawWindowFrame();
      int px = 32;
      int py = 58;
      this.drawPanelOutline(cx + px, cy + py, 176, 204, 17470, 15062383, 0);
      this.drawSlotArrows(cy + py + 3, 4, 2);
      this.drawPanel((short) 200, this.panelSprites, cx + px + 4, cy + py + 24, 168, 164, 15062383, 1, false);
      String[] wrapped = wrapText(SpriteData.questTexts[questIndex], 8);
      int linesPerPage = 7;
      // 50 characters give 7 lines and one page; 57 give 8 lines and two pages.
      this.helpPageCount = (wrapped.length - 1) / linesPerPage + 1;
      if (questPage >= this.helpPageCount || sceneTick < 0) {
         questPage = (questPage + this.helpPageCount) % this.helpPageCount;
      }

      int startLine = questPage * linesPerPage;

      for (int i = 0; i < linesPerPage && startLine + i < wrapped.length; i++) {
         Painter.queueText((byte) 4, wrapped[startLine + i], cx + px + 15, cy + py + 38 + i * 20 + fontHeight / 2, 36, 0, 1);
      }

      if (questPage != 0) {
         this.drawArrow(cx + px + 78, cy + py + 178, 3, 1);
      }

      if (questPage != this.helpPageCount - 1) {
         this.drawArrow(cx + px + 98, cy + py + 178, 1, 1);
      }

      drawSoftKeyIcons(-1, 1, true);
   }

   /**
    * Removes the whole store, both save slots and the purchase record, by the name every open in
    * this class uses.
    */
   public void deleteSaveStore() {
      try {
         RecordStore.deleteRecordStore("xlqyHyp");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Opens the store, creating it if it does not exist. MIDP counts opens and only closes the
    * store after as many closes, so each open below is paired with a close.
    */
   private static void openSaveStore() {
      try {
         saveStore = RecordStore.openRecordStore("xlqyHyp", true);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void closeSaveStore() {
      try {
         saveStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Only acts when the store has no records: it adds two 4-byte empty slot headers and the
    * purchase record, which a new store numbers 1, 2 and 3. The empty headers read back with day
    * 0, so both slots show as empty.
    */
   public void initSaveStore() {
      openSaveStore();
      try {
         if (saveStore.getNumRecords() >= 1) {
            saveStore.closeRecordStore();
            return;
         }

         byte[] emptyRecord = new byte[]{0, 0, 0, 0};
         saveStore.addRecord(emptyRecord, 0, emptyRecord.length);
         saveStore.addRecord(emptyRecord, 0, emptyRecord.length);
         saveStore.addRecord(PayPrompt.remaining, 0, PayPrompt.remaining.length);
         saveStore.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public void loadSaveData() {
      openSaveStore();

      try {
         // Record 3 holds the purchase record. read fills at most remaining.length bytes into
         // the existing array.
         DataInputStream input = new DataInputStream(new ByteArrayInputStream(saveStore.getRecord(3)));
         input.read(PayPrompt.remaining);
         input.close();
      } catch (InvalidRecordIDException e) {
         try {
            // When record 3 doesn't exist it is created from the purchase data currently in
            // memory.
            saveStore.addRecord(PayPrompt.remaining, 0, PayPrompt.remaining.length);
         } catch (RecordStoreException e2) {
            System.out.println("readSmsDB addRecord error!");
         }
      } catch (Exception e) {
      } finally {
         closeSaveStore();
      }
   }

   /**
    * Overwrites record 3 with the purchase data, adding the record when it doesn't exist.
    */
   public static void writeSaveData() {
      openSaveStore();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         output.write(PayPrompt.remaining);
         byte[] data = bytes.toByteArray();
         saveStore.setRecord(3, data, 0, data.length);
         bytes.close();
         output.close();
      } catch (InvalidRecordIDException e) {
         try {
            saveStore.addRecord(PayPrompt.remaining, 0, PayPrompt.remaining.length);
         } catch (RecordStoreException e2) {
            System.out.println("writeSmsDB addRecord error!");
         }
      } catch (Exception e) {
      } finally {
         closeSaveStore();
      }
   }

   /**
    * Snapshot for the slot screen, taken at save step 2.
    */
   void captureSaveSlot(int slot) {
      // Calendar field 2 is MONTH, counted from 0, hence the + 1; 5 is DAY_OF_MONTH, 11
      // HOUR_OF_DAY and 12 MINUTE.
      saveSlotDates[slot][0] = (byte) (this.calendar.get(2) + 1);
      saveSlotDates[slot][1] = (byte) this.calendar.get(5);
      saveSlotDates[slot][2] = (byte) this.calendar.get(11);
      saveSlotDates[slot][3] = (byte) this.calendar.get(12);
      // The slot keeps a reference to the party array itself, not a copy. It only diverges when
      // GameScreen.partyIndices is replaced, as loadGameSlot does.
      saveSlotParty[slot] = GameScreen.partyIndices;
      saveSlotLevels[slot] = new byte[GameScreen.partyIndices.length];

      for (int i = 0; i < GameScreen.partyIndices.length; i++) {
         saveSlotLevels[slot][i] = GameScreen.fighters[GameScreen.partyIndices[i]].level;
      }
   }

   // advances saving by one step per call; returns true when finished
   public boolean saveGameStep(int slot) {
      this.calendar = Calendar.getInstance();
      // Steps: 0 and 1 only count, 2 records the spawn point and the slot header, 3 opens the
      // store, 4 writes the record, 5 to 7 only count, and 8 reports completion without counting
      // further, leaving the reset to the caller.
      switch (this.saveStep) {
      case 2:
         GameScreen.setPendingSpawn(GameScreen.npcs[GameScreen.currentNpcIndex].getHomeX(), GameScreen.npcs[GameScreen.currentNpcIndex].getHomeY(), GameScreen.npcs[GameScreen.currentNpcIndex].nextFacing, GameScreen.npcs[GameScreen.currentNpcIndex].visible);
         this.captureSaveSlot(slot);
         break;
      case 3:
         openSaveStore();
         break;
      case 4:
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);

            // The record layout written here must match loadGameSlot field for field and in the
            // same order. It starts with a header of four date bytes, the party count, the party
            // ids and their levels. Then come 250 flag shorts, the 10×3 script shorts, the
            // position and facing shorts, a boolean and five bytes, the questIndex short and the
            // money int. After those come the bag bytes, the party again, and four hero blocks.
            for (int i = 0; i < saveSlotDates[slot].length; i++) {
               output.writeByte(saveSlotDates[slot][i]);
            }

            output.writeByte(saveSlotParty[slot].length);

            for (int i = 0; i < saveSlotParty[slot].length; i++) {
               output.writeByte(saveSlotParty[slot][i]);
            }

            for (int i = 0; i < saveSlotLevels[slot].length; i++) {
               output.writeByte(saveSlotLevels[slot][i]);
            }

            for (int i = 0; i < 250; i++) {
               output.writeShort(SceneLoader.flags[i]);
            }

            for (int i = 0; i < 10; i++) {
               for (int j = 0; j < 3; j++) {
                  output.writeShort(SceneLoader.scriptVarPositions[i][j]);
               }
            }

            output.writeShort(GameScreen.pendingX);
            output.writeShort(GameScreen.pendingY);
            output.writeShort(GameScreen.pendingFacing);
            output.writeBoolean(GameScreen.pendingVisible);
            output.writeByte(GameScreen.currentNpcIndex);
            output.writeByte(shopItemCount);
            output.writeByte(inBattle);
            output.writeByte(GameScreen.sceneId);
            output.writeShort(questIndex);
            output.writeInt(GameScreen.gold);

            for (int i = 0; i < GameScreen.bagSlots.length; i++) {
               for (int j = 0; j < GameScreen.bagSlots[i].length; j++) {
                  output.writeByte(GameScreen.bagSlots[i][j]);
               }
            }

            output.writeByte(GameScreen.partyIndices.length);

            for (int i = 0; i < GameScreen.partyIndices.length; i++) {
               output.writeByte(GameScreen.partyIndices[i]);
            }

            for (int i = 0; i < 4; i++) {
               output.writeByte(GameScreen.fighters[i].level);
               output.writeShort(GameScreen.fighters[i].hp);
               output.writeShort(GameScreen.fighters[i].mp);
               output.writeByte(GameScreen.fighters[i].rage);
               output.writeShort(GameScreen.fighters[i].exp);

               for (int j = 0; j < GameScreen.fighters[i].equipment.length; j++) {
                  for (int k = 0; k < GameScreen.fighters[i].equipment[j].length; k++) {
                     output.writeByte(GameScreen.fighters[i].equipment[j][k]);
                  }
               }

               output.writeByte(GameScreen.fighters[i].skillIds == null ? 0 : GameScreen.fighters[i].skillIds.length);
               if (GameScreen.fighters[i].skillIds != null) {
                  for (int j = 0; j < GameScreen.fighters[i].skillIds.length; j++) {
                     output.writeByte(GameScreen.fighters[i].skillIds[j]);
                  }
               }
            }

            byte[] data = bytes.toByteArray();
            bytes.close();
            output.close();

            try {
               // A record that doesn't exist yet is added instead; in a store set up by
               // initSaveStore, ids 1 and 2 already exist.
               saveStore.setRecord(slot + 1, data, 0, data.length);
            } catch (Exception e) {
               saveStore.addRecord(data, 0, data.length);
            }

            saveStore.closeRecordStore();
            break;
         } catch (Exception e) {
            e.printStackTrace();
            this.saveStep = 0;
            this.savingInProgress = false;
            showPopup(new String[]{"保存出错！"});
            return false;
         }
      case 8:
         return true;
      default:
         break;
      }

      this.saveStep++;
      return false;
   }

   // reads a slot's header; with fullLoad the whole game state as well
   public boolean loadGameSlot(int slot, boolean fullLoad) {
      // Reads record slot + 1. Without fullLoad only the header goes into the slot arrays for the
      // slot screen; with it, the rest of the record replaces the game state in the order
      // saveGameStep writes it.
      openSaveStore();

      try {
         // Reading past the end throws, which lands in the catch and returns false; a 4-byte empty
         // header therefore fails at the party count, after its zero date has been stored.
         ByteArrayInputStream bytes = new ByteArrayInputStream(saveStore.getRecord(slot + 1));
         DataInputStream input = new DataInputStream(bytes);

         for (int i = 0; i < saveSlotDates[slot].length; i++) {
            saveSlotDates[slot][i] = input.readByte();
         }

         byte partySize = input.readByte();
         saveSlotParty[slot] = new byte[partySize];
         saveSlotLevels[slot] = new byte[partySize];

         for (int i = 0; i < saveSlotParty[slot].length; i++) {
            saveSlotParty[slot][i] = input.readByte();
         }

         for (int i = 0; i < saveSlotLevels[slot].length; i++) {
            saveSlotLevels[slot][i] = input.readByte();
         }

         if (fullLoad) {
            // An empty slot on a full load resets the game instead, and the false result makes
            // keyPressed show the no-record popup.
            if (saveSlotDates[slot][1] == 0) {
               this.game.resetGameState();
               bytes.close();
               input.close();
               saveStore.closeRecordStore();
               return false;
            }

            // New arrays replace the script tables, so no earlier values survive a load.
            SceneLoader.flags = new short[250];

            for (int i = 0; i < 250; i++) {
               SceneLoader.flags[i] = input.readShort();
            }

            SceneLoader.scriptVarPositions = new short[10][3];

            for (int i = 0; i < 10; i++) {
               for (int j = 0; j < 3; j++) {
                  SceneLoader.scriptVarPositions[i][j] = input.readShort();
               }
            }

            GameScreen.pendingX = input.readShort();
            GameScreen.pendingY = input.readShort();
            GameScreen.pendingFacing = input.readShort();
            GameScreen.pendingVisible = input.readBoolean();
            GameScreen.currentNpcIndex = input.readByte();
            shopItemCount = input.readByte();
            inBattle = input.readByte();
            GameScreen.sceneId = input.readByte();
            questIndex = input.readShort();
            GameScreen.gold = input.readInt();

            for (int i = 0; i < GameScreen.bagSlots.length; i++) {
               for (int j = 0; j < GameScreen.bagSlots[i].length; j++) {
                  GameScreen.bagSlots[i][j] = input.readByte();
               }
            }

            // The party is read again from the body. This copy replaces GameScreen.partyIndices, while
            // the header copy only feeds the slot screen.
            GameScreen.partyIndices = new byte[input.readByte()];

            for (int i = 0; i < GameScreen.partyIndices.length; i++) {
               GameScreen.partyIndices[i] = input.readByte();
            }

            // All four fighters are read, not only the party members, in the same field order
            // saveGameStep writes.
            for (int i = 0; i < 4; i++) {
               GameScreen.fighters[i].level = input.readByte();
               GameScreen.fighters[i].hp = input.readShort();
               GameScreen.fighters[i].mp = input.readShort();
               GameScreen.fighters[i].rage = input.readByte();
               GameScreen.fighters[i].exp = input.readShort();

               for (int j = 0; j < GameScreen.fighters[i].equipment.length; j++) {
                  for (int k = 0; k < GameScreen.fighters[i].equipment[j].length; k++) {
                     GameScreen.fighters[i].equipment[j][k] = input.readByte();
                  }
               }

               byte skillTotal = input.readByte();
               if (skillTotal != 0) {
                  GameScreen.fighters[i].skillIds = new byte[skillTotal];

                  for (int k = 0; k < GameScreen.fighters[i].skillIds.length; k++) {
                     GameScreen.fighters[i].skillIds[k] = input.readByte();
                  }
               }
            }
         }

         bytes.close();
         input.close();
         saveStore.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         closeSaveStore();
         return false;
      }
   }

   /**
    * Panel with its label centred; selected changes the text colour.
    */
   public void drawLabeledPanel(int x, int y, int w, int h, int layer, boolean selected, String label) {
      this.drawPanel((short) 200, this.panelSprites, x, y, w, h, 15062383, layer, false);
      Painter.queueText((byte) 4, label, x + w / 2 + 1, y + h / 2, 33, selected ? 999858 : 0, layer);
   }

   /**
    * Scene 98: one row per purchasable function, with "已开通" appended once its purchase has no uses
    * left; sceneTick is the selected row.
    */
   public void drawShopScreen(int cx, int cy) {
      Painter.queueRect((byte) 1, MapScreen.cameraX, MapScreen.cameraY, 240, 320, true, 20, 0, 0);
      this.drawWindowFrame();

      for (int i = 0; i < shopItemCount; i++) {
         this.drawLabeledPanel(cx + 120 - 80, cy + 50 + i * 22, 160, 20, 11, sceneTick == i, new StringBuffer().append(PayPrompt.names[this.shopItemIds[i]]).append(!PayPrompt.hasRemaining(this.shopItemIds[i]) ? "已开通" : "").toString());
      }

      this.drawFrameCorners(cx + 120 - 80, cy + 50 + sceneTick * 22, 160, 20, 1, true);
      Painter.queueText((byte) 4, "商   城", 120 + cx, cy + 10, 33, 16637824, 1);
      drawSoftKeys("查看", "取消");
   }

   /**
    * Text soft-key labels at the bottom corners, left-aligned on the left and right-aligned on the
    * right.
    */
   public void drawSoftKeys(String left, String right) {
      if (left != null) {
         Painter.queueText((byte) 4, left, MapScreen.cameraX + 2, MapScreen.cameraY + 320 - 2, 36, 16775337, 500);
      }

      if (right != null) {
         Painter.queueText((byte) 4, right, MapScreen.cameraX + 240 - 2, MapScreen.cameraY + 320 - 2, 40, 16775337, 500);
      }
   }

   /**
    * Opens the purchase prompt for the entry of the given type.
    */
   static void openShopItem(int itemType) {
      shop.selectItem(shop.indexOfType(itemType));
   }
}
