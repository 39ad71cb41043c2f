/*
 * Holds the shared game state for map play: party, fighters, bag rows, gold, NPCs, hotspots and
 * flags, kept mostly in static fields so that static helpers and other classes can reach them. It
 * reads the equipment, item, skill, fighter and sprite tables from resources. runLoadStep brings a
 * scene up one step per call. After that, update and draw run every frame: they tick the NPCs,
 * move the camera and animate the hotspots, and a hotspot that reaches the player starts a battle.
 * The same instance drives battle animation through a frame clock, the enemy queue and costs that
 * shop stock can halve.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
  MainCanvas engine;
  static BattleController input;
  /**
   * Indexed by equipment id and filled by loadEquipments; grantEquipment reads a name from it, so
   * it must be loaded before any grant.
   */
  public static SkillEffectText[] equipments;
public static ActionDef[] items;
  static Skill[] skills;
  static EffectQueue renderer;
  /**
   * Built by createNpcs, one actor per scene line. Index 0 is the one the hero glow and the
   * special sprite swap act on, and currentNpcIndex selects the actor the camera and input follow.
   */
  static NpcActor[] npcs;
  public static MapScreen viewport;
  /**
   * Returned by isSkillAllowed for skill ids 3 and 4; every other skill ignores it.
   */
  static boolean specialAllowed;
  static Random random = new Random();
  /**
   * Index into npcs of the controlled actor; runLoadStep and resetGameState put it back to 0.
   */
  public static byte currentNpcIndex;
  /**
   * Scene loaded in phase 20 of runLoadStep when loadPending is set; requestScene writes it and
   * resetGameState sets it to 53.
   */
  static byte sceneId = 5;
  public static boolean sceneReady = false;
  /**
   * Frames of shake left. updateShake moves the camera up or down 4 px according to whether the
   * value left is odd or even.
   */
  public static int shakeTimer = 0;
  public static int gold = 200;
  /**
   * Bag capacity checked by addToSlots, addToBag and hasFreeSlot against the first free row index;
   * the table itself always has 48 rows.
   */
  static byte slotLimit = 48;
  static final byte MAX_COUNT=99;
 /**
  * Each row is {count, type, id}, and a count of 0 marks an empty row. Type 0 rows come from
  * grantEquipment and never stack; other types stack up to MAX_COUNT.
  */
 public static byte[][] bagSlots = new byte[48][3];
/**
 * Four units made by createFighters; partyIndices picks which of them are in the party.
 */
