/**
 * One battle participant: stats loaded from SpriteData, equipment bonuses from equipment, and a
 * per-tick animation driven by typeId and variant.
 */
public final class BattleUnit {
			
	/**
	 * playAnimation switches on the raw numbers rather than these names, so its case 5 is
	 * STATE_ATTACK and its case 12 is STATE_SKILL. Inside this class, variant is written only by
	 * changeVariant.
	 */
	public static final byte STATE_STAND = 0;			public static final byte STATE_WALK = 1;
	public static final byte STATE_HURT = 2;			public static final byte STATE_SHAKE = 3;
	public static final byte STATE_KNOCKED_OUT = 4;			public static final byte STATE_ATTACK = 5;
	public static final byte STATE_SKILL = 12;			public static final byte STATE_CHARGE = 6;	
	public static final byte STATE_CAST = 7;			public static final byte STATE_RETREAT = 8;
	public static final byte STATE_VICTORY = 9;			public static final byte STATE_FLEE = 11;
	/**
	 * Every layer passed to Painter and EffectQueue here is posY plus this value, give or take
	 * one, so a unit's draw layer rises as it moves down the screen.
	 */
	public static final byte LAYER_OFFSET = 30;
			
	/**
	 * offsets[0] holds the x steps and offsets[1] the y steps, one per entry of frames; null means
	 * the frame does not move the unit. frame indexes both arrays, so offsets must be at least as
	 * long as frames whenever it is set.
	 */
	public byte variant;					public int posX;							public int posY;					public short[][] offsets;
	/**
	 * mirrored negates every x step in advanceFrame and flips the sprite in draw, but draw ignores
	 * it on any tick where paused is true.
	 */
	public boolean paused;					public int frame;							public byte[] frames;				boolean mirrored;
	/**
	 * screenX and screenY are the draw origin, recomputed from posX and posY on each advanceFrame
	 * call. homeX and homeY are where hurt, return and several other animations put the unit back
	 * when they end.
	 */
	int screenX;							int screenY;								int homeX;							int homeY;
	/**
	 * Approach animations size their first step from targetX and targetY, then overwrite them with
	 * the unit's final position so the return animation can measure the way back. previousVariant
	 * is static, so it holds whatever variant the most recent changeVariant call on any unit
	 * replaced.
	 */
	short targetX;							short targetY;								byte spriteIndex;					public static byte previousVariant;
	/**
	 * recalcStats uses BASE_ESCAPE_CHANCE when no equipped item grants the escape effect.
	 * unitIndex is the row used in every SpriteData table, and init leaves it at -1 when the type
	 * is not found. draw skips the unit while spriteId is -1.
	 */
	static final byte BASE_ESCAPE_CHANCE = 55;		public byte unitIndex;						String name;						short spriteId;
	
	/**
	 * level feeds both moraleChange and the per-level growth in applyStats, where level 1 adds no
	 * growth.
	 */
	byte level = 1;
	int hp;							int maxHp;									int mp;						int maxMp;				
	/**
	 * rage is a byte, which is enough to hold maxRage of 100; recalcStats clamps it to that cap.
	 */
	byte rage;							final byte maxRage = 100;					int speed;							int expToNext;				
	byte strength;							short attack;								short defense;							short magicAttack;
	short magicDefense;							byte courage;								byte loyalty;						byte stunTurns;					
	byte sleepTurns;						byte confuseTurns;							byte silenceTurns;					boolean blocking;
	boolean disarmed;						boolean guarded;							boolean ranged;						boolean hasted;
	/**
	 * init replaces statuses with a zeroed 8 by 2 array. drawAuras treats column 0 of rows 2 to 6
	 * as on/off switches for repeating effects.
	 */
	int exp;							short[][] statuses;							byte escapeChance;							boolean isCrit;
	boolean canAct;						short[] results;							byte rank;							boolean acted;
	/**
	 * rankCap starts at 12, the value of STATE_SKILL, and is shared by all units. sumSkillBonus
	 * reads each equipment row as an equipped flag in column 0 and an index into
	 * GameScreen.equipments in column 2; column 1 is not read in this class.
	 */
	byte stance;							static byte rankCap = STATE_SKILL;	byte[][] equipment = new byte[3][3];
	/**
	 * typeId picks the branch of playAnimation and the SpriteData cell tables used by draw and
	 * advanceFrame.
	 */
	byte[] skillIds;												byte typeId;				
	
	public static final byte DIR_0 = 0;			public static final byte  DIR_1 = 1;			public static final byte DIR_2 = 2;
	public static final byte DIR_3 = 3;			public static final byte DIR_4 = 4;			public static final byte DIR_5 = 5;
	public static final byte DIR_6 = 6;			public static final byte DIR_7 = 7;	
	public static final byte MODE_NONE = 0;		public static final byte MODE_ONE = 1;			public static final byte MODE_TWO = 1;
	public static final byte MODE_THREE = 2;	public static final byte MODE_FOUR = 3;			public static final byte MODE_FIVE = 4;
	public static final byte SLOT_NONE = 0;		public static final byte SLOT_A = 1;			public static final byte SLOT_B = 2;
	public static final byte SLOT_C = 3;
	
	public GameScreen game;
	/**
	 * Selects which total sumSkillBonus builds. SKILL_0 to SKILL_11 are summed amounts, and
	 * SKILL_12 to SKILL_17 are yes/no flags returned as 1 or 0.
	 */
	public static final byte SKILL_0 = 0;					public static final byte SKILL_1 = 1;						public static final byte SKILL_2 = 2;				
	public static final byte SKILL_3 = 3;					public static final byte SKILL_4 = 4;						public static final byte SKILL_5 = 5;
	public static final byte SKILL_6 = 6;					public static final byte SKILL_7 = 7;						public static final byte SKILL_8 = 8;				
	public static final byte SKILL_9 = 9;					public static final byte SKILL_10 = 10;						public static final byte SKILL_11 = 11;
	public static final byte SKILL_12 = 12;					public static final byte SKILL_13 = 13;						public static final byte SKILL_14 = 14;
	public static final byte SKILL_15 = 15;					public static final byte SKILL_16 = 16;						public static final byte  SKILL_17 = 17;
	
	/**
	 * Eleven x,y pairs that effectAt adds to the camera position to place the burst effects of
	 * typeId 1's variant 9.
	 */
	static short[][] slotPositions = {{88, 224}, {20, 235}, {35, 190}, {64, 228}, {84, 176}, {64, 160}, {26, 166}, {90, 138},
    {75, 144}, {40, 207}, {35, 150}};
					
	/**
	 * Only the game reference is stored. Stats, statuses and the sprite come from init, and frames
	 * exists only after the first playAnimation call.
	 */
	public BattleUnit(GameScreen game){
		this.game = game;		
	}
			
