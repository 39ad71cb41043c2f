/**
 * One item record from item.dat, in file order. GameScreen.loadItems fills every field.
 */
public class ActionDef
{

	GameScreen game;

	/**
	 * Target mode, the same codes as a skill's: 1 one ally, 2 the whole party.
	 */
	byte kind;

	String name;

	String description;

	/**
	 * 0 restores, 1 teaches the skill extraParam, 2 opens the save screen.
	 */
	byte effectKind;

	byte tier;

	/**
	 * 1 outside battle, 2 in battle, 3 both.
	 */
	byte usage;

	byte targetable;

	short price;

	/**
	 * Flat hp gain, or the skill index when effectKind is 1.
	 */
	short extraParam;

	short mpCap;

	byte rageGain;

	/**
	 * hpGain, mpGain and energyAmount are percentages of the maximum; extraParam, mpCap and
	 * rageGain are the flat amounts added to them.
	 */
	byte hpGain;

	byte mpGain;

	byte energyAmount;

	/**
	 * Cure code passed to GameScreen.applySkillEffect, in and out of battle; 0 cures nothing.
	 */
	byte statusEffect;

	byte duration;

	byte flags;

	byte extraValue;

	byte extraType;

	short cooldown;

	byte iconIndex;

	boolean stackable;

	public ActionDef(GameScreen game)
	{
		this.game = game;
	}
}
