/*
 * Holds a shared list of one-shot visual effects; each drawEffects call draws every entry at its
 * current frame, advances it and drops it once its frame table runs out or its sprite lookup
 * fails. queueEffect appends entries at frame 0, and drawEffects reads per-frame rows from
 * SpriteData tables and hands each image to one of Painter's draw calls. Sprite lookups go through
 * the GameScreen stored by the constructor, so an EffectQueue must be built before drawEffects
 * runs. Effects 11, 12 and 35 use their own fixed frame tables; every other id uses frameTableA
 * rows found through effectIds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 一个简单的队列
public final class EffectQueue {

	/**
	 * Static and shared, so each new EffectQueue replaces the screen used by all lookups.
	 */
	static GameScreen resources;

	public EffectQueue(GameScreen gameScreen) {
		EffectQueue.resources = gameScreen;
	}

	public static void drawEffects(Graphics g) {
		// Each removal is followed by i-- so the element that shifts into slot i is not skipped.
		for (int i = 0; i < pendingEffects.size(); i++) {
			int spriteSheetID = 0, extraFrame = 0, effectSheetIndex = 0, effectID = 0, layer = 0;

			int[] effectA = (int[]) pendingEffects.elementAt(i);
			
			if (effectA[3] != EFFECT_11 && effectA[3] != EFFECT_12 && effectA[3] != EFFECT_35) {
				spriteSheetID = resources.indexOfByte((byte) effectA[3],
						SpriteData.effectIds);
				// A -1 lookup drops the entry without drawing anything.
				if (spriteSheetID == -1) { // no sprite sheet for this effect
					pendingEffects.removeElementAt(i);
					i--;
					continue;
				}

				// The image name is built from the id, so effect 7 looks up "eft7", while effect
				// 27 reuses the eft19 image.
				effectID = resources.findSpriteIndex("eft" + effectA[3]);

				if(effectA[3] == EFFECT_27)
					effectID = resources.findSpriteIndex("eft19");

				if (effectID == -1) {
					pendingEffects.removeElementAt(i);
					i--;
					continue;
				}

				layer = effectA[5];
				// Row columns: [0] image frame, [1] flip flag, [3] and [4] horizontal offsets, [5]
				// vertical offset.
				extraFrame = SpriteData.frameTableA[spriteSheetID][0][effectA[2]][0];
					
				// Effect 25 replaces the table frame with resources.randomUpTo(5) during frames 0
				// to 3.
				if(effectA[3] == EFFECT_25 && effectA[2]<=3)
					extraFrame = (byte)resources.randomUpTo(5);

				// Direction 1 toggles the low bit of the flip flag, so 0 becomes 1 and 1 becomes
				// 0.
				effectSheetIndex = effectA[4] == 1 ? (SpriteData.frameTableA[spriteSheetID][0][effectA[2]][1] ^ 1)
						: (SpriteData.frameTableA[spriteSheetID][0][effectA[2]][1]);

				// Offsets are negated and then cast to byte, so a stored 5 gives -5; direction 0
				// uses column 3 and any other direction uses column 4.
				short x = (short) ((byte) (SpriteData.frameTableA[spriteSheetID][0][effectA[2]][3] * -1));
				short z = (short) ((byte) (SpriteData.frameTableA[spriteSheetID][0][effectA[2]][4] * -1));
				short y = (short) ((byte) (SpriteData.frameTableA[spriteSheetID][0][effectA[2]][5] * -1));

				int align = Graphics.LEFT | Graphics.BOTTOM;

				// No index table draws the whole image; an index table without effectFrames clips
				// the rectangle for extraFrame; with both, the palette sprite path is used.
				if (SpriteData.indexTable[spriteSheetID] == null)
					Painter.queueImage(effectID, effectA[0]
							+ 
							(effectA[4] == 0 ? x : z), effectA[1] + y, align,
							(byte) effectSheetIndex, layer);
				else if (SpriteData.effectFrames[spriteSheetID] == null)
					Painter.queueImageRect(effectID, effectA[0]
							+ 
							(effectA[4] == 0 ? x : z), effectA[1] + y,
							SpriteData.indexTable[spriteSheetID][extraFrame],
							align, (byte) effectSheetIndex, layer);
				else
					Painter.drawSpritePalette(effectID,
							SpriteData.effectFrames[spriteSheetID],
							SpriteData.indexTable[spriteSheetID], effectA[0]
									+ 
									(effectA[4] == 0 ? x : z), effectA[1] + y,
							(byte) extraFrame, effectSheetIndex != 0, layer);

				effectA[2]++;

				// An effect whose table has N rows is drawn exactly N times, then removed.
				if (effectA[2] >= SpriteData.frameTableA[spriteSheetID][0].length) {
					pendingEffects.removeElementAt(i);
					i--;
				}
				continue;
			}

			// Effect 11 reads frameTableB and sheetMapB, with no -1 checks on its lookups.
			if (effectA[3] == EFFECT_11) {
				spriteSheetID = resources.indexOfByte(EFFECT_11,
						SpriteData.effectIds);
				effectID = resources.findSpriteIndex("eft" + effectA[3]);

				layer = effectA[5];
				extraFrame = (byte) SpriteData.frameTableB[effectA[2]][0];

				effectSheetIndex = (byte) (effectA[4] == 1 ? (SpriteData.frameTableB[(effectA[2])][1] ^ 1)
						: (SpriteData.frameTableB[(effectA[2])][1]));

				short x = (short) ((SpriteData.frameTableB[(effectA[2])][3]) * -1);
				short z = (short) ((SpriteData.frameTableB[(effectA[2])][4]) * -1);
				short y = (short) ((SpriteData.frameTableB[(effectA[2])][5]) * -1);

				Painter.drawSpritePalette(effectID,
						SpriteData.sheetMapB,
						SpriteData.indexTable[spriteSheetID], effectA[0]
								+ 
								(effectA[4] == 0 ? x : z), effectA[1] + y,
						(byte) extraFrame, effectSheetIndex != 0, layer);

				effectA[2]++;

				if (effectA[2] >= SpriteData.frameTableB.length) {
					pendingEffects.removeElementAt(i);
					i--;
				}
				continue;
			}
			else if (effectA[3] == EFFECT_12) {
				// Effect 12 shares effect 11's sheet and eft11 image; only its frame table,
				// frameTableC, differs.
				spriteSheetID = resources.indexOfByte(EFFECT_11,
						SpriteData.effectIds);
				effectID = resources.findSpriteIndex("eft11");

				layer = effectA[5];
				extraFrame = (byte) SpriteData.frameTableC[(effectA[2])][0];

				effectSheetIndex = (byte) (effectA[4] == 1 ? (SpriteData.frameTableC[(effectA[2])][1] ^ 1)
						: (SpriteData.frameTableC[(effectA[2])][1]));

				short x = (short) ((SpriteData.frameTableC[(effectA[2])][3]) * -1);
				short z = (short) ((SpriteData.frameTableC[(effectA[2])][4]) * -1);
				short y = (short) ((SpriteData.frameTableC[(effectA[2])][5]) * -1);

				Painter.drawSpritePalette(effectID,
						SpriteData.sheetMapB,
						SpriteData.indexTable[spriteSheetID], effectA[0]
								+ 
								(effectA[4] == 0 ? x : z), effectA[1] + y,
						(byte) extraFrame, effectSheetIndex != 0, layer);

				effectA[2]++;

				if (effectA[2] >= SpriteData.frameTableC.length) {
					pendingEffects.removeElementAt(i);
					i--;
				}
				continue;
			}
			
			// Effect 35 borrows the eft25 image and clips it with sheetMap, indexed by the row's
			// frame value.
			if (effectA[3] == EFFECT_35) {
				effectID = resources.findSpriteIndex("eft25");

				layer = effectA[5];

				extraFrame = SpriteData.frameTableD[effectA[2]][0];

				effectSheetIndex = effectA[4] == 1 ? (SpriteData.frameTableD[(effectA[2])][1] ^ 1)
						: (SpriteData.frameTableD[(effectA[2])][1]);

				short x = (short) ((SpriteData.frameTableD[(effectA[2])][3]) * -1);
				short z = (short) ((SpriteData.frameTableD[(effectA[2])][4]) * -1);
				short y = (short) ((SpriteData.frameTableD[(effectA[2])][5]) * -1);

				int align = Graphics.LEFT | Graphics.BOTTOM;

				Painter.queueImageRect(effectID, effectA[0]
						+ 
						(effectA[4] == 0 ? x : z), effectA[1] + y, SpriteData.sheetMap[extraFrame], align,
						(byte) effectSheetIndex, layer);
				
				effectA[2]++;

				if (effectA[2] >= SpriteData.frameTableD.length) {
					pendingEffects.removeElementAt(i);
					i--;
				}
				continue;
			}
		}
	}

	// [x][y][frameID][effectId][direction][layer]
	public static void queueEffect(int x, int y, int effectId, int direction,
			int layer) {
		// Entry layout is {x, y, frame, effectId, direction, layer}. Frame starts at 0 and each
		// drawEffects call draws it once and advances it by one.
		pendingEffects
				.addElement(new int[] { x, y, 0, effectId, direction, layer });
	}

	/**
	 * Each element is an int[6] in the layout queueEffect builds; drawEffects mutates the frame
	 * slot in place.
	 */
	public static Vector pendingEffects = new Vector();

	/**
	 * Each EFFECT_n equals n and is compared against slot 3 of an entry.
	 */
	public static final byte GROUP_0 = 0, GROUP_1 = 1, GROUP_2 = 2, GROUP_3 = 3,
			GROUP_4 = 4, GROUP_5 = 5, EFFECT_0 = 0, EFFECT_1 = 1, EFFECT_2 = 2, EFFECT_3 = 3,
			EFFECT_4 = 4, EFFECT_5 = 5, EFFECT_6 = 6, EFFECT_7 = 7, EFFECT_8 = 8, EFFECT_9 = 9,
			EFFECT_10 = 10, EFFECT_11 = 11, EFFECT_12 = 12, EFFECT_13 = 13, EFFECT_14 = 14, EFFECT_15 = 15,
			EFFECT_16 = 16, EFFECT_17 = 17, EFFECT_18 = 18, EFFECT_19 = 19, EFFECT_20 = 20, EFFECT_21 = 21,
			EFFECT_22 = 22, EFFECT_23 = 23, EFFECT_24 = 24, EFFECT_25 = 25, EFFECT_26 = 26,
			EFFECT_27 = 27, EFFECT_28 = 28, EFFECT_29 = 29, EFFECT_30 = 30, EFFECT_31 = 31,
			EFFECT_32 = 32, EFFECT_33 = 33, EFFECT_34 = 34, EFFECT_35 = 35;
}