public static BattleUnit[] fighters;
  public static final byte PARTY_MAX = 4;
  public static byte[] partyIndices = { 0 };
  /** Index into partyIndices of the member the menus show; 0 whenever the team changes. */
  public static byte selectedMember;
  /** True from BattleController's setup until scene 42 has returned to the map. */
  public static boolean inBattle;
  static boolean transitionActive;
 
 
  /**
   * Enemy ids for the next battle, filled by pickRandomSlots or startBattleFromQueue and handed to
   * BattleController.setupUnits by prepareBattle.
   */
  public static byte[] pendingParty;
   public static byte saveFlag = 0;
  static int tickCounter;
  static boolean loaded;
  /**
   * When false, draw covers the view with a black curtain instead of rendering the map.
   */
  static boolean running = true;
  public static final byte MODE_0 = 0;
  public static final byte MODE_1 = 1;
  public static final byte MODE_2 = 2;
  public static final byte SIDE_0 = 0;
  public static final byte SIDE_1 = 1;
  /**
   * Gates setHeroNormal and queueHeroGlow, and while set a patrolling hotspot cannot catch the
   * player.
   */
  static boolean heroActive;
 /**
  * -1 in any of x, y or facing means no spawn is pending, and applyPendingSpawn then does nothing.
  */
 static short pendingX = -1, pendingY = -1;
 static short pendingFacing = -1;
  static boolean pendingVisible;
  /**
   * While set, hotspots neither move nor draw.
   */
  static boolean frozen;
  /**
   * Makes phase 20 of runLoadStep load sceneId and rebuild the NPCs; phase 35 clears it.
   */
  static boolean loadPending;
  static boolean pendingHint;
  /**
   * Counts down in half-frames: startFlash doubles the duration, and updateFlash draws only on odd
   * values, so the flash blinks. Durations must stay below 64 for the doubled value to fit in a
   * byte.
   */
  static byte flashTimer = 0;
  static int flashColor = 0;
 /**
  * Point the camera follows. updateCamera recomputes it from the controlled NPC unless focusLocked
  * holds it still.
  */
 public static int focusX, focusY;
  static boolean focusLocked = false;
  /**
   * Index into drawBubble's offset table; drawBubble advances it once per call and clears
   * bubbleShown when it wraps.
   */
  byte bubbleFrame;
  boolean bubbleShown;
  /**
   * Load step counter for runLoadStep; each call handles the matching case, if any, and then
   * advances it.
   */
  int phase = 0;
  int encounterSteps;
  boolean encounterBlocked;
  public static final byte STAGE_1 = 1;
  public static final byte STAGE_2 = 2;
  public static final byte STAGE_3 = 3;
  public static final byte STAGE_4 = 4;
  public static final byte STAGE_5 = 5;
  public static final byte STAGE_6 = 6;
  public static final byte STAGE_7 = 7;
  public static final byte STAGE_8 = 8;
  public static final byte STAGE_9 = 9;
  public static final byte STAGE_10 = 10;
  public static final byte STAGE_11 = 11;
  public static final byte STAGE_12 = 12;
  public static final byte STAGE_13 = 13;
  public static final byte STAGE_14 = 14;
  public static final byte STAGE_15 = 15;
  public static final byte STAGE_16 = 16;
  public static final byte STAGE_17 = 17;
  /**
   * Frame clock shared by drawStageKind and drawUnitSprites. queueStep and setShakeAt fire only on
   * the frame whose number they name, and the clock resets when frameIndex reaches frameLimit.
   */
  byte frameLimit;
  byte frameIndex;
 
  /**
   * Per flake {x, y, snowTiles index 0..2}, in world coordinates.
   */
  short[][] snowFlakes = new short[40][3];
  /**
   * Source rectangles {x, y, w, h} in image 196, one per flake size.
   */
  byte[][] snowTiles = {{0, 0, 19, 19},
   {19, 0, 13, 13},
   {19, 13, 5, 5}};
  /**
   * Moving bolts as int[6] {startX, startY, endX, endY, direction, step}; updateMoveEffects
   * advances the step and drops each bolt after eight frames.
   */
  public static Vector pendingEffects = new Vector();
  static byte[][] wobbleOffsets = {{ -5, 0, -13, -16, -31, -9, -40},
  {
    -36, -43, -4, -8, -2, -22, -20}};
  /**
   * Source rectangles in image 151. Entries 0..2 cycle in drawNpcHalo, and entry 3 is the single
   * frame drawNpcShadow uses.
   */
  byte[][] shadowFrames = {{0, 0, 27, 76},
   {27, 0, 27, 75},
   {54, 0, 27, 79},
   {81, 0, 34, 53}};
  /**
   * Per spark {x, y, fireFrames index 0..3, rise speed in pixels per frame}.
   */
  short[][] sparks = new short[25][4];
  byte[][] fireFrames = {{0, 0, 5, 7},
   {0, 16, 7, 11},
   {7, 18, 5, 9},
   {0, 8, 5, 7}};
 /**
  * Each element is a one-byte array holding an enemy id, filled by queueEnemy and drained by
  * startBattleFromQueue.
  */
 private static Vector pendingEnemyIds = new Vector();
 /**
  * Dust streak positions in world coordinates, with dustSize holding each streak's length seed;
  * both are sized by DUST_COUNT in createDust.
  */
 public static short[][] dustPos;
  public static byte[] dustSize;
 public static final int DUST_COUNT = 20;
 public static int dustSpeed = 8;
  int dustRange = 320;
  int animTick = 0;
  /**
   * 1 while the shop still holds stock of the type-82 entry, otherwise 2. Skill costs are divided
   * by it, so without that stock every cost is halved.
   */
  byte damageDivisor = 1;
  /**
   * Rows of eight shorts: [0] x, [1] y, [2] patrol direction (0 +x, 1 -x, 2 +y, 3 -y), [3] state
   * (0 idle, 1 patrol, 2 chase, 3 battle started, 4 spent), [4] patrol step count, [5] animation
   * frame 0..2, [6] chase divisor.
   */
  short[][] hotspots;
  public static final int MAX_HOTSPOTS = 12;
  /**
   * A hotspot notices the player when both the x gap and the y gap are under this many pixels.
   */
  public static final int HIT_RANGE = 31;
  public static final int STEP = 4;
  public static final byte CHARGE_MAX = 10;

  public static final byte CMD_0 = 0;
  public static final byte CMD_1 = 1;
  public static final byte CMD_2 = 2;
  public static final byte CMD_3 = 3;
  public static final byte CMD_4 = 4;
  public static final byte CMD_5 = 5;
  public static final byte CMD_6 = 6;
  public static final byte FACING_0 = 0;
  public static final byte FACING_1 = 1;
  public static final byte FACING_2 = 2;
  public static final byte FACING_3 = 3;
  public static final byte FACING_4 = 4;
  public static final byte LANE_0 = 0;
  public static final byte LANE_1 = 1;
  public static final byte LANE_2 = 2;
  public static final byte LANE_3 = 3;
  /**
   * Levels added to each fighter by levelUpParty before the cap of 35 applies.
   */
  static byte levelGain = 8;

  /**
   * The collaborators are written into static fields through this, so static helpers elsewhere
   * reach the most recently built set; the map view gets a 240 by 320 screen size.
   */
  public GameScreen() {
    this.engine = MainCanvas.instance;
    this.viewport = new MapScreen(this, 240, 320);
    this.input = new BattleController(this);
    this.renderer = new EffectQueue(this);
  }

  /**
   * True when the first equipment row of fighter 0 has 1 in its first field and 5 or 6 in its
   * third; 5 and 6 are also among the ids isSpecialEquipId flags.
   */
  boolean isLeaderActive() {
    return this.fighters[0].equipment[0][0] == 1 && (this.fighters[0].equipment[0][2] == 5 ? true : this.fighters[0].equipment[0][2] == 6 ? true : false);
  }

  public static void onIdle() {}

  /**
   * Switches to scene 15 like requestScene, but leaves sceneId and loadPending as they are.
   */
  public static void startTransition() {
    MainCanvas.setScene((byte) 15);
    sceneReady = true;
  }

  public void interruptNpc(int key) {
    this.npcs[this.currentNpcIndex].markInterrupted();
  }

  public void onKeyPressed(int keyCode) {
    this.npcs[this.currentNpcIndex].handleKey(keyCode);
  }

  /**
   * Returns the index of another visible NPC whose home tile is (x, y), or -1. With a single NPC
   * or scripts disabled there is nothing to block. The controlled NPC is skipped, so it never
   * collides with itself.
   */
  public int findNpcAt(int x, int y) {
    if (this.npcs.length <= 1 || !SceneLoader.scriptEnabled)
      return -1;
    for (int j = 0;; j++) {	
      if (j >= this.npcs.length)
        return -1;
      if (j != this.currentNpcIndex && this.npcs[j].visible && x == this.npcs[j].homeX && y == this.npcs[j].homeY)
        return j;
    }
  }
  
  /**
   * Queues effect 34 at the hero's x + 8 every third frame, sorted by the hero's feet (posY + 29).
   */
  public static void queueHeroGlow() {
	    if (heroActive) {
	      if (MainCanvas.frameCounter % 3 == 0) {
	        EffectQueue.queueEffect(npcs[0].posX + 8, npcs[0].posY, 34, 0, npcs[0].posY + 29);
	      }
	    }
	  }

  /**
   * Puts hero 0 back on sprite s0 with speed divisor 4, but only while heroActive. runLoadStep
   * calls it before clearing that flag, so a special form survives no scene load.
   */
  public static void setHeroNormal() {
    if (!heroActive)
      return;
    npcs[0].spriteType = 0;
    npcs[0].imageIndex = findSpriteIndex("s0");
    npcs[0].speedDivisor = npcs[0].baseSpeedDivisor = 4;
    npcs[0].animFrame = 0;
  }

  /**
   * Swaps hero 0 to sprite s42 with the faster divisor 2 without touching heroActive, which the
   * caller has to set for setHeroNormal to undo it later.
   */
  public static void setHeroSpecial() {
    npcs[0].spriteType = 42;
    npcs[0].imageIndex = findSpriteIndex("s42");
    npcs[0].speedDivisor = npcs[0].baseSpeedDivisor = 2;
    npcs[0].animFrame = 0;
  }

  /**
   * Places the controlled NPC at the stored spawn. All four facing fields are set together so no
   * turn animation plays, and updateHomePosition runs after the move so the home tile matches the
   * new spot.
   */
  public void applyPendingSpawn() {
	    if (pendingX == -1 || pendingY == -1 || pendingFacing == -1) {
	      return;
	    }
	    npcs[this.currentNpcIndex].posX = pendingX;
	    npcs[this.currentNpcIndex].posY = pendingY;
	    npcs[this.currentNpcIndex].currentFacing = npcs[this.currentNpcIndex].nextFacing = npcs[this.currentNpcIndex].moveFacing = npcs[this.currentNpcIndex].pendingFacing = pendingFacing;
	    npcs[this.currentNpcIndex].visible = pendingVisible;
	    npcs[this.currentNpcIndex].updateHomePosition();
  }

  /**
   * Values are stored as shorts; passing -1 for any of x, y or facing leaves no spawn pending.
   */
  public static void setPendingSpawn(int x, int y, int facing, boolean visible) {
    pendingX = (short)x;
    pendingY = (short)y;
    pendingFacing = (short)facing;
    pendingVisible = visible;
  }

  /**
   * Moves the current NPC at once, within the loaded map; the spot also becomes the pending spawn.
   */
  public static void warpTo(int x, int y, int facing, boolean visible) {
    setPendingSpawn(x, y, facing, visible);
    MainCanvas.instance.game.applyPendingSpawn();
  }

  /**
   * The map buffer keeps the tiles around the old camera, so a jump redraws it.
   */
  public void refreshMap() {
    viewport.needsRedraw = true;
  }

  /**
   * After a successful escape the hotspot that started the battle (state 3) waits again instead
   * of being spent.
   */
  public static void prepareReturn() {
    short[][] spots = MainCanvas.instance.game.hotspots;
    if (spots == null)
      return;
    for (int i = 0; i < spots.length; i++)
      if (spots[i][3] == 3)
        spots[i][3] = 0;
  }

  /**
   * One NpcActor per scene line, in line order. When the loader has no lines, only a message is
   * printed and npcs keeps its previous array.
   */
  public void createNpcs() {
    if (SceneLoader.npcLines != null) {
      npcs = new NpcActor[SceneLoader.npcLines.length];
      for (short i = 0; i < SceneLoader.npcLines.length; i++)
        npcs[i] = new NpcActor(this, SceneLoader.npcLines[i]);
      return;
    }
    System.out.println("Load npc Data Fail");
  }

  public void tickNpcs() {
    if (npcs != null)
      for (short i = 0; i < npcs.length; i++)
        npcs[i].tick();
  }

  public void drawNpcs(Graphics g) {
    if (npcs != null)
      for (short i = 0; i < npcs.length; i++)
        npcs[i].draw();
  }
  
  /**
   * Rolls the enemies before switching to battle scene 23, so pendingParty is ready when
   * prepareBattle runs. The BattleController flags are reset to a normal escapable battle, the
   * walker's state is set to -1, and battle music 4 loops.
   */
  public void enterBattleScene() {
    pickRandomSlots();
    npcs[currentNpcIndex].setState(-1);
    BattleController.escapeAllowed = true;
    BattleController.allowRetreat = false;
    BattleController.pendingEvent = -1;
    BattleController.battleOver = false;
    engine.setScene((byte)23);
    this.engine.soundPlayer.playMusic(4, -1);
  }
  
  /**
   * Draws each enemy uniformly from the map's enemyIds, repeats allowed. enemyIds must not be
   * empty, because randomUpTo(-1) would divide by zero.
   */
  void pickRandomSlots() {
    pendingParty = null;
    pendingParty = new byte[rollRandomCount()];
    for (int i = 0; i < pendingParty.length; i++) {
      pendingParty[i] = viewport.enemyIds[randomUpTo(viewport.enemyIds.length - 1)];
    }
  }
  
  /**
   * A party of one meets 1 or 2 enemies; a larger party meets 2 or 3.
   */
  int rollRandomCount() {
    switch (partyIndices.length) {
    case 1:
        return randomRange(1, 2);
    default:
      return randomRange(2, 3);
	}
    }
  
  /**
   * Queues NPCs, then either the map or a black curtain on layer 10, then the name bubble and
   * corner icons, then the hotspots.
   */
  public void draw(Graphics g) {
    drawNpcs(g);
    if (running) {
      viewport.render(g);
    } else {
      drawCurtain(0, 10);
    }
    drawHudOverlay(g, viewport.cameraX, viewport.cameraY);
    drawHotspots();
    if (pendingHint) {
      onIdle();
    }
  }
  
  /**
   * The entry {1, 0, i} is one piece of type 0, which addToBag stores through addToSlots as its
   * own row, so equipment never stacks.
   */
  public static void grantEquipment(int i) {
	    addToBag(new byte[] {1, 0, (byte) i}, bagSlots);
	    MainCanvas.showMessage(new String[] {"得到" + equipments[i].name + "X" + 1});
	  }

  /**
   * Id 17 is stored and announced as item 1. Type 1 makes addToBag stack the amount one unit at a
   * time.
   */
  public static void grantItem(int id, int amount) {
	    int actualId = (id == 17) ? 1 : id;
	    addToBag(new byte[] {(byte) amount, 1, (byte) actualId}, bagSlots);
	    MainCanvas.showMessage(new String[] {"得到" + items[actualId].name + "X" + amount});
	  }

  /**
   * The new id goes to the end of the list, which is grown by one through appendByte.
   */
  public static void learnSkill(BattleUnit unit, int skillId) {
    if (canLearnSkill(unit, skillId))
      unit.skillIds = appendByte(unit.skillIds, (byte)skillId);
  }

  /**
   * A null skill list accepts anything; a skill already present is refused, so skills never
   * repeat.
   */
  public static boolean canLearnSkill(BattleUnit unit, int skillId) {
    if (unit.skillIds == null)
      return true;
    for (short i = 0; i < unit.skillIds.length; i++) {
      if (unit.skillIds[i] == skillId)
        return false;
    }
    return true;
  }

  /**
   * No upper bound is applied to the sum.
   */
  public static void addGold(int amount) {
    gold += amount;
    MainCanvas.showMessage(new String[] { "得到金钱" + amount + "两" });
  }

  /**
   * Setting loadPending makes the next load run call SceneLoader.loadScene(sceneId). Clearing
   * EventScript.hasSaved matters because updateHotspots stays idle while it is set.
   */
  public static void requestScene(int newSceneId) {
    MainCanvas.setScene((byte) 15);
    loadPending = true;
    sceneId = (byte)newSceneId;
    EventScript.hasSaved = false;
  }

  /**
   * Covers the whole view on layer 9999 on odd countdown values. Example: startFlash(3, c) gives
   * 6, and the frames that leave 5, 3 and 1 draw, so the flash shows three times.
   */
  public void updateFlash() {
    if (flashTimer != 0) {

      flashTimer--;

      if ((flashTimer % 2) != 0)
        Painter.queueRect((byte)1, viewport.cameraX, viewport.cameraY,
          viewport.screenWidth, viewport.screenHeight, true, 20, flashColor, 9999);
    }
  }

  static void startFlash(int duration, int color) {
    flashTimer = (byte)(duration * 2);
    flashColor = color;
  }

  /**
   * Integer percentage plus a flat bonus, multiplied before dividing to keep precision: base 150,
   * scale 120, extra 5 gives 150*120/100 + 5 = 185.
   */
  int scaleWithBonus(int base, int scale, int extra) {
    return base * scale / 100 + extra;
  }

  /**
   * Runs common events first, then hotspots, then the camera, which ticks the NPCs. rankCap is
   * refreshed each frame: 12 while the type-20 shop entry has stock, otherwise 35.
   */
  public void update() {
    SceneLoader.updateCommonEvents();
    updateHotspots();
    updateCamera();
    BattleUnit.rankCap = (byte)(engine.shop.hasRemaining(engine.shop.indexOfType(20)) ? 12 : 35);
    queueHeroGlow();
  }

  /**
   * NPCs are ticked first so the focus uses this frame's draw position. The focus is half a tile
   * right of and half a tile above drawY, using tileWidth for both. The shake runs after
   * followTarget so its offset lands on the final camera position.
   */
  public void updateCamera() {
    tickNpcs();
    if (!focusLocked) {
      focusX = npcs[(short)currentNpcIndex].drawX + viewport.tileWidth / 2;
      focusY = npcs[(short)currentNpcIndex].drawY - viewport.tileWidth / 2;
    }
    viewport.followTarget(focusX, focusY);
    updateShake();
  }

  static void showDialogLines(String[] messages, boolean cancelable) {
    MainCanvas.settingsNames = messages;
    MainCanvas.settingsCursor = 0;
    MainCanvas.setScene((byte) 50);
    MainCanvas.settingsFlag = cancelable;
  }

  /**
   * Writes currentScene directly to 63 instead of going through setScene, and restarts sceneTick
   * for the message.
   */
  public static void showMessageText(String text) {
    MainCanvas.sceneTick = 0;
    MainCanvas.currentScene = 63;
    MainCanvas.message = text;
  }

  /**
   * Old color map and lines are cleared before parseTextLines reads the new text. useBigFont picks
   * scene 24 over scene 10.
   */
  public static void setupTitleCard(int iconIndex, int fontIndex, int slotIndex, String titleLabel, String text, boolean useBigFont) {
    MainCanvas.titleIcon = (short)iconIndex;
    MainCanvas.bannerStyle = (byte)fontIndex;
    MainCanvas.noLabel = (byte)slotIndex;
    MainCanvas.sceneTick = 0;
    MainCanvas.listPage = 0;
    MainCanvas.pendingText = text;
    MainCanvas.titleLabel = titleLabel;
    MainCanvas.textColorMap = null;
    MainCanvas.textLines = null;
    MainCanvas.parseTextLines(MainCanvas.pendingText);
    MainCanvas.listColor = 16315514;
    MainCanvas.currentScene = useBigFont ? (byte)24 : (byte)10;
  }

  /**
   * Shake parity alternates the direction: starting from 4, the values 3, 2, 1, 0 move the camera
   * -4, +4, -4, +4, a net zero. The clamp runs every call. The upper bound is the map height in
   * pixels minus the screen height, and because min is applied last, a map shorter than the screen
   * can leave cameraY below -4.
   */
  public void updateShake() {
    if (shakeTimer > 0) {

      shakeTimer--;

      viewport.cameraY =(short)((shakeTimer % 2 == 0) ? (viewport.cameraY + 4) : (viewport.cameraY - 4));
    }
    viewport.cameraY =(short)Math.max(this.viewport.cameraY, -4);
    viewport.cameraY =(short)Math.min(this.viewport.cameraY, viewport.mapTiles[1] * viewport.tileHeight - viewport.screenHeight);
  }

  /**
   * Per-frame battle upkeep, called by BattleController.update before the units move: runs the
   * scene's battle event scripts, moves the bolts of addMoveEffect and plays out a running shake.
   */
  public void updateGame() {
    SceneLoader.updateBattleEvents();
    updateMoveEffects();
    if (shakeTimer > 0)
      updateShake();
  }

  /**
   * Starts a short shake unless one is running. An ultimate calls it every frame, so the shake lasts
   * as long as the calls; the even start leaves the camera where it was when it ends.
   */
  void shakeScreen() {
    if (shakeTimer <= 0)
      shakeTimer = 4;
  }

  /**
   * Result lies in 0..max inclusive; max + 1 is the modulus.
   */
  public static int randomUpTo(int max) {
    return Math.abs(random.nextInt()) % (max + 1);
  }

  /**
   * Inclusive on both ends, and reversed bounds are swapped, so randomRange(6, 2) returns a value
   * from 2 to 6.
   */
  public static int randomRange(int min, int max) {
    if (min == max)
      return min;
    if (min > max) {

      int temp = min;
      min = max;
      max = temp;
    }

    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }

  /**
   * The 34 offsets slide the bubble down from -30 to 0, hold it, then slide it back up. One entry
   * is used per call, so the bubble lasts 34 frames. Width is 20 px per character plus 16: a
   * three-character name gives 76, and the text is centred at half of that.
   */
  void drawBubble(int cameraX, int cameraY) {
    byte[] yOffsets = {
      -30, -24, -20, -16, -12, -8, -4, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, -4, -8,
      -12, -16, -20, -24, -30 };

    byte textLength =(byte)viewport.mapName.length();

    engine.drawPanel((short)200, engine.panelSprites, cameraX + 2, cameraY + 2 + yOffsets[(short)bubbleFrame], textLength * 20 + 16, 24, 15062383, 4000, false);
    Painter.queueText((byte)4, viewport.mapName, cameraX + 2 + (textLength * 20 + 16) / 2, cameraY + 4 + 10 + yOffsets[(short)bubbleFrame], 33, 0, 4000);

    if (++bubbleFrame >= yOffsets.length) {

      bubbleFrame = 0;

      bubbleShown = false;
    }
  }

  /**
   * The corner icons, two 29 by 15 halves of image 217, appear only in scene 7 while scripts are
   * enabled.
   */
  final void drawHudOverlay(Graphics g, int cameraX, int cameraY) {
    if (bubbleShown)
      drawBubble(cameraX, cameraY);
    if (MainCanvas.currentScene == 7 && SceneLoader.scriptEnabled) {
      Painter.queueImageRegion(217, cameraX + 2, cameraY + viewport.screenHeight - 2, 0, 0, 29, 15, 36, (byte)0, 9999);
      Painter.queueImageRegion(217, cameraX + viewport.screenWidth - 29 - 2, cameraY + viewport.screenHeight - 2, 29, 0, 29, 15, 36, (byte)0, 9999);
    }
  }

  /**
   * One load step per call, spread across frames; numbers without a case only advance the phase.
   * From phase 0 it takes 40 calls to reach phase 40. There the phase no longer advances, and each
   * call returns whether the scene's init event has finished, which is the only way it returns
   * true.
   */
  public boolean runLoadStep() {
    switch (phase) {
      case 1:

        sceneReady = false;
        viewport.setCamera(0, 0);
        saveFlag = 0;
        focusLocked = false;
        BattleController.allowRetreat = false;
        viewport.SCROLL_SPEED = 10;
        BattleController.escapeAllowed = true;
        MainCanvas.frameCounter = 0;
        currentNpcIndex = 0;
        loaded = false;
        frozen = false;
        BattleController.battleOver = false;
        running = true;
        BattleUnit.rankCap = (byte)(engine.shop.hasRemaining(engine.shop.indexOfType(20)) ? 12 : 35);
        break;
      case 10:

        // Enemies rolled for an abandoned battle and queued effects are dropped before the new
        // scene starts.
        pendingParty = null;
        EffectQueue.pendingEffects.removeAllElements();
        System.gc();
        break;
      case 15:

        // An empty keep list is passed to releaseImages.
        Painter.releaseImages(new int[0]);
        System.gc();
        break;
      case 20:

        if (loadPending) {
          SceneLoader.loadScene(sceneId);
          createNpcs();
        }
        System.gc();
        break;
      case 25:

        // Stats are recalculated before the spawn is placed, after the scene data from phase 20 is
        // in.
        updateUnits();
        applyPendingSpawn();
        System.gc();
        break;
      case 30:

        viewport.load();
        engine.soundPlayer.playMusic(viewport.bgmId, -1);
        System.gc();
        break;

      case 35:

        // Hotspots need the map id loaded in phase 30. All spark NPCs share one sparks array, so
        // with several of them the last one's spread stays.
        loadHotspots();
        for (short i = 0; i < npcs.length; i++)
          if (npcs[(short)i].spriteType == 2)
            spawnSparks(npcs[(short)i]);
        initStartingParty();
        loadPending = false;
        setHeroNormal();

        heroActive = false;
        break;
      case 40:

        return SceneLoader.isInitEventDone();
    }

    phase++;

    return false;
  }

  /**
   * New-game defaults. Note that gold starts at 0 here, against the field's initial 200, and play
   * begins in scene 53 with 250 cleared script flags.
   */
  public void resetGameState() {
    pendingX = -1;
    pendingY = -1;
    pendingFacing = -1;
    sceneId = 53;
    sceneReady = false;
    frozen = false;
    bagSlots = new byte[48][3];
    slotLimit = 48;
    heroActive = false;
    SceneLoader.flags = new short[250];
    SceneLoader.scriptVarPositions = new short[10][3];
    gold = 0;
    partyIndices = new byte[] { 0 };
    currentNpcIndex = partyIndices[0];
    BattleController.battleOver = false;
    // Fresh heroes too, or a new game after a lost one would start with the fallen hero.
    createFighters();
    }

  /**
   * Filled full ellipse (0 to 360 degrees) of width by height, centred on the given point.
   */
  public void drawCircleEffect(int centerX, int centerY, int width, int height, int color, int layer) {
    Painter.drawRing((byte)2, centerX - width / 2, centerY - height / 2, width, height, 0, 360, true, 20, color, layer);
  }

  /**
   * Fixed at four, the size createFighters gives the array.
   */
  void updateUnits() {
    for (short i = 0; i < 4; i++)
      fighters[(short)i].recalcStats();
  }

  /**
   * Base formula 3(L+1) + 4(L-1)L, raised by half from level 6 and doubled from level 20. Level 5
   * gives 98, level 6 gives 141*3/2 = 211, level 20 gives 1583*2 = 3166, and level 35 gives 9736,
   * which still fits in a short.
   */
  public short expForLevel(int level) {
    if (level >= 20)
      return (short)((3 * (level + 1) + 4 * (level - 1) * level) * 2);
    if (level >= 6)
      return (short)((3 * (level + 1) + 4 * (level - 1) * level) * 3 / 2);
    return (short)(3 * (level + 1) + 4 * (level - 1) * level);
  }

  /**
   * Saves the walker's current spot as the pending spawn so the map load after the battle puts it
   * back. pendingParty must be filled before setupUnits reads it.
   */
  public void prepareBattle() {
    setPendingSpawn(npcs[currentNpcIndex].posX, npcs[currentNpcIndex].posY, npcs[currentNpcIndex].nextFacing, npcs[currentNpcIndex].visible);
    viewport.preloadBattleBackground();
    input.setupUnits(partyIndices, pendingParty);
    BattleController.stepCounter = 0;
    BattleController.menuIndex = 0;
    input.changeState((byte)-1);
  }

  /**
   * Returns the first row with count 0, or slots.length when every row is used.
   */
  public static byte firstFreeSlot(byte[][] slots) {
    short i;
    for (i = 0; i < slots.length; i++)
      if (slots[(short)i][0] == 0)
        return(byte) i;
    return(byte) i;
  }

  /**
   * Shifts later rows up by copying values, then zeroes the last row, so used rows stay packed at
   * the front. Example: rows A, B, C with index 0 removed become B, C, empty.
   */
  public static void removeSlot(int slotIndex, byte[][] slots) {
    if (slotIndex == slots.length - 1) {

      for (int col = 0; col < slots[col].length; col++)
        slots[(short)slots.length - 1][col] = 0;
      return;
    }

    for (int row = slotIndex; row < slots.length - 1; row++)
      for (int col = 0; col < slots[row].length; col++)
        slots[(short)row][col] = slots[(short)row + 1][col];
    for (int col = 0; col < slots[col].length; col++)
      slots[(short)slots.length - 1][col] = 0;
  }

  /**
   * Zeroes the row in place without shifting, leaving a gap that firstFreeSlot returns next.
   */
  public static void clearSlot(int slotIndex, byte[][] slots) {
    for (int col = 0; col < slots[(short)slotIndex].length; col++)
      slots[(short)slotIndex][col] = 0;
  }

  /**
   * Swaps values field by field, so it works within one table or across two; the row length is
   * taken from slotsA.
   */
  public static void swapSlots(byte[][] slotsA, byte[][] slotsB, int indexA, int indexB) {
    byte[] temp = new byte[slotsA[(short)indexA].length];

    for (int col = 0; col < temp.length; col++) {

      temp[(short)col] = slotsA[(short)indexA][col];
      slotsA[(short)indexA][col] = slotsB[(short)indexB][col];
      slotsB[(short)indexB][col] = temp[(short)col];
    }
  }

  /**
   * Copies slots[0].length fields from entry into the first empty row. When the table is full, or
   * that row is at or beyond slotLimit, the entry is dropped without notice.
   */
  public static void addToSlots(byte[] entry, byte[][] slots) {
    byte freeIndex = firstFreeSlot(slots);

    if (freeIndex == slots.length || freeIndex >= slotLimit)
      return;

    for (int col = 0; col < slots[0].length; col++)
      slots[(short)freeIndex][col] = entry[col];
  }

  /**
   * Only on map 5 while script flag 0 is still 0: fighter 0 returns to level 1 with an empty 3 by
   * 3 equipment table, and then every fighter is fully healed.
   */
  void initStartingParty() {
    if (this.viewport.mapId == 5 && SceneLoader.flags[0] == 0) {

      this.fighters[0].level = 1;
      this.fighters[0].equipment = new byte[3][3];
      this.fighters[0].recalcStats();
      restoreFighters();
    }
  }

  /**
   * A zero count is ignored, and nothing is added once the first free row equals slotLimit. Type 0
   * takes addToSlots as one row. Other types are placed one unit at a time into the first row that
   * either matches type and id with room below 99 or is empty. Example: row 0 {98,1,3} plus
   * {3,1,3} gives row 0 at 99 and row 1 {2,1,3}. A unit that finds no row is lost.
   */
  public static void addToBag(byte[] entry, byte[][] slots) {
    if (entry[0] == 0)
      return;
    if (firstFreeSlot(slots) == slotLimit)
      return;
    if (entry[1] != 0) {

      for (int count = 0; count < entry[0]; count++) {

        for (int slot = 0; slot < slots.length; slot++) {

          if ((entry[1] == slots[(short)slot][1] && entry[2] == slots[(short)slot][2] && slots[(short)slot][0] < MAX_COUNT) || slots[(short)slot][0] == 0) {

            slots[(short)slot][0]++;
            slots[(short)slot][1] = entry[1];
            slots[(short)slot][2] = entry[2];

            break;
          }
        }
      }
      return;
    }
    addToSlots(entry, slots);
  }

  /**
   * The result is a new outer array whose earlier rows are the same row objects as before; a null
   * original yields a table with just the new row.
   */
  public static byte[][] appendRow(byte[][] original, byte[] newRow) {
    if (original != null) {

      byte[][] result = new byte[original.length + 1][newRow.length];

      for (int i = 0; i < result.length; i++) {
        if (i < original.length) {
          result[(short)i] = original[(short)i];
        } else {
          result[(short)i] = newRow;
        }
      }
      return result;
    }

    byte[][] result = new byte[1][newRow.length];
    result[0] = newRow;
    return result;
  }

  /**
   * Copies into an array one longer with newVal last; a null original yields {newVal}.
   */
  public static byte[] appendByte(byte[] original, byte newVal) {
    if (original != null) {

      byte[] result = new byte[original.length + 1];

      for (int i = 0; i < result.length; i++) {
        if (i < original.length) {
          result[(short)i] = original[(short)i];
        } else {
          result[(short)i] = newVal;
        }
      }
      return result;
    }

    byte[] result = new byte[1];
    result[0] = newVal;
    return result;
  }

  public boolean hasFreeSlot(byte[][] slots) {
    if (firstFreeSlot(slots) == slotLimit)
      return false;
    return true;
  }

  /**
   * When the count reaches zero or less, the row is removed and later rows shift up, so slot
   * indexes a caller holds go stale. The scene switch happens only in that emptied case and only
   * when openShop is set.
   */
  public void consumeBagItem(int slotIndex, int amount, byte sceneType, boolean openShop) {
    bagSlots[(short)slotIndex][0] -= amount;
    if (bagSlots[(short)slotIndex][0] <= 0) {

      removeSlot(slotIndex, bagSlots);

      if (openShop)
        MainCanvas.setScene(sceneType);
    }
  }

  /**
   * Each queued single-byte entry becomes one enemy id in queue order, and the queue is emptied.
   * The flag is stored inverted: passing true sets BattleController.escapeAllowed to false.
   */
  public static void startBattleFromQueue(boolean noEscape, boolean allowRetreat) {
    byte count =(byte)pendingEnemyIds.size();
    pendingParty = new byte[count];
    for (int i = 0; i < count; i++) {
      byte[] entry = (byte[])pendingEnemyIds.elementAt(i);
      pendingParty[(short)i] = entry[0];
    }
    pendingEnemyIds.removeAllElements();
    BattleController.escapeAllowed = !noEscape;
    BattleController.allowRetreat = allowRetreat;
    // Same battle scene as enterBattleScene, but with the queued enemies instead of random ones
    // and without starting music.
    MainCanvas.setScene((byte) 23);
  }

  /**
   * Each unit receives its index so init can set it up for that slot.
   */
  public void createFighters() {
    fighters = new BattleUnit[4];

    for (int i = 0; i < 4; i++) {
      fighters[(short)i] = new BattleUnit(this);
      fighters[(short)i].init((byte)i);
    }
  }

  /**
   * Reaches 20 px past the top and bottom of the view.
   */
  void drawCurtain(int color, int layer) {
    Painter.queueRect((byte)1, viewport.cameraX, viewport.cameraY - 20, viewport.screenWidth, viewport.screenHeight + 40, true, 20, color, layer);
    }

  /**
   * Called once per frame. Each queueStep fires on its own frame, and when frameIndex reaches
   * frameLimit the clock resets and BattleController.stepCounter advances, marking the animation
   * done. Type 1 runs 35 frames with snow starting on frame 0, and type 12 mirrors the 11 slot
   * positions across the screen. A type with no case keeps frameLimit at 0, so it ends on the
   * first call.
   */
  public void drawStageKind(int type, int flip) {
    switch (type) {
      case 1:
        frameLimit = 35;
        if (frameIndex == 0)
          initSnow();
        else
          updateSnow();
        queueStep(5, 100, 152, 25, 0, 233);
        queueStep(6, 80, 90, 25, 0, 171);
        queueStep(6, 130, 120, 25, 0, 201);
        queueStep(7, 155, 160, 25, 0, 241);
        queueStep(8, 80, 135, 25, 0, 216);
        queueStep(8, 115, 110, 25, 0, 191);
        queueStep(9, 160, 78, 25, 0, 159);
        queueStep(9, 100, 78, 25, 0, 159);
        queueStep(10, 156, 128, 25, 0, 209);
        queueStep(10, 100, 135, 25, 0, 216);
        queueStep(11, 100, 152, 25, 0, 233);
        queueStep(12, 80, 90, 25, 0, 171);
        queueStep(12, 130, 120, 25, 0, 201);
        queueStep(13, 155, 160, 25, 0, 241);
        queueStep(14, 80, 135, 25, 0, 216);
        queueStep(14, 115, 110, 25, 0, 191);
        queueStep(15, 160, 78, 25, 0, 159);
        queueStep(15, 100, 78, 25, 0, 159);
        queueStep(16, 156, 128, 25, 0, 209);
        queueStep(16, 100, 135, 25, 0, 216);
        queueStep(25, 48, 210, 9, 0, 241);
        queueStep(25, 55, 140, 9, 0, 171);
        queueStep(25, 90, 184, 9, 0, 215);
        setShakeAt(8, 12);
        setShakeAt(27, 5);
        break;
      case 3:
        frameLimit = 22;
        drawCurtain(0, 15);
        queueStep(1, 114, 125, 12, 0, 171);
        queueStep(5, 114, 158, 12, 0, 185);
        queueStep(7, 114, 205, 12, 0, 241);
        break;
      case 12:
        frameLimit = 15;
        queueStep(1, this.viewport.screenWidth - BattleUnit.slotPositions[(short)0][0], BattleUnit.slotPositions[(short)0][1], 5, 1, BattleUnit.slotPositions[(short)0][1] + 29);
        queueStep(3, this.viewport.screenWidth - BattleUnit.slotPositions[(short)1][0], BattleUnit.slotPositions[(short)1][1], 5, 1, BattleUnit.slotPositions[(short)1][1] + 29);
        queueStep(4, this.viewport.screenWidth - BattleUnit.slotPositions[(short)2][0], BattleUnit.slotPositions[(short)2][1], 5, 1, BattleUnit.slotPositions[(short)2][1] + 29);
        queueStep(5, this.viewport.screenWidth - BattleUnit.slotPositions[(short)3][0], BattleUnit.slotPositions[(short)3][1], 5, 1, BattleUnit.slotPositions[(short)3][1] + 29);
        queueStep(5, this.viewport.screenWidth - BattleUnit.slotPositions[(short)4][0], BattleUnit.slotPositions[(short)4][1], 5, 1, BattleUnit.slotPositions[(short)4][1] + 29);
        queueStep(5, this.viewport.screenWidth - BattleUnit.slotPositions[(short)5][0], BattleUnit.slotPositions[(short)5][1], 5, 1, BattleUnit.slotPositions[(short)5][1] + 29);
        queueStep(6, this.viewport.screenWidth - BattleUnit.slotPositions[(short)6][0], BattleUnit.slotPositions[(short)6][1], 5, 1, BattleUnit.slotPositions[(short)6][1] + 29);
        queueStep(7, this.viewport.screenWidth - BattleUnit.slotPositions[(short)7][0], BattleUnit.slotPositions[(short)7][1], 5, 1, BattleUnit.slotPositions[(short)7][1] + 29);
        queueStep(8, this.viewport.screenWidth - BattleUnit.slotPositions[(short)8][0], BattleUnit.slotPositions[(short)8][1], 5, 1, BattleUnit.slotPositions[(short)8][1] + 29);
        queueStep(9, this.viewport.screenWidth - BattleUnit.slotPositions[(short)9][0], BattleUnit.slotPositions[(short)9][1], 5, 1, BattleUnit.slotPositions[(short)9][1] + 29);
        queueStep(10, this.viewport.screenWidth - BattleUnit.slotPositions[(short)10][0], BattleUnit.slotPositions[(short)10][1], 5, 1, BattleUnit.slotPositions[(short)10][1] + 29);
        break;
    }
    if (++frameIndex >= frameLimit) {
      frameLimit = 0;
      frameIndex = 0;
      advanceStepCounter();
    }
  }

  /**
   * Same frame clock as drawStageKind, but each step is queued for every unit. frameIndex advances
   * once per call, not once per unit, so all units fire on the same frames. Type 16 is the longest
   * at 58 frames and chains a curtain, a mirrored burst, two shakes and a closing volley.
   */
  public void drawUnitSprites(int type, BattleUnit[] units, int unused) {
    short i;
    for (i = 0; i < units.length; i++) {
      switch (type) {
        case 2:
          frameLimit = 10;
          queueStep(1, units[(short)i].posX + 130, units[(short)i].posY - 20, 11, 0, units[(short)i].posY + 31);
          break;
        case 4:
          frameLimit = 15;
          queueStep(1, units[(short)i].posX, units[(short)i].posY, 13, 0, units[(short)i].posY + 31);
          break;
        case 5:
          frameLimit = 6;
          queueStep(1, units[(short)i].posX, units[(short)i].posY, 14, 0, units[(short)i].posY + 31);
          break;
        case 6:
          frameLimit = 12;
          queueStep(1, units[(short)i].posX, units[(short)i].posY, 18, 0, units[(short)i].posY + 31);
          break;
        case 7:
          frameLimit = 15;
          queueStep(1, units[(short)i].posX, units[(short)i].posY, 19, 0, units[(short)i].posY + 31);
          break;
        case 8:
          frameLimit = 11;
          queueStep(1, units[(short)i].posX - 15, units[(short)i].posY - 10, 21, 0, units[(short)i].posY + 31);
          queueStep(4, units[(short)i].posX + 5, units[(short)i].posY - 5, 21, 0, units[(short)i].posY + 31);
          queueStep(6, units[(short)i].posX - 3, units[(short)i].posY + 2, 21, 0, units[(short)i].posY + 31);
          break;
        case 9:
          frameLimit = 10;
          queueStep(1, units[(short)i].posX, units[(short)i].posY - 90, 22, 0, units[(short)i].posY + 31);
          queueStep(3, units[(short)i].posX, units[(short)i].posY, 20, 0, units[(short)i].posY + 31);
          queueStep(3, units[(short)i].posX, units[(short)i].posY, 20, 1, units[(short)i].posY + 31);
          setShakeAt(3, 5);
          break;
        case 10:
          frameLimit = 9;
          queueStep(1, units[(short)i].posX, units[(short)i].posY - 15, 31, 0, units[(short)i].posY + 31);
          break;
        case 11:
          frameLimit = 10;
          queueStep(1, units[(short)i].posX, units[(short)i].posY, 10, 1, units[(short)i].posY + 31);
          queueStep(4, units[(short)i].posX, units[(short)i].posY, 10, 0, units[(short)i].posY + 31);
          break;
        case 13:
          frameLimit = 10;
          queueStep(1, units[(short)i].posX - 10, units[(short)i].posY - 10, 15, 0, units[(short)i].posY + 31);
          queueStep(1, units[(short)i].posX - 10, units[(short)i].posY - 10, 2, 1, units[(short)i].posY + 31);
          queueStep(4, units[(short)i].posX + 5, units[(short)i].posY - 5, 15, 0, units[(short)i].posY + 31);
          queueStep(4, units[(short)i].posX + 5, units[(short)i].posY - 5, 2, 1, units[(short)i].posY + 31);
          queueStep(6, units[(short)i].posX - 3, units[(short)i].posY + 2, 15, 0, units[(short)i].posY + 31);
          queueStep(6, units[(short)i].posX - 3, units[(short)i].posY + 2, 2, 1, units[(short)i].posY + 31);
          break;
        case 14:
          frameLimit = 8;
          queueStep(1, units[(short)i].posX, units[(short)i].posY, 9, 1, units[(short)i].posY + 31);
          break;
        case 15:
          frameLimit = 15;
          drawCurtain(0, 15);
          queueStep(1, units[(short)i].posX, units[(short)i].posY, 16, 1, units[(short)i].posY + 31);
          queueStep(2, units[(short)i].posX, units[(short)i].posY, 16, 0, units[(short)i].posY + 31);
          queueStep(5, units[(short)i].posX, units[(short)i].posY + 10, 16, 1, units[(short)i].posY + 31);
          queueStep(6, units[(short)i].posX, units[(short)i].posY + 10, 16, 0, units[(short)i].posY + 31);
          queueStep(10, 0, units[(short)i].posY - 17, 3, 0, units[(short)i].posY + 31);
          queueStep(10, 120, units[(short)i].posY - 17, 3, 0, units[(short)i].posY + 31);
          queueStep(10, units[(short)i].posX, units[(short)i].posY, 2, 1, units[(short)i].posY + 31);
          queueStep(11, units[(short)i].posX, units[(short)i].posY, 2, 1, units[(short)i].posY + 31);
          queueStep(12, units[(short)i].posX, units[(short)i].posY, 2, 1, units[(short)i].posY + 31);
          queueStep(13, units[(short)i].posX, units[(short)i].posY, 2, 1, units[(short)i].posY + 31);
          break;
        case 16:
          frameLimit = 58;
          drawCurtain(0, 15);
          queueStep(1, units[(short)i].posX - 130, units[(short)i].posY - 20, 11, 1, units[(short)i].posY + 31);
          queueStep(9, viewport.screenWidth - 100, 152, 25, 1, 233);
          queueStep(10, viewport.screenWidth - 80, 90, 25, 1, 171);
          queueStep(10, viewport.screenWidth - 130, 120, 25, 1,  201);
          queueStep(11, viewport.screenWidth - 155, 160, 25, 1, 241);
          queueStep(12, viewport.screenWidth - 80, 135, 25, 1, 216);
          queueStep(12, viewport.screenWidth - 115, 110, 25, 1, 191);
          queueStep(13, viewport.screenWidth - 170, 78, 25, 1, 159);
          queueStep(13, viewport.screenWidth - 100, 78, 25, 1, 159);
          queueStep(14, viewport.screenWidth - 156, 128, 25, 1, 209);
          queueStep(14, viewport.screenWidth - 100, 135, 25, 1, 216);
          queueStep(15, viewport.screenWidth - 100, 152, 25, 1, 233);
          queueStep(16, viewport.screenWidth - 80, 90, 25, 1, 171);
          queueStep(16, viewport.screenWidth - 130, 120, 25, 1, 201);
          queueStep(17, viewport.screenWidth - 155, 160, 25, 1, 241);
          queueStep(17, viewport.screenWidth - 80, 135, 25, 1, 216);
          queueStep(17, viewport.screenWidth - 115, 110, 25, 1, 191);
          queueStep(18, viewport.screenWidth - 160, 78, 25, 1, 159);
          queueStep(18, viewport.screenWidth - 100, 78, 25, 1, 159);
          queueStep(19, viewport.screenWidth - 156, 128, 25, 1, 209);
          queueStep(19, viewport.screenWidth - 100, 135, 25, 1, 216);
          setShakeAt(11, 12);
          queueStep(25, units[(short)i].posX, units[(short)i].posY, 18, 0, units[(short)i].posY + 31);
          queueStep(37, units[(short)i].posX, units[(short)i].posY - 90, 22, 0, units[(short)i].posY + 31);
          queueStep(39, units[(short)i].posX, units[(short)i].posY, 20, 0, units[(short)i].posY + 31);
          queueStep(39, units[(short)i].posX, units[(short)i].posY, 20, 1, units[(short)i].posY + 31);
          setShakeAt(39, 5);
          queueStep(49, viewport.screenWidth - 15, 140, 27, 1, 171);
          queueStep(49, viewport.screenWidth + 10, 170, 27, 1, 201);
          queueStep(49, viewport.screenWidth - 30, 210, 27, 1, 241);
          break;
        case 17:
          frameLimit = 11;
          queueStep(1, units[(short)i].posX, units[(short)i].posY, 16, 1, units[(short)i].posY + 31);
          queueStep(2, units[(short)i].posX, units[(short)i].posY, 16, 0, units[(short)i].posY + 31);
          queueStep(5, units[(short)i].posX, units[(short)i].posY, 21, 0, units[(short)i].posY + 31);
          break;
      }
    }
    if (++frameIndex >= frameLimit) {
      frameLimit = 0;
      frameIndex = 0;
      advanceStepCounter();
    }
  }

  /**
   * Queues the effect only on the frame equal to triggerFrame; on every other frame it does
   * nothing.
   */
  void queueStep(int triggerFrame, int x, int y, int effectId, int flip, int depth) {
    if (frameIndex == triggerFrame)
      EffectQueue.queueEffect(x, y, effectId, flip, depth);
  }

  /**
   * Overwrites shakeTimer directly, so unlike shakeScreen it restarts a shake that is already
   * running.
   */
  void setShakeAt(int triggerFrame, int magnitude) {
    if (frameIndex == triggerFrame)
      shakeTimer = (byte)magnitude;
  }

  /**
   * Each flake starts somewhere inside the current view with a random size 0..2.
   */
  public void initSnow() {
    for (int i = 0; i < snowFlakes.length; i++) {
      snowFlakes[(short)i][0] =(short)(this.viewport.cameraX + randomUpTo(this.viewport.screenWidth));
      snowFlakes[(short)i][1] =(short)(this.viewport.cameraY + randomUpTo(this.viewport.screenHeight));
      snowFlakes[(short)i][2] =(short)randomUpTo(2);
    }
  }

  /**
   * Flakes move 6 px left and 12 px down per frame. A flake that passes 10 px left of the view, or
   * 20 px below its bottom, restarts inside the view with a new size. Flakes are queued on layer
   * 600.
   */
  public void updateSnow() {
    for (int i = 0; i < snowFlakes.length; i++) {
      snowFlakes[(short)i][0] =(short)(snowFlakes[(short)i][0] - 6);
      snowFlakes[(short)i][1] =(short)(snowFlakes[(short)i][1] + 12);
      if (snowFlakes[(short)i][0] <= this.viewport.cameraX - 10 || snowFlakes[(short)i][1] >= this.viewport.cameraY + this.viewport.screenHeight + 20) {
        snowFlakes[(short)i][0] =(short)(this.viewport.cameraX + randomUpTo(this.viewport.screenWidth));
        snowFlakes[(short)i][1] =(short)(this.viewport.cameraY + randomUpTo(this.viewport.screenHeight));
        snowFlakes[(short)i][2] =(short)randomUpTo(2);
      }
      Painter.queueImageRect(196, snowFlakes[(short)i][0], snowFlakes[(short)i][1], this.snowTiles[(short)snowFlakes[(short)i][2]], 36, (byte)0, 600);
    }
  }

  /**
   * A direction of 0 draws the bolt unflipped with a -49 x offset; any other value flips it and
   * uses -20.
   */
  void addMoveEffect(int startX, int startY, int endX, int endY, int direction) {
    pendingEffects.addElement(new int[] {
      startX, startY, endX, endY, direction, 0
    });
  }

  /**
   * Eight-frame path: three steps of 4 px in x and 3 px in y from the start, then a jump to three
   * steps short of the end, and on to the end. Example: (0,0) to (100,30) gives x offsets
   * 0,4,8,12,88,92,96,100 and y offsets 0,3,6,9,21,24,27,30. After a removal j is decremented so
   * the next bolt is not skipped.
   */
  void updateMoveEffects() {
    for (int j = 0; j < pendingEffects.size(); j++) {

      int[] entry =(int[])pendingEffects.elementAt(j);

      int stepX = (entry[2] - entry[0] > 0) ? 4 : -4;

      int stepY;

      if (entry[3] - entry[1] > 0) {
        stepY = 3;
      } else {

        stepY = (entry[3] - entry[1] == 0) ? 0 : -3;
      }
      int[][] trajectory = {
        { 0, stepX, stepX * 2, stepX * 3, entry[2] - entry[0] - stepX * 3, entry[2] - entry[0] - stepX * 2, entry[2] - entry[0] - stepX, entry[2] - entry[0] },
        { 0, stepY, stepY * 2, stepY * 3, entry[3] - entry[1] - stepY * 3, entry[3] - entry[1] - stepY * 2, entry[3] - entry[1] - stepY, entry[3] - entry[1] }
      };
      Painter.queueImage(47, entry[0] + trajectory[0][(short)entry[5]] + ((entry[4] == 0) ? -49 : -20), entry[1] + trajectory[1][(short)entry[5]], 36, (entry[4] == 0) ? (byte)0 : (byte)1, entry[1] + trajectory[1][(short)entry[5]] + 31);

      if (++entry[5] >= trajectory[0].length) {
        this.pendingEffects.removeElementAt(j);
        j--;
      }
    } 
  }
 
  /**
   * Maps kinds 15..29 onto slots 0..6; any other kind falls back to slot 0.
   */
  byte kindToSlot(byte kind) {
	    switch (kind) {
	      case 15:
	      case 16:
	      case 20:
	        return LANE_0;
	      case 17:
	        return LANE_1;
	      case 18:
	      case 21:
	        return LANE_2;
	      case 19:
	        return LANE_3;
	      case 22:
	      case 23:
	      case 24:
	      case 25:
	        return 4;
	      case 26:
	        return 5;
	      case 27:
	      case 28:
	      case 29:
	        return 6;
	      }
	    return LANE_0;
	  }

  /**
   * Four-frame cycle on the global frame counter, each frame with its own offset and source
   * rectangle in image 39.
   */
  void drawCycledSprite(int cx, int cy, int layer) {
    int idx = MainCanvas.frameCounter % 4;
    byte[][] ox = {{ -7, -7, -6, -8 }, { 5, 8, 7, 7 }};
    byte[][] frames = {{0, 2, 15, 13}, {15, 0, 15, 17}, {30, 2, 13, 14}, {43, 1, 17, 15}};
    Painter.queueImageRect(39, cx + ox[0][(short)idx], cy + ox[1][(short)idx], frames[(short)idx], 36, (byte)0, layer);
  }

  /**
   * Only for sprite type 0. It alternates every frame between offset -18 unflipped and -15
   * flipped, using shadow frame 3.
   */
  public void drawNpcShadow(NpcActor npc) {
    if (npc.spriteType == 0) {
      byte frame =(byte)(MainCanvas.frameCounter % 2);
      Painter.queueImageRect(151, npc.posX + 8 + ((frame == 0) ? -18 : -15), npc.posY - 4, this.shadowFrames[(short)3], 36, (frame == 0) ? (byte)0 : (byte)1, npc.posY + 29);
    }
  }

  /**
   * Only for sprite type 0. It draws the same frame twice, the left half 27 px left of centre and
   * the right half flipped, cycling frames 0..2.
   */
  public void drawNpcHalo(NpcActor npc) {
    if (npc.spriteType == 0) {
      byte frame =(byte)(MainCanvas.frameCounter % 3);
      Painter.queueImageRect(151, npc.posX + 8 - 27, npc.posY - 4, this.shadowFrames[(short)frame], 36, (byte)0, npc.posY + 29);
      Painter.queueImageRect(151, npc.posX + 8, npc.posY - 4, this.shadowFrames[(short)frame], 36, (byte)1, npc.posY + 29);
    }
  }

  /**
   * Scatters every spark within 80 px either side of the NPC and from 100 px above it to 20 px
   * below, with rise speed 2..6.
   */
  public void spawnSparks(NpcActor npc) {
    for (int i = 0; i < this.sparks.length; i++) {
      this.sparks[(short)i][0] =(short)randomRange(npc.posX - 80, npc.posX + 80);
      this.sparks[(short)i][1] =(short)randomRange(npc.posY - 100, npc.posY + 20);
      this.sparks[(short)i][2] =(short)randomUpTo(3);
      this.sparks[(short)i][3] =(short)randomRange(2, 6);
    }
  }

  /**
   * Sparks rise by their speed each frame. Once 100 px above the NPC, a spark respawns in the same
   * area with speed 4..6, so the slow initial speeds occur only once.
   */
  public void updateSparks(NpcActor npc) {
    if (npc.spriteType == 2) {
      for (int i = 0; i < this.sparks.length; i++) {
        this.sparks[(short)i][1] =(short)(this.sparks[(short)i][1] - this.sparks[(short)i][3]);
        if (this.sparks[(short)i][1] <= npc.posY - 100) {
          this.sparks[(short)i][0] =(short)randomRange(npc.posX - 80, npc.posX + 80);
          this.sparks[(short)i][1] =(short)randomRange(npc.posY - 100, npc.posY + 20);
          this.sparks[(short)i][2] =(short)randomUpTo(3);
          this.sparks[(short)i][3] =(short)randomRange(4, 6);
        }
        Painter.queueImageRect(6, this.sparks[(short)i][0], this.sparks[(short)i][1], this.fireFrames[(short)this.sparks[(short)i][2]], 36, (byte)0, npc.posY + 31);
              }
    } 
 }
  
  void advanceStepCounter() {
    BattleController.stepCounter++;
  }

  /**
   * The id is cast to a byte, so ids above 127 wrap to negative values.
   */
  public static void queueEnemy(int enemyId) {
    pendingEnemyIds.addElement(new byte[] { (byte)enemyId });
  }

  /**
   * Integer average over the party: levels 3 and 4 give 3.
   */
  short averageLevel() {
    short sum = 0;
    for (int i = 0; i < partyIndices.length; i++)
      sum =(short)(sum + this.fighters[(short)partyIndices[(short)i]].level);
    return(short)(sum / partyIndices.length);
  }

  /**
   * Streaks start inside a 240 by 320 area from the camera, with length 1..3 plus dustSpeed.
   */
  public void createDust() {
    dustPos = new short[DUST_COUNT][2];
    dustSize = new byte[DUST_COUNT];
    for (int i = 0; i < DUST_COUNT; i++) {
      dustPos[(short)i][0] =(short)(randomUpTo(9999) % 240 + this.viewport.cameraX);
      dustPos[(short)i][1] =(short)(randomUpTo(9999) % 320 + this.viewport.cameraY);
      dustSize[(short)i] =(byte)(randomUpTo(9999) % 3 + 1 + dustSpeed);
    }
  }

  /**
   * Each streak moves left by its length plus twice dustSpeed. It respawns at the right screen
   * edge once it is wholly left of world x 0, with a new height within dustRange and length 1..3,
   * without the dustSpeed added at creation.
   */
  public void updateDust() {
    for (int i = 0; i < DUST_COUNT; i++) {
      dustPos[(short)i][0] =(short)(dustPos[(short)i][0] - (dustSize[(short)i] + dustSpeed * 2));
      if (dustPos[(short)i][0] + dustSize[(short)i] < 0) {
        dustPos[(short)i][0] =(short)(240 + this.viewport.cameraX);
        dustPos[(short)i][1] =(short)(randomUpTo(9999) % this.dustRange + this.viewport.cameraY);
        dustSize[(short)i] =(byte)(randomUpTo(9999) % 3 + 1);
      }
    }
  }

  /**
   * Black backdrop on the same layer, then each streak as a blue line with a white core three
   * quarters as long. dustSize 2 with speed 8 gives length 9 and a core of 4 + 2 = 6. animTick / 2
   * shifts every streak down.
   */
  public void drawDust(int x, int y, int layer) {
    drawCurtain(0, layer);
    int yOffset = animTick >> 1;
    for (int i = 0; i < DUST_COUNT; i++) {
      int size = this.dustSize[(short)i] - 1 + dustSpeed;
      Painter.queueRect((byte)1, this.dustPos[(short)i][0], this.dustPos[(short)i][1] + yOffset, size, 1, true, 20, 33023, layer);
      if (size > 0) Painter.queueRect((byte)1, this.dustPos[(short)i][0], this.dustPos[(short)i][1] + yOffset, (size >> 1) + (size >> 2), 1, true, 20, 16777215, layer);
    }
  }

  /**
   * Refills hp and mp for all four fighters, in or out of the party.
   */
  static void restoreFighters() {
    for (short i = 0; i < fighters.length; i++) {
      fighters[(short)i].hp = fighters[(short)i].maxHp;
      fighters[(short)i].mp = fighters[(short)i].maxMp;
    }
  }

  /**
   * Returns the position of the first match, or -1.
   */
  public static byte indexOfByte(byte target, byte[] array) {
    for (short i = 0; i < array.length; i++) {
      if (target == array[(short)i])
        return(byte)i;
    }
    return-1;
  }

  /**
   * Linear search through Painter's sprite name list; -1 when the name is absent.
   */
  public static short findSpriteIndex(String name) {
    for (short i = 0; i < Painter.spriteNames.length; i++) {
      if (name.equals(Painter.spriteNames[(short)i]))
        return(short)i;
    }
    return-1;
  }

  /**
   * Three independent families, each skipped with a message when its id list is null. Map sprites
   * s<id> and effects e<id> load _c, _f and _m tables. Fighters f<id> load _c and _f, plus four
   * adjust tables. Id 7 maps to /data/s7_c.bin. A missing file leaves a null entry, because the
   * readers return null.
   */
  public void loadSpriteData() {
    if (SpriteData.spriteIds != null) {
      int count = SpriteData.spriteIds.length;
      SpriteData.frameRegions = new byte[count][][];
      SpriteData.spriteFrames = new byte[count][][];
      SpriteData.frameData = new byte[count][][][];
      for (int j = 0; j < count; j++) {
        byte id = SpriteData.spriteIds[(short)j];
        SpriteData.frameRegions[(short)j] = readSpriteCells(new StringBuffer().append("/data/s").append(id).append("_c.bin").toString());
        SpriteData.spriteFrames[(short)j] = readSpriteFrames(new StringBuffer().append("/data/s").append(id).append("_f.bin").toString());
        SpriteData.frameData[(short)j] = readSpriteMasks(new StringBuffer().append("/data/s").append(id).append("_m.bin").toString());
      } 
    } else {
      System.out.println("nothing sprite!!!");
    } if (SpriteData.fighterIds != null) {
      int count = SpriteData.fighterIds.length;
      SpriteData.fighterCells = new byte[count][][];
      SpriteData.fighterFrames = new byte[count][][];
      SpriteData.adjustCells = new byte[4][][];
      for (int j = 0; j < count; j++) {
        byte id = SpriteData.fighterIds[(short)j];
        SpriteData.fighterCells[(short)j] = readSpriteCells(new StringBuffer().append("/data/f").append(id).append("_c.bin").toString());
        SpriteData.fighterFrames[(short)j] = readSpriteFrames(new StringBuffer().append("/data/f").append(id).append("_f.bin").toString());
      } 
      for (int j = 0; j < SpriteData.adjustCells.length; j++)
        SpriteData.adjustCells[(short)j] = readSpriteCells(new StringBuffer().append("/data/adjust").append(j).append(".bin").toString());
} else {
      System.out.println("nothing fighter!!!");
    } if (SpriteData.effectIds != null) {
      int count = SpriteData.effectIds.length;
      SpriteData.indexTable = new byte[count][][];
      SpriteData.effectFrames = new byte[count][][];
      SpriteData.frameTableA = new byte[count][][][];
      for (int j = 0; j < count; j++) {
        byte id = SpriteData.effectIds[(short)j];
        SpriteData.indexTable[(short)j] = readSpriteCells(new StringBuffer().append("/data/e").append(id).append("_c.bin").toString());
       SpriteData.effectFrames[(short)j] = readSpriteFrames(new StringBuffer().append("/data/e").append(id).append("_f.bin").toString());
       SpriteData.frameTableA[(short)j] = readSpriteMasks(new StringBuffer().append("/data/e").append(id).append("_m.bin").toString());
    }
} else {
	      System.out.println("nothing effect!!!");
	    } 
	  }

  /**
   * Reads a short count, then per record: id, a length-prefixed UTF-8 name, and the fixed fields
   * in file order, which must match exactly. A read error or missing resource lands in the catch
   * and leaves the remaining entries null. The six ids in isSpecialEquipId are marked inactive.
   */
  public void loadEquipments() {
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("equip.dat"));
    try {
      short count = dis.readShort();
      byte[] nameBuf = null;
      equipments = new SkillEffectText[count];
      for (int i = 0; i < equipments.length; i++) {
        equipments[(short)i] = new SkillEffectText(this);
        equipments[(short)i].damage = dis.readShort();
        nameBuf = new byte[dis.readShort()];
        dis.readFully(nameBuf);
        equipments[(short)i].name = new String(nameBuf, "UTF-8");
        equipments[(short)i].slotType = dis.readByte();
        equipments[(short)i].requiredLevel = dis.readByte();
        equipments[(short)i].attack = dis.readShort();
        equipments[(short)i].defense = dis.readShort();
        equipments[(short)i].magicAttack = dis.readShort();
        equipments[(short)i].magicDefense = dis.readShort();
        equipments[(short)i].effectType = dis.readByte();
        equipments[(short)i].effectValue = dis.readByte();
        equipments[(short)i].extraEffectType = dis.readByte();
        equipments[(short)i].extraEffectValue = dis.readByte();
        equipments[(short)i].price = dis.readShort();
        equipments[(short)i].iconIndex = dis.readByte();
        equipments[(short)i].category = 0;
        equipments[(short)i].isActive = !isSpecialEquipId(equipments[(short)i].damage);
     }
      dis.close();
    } catch (Exception exception) {
      System.out.println("equipment data error!");
    }
  }