	/**
	 * Example with moraleDelta +2: strength +12, loyalty +20, courage +10, each capped at 100.
	 * With -3: strength -18, loyalty -6, courage -6, then floored at 1, 0 and 0.
	 */
	void applyMorale(){
		// The value comes from moraleChange, so it lies between -5 and 5.
		byte moraleDelta = moraleChange();
		strength = (byte)Math.min(strength + moraleDelta * 6, 100);		
		loyalty = (byte)Math.min(loyalty + moraleDelta * (moraleDelta > 0 ? 10 : 2), 100);		
		courage = (byte)Math.min(courage + moraleDelta * (moraleDelta > 0 ? 5 : 2), 100);		
		// The floors run after the caps, so a large negative delta can bring strength down only to
		// 1 and the other two only to 0.
		strength = (byte)Math.max(strength, 1);
		loyalty = (byte)Math.max(loyalty, 0);
		courage = (byte)Math.max(courage, 0);
	}
		
	// Level gap to the battle level, capped at +/-5.
	byte moraleChange(){
		byte current = (byte)game.averageLevel(); 
		// The test is true whenever the two levels differ. Example: level 12 against an average of
		// 4 gives 8, which is capped to 5; level 3 against 6 gives -3.
		if (Math.abs(level - current) > 0)  {
			if (level - current > 0)
				return (byte)Math.min(level - current, 5);
			else
				return (byte)Math.max(level - current, -5);
		}		
		return 0;
	}

	/**
	 * Looks the type up in SpriteData.fighterRanks and copies that row of fighterStats into the
	 * fields. It then resets the animation, statuses, pools and equipment. On a miss it prints a
	 * message with the type and returns, leaving every other field as it was.
	 */
	public void init(byte unitType){
		unitIndex = GameScreen.indexOfByte(unitType, SpriteData.fighterRanks);
		if (unitIndex == -1){  System.out.println("\u627e\u4e0d\u5230\u6218\u6597\u4eba\u7269\uff1a\uff1a " + unitType);  return;  }
		
		name =  SpriteData.fighterNames[unitIndex];
		// Column 0 is the type id. It selects the SpriteData tables, and the sprite is found by
		// the name "f" followed by that number.
		typeId = (byte)SpriteData.fighterStats[unitIndex][0];
		spriteId = GameScreen.findSpriteIndex("f" + typeId);
		level = (byte)SpriteData.fighterStats[unitIndex][1];
		// Columns 2 to 11 are maxHp, maxMp, speed, attack, defense, magicAttack, magicDefense,
		// courage, loyalty and strength. The byte and short fields are cast without range checks.
		maxHp = SpriteData.fighterStats[unitIndex][2];		maxMp = SpriteData.fighterStats[unitIndex][3];		speed = SpriteData.fighterStats[unitIndex][4];
		attack = SpriteData.fighterStats[unitIndex][5];		
		defense = SpriteData.fighterStats[unitIndex][6];		
		magicAttack = SpriteData.fighterStats[unitIndex][7];			
		magicDefense = SpriteData.fighterStats[unitIndex][8];
		
		courage = (byte)SpriteData.fighterStats[unitIndex][9];	
		loyalty = (byte)SpriteData.fighterStats[unitIndex][10];
		strength = (byte)SpriteData.fighterStats[unitIndex][11];			
	
		stunTurns = (byte)SpriteData.fighterStats[unitIndex][12];	 
		sleepTurns = (byte)SpriteData.fighterStats[unitIndex][13];
		
		// Columns 14 to 17 are flags, and any nonzero value sets them.
		blocking = SpriteData.fighterStats[unitIndex][14] != 0; 
		disarmed = SpriteData.fighterStats[unitIndex][15] != 0; 
		guarded = SpriteData.fighterStats[unitIndex][16] != 0; 
		hasted = SpriteData.fighterStats[unitIndex][17] != 0;
			
		// Columns 18 and 19 give exp and rank.
		exp = SpriteData.fighterStats[unitIndex][18];
		
		rank = (byte)SpriteData.fighterStats[unitIndex][19];
		// The skill list is copied into a new array, so later edits to skillIds never touch
		// SpriteData. With no entry, skillIds keeps its previous value.
		if (SpriteData.fighterSkills[unitIndex] != null) {
			skillIds = new byte[SpriteData.fighterSkills[unitIndex].length];
			for (int i=0; i < skillIds.length; ++i)  skillIds[i] = SpriteData.fighterSkills[unitIndex][i];			
		}
		
		frame = GameScreen.randomUpTo(7);
		// changeVariant resets frame to 0 and writes the old variant into the shared
		// previousVariant.
		changeVariant(STATE_STAND);
		acted = false;
		// A fresh zeroed array, so no aura effect carries over from earlier use of this unit.
		statuses = new short[8][2];
		// The pools start full: hp and mp at the table maxima and rage at 100. recalcStats is not
		// called here, so equipment bonuses are not yet included in the maxima.
		hp = maxHp;
		mp = maxMp;
		rage = maxRage;
		// Only unitIndex 0 to 3 get a kit. Any other unit keeps the equipment array it already
		// holds, which is all-empty for a new unit.
		loadEquipment();
	}
	
	/**
	 * Growth applies per level above 1. Example: base HP 120, growth 15, level 4 gives maxHp 165.
	 * The increment slots are ordered hp, mp, attack, defense, magicAttack, magicDefense. Speed is not
	 * touched.
	 */
	void applyStats(short[] stats, int[] increments) {
		maxHp = stats[2] + increments[0] * (level - 1);
		maxMp = stats[3] + increments[1] * (level - 1);
		attack = (short)(stats[5] + increments[2] * (level - 1));
		defense = (short)(stats[6] + increments[3] * (level - 1));
		magicAttack = (short)(stats[7] + increments[4] * (level - 1));
		magicDefense = (short)(stats[8] + increments[5] * (level - 1));
		// These three are reset to the table values with no growth, so anything applyMorale added
		// is undone by the next recalcStats.
		strength = (byte)stats[11];
		courage = (byte)stats[9];
		loyalty = (byte)stats[10];
		// recalcStats always replaces this 60 with either 100 or BASE_ESCAPE_CHANCE.
		escapeChance = 60;
		// All status counters and flags are cleared first so that recalcStats can rebuild them
		// from equipment alone. The table values that init loaded for them do not survive.
		stunTurns = sleepTurns = confuseTurns = silenceTurns = 0; 
		ranged = hasted = guarded = disarmed = blocking = false;		
	}
		
