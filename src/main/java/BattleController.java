/*
 * Runs a turn-based fight between a player side and an enemy side. setupUnits builds and places
 * the units. The host then calls update every tick to advance a byte state machine, onKey to route
 * keypresses by state, and draw to render the HUD, units, floating numbers and the overlay for the
 * current state. State 1 picks the fastest living unit that has not acted, state 6 ticks its
 * statuses, state 2 (menu) or 3 (enemy AI) chooses an action, state 5 animates it and applies
 * precomputed results on the skill's hit frames, and state 11 shows defeat or the victory reward
 * pages. menuIndex and stepCounter are static counters shared by every state, and changeState
 * zeroes menuIndex on each transition.
 */
import java.util.Vector;

/** BattleController: 战斗流程的核心管理类 */
public final class BattleController {
	/** 游戏流程控制 */
	static GameScreen game;
	/**
	 * Taken from MainCanvas.instance in the constructor, so that instance must exist before a
	 * controller is built; it holds the menu cursors and the bag and shop tables.
	 */
	MainCanvas screen;
	/** 我方单位 敌方单位 */
	BattleUnit[] playerUnits, enemyUnits;
	/** 当前使用的技能 */
	private Skill currentSkill;
	/** 当前使用的物品效果 */
	private ActionDef currentAction;
	/** 菜单光标指向 */
	static int menuIndex = 0;
	/** 技能[目标类型] */
	private byte targetMode;
	/**
	 * Number of ticks the intro (state 0) and the defeat message each last, counted in menuIndex.
	 */
	static final byte maxRounds = 10;
	/**
	 * Step counter inside the current state; action phases, status ticks, item use and reward
	 * pages compare it with fixed step numbers, and most transitions reset it to 0.
	 */
	static int stepCounter = 0;
	/**
	 * changeState copies state into previousState; target selection (state 4) reads it to tell
	 * whether it came from the bag (7) or from the command/skill menus (2/10), and cancel returns
	 * there.
	 */
	byte state = 0, previousState = 0;
	/**
	 * Set just before setScene(15): 0 after a party wipe, 1 after the victory pages, 2 when a
	 * story script ends the fight.
	 */
	public static int result;
	/**
	 * State 2 reacts to keys only while this is set; changeState sets it again on every
	 * transition.
	 */
	private boolean inputEnabled = true;
	/**
	 * Gates the fifth command: with it off the cursor stops at index 3 and drawMenu covers the
	 * fifth icon.
	 */
	static boolean escapeAllowed = true;
	/**
	 * When false, a party wipe in state 1 calls openShopItem(2) instead of going to the end
	 * screen; isDefeated also reads it.
	 */
	static boolean allowRetreat = false;
	/**
	 * Toggled by key 57 in any state; while set, player turns attack a random living enemy without
	 * the menu.
	 */
	static boolean autoFight;
	/**
	 * Rises by one in allActed each time every living unit has acted; the enemy AI patterns and
	 * the story scripts key on it, and the first round is turn 0.
	 */
	static int turnCount;
	/**
	 * While set, update still animates units but skips the state machine, and draw darkens the
	 * screen with a curtain; story script 2 sets it so the script drives every action.
	 */
	static boolean battleOver;
	/**
	 * Result of the escape roll in the escape action; cleared when escape is chosen.
	 */
	static boolean escaped = false;
	/**
	 * -1 turns the story scripts off; 0, 1 and 2 select a script in playStoryEvent.
	 */
	static byte pendingEvent = -1;
	/** 战斗状态ID */
	protected static final byte ACTION_NONE = -1, ACTION_IDLE = 0, ACTION_SELECT = 1,
			ACTION_CONFIRM = 2, ACTION_MOVE = 3, ACTION_ATTACK = 4,
			ACTION_SKILL = 6, ACTION_ITEM = 5, ACTION_WAIT = 7, ACTION_DEFEND = 9,
			ACTION_END = 10, ACTION_RETREAT = 11, ACTION_VICTORY = 12, ACTION_DEFEAT = 13;
	/** 站位坐标常量 */
	public static final short LEFT_X = 40, MID_X = 65, RIGHT_X = 140;
	public static final short TOP_Y = 170, BOTTOM_Y = 210;
	/** 消息框正文内容 */
	String[] messages;
	/** 消息框的动画帧 */
	int animFrame;
	/** 本场获得历练的倍数，取1或3 */
	byte expMultiplier = 1;
	/** 本场获得金钱的倍数，取1或3 */
	byte goldMultiplier = 1;
	/** 获得的积分 */
	static short totalScore = 0;
	public static final byte DEFAULT_SPEED = 40;
	/** 选定的目标 */
	byte selectedTarget;
	static final byte MAX_RANK = 5, MIN_RANK = 3;
	/** 本次行动是否结束 */
	boolean turnEnded;
	/** 行动动画的帧计数 */
	private int animTick;
	/** 飘字的偏移量 */
	byte[][] offsets = {
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, -8, -15, -20, -23, -24, -25, -25, -25 } };
	/** 未完成的文字特效 依次为：数值,类型（0攻击1恢复,2反击）,基准X,基准Y坐标,当前位置索引 */
	Vector pendingTexts = new Vector();
	/** 战斗背景图编号 */
	public static final short[] battleBackgrounds = { 0, 1, 2, 4, 5 };
	/** 当前命令的目标列表 */
	private BattleUnit[] targets;
	/**
	 * Values below 10 index playerUnits; 10 and up index enemyUnits at activeIndex-10, as returned
	 * by pickNextActor.
	 */
	byte activeIndex = 0;
	/**
	 * Current step of the story script; each scripted line fires only when its step number equals
	 * this.
	 */
	static int eventIndex;

	/**
	 * game is static, so the last controller built sets it for all code that reads
	 * BattleController.game.
	 */
	public BattleController(GameScreen gc) {
		game = gc;
		screen = MainCanvas.instance;
	}

	/**
	 * Codes up to 4 reuse the persistent GameScreen.fighters entries, so HP, exp and level carry
	 * over between fights; other codes and every enemy get a new BattleUnit. Afterwards units are
	 * placed, per-action flags cleared, and auto mode, escape, the turn count and the script step
	 * reset.
	 */
	public void setupUnits(byte[] pc, byte[] ec) {
		playerUnits = new BattleUnit[pc.length];
		for (int i = 0; i < pc.length; i++)
			if (pc[i] <= 4)
				playerUnits[i] = GameScreen.fighters[pc[i]];
			else {
				playerUnits[i] = new BattleUnit(game);
				playerUnits[i].init(pc[i]);
			}
		enemyUnits = new BattleUnit[ec.length];
		for (int i = 0; i < ec.length; i++) {
			enemyUnits[i] = new BattleUnit(game);
			enemyUnits[i].init(ec[i]);
		}
		// Places the units and records their home positions; only sides of one to three units have
		// layouts.
		layoutUnits();
		resetUnitFlags();
		autoFight = false;
		escaped = false;
		GameScreen.inBattle = true;
		turnCount = 0;
		eventIndex = 0;
		turnEnded = false;
	}

	/** 初始化所有单位的临时状态，并且放到战斗中的位置 */
	private void layoutUnits() {
		// 我方
		switch (playerUnits.length) {
		// Players stand 65 pixels in from the right edge, with the middle unit of three at 40;
		// enemies mirror this from the left. Rows are y 140, 170 and 210, and a lone unit stands
		// at 170.
		case 1:
			playerUnits[0].posX = MapScreen.screenWidth - 65;
			playerUnits[0].posY = 170;
			break;
		case 2:
			playerUnits[0].posX = MapScreen.screenWidth - 65;
			playerUnits[0].posY = 140;
			playerUnits[1].posX = MapScreen.screenWidth - 65;
			playerUnits[1].posY = 210;
			break;
		case 3:
			playerUnits[0].posX = MapScreen.screenWidth - 65;
			playerUnits[0].posY = 140;
			playerUnits[1].posX = MapScreen.screenWidth - 40;
			playerUnits[1].posY = 170;
			playerUnits[2].posX = MapScreen.screenWidth - 65;
			playerUnits[2].posY = 210;
			break;
		}
		// 敌方
		switch (enemyUnits.length) {
		case 1:
			enemyUnits[0].posX = 65;
			enemyUnits[0].posY = 170;
			break;
		case 2:
			enemyUnits[0].posX = 65;
			enemyUnits[0].posY = 140;
			enemyUnits[1].posX = 65;
			enemyUnits[1].posY = 210;
			break;
		case 3:
			enemyUnits[0].posX = 65;
			enemyUnits[0].posY = 140;
			enemyUnits[1].posX = 40;
			enemyUnits[1].posY = 170;
			enemyUnits[2].posX = 65;
			enemyUnits[2].posY = 210;
			break;
		}
		// homeX/homeY keep the layout spot; a failed escape puts the actor back there.
		for (int i = 0; i < playerUnits.length; i++) {
			playerUnits[i].homeX = playerUnits[i].posX;
			playerUnits[i].homeY = playerUnits[i].posY;
			playerUnits[i].isCrit = false;
			playerUnits[i].canAct = false;
			playerUnits[i].results = null;
			playerUnits[i].mirrored = false;
			playerUnits[i].acted = false;
			playerUnits[i].changeVariant((byte) 0);
			// frame is seeded only for players.
			playerUnits[i].frame = game.randomUpTo(7);
			resetStatus(playerUnits[i]);
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i].homeX = enemyUnits[i].posX;
			enemyUnits[i].homeY = enemyUnits[i].posY;
			enemyUnits[i].isCrit = false;
			enemyUnits[i].canAct = false;
			enemyUnits[i].results = null;
			// mirrored marks the enemy side: runStatusTick sends mirrored actors to AI state 3,
			// and approach offsets and effect directions flip on it.
			enemyUnits[i].mirrored = true;
			enemyUnits[i].acted = false;
			enemyUnits[i].changeVariant((byte) 0);
			resetStatus(enemyUnits[i]);
		}
	}

	/**
	 * Clears the per-action crit flag, hit flag and result array on every unit; endTurn calls it
	 * so the next prepareTargets starts clean.
	 */
	private void resetUnitFlags() {
		for (int i = 0; i < playerUnits.length; i++) {
			playerUnits[i].isCrit = false;
			playerUnits[i].canAct = false;
			playerUnits[i].results = null;
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i].isCrit = false;
			enemyUnits[i].canAct = false;
			enemyUnits[i].results = null;
		}
	}

	/** 战斗中的按键处理 */
	public void onKey(int kc) {
		if (kc == 57)
			autoFight = !autoFight;
		switch (state) {
		case 2: // 指令菜单
			if (inputEnabled)
				switch (kc) {
				case -6:
				case -5:
				case 53:
					switch (menuIndex) {
					case 0:
						// 攻击
						loadSkill(basicAttackSkill(playerUnits[activeIndex]));
						// changeState zeroes menuIndex, so the target cursor must be set after it,
						// as the next line does.
						changeState((byte) 4);
						menuIndex = getNextTarget();
						break;
					case 1:
						// 技能
						changeState((byte) 10);
						screen.skillCursor = 0;
						break;
					case 2:
						// 物品
						screen.cursorIndex = 0;
						// Fills consumableSlots before the bag state draws it, so cursorIndex
						// refers to the new list.
						screen.collectUsableItems();
						changeState((byte) 7);
						break;
					case 3:
						// 购买道具
						screen.setItemShopStock(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
								13, 14, 15, 16 });
						screen.cursorIndex = 0;
						MainCanvas.pricePercent = 150;
						changeState((byte) 12);
						break;
					case 4:
						// 逃跑
						loadSkill(21);
						changeState((byte) 5);
						stepCounter = 0;
						escaped = false;
						break;
					}
					break;
				case -4:
				case 54:
					// The fifth entry, escape, can be reached only when escapeAllowed is set. Otherwise
					// the cursor stops at index 3.
					if (escapeAllowed)
						menuIndex = menuIndex == 4 ? 4 : menuIndex + 1;
					else
						menuIndex = menuIndex == 3 ? 3 : menuIndex + 1;
					break;
				case -3:
				case 52:
					// Moving left stops at the first command.
					menuIndex = menuIndex == 0 ? 0 : menuIndex - 1;
					break;
				}
			break;

		case 4:
			// 选定目标
			switch (kc) {
			case -11:
			case -7:
				// 取消
				changeState(previousState);
				break;
			case -6:
			case -5:
			case 53:
				switch (previousState) {
				case 7:
					// The bag item is used up here, before the use sequence in state 9 plays.
					if (canSelectAt(targetMode, menuIndex)) {
						// 选定物品的目标
						selectedTarget = (byte) menuIndex;
						selectTargets(targetMode);
						stepCounter = 0;
						game.consumeBagItem(screen.consumableSlots[screen.cursorIndex], 1, (byte) 0, false);
						changeState((byte) 9);
					} else
						MainCanvas.showPopup(new String[] { "目标不符合" });
					break;
				case 2:
				case 10:
					// 选定行动目标
					if (canSelectAt(targetMode, menuIndex)) {
						selectedTarget = (byte) menuIndex;
						selectTargets(targetMode);
						// prepareTargets rolls hit and crit and fills each target's results before
						// the animation starts; the skill cost is charged on this manual path
						// only.
						prepareTargets(playerUnits[activeIndex]);
						changeState((byte) 5);
						stepCounter = 0;
						game.applySkillCost(playerUnits[activeIndex], currentSkill);
					} else
						MainCanvas.showPopup(new String[] { "目标不符合" });
					break;
				default:
					break;
				}
				break;
			case -2:
			case 56:
				// Tries the next slot, then the one after, so the cursor can step over a fallen
				// unit: with three enemies and the middle one down, index 0 goes to 2. canTargetAt
				// is false for group modes, so the cursor stays put there.
				if (canTargetAt(targetMode, menuIndex + 1))
					menuIndex++;
				else if (canTargetAt(targetMode, menuIndex + 2))
					menuIndex += 2;
				break;
			case -1:
			case 50:
				if (canTargetAt(targetMode, menuIndex - 1))
					menuIndex--;
				else if (canTargetAt(targetMode, menuIndex - 2))
					menuIndex -= 2;
				break;
			}
			break;
		case 7:
			// 背包
			switch (kc) {
			case -11:
			case -7:
				changeState((byte) 2);
				break;
			case -6:
			case -5:
			case 53:
				// skillEnabled is set while the bag is drawn and is false on an empty slot.
				if (screen.skillEnabled) {
					// Column 2 of the bag slot is the item-table index that loadAction reads; the
					// item's kind becomes the target mode.
					loadAction(GameScreen.bagSlots[screen.consumableSlots[screen.cursorIndex]][2]);
					changeState((byte) 4);
				}
				break;
			case -4:
			case 54:
				// Cursor moves are clamped to 0..slotLimit-1; up and down jump by pageSize and do
				// nothing if the jump would leave that range.
				screen.cursorIndex = (byte) (screen.cursorIndex + 1 < GameScreen.slotLimit ? screen.cursorIndex + 1 : screen.cursorIndex);
				break;
			case -3:
			case 52:
				screen.cursorIndex = (byte) (screen.cursorIndex - 1 >= 0 ? screen.cursorIndex - 1 : screen.cursorIndex);
				break;
			case -2:
			case 56:
				screen.cursorIndex = (byte) (screen.cursorIndex + screen.pageSize < GameScreen.slotLimit ? screen.cursorIndex + screen.pageSize : screen.cursorIndex);
				break;
			case -1:
			case 50:
				screen.cursorIndex = (byte) (screen.cursorIndex - screen.pageSize >= 0 ? screen.cursorIndex - screen.pageSize : screen.cursorIndex);
				break;
			}
			break;

		case 10:
			// 技能菜单
			switch (kc) {
			case -11:
			case -7:
				changeState((byte) 2);
				break;
			case -6:
			case -5:
			case 53:
				// skillIds can be null for a unit with no skills; confirm then does nothing.
				if (playerUnits[activeIndex].skillIds != null && screen.skillEnabled) {
					loadSkill(playerUnits[activeIndex].skillIds[screen.skillCursor]);
					changeState((byte) 4);
					menuIndex = getNextTarget();
				}
				break;
			case -2:
			case 56:
				// Skill cursor is clamped to 0..skillCount-1.
				screen.skillCursor = (byte) (screen.skillCursor == screen.skillCount - 1 ? screen.skillCount - 1 : screen.skillCursor + 1);
				break;
			case -1:
			case 50:
				screen.skillCursor = (byte) (screen.skillCursor == 0 ? 0 : screen.skillCursor - 1);
				break;
			}
			break;

		case 11: // 战斗结束画面
			// A key advances the victory phase held in menuIndex once the current page has run
			// three steps. Trace: 0 rewards, 1 first level-up page, 2 the next; a page with
			// nothing to show jumps to 50 for skills, and again to 100, which leaves the fight.
			if (stepCounter >= 3) {
				menuIndex++;
				stepCounter = 0;
				animFrame = 0;
			}
			break;

		case 12:
			// 商店
			switch (kc) {
			case -11:
			case -7:
				changeState((byte) 2);
				break;
			case -6:
			case -5:
			case 53:
				// An entry whose first column is 0 is empty and cannot be bought.
				if (screen.potionEntries[screen.cursorIndex][0] != 0) {
					screen.shopQuantity = 1;
					changeState((byte) 13);
				}
				break;
			case -4:
			case 54:
				screen.cursorIndex = (byte) (screen.cursorIndex + 1 < GameScreen.slotLimit ? screen.cursorIndex + 1 : screen.cursorIndex);
				break;
			case -3:
			case 52:
				screen.cursorIndex = (byte) (screen.cursorIndex - 1 >= 0 ? screen.cursorIndex - 1 : screen.cursorIndex);
				break;
			case -2:
			case 56:
				screen.cursorIndex = (byte) (screen.cursorIndex + screen.pageSize < GameScreen.slotLimit ? screen.cursorIndex + screen.pageSize : screen.cursorIndex);
				break;
			case -1:
			case 50:
				screen.cursorIndex = (byte) (screen.cursorIndex - screen.pageSize >= 0 ? screen.cursorIndex - screen.pageSize : screen.cursorIndex);
				break;
			}
			break;

		case 13:
			// 购买确认
			switch (kc) {
			case -7:
				changeState((byte) 12);
				break;
			case -6:
			case -5:
			case 53:
				switch (screen.confirmChoice) {
				case 0:
					// Confirm only sets screen.actionConfirmed; choice 1 backs out to the shop
					// list.
					screen.actionConfirmed = true;
					break;
				case 1:
					changeState((byte) 12);
					break;
				}
				break;
			case -4:
			case -3:
			case 52:
			case 54:
				// Left and right both toggle between the two choices.
				screen.confirmChoice = (byte) (screen.confirmChoice == 0 ? 1 : 0);
				break;
			case -2:
			case 56:
				// Quantity wraps within 1..9: down from 1 gives 9, up from 9 gives 1.
				screen.shopQuantity = (byte) (screen.shopQuantity == 1 ? 9 : screen.shopQuantity - 1);
				break;
			case -1:
			case 50:
				screen.shopQuantity = (byte) (screen.shopQuantity == 9 ? 1 : screen.shopQuantity + 1);
				break;
			}
			break;
		}
	}

	/**
	 * Maps a unit's typeId to its basic attack skill; type 0 uses skill 46 while specialAllowed is
	 * set, and any other type falls back to skill 0.
	 */
	private byte basicAttackSkill(BattleUnit u) {
		switch (u.typeId) {
		case 0:
			return (byte) (GameScreen.specialAllowed ? 46 : 0);
		case 1:
			return (byte) 5;
		case 2:
			return (byte) 9;
		case 3:
			return (byte) 13;
		}
		return 0;
	}

	/**
	 * Order per tick: story script, game update, unit animations, then the state logic unless
	 * battleOver is set.
	 */
	public void update() {
		if (state >= 0)
			playStoryEvent();
		game.updateGame();
		for (int i = 0; i < playerUnits.length; i++)
			playerUnits[i].playAnimation();
		for (int i = 0; i < enemyUnits.length; i++)
			enemyUnits[i].playAnimation();
		if (battleOver)
			return;
		switch (state) {
		case 0:
			// Intro: menuIndex counts ticks until maxRounds, then the first actor is chosen.
			if (++menuIndex >= maxRounds)
				changeState((byte) 1);
			break;
		case 1: // 新的出手
			// A wipe on either side ends the round loop. Otherwise allActed is called exactly
			// once, since it also raises turnCount, then the fastest unit yet to act gets its
			// status tick in state 6.
			if (allPlayersDead() || allEnemiesDead()) {
				if (allPlayersDead() && !allowRetreat)
					MainCanvas.openShopItem(2);
				else
					changeState((byte) 11);
				stepCounter = 0;
			} else {
				if (allActed())
					resetReady();
				activeIndex = pickNextActor();
				changeState((byte) 6);
				stepCounter = 0;
			}
			stepCounter = 0;
			break;
		case 2:
			if (autoFight)
				attackRandomEnemy();
			break;
		case 3:
			// 敌方行动
			enemyAction();
			break;
		case 5:
			// 执行行动
			runActionPhase(activeIndex < 10 ? playerUnits[activeIndex] : enemyUnits[activeIndex - 10]);
			break;
		case 6:
			runStatusTick(activeIndex < 10 ? playerUnits[activeIndex] : enemyUnits[activeIndex - 10]);
			break;
		case 9:
			// 战斗中使用物品
			runItemSequence(playerUnits[activeIndex]);
			break;
		}
	}

	/**
	 * Same path as a manual attack, but with a random living enemy as target and no applySkillCost
	 * call.
	 */
	private void attackRandomEnemy() {
		loadSkill(basicAttackSkill(playerUnits[activeIndex]));
		selectedTarget = pickRandomEnemy();
		selectTargets(targetMode);
		prepareTargets(playerUnits[activeIndex]);
		changeState((byte) 5);
		stepCounter = 0;
	}

	boolean noPlayersAlive() {
		for (int i = 0; i < playerUnits.length; i++)
			if (playerUnits[i].hp > 0)
				return false;
		return true;
	}

	/** 战斗失败且不允许撤退：游戏结束 */
	boolean isDefeated() {
		// A lost fight that allowRetreat permits goes back to the map; only the others end the
		// game.
		return noPlayersAlive() && !allowRetreat;
	}

	void resetStatus(BattleUnit u) {
		// Eight status slots of two shorts each. [n][0] is a turn count that the turn code
		// decrements, and [n][1] is the magnitude. Slot 2 is poison (percent of maxHp per turn), 3
		// is sleep, 4 is stun, 5 adds attack percent, and 6 is added to stunTurns.
		u.statuses = new short[8][2];
	}

	/** 战斗结束奖励界面 */
	private void checkBattleEnd() {
		// Runs from draw every frame of state 11, so statuses are cleared on each of those frames.
		for (int i = 0; i < enemyUnits.length; i++)
			resetStatus(enemyUnits[i]);
		for (int i = 0; i < playerUnits.length; i++)
			resetStatus(playerUnits[i]);
		if (allPlayersDead()) {
			// 失败信息
			screen.drawMessage("战斗失败！");
			// 显示若干帧后结束战斗
			if (++menuIndex >= maxRounds) {
				menuIndex = 0;
				if (noPlayersAlive())
					result = 0;
				else
					result = 2;
				MainCanvas.setScene((byte) 15);
			}
		} else {
			screen.drawMessage("战斗胜利！");
			// menuIndex selects the victory page: 0 rewards, 1 to 49 level-ups, 50 and up new
			// skills.
			if (menuIndex == 0)
				grantRewards();
			else if (menuIndex >= 1 && menuIndex < 50)
				levelUpStep();
			else if (menuIndex >= 50)
				learnSkillStep();
		}
		// Both branches leave through here once a phase reaches 100, setting result 1.
		if (menuIndex >= 100) {
			stepCounter = 0;
			result = 1;
			MainCanvas.setScene((byte) 15);
		}
	}

	/**
	 * Draws a 168-pixel-wide box, 4 pixels plus 20 per line high, centred on screen. It slides in
	 * by an offset chosen by stepCounter: on a 240-wide screen x is 36 and the offsets are 102,
	 * 51, 25 and 0, so it settles from the fourth step on.
	 */
	private void drawMessageBox() {
		if (messages == null)
			return;
		int count = messages.length;
		int h = 4 + count * 20;
		short x = (short) ((MapScreen.screenWidth - 168) / 2);
		short y = (short) ((MapScreen.screenHeight - h) / 2);
		// 消息框从右侧滑入时的偏移
		int[] offsets = { (MapScreen.screenWidth - x) / 2, (MapScreen.screenWidth - x) / 4, (MapScreen.screenWidth - x) / 8, 0 };
		screen.drawPanel((short) 200, screen.panelSprites, MapScreen.cameraX + x + offsets[Math.min(stepCounter, offsets.length - 1)], MapScreen.cameraY + y, 168, h, 15062383, 9999, false);
		for (int i = 0; i < count; i++)
			Painter.queueText((byte) 4, messages[i], MapScreen.cameraX + x + 84 + offsets[Math.min(stepCounter, offsets.length - 1)], MapScreen.cameraY + y + 12 + i * 20, 33,
					0, 9999);
		// animFrame stops at the last slide position; onKey resets it for each new page.
		if (++animFrame >= offsets.length)
			animFrame = offsets.length - 1;
	}

	/**
	 * Step 0 looks for the first player whose exp covers expToNext and who is below rankCap,
	 * levels them once, recalculates stats and refills HP and MP, with no check on HP, so a fallen
	 * member also comes back full. One unit per page, so a unit with exp for several levels levels
	 * again on later pages.
	 */
	private void levelUpStep() {
		if (stepCounter == 0) {
			messages = null;
			for (int i = 0; i < playerUnits.length; i++)
				if (playerUnits[i].exp >= playerUnits[i].expToNext && playerUnits[i].level < BattleUnit.rankCap) {
					playerUnits[i].exp -= playerUnits[i].expToNext;
					playerUnits[i].level = (byte) (playerUnits[i].level + 1);
					playerUnits[i].level = (byte) Math.min(playerUnits[i].level, BattleUnit.rankCap);
					playerUnits[i].recalcStats();
					playerUnits[i].hp = playerUnits[i].maxHp;
					playerUnits[i].mp = playerUnits[i].maxMp;
					messages = new String[] { playerUnits[i].name + "升到" + playerUnits[i].level + "级" };
					break;
				}
		} else {
			// With nothing to show, the next step moves the phase to 50 (skills) and restarts the
			// step count.
			if (messages == null) {
				menuIndex = 50;
				stepCounter = 0;
				return;
			}
			drawMessageBox();
		}
		stepCounter++;
	}

	/**
	 * Same paging as levelUpStep: one learned skill per page, and when nothing is left the phase
	 * jumps to 100, which ends the fight.
	 */
	private void learnSkillStep() {
		if (stepCounter == 0) {
			messages = null;
			for (int i = 0; i < playerUnits.length; i++)
				// 学习技能
				if (skillIndexFor(playerUnits[i]) != -1) {
					// 让player[i]学会这个技能
					byte skid = skillIndexFor(playerUnits[i]);
					GameScreen.learnSkill(playerUnits[i], skid);
					messages = new String[] { playerUnits[i].name + "学会" + GameScreen.skills[skid].name };
					break;
				}
		} else {
			if (messages == null) {
				menuIndex = 100;
				stepCounter = 0;
				return;
			}
			drawMessageBox();
		}
		stepCounter++;
	}

	/** 获得金币/经验/分数 */
	private void grantRewards() {
		expMultiplier = (byte) (PayPrompt.hasRemaining(MainCanvas.shop.indexOfType(0)) ? 1 : 3);
		goldMultiplier = (byte) (PayPrompt.hasRemaining(MainCanvas.shop.indexOfType(1)) ? 1 : 3);
		if (stepCounter == 0) {
			GameScreen.gold += totalGold() * goldMultiplier;
			for (int i = 0; i < playerUnits.length; i++)
				if (playerUnits[i].hp > 0)
					playerUnits[i].exp += totalGainedExp() * expMultiplier;
			messages = new String[] { "战斗胜利", "获得历练" + totalGainedExp() * expMultiplier + "点", "获得金钱" + totalGold() * goldMultiplier + "两" };
			// Score grows only while the type-20 entry has remaining and the first fighter has
			// reached rankCap.
			if (PayPrompt.hasRemaining(MainCanvas.shop.indexOfType(20)))
				if (GameScreen.fighters[0].level >= BattleUnit.rankCap)
					totalScore += totalGainedExp() * expMultiplier;
		} else
			drawMessageBox();
		stepCounter++;
	}

	/**
	 * Returns the first skill the unit has reached the level for and canLearnSkill allows, or -1;
	 * type 0 checks skill 1 (level 3) before skill 4 (level 20), so one skill comes per call.
	 */
	byte skillIndexFor(BattleUnit u) {
		switch (u.typeId) {
		case 0:
			if (u.level >= 3 && GameScreen.canLearnSkill(u, 1))
				return (byte) 1;
			if (u.level >= 20 && GameScreen.canLearnSkill(u, 4))
				return (byte) 4;
			break;
		case 1:
			if (u.level >= 11 && GameScreen.canLearnSkill(u, 8))
				return (byte) 8;
			break;
		case 2:
			if (u.level >= 19 && GameScreen.canLearnSkill(u, 12))
				return (byte) 12;
			break;
		case 3:
			if (u.level >= 21 && GameScreen.canLearnSkill(u, 17))
				return (byte) 17;
			break;
		}
		return -1;
	}

	/**
	 * Skill list and character body are drawn 32 right and 58 down from the given corner.
	 */
	private void drawSkillMenu(BattleUnit u, int x, int y, int layer) {
		int sbx = 32;
		int sby = 58;
		screen.drawCharSkills(x + sbx, y + sby, layer);
		screen.drawCharacterBody(u, x + sbx, y + sby, layer, true);
	}

	/** 背包界面 */
	private void drawBagMenu(int x, int y, int layer) {
		int sbx = 32;
		int sby = 58;
		screen.drawBagGrid(x + sbx, y + sby, screen.consumableEntries, layer);
		screen.drawSlotArrows(y + sby + 3, 1, layer);
		// This flag is what the bag's confirm key checks before using the slot.
		screen.skillEnabled = screen.consumableEntries[screen.cursorIndex][0] != 0;
	}

	/**
	 * Three phases keyed on stepCounter. Steps 0 to 14 play poison, or jump to 15 if there is
	 * none: the effect at step 1, damage at step 4. Steps 15 to 21 show stun or sleep, or jump to
	 * 22. At 22 a stunned or sleeping unit spends one count and loses the turn; otherwise the
	 * counters of slots 6 and 5 tick down and the unit gets its action state.
	 */
	private void runStatusTick(BattleUnit active) {
		if (stepCounter < 15) {
			if (active.statuses[2][0] == 0)
				stepCounter = 15;
			else {
				// 中毒步骤
				screen.drawMessage(active.name + "毒发");
				if (stepCounter == 1)
					// 中毒动画
					EffectQueue.queueEffect(active.posX, active.posY, 21, 0, active.posY + 31);
				if (stepCounter == 4)
					applyPoisonDamage(active);
			}
		}
		if (stepCounter >= 15) {
			if (active.statuses[4][0] > 0)
				screen.drawMessage(active.name + "昏迷中");
			else if (active.statuses[3][0] > 0)
				screen.drawMessage(active.name + "睡眠中");
			else
				stepCounter = 22;
		}
		// 结束回合前的处理
		if (stepCounter >= 22) {
			// Stun is checked before sleep, so a unit with both spends only a stun count that
			// turn. With statuses[4][0] at 2 the unit skips its next two turns.
			if (active.statuses[4][0] > 0) {
				// 昏迷 结束回合
				active.statuses[4][0]--;
				resetStatusArrays(active);
				endTurn(active);
				return;
			} else if (active.statuses[3][0] > 0) {
				// 睡眠: 结束回合
				active.statuses[3][0]--;
				resetStatusArrays(active);
				endTurn(active);
				return;
			} else {
				if (active.statuses[6][0] > 0)
					active.statuses[6][0]--;
				if (active.statuses[5][0] > 0)
					active.statuses[5][0]--;
				resetStatusArrays(active);
				// Mirrored units are enemies and go to AI state 3; players get the command menu.
				changeState(active.mirrored ? (byte) 3 : (byte) 2);
				stepCounter = 0;
			}
		}
		stepCounter++;
	}

	/** 只保留当前持续中的状态 */
	void resetStatusArrays(BattleUnit u) {
		for (int i = 0; i < u.statuses.length; i++)
			if (u.statuses[i][0] == 0)
				u.statuses[i] = new short[2];
	}

	/** 敌人自动进行攻击 */
	private void enemyAction() {
		byte index = (byte) (activeIndex - 10);
		useSkill(enemyUnits[index]);
		selectTargets(targetMode);
		prepareTargets(enemyUnits[index]);
		stepCounter = 0;
		changeState((byte) 5);
	}

	/**
	 * The unit's rank selects the AI style; an index past the skill list is logged and replaced by
	 * 0.
	 */
	private void useSkill(BattleUnit u) {
		byte sk = pickSkillType(u.rank, u);
		if (sk > u.skillIds.length - 1) {
			System.out.println(u.name + " skillType: " + sk + "   出错！！！");
			sk = 0;
		}
		loadSkill(u.skillIds[sk]);
		selectedTarget = pickTarget(this.targetMode);
	}

	/** 敌人的AI：按出招方式选择技能序号 */
	byte pickSkillType(int style, BattleUnit u) {
		switch (style) {
		case 0:
			return (byte) (Painter.chance(40) ? 0 : game.randomUpTo(u.skillIds.length - 1));
		case 1:
			return (byte) (turnCount % 5 == 1 ? 1 : 0);
		case 2:
			return (byte) (turnCount % 99 == 0 ? 5 : 0);
		case 3:
			return (byte) (turnCount % 5 == 1 ? 1 : 0);
		case 4:
			return (byte) (turnCount % 99 == 1 ? 2 : Painter.chance(40) ? 0 : 1);
		case 5:
			return (byte) (turnCount % 5 == 2 ? 2 : Painter.chance(40) ? 0 : 1);
		case 6:
			return (byte) (turnCount % 5 == 2 ? 3 : Painter.chance(40) ? 0 : game.randomRange(1,
					2));
		case 7: {
			int period = 10;
			if (turnCount % period == 2)
				return (byte) 1;
			if (turnCount % period == 9)
				return (byte) 2;
			return (byte) 0;
		}
		case 8: {
			int period = 5;
			if (turnCount % period == 3)
				return (byte) 1;
			if (turnCount % period == 2)
				return (byte) 2;
			return (byte) 0;
		}
		case 9: {
			int period = 5;
			if (turnCount % period == 1)
				return (byte) 1;
			if (turnCount % period == 3)
				return (byte) 2;
			return (byte) 0;
		}
		case 10: {
			int period = 14;
			if (turnCount % period == 0)
				return (byte) 1;
			if (turnCount % period == 3)
				return (byte) 2;
			if (turnCount % period == 6)
				return (byte) 1;
			if (turnCount % period == 9)
				return (byte) 2;
			if (turnCount % period == 12)
				return (byte) 3;
			return (byte) 0;
		}
		case 11:
			return (byte) (turnCount % 5 == 1 ? 2 : Painter.chance(40) ? 0 : 1);
		default:
			return 0;
		}
	}

	/** 伤害计算 */
	private int computeDamage(int att, int def, int resist, int power, boolean crit) {
		return (att - def / 2) * power / 100 * (100 - resist) / 100 * (crit ? 2 : 1);
	}

	/**
	 * Heal is a percentage of the target's max HP: 400 with power 25 gives 100. prepareTargets
	 * clears isCrit for non-attacks, so the doubling does not occur on that path.
	 */
	private int computeHeal(int max, int power, boolean crit) {
		return max * power / 100 * (crit ? 2 : 1);
	}

	short attackPower(BattleUnit u) {
		// statuses[5][1] and confuseTurns add percentage points. Example: attack 80 with 20 and 10
		// gives 80*130/100=104.
		return (short) (u.attack * (100 + u.statuses[5][1] + u.confuseTurns) / 100);
	}

	/**
	 * silenceTurns adds percentage points to magic attack: 60 with 25 gives 75.
	 */
	short magicPower(BattleUnit u) {
		return (short) (u.magicAttack * (100 + u.silenceTurns) / 100);
	}

	/**
	 * Fills one result per hit of the skill. Type 0 is a flat value, 1 and 2 physical damage with
	 * stunTurns plus statuses[6][1] as resist, 3 magic damage with sleepTurns as resist, 4 a heal,
	 * others 0. A missed target gets 0, or 1 for damage types with nonzero power, but dealDamage
	 * skips missed targets anyway.
	 */
	private void applyEffect(BattleUnit user, BattleUnit target, Skill skill) {
		for (int i = 0; i < skill.powers.length; i++) {
			if (skill.effectType == 0)
				target.results[i] = (short) (target.canAct ? skill.powers[i] * (user.isCrit ? 2 : 1) : 0);
			else
				switch (skill.effectType) {
				case 1:
				case 2:
					target.results[i] = (short) Math.max(skill.powers[i] == 0 ? 0 : 1, target.canAct ? computeDamage(attackPower(user), target.defense, target.stunTurns + target.statuses[6][1], skill.powers[i],
							user.isCrit) : 0);
					break;
				case 3:
					// 魔法的有效程度
					target.results[i] = (short) Math.max(skill.powers[i] == 0 ? 0 : 1, target.canAct ? computeDamage(magicPower(user), target.magicDefense, target.sleepTurns, skill.powers[i], user.isCrit) : 0);
					break;
				case 4:
					// 恢复
					target.results[i] = (short) (target.canAct ? computeHeal(target.maxHp, skill.powers[i], user.isCrit) : 0);
					break;
				default:
					target.results[i] = 0;
					break;
				}
		}
	}

	/** 判定命中与暴击并计算效果数值 */
	private void prepareTargets(BattleUnit user) {
		for (int i = 0; i < targets.length; i++) {
			targets[i].results = new short[currentSkill.powers.length];
			if (currentSkill.effectType != 1) {
				// 非攻击类只要目标存活即可生效，复活类可作用于阵亡目标
				targets[i].canAct = targets[i].hp > 0 || targetMode == 5;
				// 非攻击类不会暴击
				user.isCrit = false;
			} else {
				// 攻击：未被闪避（或目标昏迷、睡眠）且目标存活才命中
				targets[i].canAct = (!Painter.chance((int) targets[i].courage) || targets[i].statuses[4][0] != 0 || targets[i].statuses[3][0] != 0) && targets[i].hp > 0;
				// Crit uses the user's loyalty as its chance and needs a hit. applyEffect reads it
				// at once, so doubling is decided per target, while the crit flash in dealDamage
				// later uses the flag left by the last target.
				user.isCrit = Painter.chance((int) user.loyalty) && targets[i].canAct;
			}
			applyEffect(user, targets[i], currentSkill);
		}
	}

	/** 对目标造成伤害 */
	private void dealDamage(BattleUnit target, int value, boolean isCrit) {
		if (!target.canAct)
			return;
		target.hp -= value;
		// 受到伤害时解除睡眠
		wakeIfHurt(target, value);
		// The crit flash and red curtain appear only for attack-type skills.
		if (isCrit && currentSkill.effectType == 1) {
			EffectQueue.queueEffect(target.posX, target.posY, 2, target.mirrored ? 0 : 1, target.posY + 31);
			game.drawCurtain(0xff0000, 250);
		}
		// Categories 4 and 5 draw their effect once in runActionPhase, so no per-target sprite is
		// queued for them here.
		if ((currentSkill.effectId != 0) && currentSkill.category != 4 && currentSkill.category != 5)
			EffectQueue.queueEffect(target.posX, target.posY, currentSkill.effectId, target.mirrored ? 0 : 1, target.posY + 31);
		if (target.hp <= 0) {
			// 阵亡
			target.hp = 0;
			// variant 4 is the knocked-away state; checking it keeps repeated hits on a fallen
			// unit from restarting the throw or showing more numbers.
			if (target.variant != 4) {
				// 只会播放一次击飞效果
				target.stance = 0;
				queueText(Math.abs(value), 0, target.posX, target.posY);
				// Throw target: a random value from 10 to 12 and a sideways value of up to 20 in
				// either direction.
				target.setTarget(game.randomRange(10, 12), game.randomUpTo(20) * (game.randomUpTo(1) == 0 ? -1 : 1));
				// 切换为击飞状态
				target.changeVariant((byte) 4);
			}
		} else {
			// 尚未阵亡
			target.changeVariant((byte) 2);
			queueText(Math.abs(value), 0, target.posX, target.posY);
		}
	}

	void gainRage(BattleUnit u, boolean canAct) {
		if (currentSkill.effectType != 1 || !canAct)
			return;
		// The attacker gains 5 rage per landed attack, or 8 with ranged, capped at 100.
		// Starting from at most 100, the sum stays within byte range.
		u.rage += 5 + (u.ranged ? 3 : 0);
		u.rage = (byte) Math.min(100, u.rage);
	}

	/**
	 * The struck unit gains 3 rage, or 5 if ranged, when it was hit by any skill outside category
	 * 4, heals included; capped at 100.
	 */
	void gainRageWhenHit(BattleUnit u) {
		if (!u.canAct || currentSkill.category == 4)
			return;
		u.rage += 3 + (u.ranged ? 2 : 0);
		u.rage = (byte) Math.min(100, u.rage);
	}

	/** 治疗步骤 */
	private void healUnit(BattleUnit target, int amount) {
		if (!target.canAct)
			return;
		target.hp += amount;
		target.hp = Math.min(target.hp, target.maxHp);
		queueText(Math.abs(amount), 1, target.posX, target.posY);
		game.applySkillEffect(currentSkill.cureCode, target);
	}

	/**
	 * acted makes pickNextActor skip this unit until resetReady. animTick returns to 0 so the next
	 * skill's hit frames count from the start, and turnEnded tells triggerConditionalEvent the
	 * scripted action is over.
	 */
	private void endTurn(BattleUnit actor) {
		turnEnded = true;
		actor.acted = true;
		changeState((byte) 1);
		animTick = 0;
		resetUnitFlags();
		stepCounter = 0;
	}

	/** 中毒扣血 */
	private void applyPoisonDamage(BattleUnit p) {
		short value = (short) Math.max(1, p.maxHp * p.statuses[2][1] / 100);
		p.hp -= value;
		queueText(value, 0, p.posX, p.posY);
		setUnitState(p, (byte) 2);
		wakeIfHurt(p, value);
		p.statuses[2][0]--;
		if (p.hp <= 0) {
			p.setTarget(game.randomRange(10, 12),
					game.randomUpTo(20) * (game.randomUpTo(1) == 0 ? -1 : 1));
			setUnitState(p, (byte) 4);
			p.hp = 0;
			endTurn(p);
		} else {
			setUnitState(p, (byte) 2);
		}
	}

	/** 受到伤害时解除睡眠 */
	private void wakeIfHurt(BattleUnit p, int value) {
		if (value != 0 && (p.statuses[3][0] != 0))
			p.statuses[3] = new short[2];
	}

	/**
	 * Called every tick in state 5. turnEnded is cleared first so callers can see whether endTurn
	 * ran during this call. Categories 0 to 2 apply hits while stepCounter is 0, and 3 to 5 while
	 * it is 1; from step 2 on this method advances the counter itself.
	 */
	private void runActionPhase(BattleUnit actor) {
		turnEnded = false;
		switch (currentSkill.category) {
		case 0:
			// 普通攻击
			if (stepCounter == 0) {
				// Melee approach stops 40 pixels in front of the first target, on the side given
				// by its facing.
				actor.setTarget(targets[0].posX + (targets[0].mirrored ? 40 : -40), targets[0].posY);
				setUnitState(actor, (byte) 5);
				// 被攻击者闪避
				if (currentSkill.effectType == 1 && !targets[0].canAct)
					setUnitState(targets[0], (byte) 7);
				// Each call is one animation tick; results land when the tick count matches a hit
				// frame.
				applyActionHits(actor);
				screen.drawMessage(currentSkill.name);
			} else if (stepCounter == 1)
				setUnitState(actor, (byte) 6);
			break;
		case 1:
			if (stepCounter == 0) {
				// Same as category 0, but the actor stops 70 pixels short.
				actor.setTarget(targets[0].posX + (targets[0].mirrored ? 70 : -70), targets[0].posY);
				setUnitState(actor, (byte) 8);
				applyActionHits(actor);
				screen.drawMessage(currentSkill.name);
			} else if (stepCounter == 1)
				setUnitState(actor, (byte) 6);
			break;
		case 2:
			if (stepCounter == 0) {
				// The actor moves to the horizontal screen centre at the middle row.
				actor.setTarget(MapScreen.screenWidth / 2, 170);
				setUnitState(actor, (byte) 9);
				applyActionHits(actor);
				screen.drawMessage(currentSkill.name);
			} else if (stepCounter == 1)
				setUnitState(actor, (byte) 6);
			break;
		case 3:
			if (stepCounter == 0) {
				setUnitState(actor, (byte) 12);
				screen.drawMessage(currentSkill.name);
			} else if (stepCounter == 1) {
				setUnitState(actor, (byte) 0);
				if (currentSkill.effectId != 0)
					game.drawUnitSprites(currentSkill.effectId, targets, actor.mirrored ? 1 : 0);
				applyActionHits(actor);
				screen.drawMessage(currentSkill.name);
			} else if (stepCounter == 3) {
				if (actor.mirrored)
					setUnitState(actor, (byte) 6);
			}
			break;
		case 4:
		case 5:
			if (stepCounter == 0) {
				setUnitState(actor, (byte) 12);
				screen.drawMessage(currentSkill.name);
			} else if (stepCounter == 1) {
				setUnitState(actor, (byte) 1);
				if (currentSkill.effectId != 0) {
					// Category 4 draws its effect over the targets, category 5 over the whole
					// stage.
					if (currentSkill.category == 4)
						game.drawUnitSprites(currentSkill.effectId, targets, actor.mirrored ? 1 : 0);
					else
						game.drawStageKind(currentSkill.effectId, actor.mirrored ? 1 : 0);
				}
				applyActionHits(actor);
				screen.drawMessage(currentSkill.name);
			} else if (stepCounter >= 2) {
				if (actor.mirrored) {
					if (stepCounter == 3)
						setUnitState(actor, (byte) 6);
				} else
					setUnitState(actor, (byte) 0);
			}
			break;
		case 6:
			// 逃跑指令
			if (stepCounter == 0) {
				setUnitState(actor, (byte) 7);
				screen.drawMessage(currentSkill.name);
				// 判定逃走成败
				if (actor.frame == 1)
					escaped = Painter.chance((int) actor.escapeChance);
				if (actor.frame >= 9)
					if (escaped) {
						actor.changeVariant((byte) 0);
						MainCanvas.setScene((byte) 15);
					} else {
						if (actor.frame == 9)
							MainCanvas.showPopup(new String[] { "逃跑失败！" });
						// 逃跑动作播放完毕后回到原位
						if (actor.frame >= actor.frames.length - 1) {
							actor.changeVariant((byte) 0);
							actor.posX = actor.homeX;
							actor.posY = actor.homeY;
							// Jumping to 3 skips step 2, so no status or cure is applied after a
							// failed escape; the tail then counts to 8 and ends the turn.
							stepCounter = 3;
						}
					}
			}
			break;
		}
		// Step 2 applies statuses to the targets and cureCode to the first target; steps 2 to 7
		// let the effects play, and step 8 ends the turn unless a counter replays the action.
		if (stepCounter >= 2) {
			// 附加状态
			if (stepCounter == 2) {
				applyBuffs(targets);
				game.applySkillEffect(currentSkill.cureCode, targets[0]);
			}
			stepCounter++;
		}
		if (stepCounter >= 8 && !tryCounterAttack(actor))
			endTurn(actor);
	}

	/** 反击判定 */
	boolean tryCounterAttack(BattleUnit active) {
		if (currentSkill.effectType != 1)
			return false;
		// A counter needs an attack-type skill, the actor's hasted flag, and a first target
		// that survived and was hit, then a 30 percent roll. On success the actor's skill is
		// rolled again against the same targets and the action replays from step 0.
		if (active.hasted && targets[0].hp > 0)
			if (targets[0].canAct)
				if (Painter.chance(30)) {
					prepareTargets(active);
					stepCounter = 0;
					animTick = 0;
					// Value 1 with type 2 queues the counter label image; queueText drops value 0,
					// so the 1 only keeps it in the list.
					queueText(1, 2, active.posX, active.posY);
					return true;
				}
		return false;
	}

	/** 到达命中帧时对全部目标结算效果 */
	private void applyActionHits(BattleUnit user) {
		for (int i = 0; i < currentSkill.hitFrames.length; i++) {
			if (animTick == currentSkill.hitFrames[i])
				// 对全体目标（1个或多个）分别进行作用
				for (int j = 0; j < targets.length; j++) {
					if (currentSkill.effectType == 4)
						healUnit(targets[j], targets[j].results[i]);
					else
						dealDamage(targets[j], targets[j].results[i], user.isCrit);
					if (i == 0) {
						gainRage(user, targets[j].canAct);
						gainRageWhenHit(targets[j]);
					}
				}
		}
		animTick++;
	}

	/** 设置目标的状态值 */
	private void applyBuffs(BattleUnit[] targets) {
		for (int j = 0; j < targets.length; j++) {
			if (!canApplySkill(targets[j], currentSkill))
				return;
			// [0] gets statusTurns and [1] gets statusAmount. The tick code counts [0] down each
			// turn and reads [1] as the magnitude.
			targets[j].statuses[currentSkill.statusType][0] = (short) currentSkill.statusTurns;
			targets[j].statuses[currentSkill.statusType][1] = currentSkill.statusAmount;
		}
	}

	/**
	 * Needs a status type, a hit, a statusChance roll and a living target. An existing effect is
	 * only replaced when its slot is empty or its magnitude is no larger: poison at 10 percent
	 * refuses a new 8 but accepts another 10, which also resets its turns.
	 */
	private boolean canApplySkill(BattleUnit target, Skill skill) {
		if (skill.statusType != 0 && target.canAct && Painter.chance((int) currentSkill.statusChance))
			if ((target.statuses[currentSkill.statusType][0] == 0) || (target.statuses[currentSkill.statusType][1] <= currentSkill.statusAmount))
				if (target.hp > 0)
					switch (skill.statusType) {
					// Slot 2 is blocked by blocking, slot 3 by disarmed and slot 4 by guarded.
					// Other slots have no immunity.
					case 2:
						return !target.blocking;
					case 3:
						return !target.disarmed;
					case 4:
						return !target.guarded;
					default:
						return true;
					}
		return false;
	}

	/** 战斗中使用物品：依次恢复生命、MP、怒气 */
	private void runItemSequence(BattleUnit p) {
		if (stepCounter == 0)
			setUnitState(p, (byte) 12);
		if (stepCounter == 9) {
			setUnitState(p, (byte) 0);
			// 给目标头顶添加效果
			for (int i = 0; i < targets.length; i++)
				EffectQueue.queueEffect(targets[i].posX, targets[i].posY, 13, 0, targets[i].posY + 31);
		}
		if (stepCounter >= 14)
			for (int i = 0; i < targets.length; i++) {
				// 生命恢复
				if (stepCounter == 14) {
					// extraParam is passed as the third argument of scaleWithBonus alongside the
					// target's maxHp.
					short increase = (short) game.scaleWithBonus(currentAction.hpGain, targets[i].maxHp, currentAction.extraParam);
					if (increase != 0) {
						queueText(increase, 1, targets[i].posX, targets[i].posY);
						targets[i].hp += increase;
						targets[i].hp = Math.min(targets[i].hp, targets[i].maxHp);
					} else {
						// 没有生命恢复，直接跳到MP恢复
						stepCounter = 17;
					}
				}
				// MP恢复
				if (stepCounter == 18) {
					short increase = (short) game.scaleWithBonus(currentAction.mpGain, targets[i].maxMp, currentAction.mpCap);
					if (increase != 0) {
						queueText(increase, 1, targets[i].posX, targets[i].posY);
						targets[i].mp += increase;
						targets[i].mp = Math.min(targets[i].mp, targets[i].maxMp);
					} else {
						// 没有MP恢复，直接跳到怒气恢复
						stepCounter = 21;
					}
				}
				// 怒气恢复
				if (stepCounter == 22) {
					// Rage is scaled against a maximum of 100 and capped at 100 after adding.
					short increase = (short) game.scaleWithBonus(currentAction.energyAmount, 100, currentAction.rageGain);
					if (increase != 0) {
						queueText(increase, 1, targets[i].posX, targets[i].posY);
						targets[i].rage = (byte) Math.min(targets[i].rage + increase, 100);
					} else {
						// 没有怒气恢复，直接跳到结束
						stepCounter = 25;
					}
				}
			}
		stepCounter++;
		// 结束使用物品
		if (stepCounter >= 26) {
			game.applySkillEffect(currentAction.statusEffect, targets[0]);
			endTurn(p);
		}
	}

	/** 设置单位的状态ID */
	private void setUnitState(BattleUnit u, byte st) {
		// changeVariant is called only on a change, so per-frame calls with the same state leave the
		// unit alone.
		if (u.variant != st)
			u.changeVariant(st);
	}

	/** 显示伤害数值 */
	private void drawBattleTexts() {
		for (int i = 0; i < pendingTexts.size(); i++) {
			int[] vt = (int[]) pendingTexts.elementAt(i);
			// 模式[2]反击：显示反击两个字的图片
			int index = 0, width = 13, height = 17;
			switch (vt[1]) {
			case 0:
				index = 17;
				width = 13;
				height = 17;
				break;
			case 1:
				index = 18;
				width = 13;
				height = 17;
				break;
			case 2:
				index = 133;
				width = 36;
				height = 18;
				break;
			}
			if (vt[1] != 2) {
				byte numCount = (byte) Painter.glyphCount(vt[0]);
				Painter.queueNumber(
						vt[0],
						index,
						vt[2] - (width * numCount + (numCount - 1)) / 2 + offsets[0][vt[4]],
						vt[3] + offsets[1][vt[4]],
						width, height, 1,
						3, vt[3] + 31);
			} else {
				Painter.queueImage(index, vt[2] - width / 2, vt[3] + offsets[1][vt[4]], 36,
						(byte) 0, vt[3] + 31);
			}
			if (++vt[4] >= offsets[0].length) {
				pendingTexts.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Zero values, such as misses or empty heals, show nothing.
	 */
	private void queueText(int value, int type, int x, int y) {
		// 模式：0.普通掉血 1.恢复加血 2.反击文字
		if (value == 0)
			return;
		pendingTexts.addElement(new int[] { value, type, x, y, 0 });
	}

	/**
	 * Every transition zeroes menuIndex and re-enables menu input; callers that need a cursor
	 * position set it afterwards.
	 */
	public void changeState(byte s) {
		menuIndex = 0;
		previousState = state;
		state = s;
		inputEnabled = true;
	}

	private void drawHud() {
		// viewport.battleBgId selects the background sprite through battleBackgrounds. Background 2 adds two
		// animated 14-pixel strips of 3 frames each, one frame apart.
		short col = battleBackgrounds[GameScreen.viewport.battleBgId];
		drawHudBox(col);
		// The bottom frame is drawn twice, the second copy at the horizontal centre with flag 1.
		Painter.queueImage(15, MapScreen.cameraX, MapScreen.cameraY + MapScreen.screenHeight, 36, (byte) 0, 620);
		Painter.queueImage(15, MapScreen.cameraX + MapScreen.screenWidth / 2, MapScreen.cameraY + MapScreen.screenHeight, 36, (byte) 1, 620);
		if (battleOver)
			return;
		// The auto label blinks: shown for 3 frames out of every 6.
		if (autoFight && MainCanvas.frameCounter % 6 < 3)
			Painter.queueOutlinedText((byte) 4, "自动", MapScreen.cameraX + 240 - 15, MapScreen.cameraY + 17, 33, 0, 16711680, 9999);
		Painter.queueImage(11, MapScreen.cameraX + 3, MapScreen.cameraY + MapScreen.screenHeight - 2, 36, (byte) 0, 620);
		Painter.queueImage(11, MapScreen.cameraX + 215, MapScreen.cameraY + MapScreen.screenHeight - 2, 36, (byte) 1, 620);
		// Character cards share the strip 66 pixels above the bottom that the command menu uses.
		drawPlayerRow(MapScreen.cameraX, MapScreen.cameraY + MapScreen.screenHeight - 66);
	}

	/** 战斗背景 */
	private void drawHudBox(short col) {
		Painter.queueImage(col, MapScreen.cameraX, MapScreen.cameraY, 20, (byte) 0, 2);
		game.drawCurtain(0, 1);
		if (col == 2) {
			Painter.queueImageRegion(3, MapScreen.cameraX + 14, MapScreen.cameraY + 66, 14 * (MainCanvas.frameCounter % 3), 0, 14,
					22, 36, (byte) 0, 2);
			Painter.queueImageRegion(3, MapScreen.cameraX + 156, MapScreen.cameraY + 85, 14 * ((MainCanvas.frameCounter + 1) % 3), 0,
					14, 22, 36, (byte) 0, 2);
		}
	}

	/**
	 * Draw order: HUD, floating numbers, enemies, players, then the state overlay. The floating
	 * numbers and the end-of-battle pages advance inside draw, so their timing follows draw calls
	 * rather than update.
	 */
	public void draw() {
		drawHud();
		drawBattleTexts();
		for (int i = 0; i < enemyUnits.length; i++)
			enemyUnits[i].draw();
		for (int i = 0; i < playerUnits.length; i++)
			playerUnits[i].draw();
		if (battleOver)
			game.drawCurtain(0, 1);
		switch (state) {
		case 0:
			showBattleStart();
			break;
		case 2:
			showPlayerTurn();
			break;
		case 4:
			switch (previousState) {
			case 2:
			case 7:
			case 10:
				drawTargetNames(targetMode);
			}
			break;
		case 7:
			drawBagMenu(MapScreen.cameraX, MapScreen.cameraY, 800);
			break;
		case 10:
			drawSkillMenu(playerUnits[activeIndex], MapScreen.cameraX, MapScreen.cameraY, 800);
			break;
		case 11:
			checkBattleEnd();
			break;
		case 12:
			screen.drawShopGrid(MapScreen.cameraX, MapScreen.cameraY, screen.potionEntries, 800);
			break;
		case 13:
			screen.drawShopGrid(MapScreen.cameraX, MapScreen.cameraY, screen.potionEntries, 800);
			screen.drawBuyItemConfirm(MapScreen.cameraX, MapScreen.cameraY, 810);
			break;
		}
	}

	/** 目标选择光标的初始位置 */
	private int getNextTarget() {
		switch (targetMode) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 6:
			return activeIndex;
		case 3:
		case 4:
			return findFirstAliveIndex(true);
		}
		return 0;
	}

	private byte findFirstAliveIndex(boolean enemiesFirst) {
		if (enemiesFirst) {
			for (int i = 0; i < enemyUnits.length; i++)
				if (enemyUnits[i].hp > 0)
					return (byte) i;
		} else {
			for (int i = 0; i < playerUnits.length; i++)
				if (playerUnits[i].hp > 0)
					return (byte) i;
		}
		return 0;
	}

	/** 读取技能 */
	private void loadSkill(int index) {
		currentSkill = null;
		currentSkill = new Skill(game);
		currentSkill = GameScreen.skills[index];
		targetMode = currentSkill.targetMode;
	}

	/** 读取物品效果 */
	private void loadAction(byte index) {
		currentAction = null;
		currentAction = new ActionDef(game);
		currentAction = GameScreen.items[index];
		targetMode = currentAction.kind;
	}

	/** 光标能否移动到index位置的目标 */
	private boolean canTargetAt(byte effect, int index) {
		switch (effect) {
		case 0:
		case 2:
		case 4:
		case 6:
			return false;
		case 1:
			if (index < 0 || index > playerUnits.length - 1)
				return false;
			return playerUnits[index].hp > 0;
		case 3:
			if (index < 0 || index > enemyUnits.length - 1)
				return false;
			return enemyUnits[index].hp > 0;
		case 5: // 复活
			if (index < 0 || index > playerUnits.length - 1)
				return false;
			return playerUnits[index].hp <= 0;
		}
		return false;
	}

	/** 是否能够选择index位置的目标 */
	private boolean canSelectAt(byte ct, int v) {
		switch (ct) {
		case 0:
		case 2:
		case 4:
		case 6:
			return true;
		case 1:
			if (v < 0 || v > playerUnits.length - 1)
				return false;
			return playerUnits[v].hp > 0;
		case 3:
			if (v < 0 || v > enemyUnits.length - 1)
				return false;
			return enemyUnits[v].hp > 0;
		case 5: // 复活
			if (v < 0 || v > playerUnits.length - 1)
				return false;
			return playerUnits[v].hp <= 0;
		}
		return false;
	}

	/** 显示行动者指示和目标名 */
	private void drawTargetNames(int type) {
		drawCursorLeft(playerUnits[activeIndex].posX, playerUnits[activeIndex].posY);
		switch (type) {
		case 0:
			screen.drawMessage(playerUnits[activeIndex].name);
			drawCursorRight(playerUnits[activeIndex].posX - 30, playerUnits[activeIndex].posY - 15, true);
			break;
		case 1:
		case 5:
			screen.drawMessage(playerUnits[menuIndex].name);
			drawCursorRight(playerUnits[menuIndex].posX - 30, playerUnits[menuIndex].posY - 15, true);
			break;
		case 2:
			screen.drawMessage("我方全体");
			for (int i = 0; i < playerUnits.length; i++)
				if (playerUnits[i].hp > 0)
					drawCursorRight(playerUnits[i].posX - 30, playerUnits[i].posY - 15, true);
			break;
		case 3:
			screen.drawMessage(enemyUnits[menuIndex].name + " " + enemyUnits[menuIndex].level + "级");
			drawCursorRight(enemyUnits[menuIndex].posX + 30, enemyUnits[menuIndex].posY - 15, false);
			break;
		case 4:
			screen.drawMessage("敌方全体");
			for (int i = 0; i < enemyUnits.length; i++)
				if (enemyUnits[i].hp > 0)
					drawCursorRight(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
			break;
		case 6:
			screen.drawMessage("全部");
			for (int i = 0; i < enemyUnits.length; i++)
				if (enemyUnits[i].hp > 0)
					drawCursorRight(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
			for (int i = 0; i < playerUnits.length; i++)
				if (playerUnits[i].hp > 0)
					drawCursorRight(playerUnits[i].posX - 30, playerUnits[i].posY - 15, true);
			break;
		}
	}

	/** 按目标类型确定行动目标 */
	private void selectTargets(int type) {
		targets = null;
		switch (type) {
		case 0:
		case 1:
		case 5:
			targets = new BattleUnit[1];
			targets[0] = activeIndex < 10 ? playerUnits[selectedTarget] : enemyUnits[selectedTarget];
			break;
		case 2: {
			byte count = 0;
			// count holds how many fallen units were skipped, so the inner scan resumes past them.
			// Enemies [down, up, up] give targets e1, e2; [up, down, up] give e0, e2.
			targets = new BattleUnit[countAlive(activeIndex < 10 ? playerUnits : enemyUnits)];
			if (activeIndex < 10) {
				for (int i = 0; i < targets.length; i++)
					for (int j = i + count; j < playerUnits.length; j++)
						if (playerUnits[j].hp > 0) {
							targets[i] = playerUnits[j];
							break;
						} else
							count++;
			} else {
				for (int i = 0; i < targets.length; i++)
					for (int j = i + count; j < enemyUnits.length; j++)
						if (enemyUnits[j].hp > 0) {
							targets[i] = enemyUnits[j];
							break;
						} else
							count++;
			}
		}
			break;
		case 3:
			targets = new BattleUnit[1];
			targets[0] = activeIndex < 10 ? enemyUnits[selectedTarget] : playerUnits[selectedTarget];
			break;
		case 4: {
			byte count = 0;
			targets = new BattleUnit[countAlive(activeIndex < 10 ? enemyUnits : playerUnits)];
			if (activeIndex < 10) {
				for (int i = 0; i < targets.length; i++)
					for (int j = i + count; j < enemyUnits.length; j++)
						if (enemyUnits[j].hp > 0) {
							targets[i] = enemyUnits[j];
							break;
						} else
							count++;
			} else {
				for (int i = 0; i < targets.length; i++)
					for (int j = i + count; j < playerUnits.length; j++)
						if (playerUnits[j].hp > 0) {
							targets[i] = playerUnits[j];
							break;
						} else
							count++;
			}
		}
			break;
		case 6:
			// Fallen units are included; prepareTargets marks them as not hit, so nothing lands on
			// them.
			targets = new BattleUnit[playerUnits.length + enemyUnits.length];
			for (int i = 0; i < playerUnits.length; i++)
				targets[i] = playerUnits[i];
			for (int i = 0 + playerUnits.length; i < targets.length; i++)
				targets[i] = enemyUnits[i - playerUnits.length];
			break;
		}
	}

	byte countAlive(BattleUnit[] units) {
		byte alive = 0;
		for (int i = 0; i < units.length; i++)
			if (units[i].hp > 0)
				alive++;
		return alive;
	}

	private void showBattleStart() {
		if (battleOver)
			return;
		screen.drawMessage("战斗即将开始！");
	}

	/** 我方行动：自动战斗或显示指令菜单 */
	private void showPlayerTurn() {
		// The auto attack is also triggered from here during drawing.
		if (autoFight)
			attackRandomEnemy();
		else {
			drawCursorLeft(playerUnits[activeIndex].posX, playerUnits[activeIndex].posY);
			// 操作菜单图
			drawMenu(MapScreen.cameraX, MapScreen.cameraY + MapScreen.screenHeight - 66);
			screen.drawMessage(playerUnits[activeIndex].name + "行动中");
		}
	}

	/** 底部的我方角色信息 */
	private void drawPlayerRow(int x, int y) {
		// Cards are 57 pixels apart, starting 38 in from x.
		for (int i = 0; i < playerUnits.length; i++)
			screen.drawCharacterCard(playerUnits[i], x + 38 + i * 57, y, i, 620);
	}

	boolean isMemberActive(int id) {
		// False during the intro and for enemy actors above index 10; otherwise true only for the
		// acting index.
		if (state == 0 || activeIndex > 10)
			return false;
		if (activeIndex == id)
			return true;
		else
			return false;
	}

	/** 指令菜单 */
	private void drawMenu(int x, int y) {
		Painter.queueImage(8, x, y, 36, (byte) 0, 620);
		Painter.queueImage(8, x + 120, y, 36, (byte) 1, 620);
		for (int i = 0; i < 5; i++)
			Painter.queueImageRegion(16, x + (50 + i * 29), y - 3, 26 * i, (i == menuIndex ? 13 : 0),
					26, 13, 36, (byte) 0, 620);
		if (!escapeAllowed)
			Painter.queueImage(150, x + (50 + 116), y - 3, 36, (byte) 0, 620);
	}

	/** 当前行动角色的指示光标 */
	public void drawCursorLeft(int x, int y) {
		// Frame cycle 0, 1, 2, 1 picks 8-pixel rows, repeating every 4 frames.
		byte[] flash = new byte[] { 0, 1, 2, 1 };
		Painter.queueImageRegion(10, x - 11, y + 4, 0, flash[MainCanvas.frameCounter % flash.length] * 8, 22, 8,
				36, (byte) 0, 31);
	}

	/** 目标指示箭头 */
	public void drawCursorRight(int x, int y, boolean flipped) {
		// Eight-entry cycle holds each 16-pixel column for 2 frames.
		byte[] flash = new byte[] { 0, 0, 1, 1, 2, 2, 1, 1 };
		Painter.queueImageRegion(9, x - 8, y + 9, flash[MainCanvas.frameCounter % flash.length] * 16, 0, 16, 13, 36,
				flipped ? (byte) 1 : (byte) 0, 31);
	}

	/**
	 * Sums in short, so totals above 32767 wrap.
	 */
	private short totalGainedExp() {
		short total = 0;
		for (int i = 0; i < enemyUnits.length; i++)
			total += enemyUnits[i].exp;
		return total;
	}

	/**
	 * Gold reward is the sum of the enemies' strength fields.
	 */
	private short totalGold() {
		short total = 0;
		for (int i = 0; i < enemyUnits.length; i++)
			total += enemyUnits[i].strength;
		return total;
	}

	private boolean allPlayersDead() {
		for (int i = 0; i < playerUnits.length; i++)
			if (playerUnits[i].hp > 0)
				return false;
		return true;
	}

	private boolean allEnemiesDead() {
		for (int i = 0; i < enemyUnits.length; i++)
			if (enemyUnits[i].hp > 0)
				return false;
		return true;
	}

	/** 所有存活单位是否都已行动，是则回合数加1 */
	private boolean allActed() {
		// 有一个未行动就返回false
		for (int i = 0; i < playerUnits.length; i++)
			if (!playerUnits[i].acted && playerUnits[i].hp > 0)
				return false;
		for (int i = 0; i < enemyUnits.length; i++)
			if (!enemyUnits[i].acted && enemyUnits[i].hp > 0)
				return false;
		// 回合增加1
		turnCount++;
		return true;
	}

	/** 清除所有单位的已行动标记 */
	private void resetReady() {
		for (int i = 0; i < playerUnits.length; i++)
			playerUnits[i].acted = false;
		for (int i = 0; i < enemyUnits.length; i++)
			enemyUnits[i].acted = false;
	}

	/**
	 * Loops until it draws a living enemy; state 1 ensures one is alive before a player turn.
	 */
	private byte pickRandomEnemy() {
		byte index = (byte) game.randomUpTo(enemyUnits.length - 1);
		while (enemyUnits[index].hp <= 0)
			index = (byte) game.
					randomUpTo(enemyUnits.length - 1);
		return index;
	}

	/** 敌人按目标类型选择目标 */
	private byte pickTarget(byte effect) {
		byte targetIndex = 0;
		switch (effect) {
		case 0:
			targetIndex = (byte) (activeIndex - 10);
			break;
		case 1:
			targetIndex = (byte) game.randomUpTo(enemyUnits.length - 1);
			while (enemyUnits[targetIndex].hp <= 0)
				targetIndex = (byte) game.randomUpTo(enemyUnits.length - 1);
			break;
		case 2:
		case 4:
		case 6:
			targetIndex = 0;
			break;
		case 3: {
			targetIndex = (byte) game.randomUpTo(playerUnits.length - 1);
			while (playerUnits[targetIndex].hp <= 0)
				targetIndex = (byte) game.randomUpTo(playerUnits.length - 1);
		}
		}
		return targetIndex;
	}

	/** 取速度最高的未行动单位，敌方序号加10 */
	public byte pickNextActor() {
		byte index = 0;
		int maxAgi = -1;
		for (int i = 0; i < playerUnits.length; i++) {
			if (playerUnits[i].acted || playerUnits[i].hp <= 0)
				continue;
			if (getInitiative(playerUnits[i]) > maxAgi) {
				maxAgi = getInitiative(playerUnits[i]);
				index = (byte) i;
			}
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].acted || enemyUnits[i].hp <= 0)
				continue;
			if (getInitiative(enemyUnits[i]) > maxAgi) {
				maxAgi = getInitiative(enemyUnits[i]);
				index = (byte) (i + 10);
			}
		}
		MapScreen.setCamera(0, 0);
		return index;
	}

	private int getInitiative(BattleUnit u) {
		return u.speed;
	}

	/** 战斗开始前的剧情对话 */
	void queueDialog(int eventIndex, int avatarIndex, int speakerID, int listenerID, String name, String line) {
		if (state != 0)
			return;
		if (this.eventIndex == eventIndex) {
			stepCounter = 0;
			GameScreen.setupTitleCard(avatarIndex, speakerID, listenerID, name, line, true);
		}
	}

	/** 指定回合的剧情对话 */
	void queueDialogWithCond(int turn, int eventIndex, int avatarIndex, int speakerID, int listenerID, String name, String line) {
		// Fires in any state, but only on the given turn and script step.
		if (turnCount == turn && this.eventIndex == eventIndex)
			GameScreen.setupTitleCard(avatarIndex, speakerID, listenerID, name, line, true);
	}

	/**
	 * On the matching turn and step, ends the fight with result 2.
	 */
	void checkEvent(int turn, int eventIndex) {
		if (turnCount == turn && this.eventIndex == eventIndex) {
			result = 2;
			MainCanvas.setScene((byte) 15);
		}
	}

	/**
	 * Scripted action: loads the skill, aims it at one given unit, precomputes the results and
	 * moves to the next step, where a paired triggerConditionalEvent plays it.
	 */
	void triggerEvent(int event, int skillID, BattleUnit attacker, BattleUnit target) {
		if (eventIndex == event) {
			loadSkill(skillID);
			targets = new BattleUnit[1];
			targets[0] = target;
			prepareTargets(attacker);
			stepCounter = 0;
			eventIndex++;
		}
	}

	/**
	 * Calls runActionPhase each tick and moves the script on only once endTurn has set turnEnded.
	 */
	void triggerConditionalEvent(int event, BattleUnit attacker) {
		if (eventIndex == event) {
			runActionPhase(attacker);
			if (turnEnded)
				eventIndex++;
		}
	}

	/** 剧情战斗的对话与事件脚本 */
	public void playStoryEvent() {
		if (pendingEvent == -1)
			return;
		switch (pendingEvent) {
		case 0:
			queueDialog(
					0,
					game.findHeadIndex("东方羽"),
					0,
					0,
					"东方羽",
					"你们也忒蛮横了…");
			queueDialog(
					1,
					-1,
					0,
					0,
					"卫兵队长",
					"嘿,不给你一点颜色看,看来你是不会乖乖束手就擒…");
			queueDialogWithCond(
					3,
					2,
					-1,
					0,
					0,
					"卫兵队长",
					"你们的招数我都看穿啦。下面看我的啦！");
			queueDialogWithCond(
					7,
					3,
					game.findHeadIndex("东方羽"),
					0,
					0,
					"东方羽",
					"呃…可恶!根本伤不了他…");
			queueDialogWithCond(
					7,
					4,
					-1,
					0,
					0,
					"卫兵队长",
					"你们还不投降？");
			queueDialogWithCond(
					7,
					5,
					game.findHeadIndex("叶啸兰"),
					0,
					0,
					"叶啸兰",
					"…这么下去也不是办法，只有用那招了…羽弟，一会你先…");
			queueDialogWithCond(
					7,
					6,
					game.findHeadIndex("东方羽"),
					0,
					0,
					"东方羽",
					"……");
			queueDialogWithCond(
					7,
					7,
					game.findHeadIndex("叶啸兰"),
					0,
					0,
					"叶啸兰",
					"羽弟…羽弟，你怎么了？");
			checkEvent(7, 8);
			break;
		case 1:
			queueDialog(
					0,
					-1,
					0,
					0,
					"上官申",
					"我原本就不想和你们动手，既然你们执意要和我打，那我也拿点本事出来吧。");
			queueDialog(
					1,
					game.findHeadIndex("东方羽"),
					0,
					0,
					"东方羽",
					"多谢上官堡主赏脸，不过我们绝对不会输的。");
			queueDialog(
					2,
					-1,
					0,
					0,
					"上官申",
					"哈哈，有趣，有趣啊。好个东方小子，我更加欣赏你了。你的智慧和胆识是不错，就让我试试你的身手吧，来接这招！");
			break;
		case 2:
			// With battleOver set, update skips the state machine, so this script's triggers drive
			// every action.
			battleOver = true;
			queueDialogWithCond(
					0,
					0,
					-1,
					0,
					0,
					"东华",
					"闻祭使,得罪了");
			triggerEvent(
					1,
					23,
					enemyUnits[0],
					playerUnits[0]);
			triggerConditionalEvent(
					2,
					enemyUnits[0]);
			queueDialogWithCond(
					0,
					3,
					game.findHeadIndex("东方羽"),
					0,
					0,
					"闻悟",
					"看来这么多年来，你还是疏忽修炼啊。");
			triggerEvent(
					4,
					40,
					enemyUnits[0],
					playerUnits[0]);
			triggerConditionalEvent(
					5,
					enemyUnits[0]);
			queueDialogWithCond(
					0,
					6,
					game.findHeadIndex("东方羽"),
					0,
					0,
					"闻悟",
					"拿出真本事出来，我知道你不可能就这么点斤两。");
			queueDialogWithCond(
					0,
					7,
					-1,
					0,
					0,
					"东华",
					"……好吧，祭使您小心。");
			triggerEvent(
					8,
					41,
					enemyUnits[0],
					playerUnits[0]);
			triggerConditionalEvent(
					9,
					enemyUnits[0]);
			queueDialogWithCond(
					0,
					10,
					game.findHeadIndex("东方羽"),
					0,
					0,
					"闻悟",
					"哈哈，好！看我的！");
			triggerEvent(
					11,
					4,
					playerUnits[0],
					enemyUnits[0]);
			triggerConditionalEvent(
					12,
					playerUnits[0]);
			checkEvent(0, 13);
			break;
		}
	}
}