/**
 * True only for ids 5, 6, 24, 26, 36 and 46.
 */
boolean isSpecialEquipId(int id) {
    return(id == 5 || id == 6 || id == 24 || id == 26 || id == 36 || id == 46) ? true : false;
  }

  /**
   * Same layout idea as equip.dat: a short count, then per record a kind byte, name and
   * description as length-prefixed UTF-8, and fixed numeric fields in file order. Every item is
   * marked stackable.
   */
  public void loadItems() {
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("item.dat"));
    try {
      short count = dis.readShort();
      byte[] nameBuf = null;
      items = new ActionDef[count];
      for (int i = 0; i < items.length; i++) {
        items[(short)i] = new ActionDef(this);
        items[(short)i].kind = dis.readByte();
        nameBuf = new byte[dis.readShort()];
        dis.readFully(nameBuf);
        items[(short)i].name = new String(nameBuf, "UTF-8");
        nameBuf = new byte[dis.readShort()];
        dis.readFully(nameBuf);
        items[(short)i].description = new String(nameBuf, "UTF-8");
        items[(short)i].effectKind = dis.readByte();
        items[(short)i].tier = dis.readByte();
        items[(short)i].usage = dis.readByte();
        items[(short)i].targetable = dis.readByte();
        items[(short)i].price = dis.readShort();
        items[(short)i].extraParam = dis.readShort();
        items[(short)i].mpCap =(short)dis.readByte();
        items[(short)i].rageGain = dis.readByte();
        items[(short)i].hpGain = dis.readByte();
        items[(short)i].mpGain = dis.readByte();
        items[(short)i].energyAmount = dis.readByte();
        items[(short)i].statusEffect = dis.readByte();
        items[(short)i].duration = dis.readByte();
        items[(short)i].flags = dis.readByte();
        items[(short)i].extraValue = dis.readByte();
        items[(short)i].extraType = dis.readByte();
        items[(short)i].cooldown = dis.readShort();
        items[(short)i].iconIndex = dis.readByte();
        items[(short)i].stackable = true;
      }
      dis.close();
    } catch (Exception exception) {
      System.out.println("item data error!");
    
  }
  }
  /**
   * Per fighter: rank, name, then a skill list that is either NULL, which stores null, or
   * comma-separated ids. After that come 20 stats read in file order, some as bytes and some as
   * shorts, all widened to short.
   */
  public void loadFighters() {
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("fighter.dat"));
    try {
      short count = dis.readShort();
      byte[] nameBuf = null;
      SpriteData.fighterNames = new String[count];
      SpriteData.fighterSkills = new byte[(short)count][];
      SpriteData.fighterStats = new short[count][20];
      SpriteData.fighterRanks = new byte[count];
      for (int i = 0; i < count; i++) {
        SpriteData.fighterRanks[(short)i] = dis.readByte();
        nameBuf = new byte[dis.readShort()];
        dis.readFully(nameBuf);
        SpriteData.fighterNames[(short)i] = new String(nameBuf, "UTF-8");
        nameBuf = new byte[dis.readShort()];
        dis.readFully(nameBuf);
        String val = new String(nameBuf, "UTF-8");
        if (!val.equals("NULL")) {

          String[] tokens = EventScript.splitTrimmed(val, ",");

          SpriteData.fighterSkills[(short)i] = new byte[tokens.length];
          for (short j = 0; j < tokens.length; j++)
            SpriteData.fighterSkills[(short)i][(short)j] = (byte)EventScript.parseInt(tokens[(short)j]); 
        } else {
          SpriteData.fighterSkills[(short)i] = null;
        } 
        SpriteData.fighterStats[(short)i][0] =(short)dis.readByte();
        SpriteData.fighterStats[(short)i][1] =(short)dis.readByte();
        SpriteData.fighterStats[(short)i][2] = dis.readShort();
        SpriteData.fighterStats[(short)i][3] = dis.readShort();
        SpriteData.fighterStats[(short)i][4] = dis.readShort();
        SpriteData.fighterStats[(short)i][5] = dis.readShort();
        SpriteData.fighterStats[(short)i][6] = dis.readShort();
        SpriteData.fighterStats[(short)i][7] = dis.readShort();
        SpriteData.fighterStats[(short)i][8] = dis.readShort();
        SpriteData.fighterStats[(short)i][9] =(short)dis.readByte();
        SpriteData.fighterStats[(short)i][10] =(short)dis.readByte();
        SpriteData.fighterStats[(short)i][11] =(short)dis.readByte();
        SpriteData.fighterStats[(short)i][12] =(short)dis.readByte();
        SpriteData.fighterStats[(short)i][13] =(short)dis.readByte();
        SpriteData.fighterStats[(short)i][14] =(short)dis.readByte();
        SpriteData.fighterStats[(short)i][15] =(short)dis.readByte();
        SpriteData.fighterStats[(short)i][16] =(short)dis.readByte();
        SpriteData.fighterStats[(short)i][17] =(short)dis.readByte();
        SpriteData.fighterStats[(short)i][18] = dis.readShort();
        SpriteData.fighterStats[(short)i][19] =(short)dis.readByte();
      } 
      dis.close();
    } catch (Exception exception) {
      System.out.println("fighter data error!");
    
  }
  }
  /**
   * Costs are divided by damageDivisor with integer division; at divisor 2 an hpCost of 15 needs
   * hp of at least 7. targetKind 0 is never usable and 3 is usable for either side. Otherwise
   * requireAlly asks for kind 2 and the default asks for kind 1.
   */
  public boolean canUseSkill(BattleUnit unit, Skill skill, boolean requireAlly) {
    this.damageDivisor =(byte)(engine.shop.hasRemaining(engine.shop.indexOfType(82)) ? 1 : 2);

    if (skill.targetKind == 0 || unit.hp < skill.hpCost / this.damageDivisor || unit.mp < skill.mpCost / this.damageDivisor || unit.rage < skill.rageCost / this.damageDivisor)
      return false;
    if (skill.targetKind == 3)
      return true;

    if (requireAlly)
      return(skill.targetKind == 2);
    return(skill.targetKind == 1);
  }

  /**
   * Skills 3 and 4 depend on specialAllowed; all others pass.
   */
  boolean isSkillAllowed(Skill skill) {
    return(skill.id != 4 && skill.id != 3) ? true : specialAllowed;
  }

  /**
   * Uses the same divisor as canUseSkill, so the cost checked is the cost paid. hp is floored at 1
   * so a cost never kills, while mp and rage stop at 0.
   */
  void applySkillCost(BattleUnit unit, Skill skill) {
    this.damageDivisor =(byte)(engine.shop.hasRemaining(engine.shop.indexOfType(82)) ? 1 : 2);

    unit.hp -= skill.hpCost / this.damageDivisor;
    unit.mp -= skill.mpCost / this.damageDivisor;
    unit.rage -= skill.rageCost / this.damageDivisor;

    unit.hp = Math.max(1, unit.hp);
    unit.mp = Math.max(0, unit.mp);
    unit.rage =(byte)Math.max(0, unit.rage);
  }

  /**
   * Effect 1 resets the unit's variant. Effects 2, 3 and 4 each install a fresh two-short status
   * at that index, 7 installs all three, and other ids change nothing.
   */
  void applySkillEffect(byte effectId, BattleUnit unit) {
    switch (effectId) {
            case 1:

        unit.changeVariant((byte)0);
        break;

      case 2:
        unit.statuses[(short)2] = new short[2];
        break;

      case 3:
        unit.statuses[(short)3] = new short[2];
        break;

      case 4:
        unit.statuses[(short)4] = new short[2];
        break;

      case 7:
        unit.statuses[(short)4] = new short[2];
        unit.statuses[(short)2] = new short[2];
        unit.statuses[(short)3] = new short[2];
        break;
    } 
  }
 
  /**
   * Counts empty rows across all 48 rows, regardless of slotLimit.
   */
  byte freeSlotCount() {
    byte count = 0;
    for (int i = 0; i < bagSlots.length; i++)
      if (bagSlots[(short)i][0] == 0)
        count =(byte)(count + 1);
    return count;
  }

  /**
   * The position of the name in the fixed six-name list selects sprite head<position>. An unknown
   * name gives -1, and a missing sprite also gives -1.
   */
  static short findHeadIndex(String headName) {
    String[] names = { "东方羽", "叶啸兰", "冷月", "灵儿", "项义", "东方羽1" };
    for (short i = 0; i < names.length; i++) {
      if (headName.equals(names[(short)i]))
        return findSpriteIndex(new StringBuffer().append("head").append(i).toString());
    }
    return-1;
  }

  /**
   * Per skill: id, name, description, then single-byte fields, and two comma lists (hit frames and
   * powers) where NULL stores null. The costs and icon close each record.
   */
  public void loadSkills() {
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("skill.dat"));
    try {
      short count = dis.readShort();
      byte[] nameBuf = null;
      skills = new Skill[count];
      for (int i = 0; i < skills.length; i++) {
        skills[(short)i] = new Skill(this);
        skills[(short)i].id = dis.readShort();
        nameBuf = new byte[dis.readShort()];
        dis.readFully(nameBuf);
        skills[(short)i].name = new String(nameBuf, "UTF-8");
        nameBuf = new byte[dis.readShort()];
        dis.readFully(nameBuf);
        skills[(short)i].description = new String(nameBuf, "UTF-8");
        skills[(short)i].targetMode = dis.readByte();
        skills[(short)i].targetKind = dis.readByte();
        skills[(short)i].category = dis.readByte();
        skills[(short)i].effectType = dis.readByte();
        skills[(short)i].statusType = dis.readByte();
        skills[(short)i].statusChance = dis.readByte();
        skills[(short)i].statusTurns = dis.readByte();
        skills[(short)i].statusAmount = dis.readShort();
        skills[(short)i].effectId = dis.readByte();
        nameBuf = new byte[dis.readShort()];
        dis.readFully(nameBuf);
        String val = new String(nameBuf, "UTF-8");
        if (!val.equals("NULL")) {

          String[] tokens = EventScript.splitTrimmed(val, ",");

          skills[(short)i].hitFrames = new byte[tokens.length];
          for (short j = 0; j < tokens.length; j++)
            skills[(short)i].hitFrames[(short)j] = (byte)EventScript.parseInt(tokens[(short)j]);
        } else {
          skills[(short)i].hitFrames = null;
        }
        nameBuf = new byte[dis.readShort()];
        dis.readFully(nameBuf);
        val = new String(nameBuf, "UTF-8");
        if (!val.equals("NULL")) {

          String[] tokens = EventScript.splitTrimmed(val, ",");

          skills[(short)i].powers = new short[tokens.length];
          for (short j = 0; j < tokens.length; j++)
            skills[(short)i].powers[(short)j] =(short)EventScript.parseInt(tokens[(short)j]);
        } else {
          skills[(short)i].powers = null;
        }
        skills[(short)i].cureCode = dis.readByte();
        skills[(short)i].hpCost = dis.readShort();
        skills[(short)i].mpCost = dis.readShort();
        skills[(short)i].rageCost = dis.readShort();
        skills[(short)i].iconIndex = dis.readByte();
      }
      dis.close();
    } catch (Exception exception) {
      System.out.println("skill data error!");
    
  }
  }
  /**
   * Reads /data/b<mapId>.bin. Columns 1 and 2 give the position, and column 4 gives a patrol
   * direction or -1 for a hotspot that waits in state 0. Patrols start at a random step 0..12, and
   * those moving +x or +y are shifted ahead by step * 4 px; step 5 gives 20 px. Hotspots are
   * cleared first, so a map without a file has none.
   */
  public void loadHotspots() {
    this.hotspots = null;

    short[][] rawData = readShortTable(new StringBuffer().append("/data/b").append(viewport.mapId).append(".bin").toString());

    if (rawData == null)
      return;
    this.hotspots = new short[(short)rawData.length][8];

    for (int j = 0; j < this.hotspots.length; j++) {
      this.hotspots[(short)j][0] = rawData[(short)j][1];
      this.hotspots[(short)j][1] = rawData[(short)j][2];

      if (rawData[(short)j][4] == -1) {
        this.hotspots[(short)j][2] = 0;
        this.hotspots[(short)j][3] = 0;
      } else {
        this.hotspots[(short)j][2] = rawData[(short)j][4];
        this.hotspots[(short)j][3] = 1;
        this.hotspots[(short)j][4] =(short)randomUpTo(12);
        switch (this.hotspots[(short)j][2]) {

          case 0:

            this.hotspots[(short)j][0] =(short)(this.hotspots[(short)j][0] + this.hotspots[(short)j][4] * 4);
            break;
          case 2:
            this.hotspots[(short)j][1] =(short)(this.hotspots[(short)j][1] + this.hotspots[(short)j][4] * 4);
            break;
        } 
      } 
      this.hotspots[(short)j][5] =(short)randomUpTo(2);
    } 
  }

  /**
   * Integer division truncates toward zero: (0,0) to (10,-3) over 10 steps gives (1,0). When both
   * parts truncate to zero the result is (1,1), so the mover still advances.
   */
  public static short[] stepVector(int startX, int startY, int endX, int endY, int steps) {
    short[] result = new short[2];
    result[0] =(short)((endX - startX) / steps);
    result[1] =(short)((endY - startY) / steps);

    if (result[0] == 0 && result[1] == 0) {
      result[0] = 1;
      result[1] = 1;
    } 
    return result;
  }

  /**
   * State machine for every hotspot, measured from the player's x + 8, y - 8. Idle or patrolling
   * hotspots switch to chase with divisor 10 when both gaps are under HIT_RANGE; a patrol is
   * blocked while heroActive. State 3 becomes spent on the next update, and spent hotspots are
   * skipped.
   */
  public void updateHotspots() {
	    if (hotspots == null) return;
	    if (!SceneLoader.scriptEnabled || frozen || EventScript.hasSaved) return;
	    int playerX = npcs[currentNpcIndex].posX + 8;
	    int playerY = npcs[currentNpcIndex].posY - 8;
	    for (int i = 0; i < hotspots.length; i++) {
	      if (hotspots[(short)i][3] == 4) continue;
	      switch (hotspots[(short)i][3]) {
	        case 0:
	          if (Math.abs(hotspots[(short)i][0] - playerX) < HIT_RANGE
	              && Math.abs(hotspots[(short)i][1] - playerY) < HIT_RANGE) {
	            hotspots[(short)i][3] = 2;
	            hotspots[(short)i][6] = 10;
	          } 
	          break;
	        case 1:
	          int dx = (hotspots[(short)i][2] == 0 ? 1 : (hotspots[(short)i][2] == 1 ? -1 : 0));
	          int dy = (hotspots[(short)i][2] == 2 ? 1 : (hotspots[(short)i][2] == 3 ? -1 : 0));
	          // The patrol leg lasts 13 moves: the counter runs 1..13, resets at 13 and flips the
	          // direction bit.
	          hotspots[(short)i][0] += STEP * dx;
	          hotspots[(short)i][1] += STEP * dy;
	          if (++hotspots[(short)i][4] > 12) {
	            hotspots[(short)i][4] = 0;
	            // reverse the patrol direction
	            hotspots[(short)i][2] ^= 1;
	          } 
	          if (Math.abs(hotspots[(short)i][0] - playerX) < HIT_RANGE
	                  && Math.abs(hotspots[(short)i][1] - playerY) < HIT_RANGE
	                  && !heroActive) {
	            hotspots[(short)i][3] = 2;
	            hotspots[(short)i][6] = 10;
	          } 
	          break;
	        case 2:
	          if (Math.abs(hotspots[(short)i][0] - playerX) < HIT_RANGE && Math.abs(hotspots[(short)i][1] - playerY) < HIT_RANGE) {
	              // Each frame covers a share of the gap equal to one over the divisor, and the
	              // divisor shrinks to 1. A 20 px gap at divisor 10 closes by 2 px, and the moves
	              // grow as it nears.
	              short[] step = stepVector(hotspots[(short)i][0], hotspots[(short)i][1], playerX, playerY, hotspots[(short)i][6]);
	              if (hotspots[(short)i][6] > 1) hotspots[(short)i][6]--;
	              hotspots[(short)i][0] += step[(short)0];
	              hotspots[(short)i][1] += step[(short)1];
	              // A battle starts only within 5 px, in scene 7, with the walker standing still
	              // on its home tile, where posY is one more than homeY.
	              if (Math.abs(hotspots[(short)i][0] - playerX) < 5 && Math.abs(hotspots[(short)i][1] - playerY) < 5 &&
	                  MainCanvas.currentScene == 7 && npcs[currentNpcIndex].posX == npcs[currentNpcIndex].homeX && npcs[currentNpcIndex].posY == npcs[currentNpcIndex].homeY + 1) {
	                hotspots[(short)i][3] = 3;
	                enterBattleScene();
	              } 
	            } else {
	              // Out of range, the hotspot goes idle where it stands, so a former patroller
	              // stops patrolling.
	              hotspots[(short)i][3] = 0;
	            } 
	          break;
	        case 3:
	          hotspots[(short)i][3] = 4;
	          break;
	      } 
	      // Animation frame cycles 0, 1, 2 for every hotspot not yet spent.
	      if (++hotspots[(short)i][5] >= 3)
	        hotspots[(short)i][5] = 0;
	    } 
	  }

  /**
   * Each live hotspot draws a 14 by 6 black ellipse on layer 30 under a 16 by 27 frame of image 7,
   * taken from the column its frame counter selects.
   */
  public void drawHotspots() {
    if (this.hotspots == null || this.frozen)
      return;
    for (int i = 0; i < this.hotspots.length; i++) {
      if (this.hotspots[(short)i][3] != 4) {
        drawCircleEffect(this.hotspots[(short)i][0], this.hotspots[(short)i][1], 14, 6, 0, 30);
        Painter.queueImageRegion(7, this.hotspots[(short)i][0] - 8, this.hotspots[(short)i][1] - 4, 16 * this.hotspots[(short)i][5], 0, 16, 27, 36, (byte)0, this.hotspots[(short)i][1] + 30);
            }
    } 
  }

  /**
   * Format: a short row count, then per row a byte column count followed by that many shorts. A
   * missing resource returns null, and a read error returns the rows built so far after printing
   * the trace.
   */
  public short[][] readShortTable(String resource) {
    short[][] data = null;

    InputStream is = getClass().getResourceAsStream(resource);

    if (is == null)
      return null;
    DataInputStream dis = new DataInputStream(is);

    try {
      short numRows =(short)dis.readShort();
      data = new short[numRows][];
      for (int i = 0; i < numRows; i++) {
        byte colCount = (byte)dis.readByte();
        data[(short)i] = new short[colCount];
        for (int j = 0; j < colCount; j++) {
          data[(short)i][(short)j] = dis.readShort();
        }
      }
      dis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return data;
  }

  /**
   * Always 15 groups, and only the group indexes listed in the file are filled, the rest stay
   * null. Each row is 7 bytes. An index of 15 or more throws, lands in the catch and returns what
   * was read.
   */
  public byte[][][] readSpriteMasks(String resource) {
    byte[][][] data = null;

    InputStream is = getClass().getResourceAsStream(resource);
    if (is == null)
      return null;
    DataInputStream dis = new DataInputStream(is);
    try {
      byte numGroups = dis.readByte();
      data = new byte[15][][];
      for (int i = 0; i < numGroups; i++) {
        byte groupIndex = dis.readByte();
        byte numRows = dis.readByte();
        data[(short)groupIndex] = new byte[numRows][7];
        for (int j = 0; j < numRows; j++) {
          for (int k = 0; k < 7; k++) {
            data[groupIndex][(short)j][(short)k] = dis.readByte();
          }
        }
      }
      dis.close();
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("not find file:").append(resource).toString());
      e.printStackTrace();
    }
    return data;
  }

  /**
   * A short count, then four bytes per cell.
   */
  public byte[][] readSpriteCells(String resource) {
    byte[][] data = null;

    InputStream is = getClass().getResourceAsStream(resource);
    if (is == null)
      return null;
    DataInputStream dis = new DataInputStream(is);
    try {
      short numCells = dis.readShort();
      data = new byte[numCells][4];
      for (int i = 0; i < numCells; i++) {
        data[(short)i][0] = dis.readByte();
        data[(short)i][1] = dis.readByte();
        data[(short)i][2] = dis.readByte();
        data[(short)i][3] = dis.readByte();
      }
      dis.close();
    } catch (Exception e) {

      System.out.println(new StringBuffer().append("not find file:").append(resource).toString());

      e.printStackTrace();
    }
    return data;
  }

  /**
   * A byte frame count, then per frame a byte entry count and five bytes per entry.
   */
  public byte[][] readSpriteFrames(String resource) {
    byte[][] data = null;

    InputStream is = getClass().getResourceAsStream(resource);
    if (is == null)
      return null;
    DataInputStream dis = new DataInputStream(is);
    try {
      byte numFrames = (byte)dis.readByte();
      data = new byte[numFrames][];
      for (int i = 0; i < numFrames; i++) {
        byte numEntries = (byte)dis.readByte();
        data[(short)i] = new byte[numEntries * 5];
        for (int j = 0; j < numEntries * 5; j++) {
          data[(short)i][(short)j] = (byte) dis.readByte();
        }
      }
      dis.close();
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("not find file:").append(resource).toString());
      e.printStackTrace();
    }
    return data;
  }

  /**
   * Each fighter gains levelGain levels, capped at 35 (30 becomes 35 rather than 38), is
   * recalculated and healed to full. The popup call sits inside the loop, so it runs once per
   * fighter.
   */
  static void levelUpParty() {
    for (int i = 0; i < fighters.length; i++) {

      fighters[(short)i].level = (byte)(fighters[(short)i].level + levelGain);
      fighters[(short)i].level =(byte)Math.min(fighters[(short)i].level, 35);

      fighters[(short)i].recalcStats();

      fighters[(short)i].hp = fighters[(short)i].maxHp;
      fighters[(short)i].mp = fighters[(short)i].maxMp;

      MainCanvas.showPopup(new String[] { "队伍的等级提升了" });
    } 
  }

  /**
   * Acts on the battle units, not on fighters. Players get full hp and mp, rage 100 and variant 0;
   * enemies above 1 hp drop to 1; then 10000 gold is added.
   */
  static void healAndRewardParty() {

    for (int i = 0; i < input.playerUnits.length; i++) {

      input.playerUnits[(short)i].hp = input.playerUnits[(short)i].maxHp;
      input.playerUnits[(short)i].mp = input.playerUnits[(short)i].maxMp;
      input.playerUnits[(short)i].rage = 100;
      input.playerUnits[(short)i].changeVariant((byte)0);
    } 
    for (int i = 0; i < input.enemyUnits.length; i++) {
      if (input.enemyUnits[(short)i].hp > 1)
        input.enemyUnits[(short)i].hp = 1;
    } 
    gold += 10000;

  }

  /**
   * Checks all four fighters against rankCap, not just the party members.
   */
  boolean anyMemberBelowCap() {
    for (int i = 0; i < this.fighters.length; i++) {
      if (this.fighters[(short)i].level < BattleUnit.rankCap)
        return true;
    } 
    return false;
  }
}