	/**
	 * Order matters. applyStats rebuilds base plus growth, then equipment totals are added, then
	 * current hp, mp and rage are clamped to the new caps. Example: maxHp 165 plus an item giving
	 * 20 is 185, and hp of 200 drops to 185. This needs unitIndex to be a valid row, which init
	 * sets.
	 */
	public void recalcStats(){		
		applyStats(SpriteData.fighterStats[unitIndex], SpriteData.growthTable[unitIndex]);		
		attack += sumSkillBonus(SKILL_0);
		defense += sumSkillBonus(SKILL_1);
		magicAttack += sumSkillBonus(SKILL_2);
		magicDefense += sumSkillBonus(SKILL_3);				
		maxHp += sumSkillBonus(SKILL_4);
		maxMp += sumSkillBonus(SKILL_5); 
		// Compound assignment narrows the short total back into the byte field without an explicit
		// cast.
		loyalty += sumSkillBonus(SKILL_6);
		courage += sumSkillBonus(SKILL_7);				
		stunTurns += sumSkillBonus(SKILL_8);
		sleepTurns += sumSkillBonus(SKILL_9);
		confuseTurns += sumSkillBonus(SKILL_10);
		silenceTurns += sumSkillBonus(SKILL_11);			
		// Each flag is true only when sumSkillBonus reports 1, which means at least one equipped
		// item has that effect.
		ranged = sumSkillBonus(SKILL_12) == 1;		
		hasted = sumSkillBonus(SKILL_13) == 1;			
		blocking = sumSkillBonus(SKILL_14) == 1;			
		disarmed = sumSkillBonus(SKILL_15) == 1;			
		guarded = sumSkillBonus(SKILL_16) == 1;
		escapeChance = sumSkillBonus(SKILL_17) == 1 ? 100 : BASE_ESCAPE_CHANCE;		
		// Clamping only lowers values, so a raised cap does not refill hp or mp.
		hp = Math.min(hp, maxHp);
		mp = Math.min(mp, maxMp);		
		rage = (byte)Math.min(rage, maxRage);
		expToNext = game.expForLevel(level);	
		// specialAllowed is static, so every recalcStats on any unit overwrites it. draw reads it
		// for unitIndex 0, and playAnimation reads it for every typeId 0 unit.
		GameScreen.specialAllowed = game.isLeaderActive(); 
	}
		
	// Sums one kind of bonus over all equipped items; flag kinds yield 1 if any item grants them.
	short sumSkillBonus(byte skill){
		short total = 0;		
		for (int i=0; i < equipment.length; ++i) {
			// Rows with flag 0 are skipped, so their item index is never used.
			byte equipped = equipment[i][0];
			byte itemId = equipment[i][2];			
			if (equipped == 0) continue;
			
			switch(skill){
			// The first four kinds add the item's plain stat.
			case SKILL_0: total += GameScreen.equipments[itemId].attack; break;
			case SKILL_1: total += GameScreen.equipments[itemId].defense; break;			
			case SKILL_2: total += GameScreen.equipments[itemId].magicAttack; break;
			case SKILL_3: total += GameScreen.equipments[itemId].magicDefense; break;
			// Kinds 4 to 11 match effect types 1 to 8 and check both the main effect and the extra
			// effect. Example: an item with effectType 1 worth 30 and extraEffectType 1 worth 10
			// adds 40 to maxHp.
			case SKILL_4: if (GameScreen.equipments[itemId].effectType == 1) total += GameScreen.equipments[itemId].effectValue;
						  if (GameScreen.equipments[itemId].extraEffectType == 1) total += GameScreen.equipments[itemId].extraEffectValue;
						 break;
			case SKILL_5: if (GameScreen.equipments[itemId].effectType == 2) total += GameScreen.equipments[itemId].effectValue;
						  if (GameScreen.equipments[itemId].extraEffectType == 2) total += GameScreen.equipments[itemId].extraEffectValue;
						 break;
			case SKILL_6: if (GameScreen.equipments[itemId].effectType == 3) total += GameScreen.equipments[itemId].effectValue;
						  if (GameScreen.equipments[itemId].extraEffectType == 3) total += GameScreen.equipments[itemId].extraEffectValue;
						 break;
			case SKILL_7: if (GameScreen.equipments[itemId].effectType == 4) total += GameScreen.equipments[itemId].effectValue;
						  if (GameScreen.equipments[itemId].extraEffectType == 4) total += GameScreen.equipments[itemId].extraEffectValue;
						 break;
			case SKILL_8: if (GameScreen.equipments[itemId].effectType == 5) total += GameScreen.equipments[itemId].effectValue;
						  if (GameScreen.equipments[itemId].extraEffectType == 5) total += GameScreen.equipments[itemId].extraEffectValue;
						 break;
			case SKILL_9: if (GameScreen.equipments[itemId].effectType == 6) total += GameScreen.equipments[itemId].effectValue;
		  				  if (GameScreen.equipments[itemId].extraEffectType == 6) total += GameScreen.equipments[itemId].extraEffectValue;
		  				 break;
			case SKILL_10: if (GameScreen.equipments[itemId].effectType == 7) total += GameScreen.equipments[itemId].effectValue;
			  			   if (GameScreen.equipments[itemId].extraEffectType == 7) total += GameScreen.equipments[itemId].extraEffectValue;
			  			  break;
			case SKILL_11: if (GameScreen.equipments[itemId].effectType == 8) total += GameScreen.equipments[itemId].effectValue;
			  			   if (GameScreen.equipments[itemId].extraEffectType == 8) total += GameScreen.equipments[itemId].extraEffectValue;
			  			  break;
			// Flag kinds set total to 1 instead of adding to it, so several items granting the
			// same flag still give 1. In order, SKILL_12 to SKILL_17 check effect types 9, 10, 11,
			// 13, 12 and 14.
			case SKILL_12: if (GameScreen.equipments[itemId].effectType == 9 || GameScreen.equipments[itemId].extraEffectType == 9) total = 1;
			  			   break;
			case SKILL_13: if (GameScreen.equipments[itemId].effectType == 10 || GameScreen.equipments[itemId].extraEffectType == 10) total = 1;
			  			   break;
			case SKILL_14: if (GameScreen.equipments[itemId].effectType == 11 || GameScreen.equipments[itemId].extraEffectType == 11) total = 1;
			  			   break;
			case SKILL_15: if (GameScreen.equipments[itemId].effectType == 13 || GameScreen.equipments[itemId].extraEffectType == 13) total = 1;
			  			   break;
			case SKILL_16: if (GameScreen.equipments[itemId].effectType == 12 || GameScreen.equipments[itemId].extraEffectType == 12) total = 1;
			  			   break;
			case SKILL_17: if (GameScreen.equipments[itemId].effectType == 14 || GameScreen.equipments[itemId].extraEffectType == 14) total = 1;
			  			   break;	
			// Any other kind returns 0.
			default: break;
			}		
		}
		return total;
	}
	
	public void draw(){
		// Nothing, auras included, is drawn while spriteId is -1.
		if (spriteId == -1)  return;
		// A unit at index 4 or above vanishes once its knocked-out animation reaches its last
		// frame. This reads frames, so playAnimation must already have run.
		if (unitIndex >= 4 && variant == STATE_KNOCKED_OUT)  if (frame >= frames.length - 1)  return;
		
		// Auras are queued before the sprite, and drawAuras skips them itself when hp is zero or
		// below.
		drawAuras();		
		// There are three drawing paths, chosen by what SpriteData holds for typeId. With no cell
		// table the whole image is drawn. With cells but no frames, the rectangle for spriteIndex
		// is drawn. With both, the composed frame is drawn. Each path flips only when the unit is
		// mirrored and not paused.
		if (SpriteData.fighterCells[typeId] == null) {
			Painter.queueImage(spriteId, screenX, screenY, 
				36, (mirrored && !paused)? (byte)1 : 
				   (byte)0, posY + LAYER_OFFSET);
		}
		else if (SpriteData.fighterFrames[typeId] == null) {			
			Painter.queueImageRect(spriteId, screenX, screenY, SpriteData.fighterCells[typeId][spriteIndex], 36,
			   (mirrored && !paused)? (byte)1 : (byte)0, posY + LAYER_OFFSET);
		}
		else {
			// The unit at index 0 gets an extra cycled sprite one layer above itself, offset by
			// the wobbleOffsets column that kindToSlot picks for the current cell.
			if (GameScreen.specialAllowed && unitIndex == 0)  {
				game.drawCycledSprite
				(
					posX + GameScreen.wobbleOffsets[0][game.kindToSlot(spriteIndex)],
					posY + GameScreen.wobbleOffsets[1][game.kindToSlot(spriteIndex)],
					posY + LAYER_OFFSET + 1
				);
			}
			Painter.drawSpritePalette(spriteId, SpriteData.fighterFrames[typeId], SpriteData.fighterCells[typeId], screenX, screenY,
				spriteIndex, mirrored && !paused, posY + LAYER_OFFSET);				
		}
		
		// Units below index 4 get a circle effect on the fixed layer LAYER_OFFSET, not on their
		// posY layer.
		if (unitIndex < 4)  game.drawCircleEffect(posX, posY, 24, 6, 0, LAYER_OFFSET);
	}


	void drawAuras(){
		// No aura effects are spawned while hp is zero or below.
		if (hp <= 0)  return;
		
		// Status rows 2 to 6 spawn their effects when MainCanvas.frameCounter is a multiple of 15,
		// 4, 6, 8 and 8 respectively. Only rows 2 and 3 follow the unit's facing.
		if (statuses[2][0] != 0 && MainCanvas.frameCounter % 15 == 0)
			EffectQueue.queueEffect(posX, posY, 17, mirrored ? 1 : 0, posY + LAYER_OFFSET + 1);
		
		if (statuses[3][0] != 0 && MainCanvas.frameCounter % 4 == 0)  
			EffectQueue.queueEffect(posX, posY, 23, mirrored ? 1 : 0, posY + LAYER_OFFSET + 1);
		
		if (statuses[4][0] != 0 && MainCanvas.frameCounter % 6 == 0)  
			EffectQueue.queueEffect(posX, posY, 24, 0, posY + LAYER_OFFSET + 1);
		
		// Rows 5 and 6 are placed 15 pixels above the unit and one layer below it.
		if (statuses[5][0] != 0 && MainCanvas.frameCounter % 8 == 0)  
			EffectQueue.queueEffect(posX, posY - 15, 29, 0, posY + LAYER_OFFSET - 1);
		
		if (statuses[6][0] != 0 && MainCanvas.frameCounter % 8 == 0)  
			EffectQueue.queueEffect(posX, posY - 15, 30, 0, posY + LAYER_OFFSET - 1);
	}
		
	/**
	 * Needs frames to be set and frame to lie inside it, and inside offsets too when offsets is
	 * not null. Moves posX and posY by this frame's step, then derives the draw origin.
	 */
	void advanceFrame(){
		spriteIndex = frames[frame];
		// Mirrored units step the other way in x, while y is never flipped.
		posX += (offsets == null ? 0 : offsets[0][frame]) * (mirrored ? -1 : 1);
		posY += (offsets == null ? 0 : offsets[1][frame]);		
		// Types below 4 use per-cell adjustments from SpriteData.adjustCells. Column 1 replaces
		// column 0 for x when the unit is mirrored, and column 3 gives y. Example: an adjustment
		// of 12 at posX 100 gives screenX 88.
		if (typeId < 4) {
			screenX = posX - SpriteData.adjustCells[typeId][spriteIndex][mirrored?1:0];
			screenY = posY + SpriteData.adjustCells[typeId][spriteIndex][3];
		}
		else {
			// Other types centre the whole image on posX. Example: width 40 at posX 100 gives
			// screenX 80.
			screenX = posX - (Painter.getImage(spriteId).getWidth()/2);
			screenY = posY;
		}
	}
	
	// Each unit type has its own frame sequence and per-frame movement for every state.
	public void playAnimation(){
		// Cleared on every tick; only the default type's variant 4 sets it again.
		paused = false;
		// Each branch builds its frames and offsets anew on every tick, calls advanceFrame, then
		// moves frame on. Looping states wrap to 0, and one-shot states either return to stand or
		// hold their last frame.
		switch (typeId)
		{
		case 0: 
			switch (variant)
			{
			// Stand shows five ticks on cell 0 then five on cell 1, looping.
			case 0: frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
					offsets = null;
					advanceFrame();
					if (++frame >= frames.length)  frame = 0; break;
			case 1: case 12:  frames = new byte[]{2, 2, 2, 2, 2, 2, 2, 2};		offsets = null;		advanceFrame();
					 // The walk effect is queued once per loop, on frame 0.
					 if (frame == 0)  EffectQueue.queueEffect(posX, posY, 1, 0, posY + LAYER_OFFSET);
					 if (++frame >= frames.length) {
						 // Variant 12 shares variant 1's frames but does not loop. It stays on the
						 // last frame and calls advanceStepCounter on every later tick until
						 // something changes the variant.
						 if (variant == 12) {  frame = frames.length - 1; game.advanceStepCounter();  }
						 else frame = 0;  
					 }break;
			// The x steps 0, 5, -2, 4, 0, -5, -2 sum to zero, and the position is also snapped
			// home at the end.
			case 2: frames = new byte[]{3, 3, 3, 3, 3, 0, 0};
					offsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
					advanceFrame();
					if (++frame >= frames.length)  {
						// With hp at zero or below, the attack ends in variant 4 instead of
						// standing.
						if (hp <= 0) {
							changeVariant(STATE_KNOCKED_OUT);
						}  else {
							changeVariant(STATE_STAND); 
						}
						posX = homeX;		posY = homeY; 
					}break; 
			// The steps 1, 0, -1, 0 cancel, so the shake loops in place.
			case 3: frames = new byte[]{3, 3, 3, 3};
					offsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
					advanceFrame();
					if (++frame >= frames.length)  frame = 0; break; 
			// A single knocked-out cell. frame is not advanced, so the pose holds.
			case 4: frames = new byte[]{4};
					offsets = null;
					advanceFrame(); break; 				
			// Approach, then strike. The first three x steps, -(distX - 8), -5 and -3, add up to
			// -distX. Example, unmirrored from homeX 150 with targetX 60: distX is 90, the steps
			// are -82, -5 and -3, and the unit reaches x 60 before the strike frames move it 4
			// more. y works the same way with the sign of distY.
			case 5: {
				frames = new byte[]{5, 5, 5, 5, 7, 8, 9, 10, 10};
				short distX = (short)Math.abs(targetX - homeX);
				short distY = (short)(targetY - homeY);
				offsets = new short[][]{{(short)-(distX - 8), -5, -3, 0, -10, 3, 2, 1, 0},
					{(short)(distY == 0? 0 : (Math.abs(distY) - 8) * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				// From here frame stays on the last entry. Every later tick calls
				// advanceStepCounter again and stores the current spot as the target, until the
				// variant changes.
				if (++frame >= frames.length)  {
					frame = frames.length - 1;
					game.advanceStepCounter();
					setTarget(posX, posY); 
				} break; 
			}
			// Return: the steps 3, 5, distX - 16, 5, 3 sum to distX, measured from the spot that
			// setTarget saved. Example: distX 94 gives 3, 5, 78, 5, 3. posX is then snapped to
			// homeX anyway.
			case 6: {
					frames = new byte[]{6, 6, 6, 6, 0};	
					short distX = (short)Math.abs(homeX - targetX);
					short distY = (short)(homeY - targetY);
					offsets = new short[][]{{3, 5, (short)(distX - 16), 5, 3},
					{(short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : (Math.abs(distY) - 16) * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1))}};
					advanceFrame();
					if (++frame >= frames.length)  {
						posX = homeX;			posY = homeY;
						changeVariant(BattleUnit.STATE_STAND); 
						game.advanceStepCounter();
					} break;
			}
			// Steps forward 26 pixels over three frames, pauses, then steps back the same 26.
			case 7: frames = new byte[]{0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 0, 0, 0, 0};
					offsets = new short[][]{{0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0},
					{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
					advanceFrame();
					if (++frame >= frames.length) {
						changeVariant(STATE_STAND);
						posX = homeX; posY = homeY;
					} break;
			case 8: {
				frames = new byte[]{5, 5, 5, 5, 5, 5, 5, 6, 6, 0, 0, 7, 8, 9, 10, 6, 6, 11, 11, 11, 11, 11, 12, 13, 14, 14, 14};
				short distX = (short)Math.abs(targetX - homeX);
				short distY = (short)(targetY - homeY);
				offsets = new short[][]{{(short)-(distX - 8), -5, -3, 0, -51, -3, -1, 11, 12, 6, 0, -6, 3, 2, 1, 16, 2, 8, 0, 0, 0, 0, -77, -2, -1, 0, 0},
					{(short)(distY == 0? 0 : (Math.abs(distY) - 8) * (distY > 0 ? 1 : -1)), (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), (short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1)), 0, 0, 0, 
					 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
				// lift shifts only screenY for drawing, on frames 7 and 8, and posY is unchanged.
				byte[] lift = new byte[]{0, 0, 0, 0, 0, 0, 0, -19, -8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				advanceFrame();
				screenY += lift[frame];
				// The curtain is drawn on every tick of frames 17 to 21.
				if (frame >= 17 && frame <= 21)  game.drawCurtain(0, 15);				
				// effectAt fires only when frame equals the given index. frame is checked before
				// it is advanced, so that is the frame just drawn. The coordinates are offsets
				// from the camera.
				effectAt(17, 0, posY - 21, 3, 0, 20);
				effectAt(17, 120, posY - 21, 3, 0, 20);
				effectAt(22, posX, posY, 4, 0, posY + LAYER_OFFSET - 1);				
				if (++frame >= frames.length)  {
					frame = frames.length - 1;
					game.advanceStepCounter();
					setTarget(posX, posY); 
				} break;  
			}
			// A long skill. The curtain and the screen shake run on every tick from frame 4 on,
			// including each tick spent holding the last frame.
			case 9: {
				frames = new byte[]{5, 5, 5, 5, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 11, 11, 11,
									11, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14,
									14, 14, 14, 14, 14};
				short distX = (short)Math.abs(targetX - homeX);
				short distY = (short)(targetY - homeY);
				offsets = new short[][]{{(short)-(distX - 8), -5, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					 	  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					 	  0, 0, 0, 0},					
					{(short)(distY == 0? 0 : (Math.abs(distY) - 8) * (distY > 0 ? 1 : -1)), (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					 0, 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (frame >= 4) {  game.drawCurtain(0, 15);  game.shakeScreen();  }				
				// Moving effects start at fixed coordinates on frames 25 to 38, with several
				// starting on some frames.
				if (frame == 25)  game.addMoveEffect(150, 220, 20, 190, 0);				
				if (frame == 26)  game.addMoveEffect(21, 135, 140, 135, 1); 				
				if (frame == 29)  game.addMoveEffect(30, 190, 120, 130, 1); 				
				if (frame == 29)  game.addMoveEffect(145, 130, 0, 180, 0); 				
				if (frame == 30)  game.addMoveEffect(120, 170, 16, 200, 0); 				
				if (frame == 31)  game.addMoveEffect(16, 150, 145, 210, 1); 				
				if (frame == 38)  game.addMoveEffect(144, 130, 10, 170, 0); 				
				if (frame == 38)  game.addMoveEffect(110, 170, 10, 170, 0); 				
				if (frame == 38)  game.addMoveEffect(144, 210, 10, 170, 0); 				
					effectAt(4, posX, posY, 1, 0, posY + LAYER_OFFSET + 1);
					effectAt(12, posX, posY - 100, 26, 0, posY + LAYER_OFFSET + 1);
					effectAt(20, 0, posY - 21, 3, 0, 20);
					effectAt(20, 120, posY - 21, 3, 0, 20);
					if (++frame >= frames.length)  {
						frame = frames.length - 1;
						game.advanceStepCounter();
						setTarget(posX, posY);
					}  break;  			
			}
			default: break;
			}
			// Adds 15 to the cell of any typeId 0 unit while specialAllowed is set. This happens
			// after advanceFrame, so screenX and screenY were computed from the unshifted cell.
			if (GameScreen.specialAllowed)   spriteIndex += 15; break;			
		case 1:
		switch (variant)
		{
		case 0: frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
				offsets = null;
				advanceFrame();
				if (++frame >= frames.length)  frame = 0; break;
		// Same walk logic as typeId 0, but alternating cells 2 and 3.
		case 1: case 12:  frames = new byte[]{2, 2, 3, 3, 2, 2, 3, 3};		offsets = null;		advanceFrame();
				 if (frame == 0)  EffectQueue.queueEffect(posX, posY, 1, 0, posY + LAYER_OFFSET);
				 if (++frame >= frames.length) {
					 if (variant == 12) {  frame = frames.length - 1; game.advanceStepCounter();  }
					 else frame = 0;  
				 }break;
		case 2: frames = new byte[]{4, 4, 4, 4, 4, 0, 0};
				offsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length) {
					if (hp <= 0) changeVariant(STATE_KNOCKED_OUT);
					else changeVariant(BattleUnit.STATE_STAND);
					 posX = homeX; posY = homeY;
				}break;		
		case 3: frames = new byte[]{4, 4, 4, 4};
				offsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length)  frame = 0; break;
		case 4: frames = new byte[]{5};		offsets = null;		advanceFrame();		break;
		case 5: {
				// Approaches like typeId 0, then makes two strike lunges of -14 and -10.
				frames = new byte[]{6, 6, 6, 6, 8, 9, 10, 10, 11, 12, 13, 13};
				short distX = (short)Math.abs(targetX - homeX);
				short distY = (short)(targetY - homeY);
				offsets = new short[][]{{(short)-(distX - 8), -5, -3, 0, -14, 3, 2, 0, -10, 3, 2, 0},
					{(short)(distY == 0? 0 : (Math.abs(distY) - 8) * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length)  {
					frame = frames.length - 1;
					 game.advanceStepCounter();
					setTarget(posX, posY); 
				} break;
		}
		case 6: {
				frames = new byte[]{7, 7, 7, 7, 0};    short distX = (short)Math.abs(homeX - targetX);    short distY = (short)(homeY - targetY);
				offsets = new short[][]{{3, 5, (short)(distX - 16), 5, 3}, {(short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1)), 
				 (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), (short)(distY == 0? 0 : (Math.abs(distY) - 16) * (distY > 0 ? 1 : -1)), 
				 (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), (short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1))}};
				advanceFrame();
				if (++frame >= frames.length) {   posX = homeX;  posY = homeY;  changeVariant(STATE_STAND);  game.advanceStepCounter();   }
				break;
		}
		case 7: frames = new byte[]{0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0};
				offsets = new short[][]{{0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length) {
					changeVariant(BattleUnit.STATE_STAND);
					posX = homeX; 	 posY = homeY; 
				}break;
		case 9:	{
				frames = new byte[]{6, 6, 6, 6, 14, 14, 14, 14, 14, 14, 14, 15, 15, 15, 15, 14, 14, 14, 14, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1};				
				short distX = (short)Math.abs(targetX - homeX);
				short distY = (short)(targetY - homeY);
				offsets = new short[][]{{(short)-(distX - 8), -5, -3, 0, 36, 10, 3, 2, 0, 0, 0, 2, -2, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
					{(short)(distY == 0? 0 : (Math.abs(distY) - 8) * (distY > 0 ? 1 : -1)), (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
					 0, 0, 0, 0, 0}};
				// lift raises the drawn sprite by up to 65 pixels during frames 4 to 18, while
				// posY stays put.
				byte[] lift = new byte[]{0, 0, 0, 0, -39, -57, -60, -65, -65, -65, -65, -59, -57, -55, -55, -54, -51, -48, -32, 0, 0, 0, 0, 
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				advanceFrame();
				screenY += lift[frame];
				// The curtain is drawn on every tick from frame 3 on.
				if (frame >= 3)  game.drawCurtain(0, 15);				
				// Frame 29 adds a second curtain with other arguments.
				if (frame == 29)  game.drawCurtain(16711680, 16);
				
			// Bursts fire on frames 13 to 22 at the slotPositions, with frame 17 firing three of
			// them. Frame 28 fires five more at fixed spots.
			effectAt (4, posX, posY - 39, 7, 0, posY + LAYER_OFFSET - 1);
			effectAt (13, slotPositions[0][0], slotPositions[0][1], 5, 0, posY + LAYER_OFFSET - 1);
			effectAt (15, slotPositions[1][0], slotPositions[1][1], 5, 0, posY + LAYER_OFFSET - 1);
			effectAt (16, slotPositions[2][0], slotPositions[2][1], 5, 0, posY + LAYER_OFFSET - 1);
			effectAt (17, slotPositions[3][0], slotPositions[3][1], 5, 0, posY + LAYER_OFFSET - 1);
			effectAt (17, slotPositions[4][0], slotPositions[4][1], 5, 0, posY + LAYER_OFFSET - 1);
			effectAt (17, slotPositions[5][0], slotPositions[5][1], 5, 0, posY + LAYER_OFFSET - 1);
			effectAt (18, slotPositions[6][0], slotPositions[6][1], 5, 0, posY + LAYER_OFFSET - 1);
			effectAt (19, slotPositions[7][0], slotPositions[7][1], 5, 0, posY + LAYER_OFFSET - 1);
			effectAt (20, slotPositions[8][0], slotPositions[8][1], 5, 0, posY + LAYER_OFFSET - 1);
			effectAt (21, slotPositions[9][0], slotPositions[9][1], 5, 0, posY + LAYER_OFFSET - 1);
			effectAt (22, slotPositions[10][0], slotPositions[10][1], 5, 0, posY + LAYER_OFFSET - 1);

				effectAt(28, 52, 170, 6, 0, posY + LAYER_OFFSET + 1);  
				effectAt(28, 24, 140, 6, 0, posY + LAYER_OFFSET + 1);
				effectAt(28, 24, 210, 6, 0, posY + LAYER_OFFSET + 1);  
				effectAt(28, 80, 140, 6, 0, posY + LAYER_OFFSET + 1);
				effectAt(28, 80, 210, 6, 0, posY + LAYER_OFFSET + 1);
				if (++frame >= frames.length) {
					frame = frames.length - 1;
					game.advanceStepCounter();
					setTarget(posX, posY);
				}break;		
		}
		// Any other variant does nothing this tick: frame, position and spriteIndex keep their
		// values.
		default: break;
		}
		break;
		case 2:
		switch (variant)
		{
		case 0: frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
				offsets = null;
				advanceFrame();
				if (++frame >= frames.length)  frame = 0; break;
		// The walk runs cells 2 to 5 and back again.
		case 1: case 12:  frames = new byte[]{2, 3, 4, 5, 5, 4, 3, 2};		offsets = null;		advanceFrame();
				 if (frame == 0)  EffectQueue.queueEffect(posX, posY, 1, 0, posY + LAYER_OFFSET);
				 if (++frame >= frames.length) {
					 if (variant == 12) {  frame = frames.length - 1; game.advanceStepCounter();  }
					 else frame = 0;  
				 }break;				
		case 2: frames = new byte[]{6, 6, 6, 6, 6, 0, 0};
				offsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length) {
					if (hp <= 0) changeVariant(STATE_KNOCKED_OUT);
					else changeVariant(STATE_STAND);
					 posX = homeX; 	 posY = homeY; 
				}break;
		case 4: frames = new byte[]{7};		offsets = null;		advanceFrame();		break;
		// The attack plays in place with the walk cells, then holds and keeps calling
		// advanceStepCounter.
		case 5: frames = new byte[]{2, 3, 4, 5, 5, 4, 3, 2};		offsets = null;		advanceFrame();
				if (++frame >= frames.length)  {
					frame = frames.length - 1;
					game.advanceStepCounter();
				} break;
		case 6: frames = new byte[]{1, 1, 1, 1};
				advanceFrame();
				if (++frame >= frames.length) {
					changeVariant(STATE_STAND);
					game.advanceStepCounter();
				}break;
		// Every entry is cell 0, so only the 26-pixel out-and-back move shows.
		case 7: frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				offsets = new short[][]{{0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length) {
					changeVariant(STATE_STAND);
					posX = homeX; 	 posY = homeY; 
				}break;
		default: break;
		}break;
		case 3:
		switch (variant)
		{
		case 0: frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
				offsets = null;
				advanceFrame();
				if (++frame >= frames.length)  frame = 0; break;
		case 1: case 12:  frames = new byte[]{2, 2, 2, 2, 2, 2, 2, 2};		offsets = null;		advanceFrame();
					 if (frame == 0)  EffectQueue.queueEffect(posX, posY, 1, 0, posY + LAYER_OFFSET);
					 if (++frame >= frames.length) {
						 if (variant == 12) {  frame = frames.length - 1; game.advanceStepCounter();  } 
						 else frame = 0;  
					 }break;
		case 2: frames = new byte[]{3, 3, 3, 3, 3, 0, 0};
				offsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length) {
					if (hp <= 0) changeVariant(STATE_KNOCKED_OUT);
					else changeVariant(BattleUnit.STATE_STAND);
					 posX = homeX; 	 posY = homeY; 
				}break;		
		case 3: frames = new byte[]{3, 3, 3, 3};
				offsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length)  frame = 0; break;
		case 4: frames = new byte[]{4};
				offsets = null;
				advanceFrame();  break;
		case 5: {
				// Approaches as in the other types. The strike steps -2, -1, 3, 2, 1 give a net +3
				// in x, before mirroring, before the unit holds.
				frames = new byte[]{5, 5, 5, 5, 7, 8, 9, 10, 10, 10, 10};			
				short distX = (short)Math.abs(targetX - homeX);
				short distY = (short)(targetY - homeY);
				offsets = new short[][]{{(short)-(distX - 8), -5, -3, 0, -2, -1, 3, 2, 1, 0, 0},
					{(short)(distY == 0? 0 : (Math.abs(distY) - 8) * (distY > 0 ? 1 : -1)), (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length)  {
					frame = frames.length - 1;
					game.advanceStepCounter();
					setTarget(posX, posY); 
				} break;
		}
		case 6: {
				frames = new byte[]{6, 6, 6, 6, 0};	
				short distX = (short)Math.abs(homeX - targetX);
				short distY = (short)(homeY - targetY);
				offsets = new short[][]{{3, 5, (short)(distX - 16), 5, 3},
				{(short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1)), 
				 (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), 
				 (short)(distY == 0? 0 : (Math.abs(distY) - 16) * (distY > 0 ? 1 : -1)), 
				 (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), 
				 (short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1))}};
				advanceFrame();
				if (++frame >= frames.length)  {
					 posX = homeX; 	 posY = homeY;
					 changeVariant(STATE_STAND); 
					 game.advanceStepCounter();			}	
					break;
		}
		case 7: frames = new byte[]{0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 0, 0, 0, 0};			
				offsets = new short[][]{{0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length) {
					changeVariant(STATE_STAND);
					posX = homeX; 	 posY = homeY; 
				}break;
		case 8: {
				frames = new byte[]{5, 5, 5, 5, 11, 11, 11, 11, 11, 11, 11, 11, 12, 13, 14, 14, 14, 14, 14, 14};			
				short distX = (short)Math.abs(targetX - homeX);
				short distY = (short)(targetY - homeY);
				offsets = new short[][]{{(short)-(distX - 8), -5, -3, 0, -19, -8, -3, -2, 0, -3, -4, -3, -8, 0, 0, 0, 0, 0, 0, 0},
					{(short)(distY == 0? 0 : (Math.abs(distY) - 8) * (distY > 0 ? 1 : -1)), (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
					 0, 0}};
				// lift raises the drawn sprite by up to 53 pixels on frames 4 to 11.
				byte[] lift = new byte[]{0, 0, 0, 0, -38, -48, -51, -53, -53, -51, -48, -38, 0, 0, 0, 0, 0, 0, 0, 0};
				advanceFrame();
				screenY += lift[frame];
				if (frame >= 4) game.drawCurtain(0, 15);  
				// Frame 12 sets GameScreen.shakeTimer to 5 directly instead of calling
				// shakeScreen.
				if (frame == 12) GameScreen.shakeTimer = 5;
				
				effectAt (4, posX, posY - 38, 8, 0, posY + LAYER_OFFSET - 1);
				effectAt (12, posX - 20, posY, 6, 0, posY + LAYER_OFFSET + 1);				
				if (++frame >= frames.length)  {
					frame = frames.length - 1;
					game.advanceStepCounter();
					setTarget(posX, posY); 
				} break;  
		}
		case 9: {
				frames = new byte[]{5, 5, 5, 5, 15, 16, 17, 18, 15, 16, 17, 18, 15, 16, 17, 18, 15, 16, 17, 18, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
				short distX = (short)Math.abs(targetX - homeX);
				short distY = (short)(targetY - homeY);
				// Frames 4 to 19 trace two loops. The x steps -7, -17, -17, -7, 7, 17, 17, 7 and
				// the y steps -11, -5, 5, 11, 11, 5, -5, -11 each sum to zero, so each loop ends
				// where it started.
				offsets = new short[][]{{(short)-(distX - 8), -5, -3, 0, -7, -17, -17, -7, 7, 17, 17, 7, -7, -17, -17, -7, 7, 17, 17, 7, 0, 0, 
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},					
					{(short)(distY == 0? 0 : (Math.abs(distY) - 8) * (distY > 0 ? 1 : -1)), (short)(distY == 0? 0 : 5 * (distY > 0 ? 1 : -1)), 
					 (short)(distY == 0? 0 : 3 * (distY > 0 ? 1 : -1)), 0, -11, -5, 5, 11, 11, 5, -5, -11, -11, -5, 5, 11, 11, 5, -5, 
					 -11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};				
				advanceFrame();
				if (frame >= 4) game.drawCurtain(0, 15);  
				
				// These effects use fixed layers rather than layers based on posY.
				effectAt (21, 15, 140, 27, 0, 171);  
				effectAt (21, -10, 170, 27, 0, 201);  
				effectAt (21, 30, 210, 27, 0, 241);  
				
				if (++frame >= frames.length)  {
					frame = frames.length - 1;
					 game.advanceStepCounter();
					setTarget(posX, posY); 
				}break;	
		}
		default: break;
		}
		break;
		// Any other type uses all-zero frame arrays. The cell is always 0, and the array length
		// only sets how many ticks a state lasts.
		default:
		switch (variant)
		{
		// Stand does not move frame on, so it stays where changeVariant put it.
		case 0: frames = new byte[8];		offsets = null;		advanceFrame();		break;
		case 1: frames = new byte[8];		offsets = null;		advanceFrame();
				if (frame == 0)  EffectQueue.queueEffect(posX, posY, 1, 0, posY + LAYER_OFFSET);
				if (++frame >= frames.length)  frame = 0; break;
		// This hurt animation has no knocked-out check and always returns to stand.
		case 2: frames = new byte[6];
				offsets = new short[][]{{5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length) {
					changeVariant(STATE_STAND);
					posX = homeX; 	 posY = homeY; 
				}break;
		case 3: frames = new byte[4];
				offsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length)  frame = 0; break;
		// Stance 0 steps 10, 3, 2, 1, 0, then adds targetX and targetY to the position on every
		// later tick, so the target fields act as a per-tick velocity here. From frame 5 on, odd
		// frames set paused, which drops the mirroring in draw.
		case 4: if (stance == 0) {
					frames = new byte[17];
					offsets = new short[][]{{10, 3, 2, 1, 0, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, 
					 	targetX, targetX, targetX, targetX, 0}, {0, 0, 0, 0, 0, targetY, targetY, targetY, targetY, targetY, 
					 	targetY, targetY, targetY, targetY, targetY, targetY, targetY, 0}};
					if (frame >= 5 && frame % 2 == 1)  paused = true;  
				}
				else if (stance == 1) {  
					// Stance 1 shakes in place, with x steps that sum to zero, and fires effect 32
					// on frame 5.
					frames = new byte[7];
					offsets = new short[][]{{5, -2, 4, 0, -5, -2, 0}, {0, 0, 0, 0, 0, 0, 0}};
					effectAt(5, posX, posY, 32, 0, posY + LAYER_OFFSET + 1);  
				}
				advanceFrame();
				// Variant 4 holds its last frame and never calls advanceStepCounter. Only an outside
				// changeVariant ends it.
				if (++frame >= frames.length)  frame = frames.length - 1; break;		
		// Slides 25 pixels before mirroring, in steps of -15, -4, -3, -2, -1. It then holds and
		// calls advanceStepCounter on each tick.
		case 5: frames = new byte[10];
				offsets = new short[][]{{-15, -4, -3, -2, -1, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length)  {
					frame = frames.length - 1;
					game.advanceStepCounter();
				} break;
		// Steps 20, 3, 2, 0 for 25 pixels, then snaps home.
		case 6: frames = new byte[4];
				offsets = new short[][]{{20, 3, 2, 0}, {0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length) {
					changeVariant(STATE_STAND);
					posX = homeX; 	 posY = homeY; 
					game.advanceStepCounter();
				}break;
		// Like the other types' variant 7 but with 18-pixel steps: 21 out and 21 back.
		case 7: frames = new byte[14];
				offsets = new short[][]{{0, 0, 0, 0, 18, 2, 1, 0, 0, 0, -18, -2, -1, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
				advanceFrame();
				if (++frame >= frames.length) {
					changeVariant(STATE_STAND);
					posX = homeX; 	 posY = homeY; 
				}break;
		// Makes the same 25-pixel slide as variant 5, queues the walk effect on frame 5, then
		// holds on frame 12.
		case 12: frames = new byte[13];
				 offsets = new short[][]{{-15, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
				 advanceFrame();
				 if (frame == 5)  EffectQueue.queueEffect(posX, posY, 1, 0, posY + LAYER_OFFSET);
				 if (++frame >= frames.length)  {
					 frame = frames.length - 1;
					 game.advanceStepCounter();					 
				 }break;
		default: break;
		}
		break;
		}	
	}
			
	/**
	 * Restarts from frame 0 even when newVariant equals the current variant. The replaced variant
	 * goes into the static field shared by all units.
	 */
	public void changeVariant(byte newVariant){
		frame = 0;
		previousVariant = variant;
		variant = newVariant;
	}

	/**
	 * Fires only on the tick whose frame matches frameIdx, and adds the camera position to both
	 * coordinates.
	 */
	void effectAt(int frameIdx, int dx, int dy, int kind, int flip, int layer){
		if (frame == frameIdx)  EffectQueue.queueEffect(MapScreen.cameraX + dx, MapScreen.cameraY + dy, kind, flip, layer);
	}
	
	/**
	 * The values are cast to short, so positions outside the short range wrap.
	 */
	void setTarget(int x, int y){
		targetX = (short)x;		targetY = (short)y;
	}

	/**
	 * Gives fixed kits to unit rows 0 to 3, each row written as {equipped, 0, item index}. The new
	 * arrays replace any previous equipment, and other units keep theirs.
	 */
	void loadEquipment(){
		switch (unitIndex){
			case 0: 
				equipment = new byte[][]
				{	{1, 0, 6}, {0, 0, 0}, {0, 0, 0} 
				};			break;
			case 1: 
				equipment = new byte[][]
				{	{1, 0, 7}, {1, 0, 37}, {0, 0, 0} 
				};			break;
			case 2: 
				equipment = new byte[][]
				{	{1, 0, 10}, {1, 0, 39}, {1, 0, 48} 
				};			break;
			case 3: 
				equipment = new byte[][]
				{	{1, 0, 12}, {1, 0, 30}, {1, 0, 49} 
				};			break;
			default: break;
		}
	}
}
