import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Array;

import org.junit.Test;

public class BattleRulesTest
{
	/** A fresh unit loaded from fighter.dat by the game's own init. */
	static Object unit(int id) throws Exception
	{
		Object u = Phone.type("BattleUnit").getConstructor(Phone.type("GameScreen")).newInstance(Phone.game());
		Phone.call(u, "init", (byte) id);
		return u;
	}

	static Object skill(int id) throws Exception
	{
		return ((Object[]) Phone.get("GameScreen", "skills"))[id];
	}

	/** What the battle's own applyEffect gives user's skill against target (a hit target, one power). */
	static int effect(Object user, Object target, int skill) throws Exception
	{
		Phone.set(target, "results", new short[1]);
		Phone.set(target, "canAct", true);
		Phone.call(Phone.get("GameScreen", "input"), "applyEffect", user, target, skill(skill));
		return ((short[]) Phone.get(target, "results"))[0];
	}

	@Test
	public void damageIsAttackLessHalfDefenceByPowerAndAbsorbDoubledOnACritAtLeastOneAndStopsHpAtZero() throws Exception
	{
		Phone.toMainMenu();
		Object hero = unit(0), enemy = unit(10);
		Phone.set(hero, "attack", (short) 40);
		Phone.set(hero, "magicAttack", (short) 40);
		Phone.set(hero, "isCrit", false);
		Phone.set(enemy, "defense", (short) 20);
		Phone.set(enemy, "magicDefense", (short) 20);
		Phone.set(enemy, "stunTurns", (byte) 0);
		Phone.set(enemy, "sleepTurns", (byte) 0);

		// skill 0: attack, power 100; skill 23: power 120; skill 1: magic, power 150
		assertEquals(30, effect(hero, enemy, 0));
		assertEquals(36, effect(hero, enemy, 23));
		assertEquals(45, effect(hero, enemy, 1));
		// the physical absorb and the defence buff come off in percent; the attack buff adds
		Phone.set(enemy, "stunTurns", (byte) 50);
		assertEquals(15, effect(hero, enemy, 0));
		((short[][]) Phone.get(enemy, "statuses"))[6][1] = 25;
		assertEquals(7, effect(hero, enemy, 0));
		Phone.set(enemy, "stunTurns", (byte) 0);
		((short[][]) Phone.get(enemy, "statuses"))[6][1] = 0;
		((short[][]) Phone.get(hero, "statuses"))[5][1] = 50;
		assertEquals(50, effect(hero, enemy, 0));
		((short[][]) Phone.get(hero, "statuses"))[5][1] = 0;
		// a crit doubles
		Phone.set(hero, "isCrit", true);
		assertEquals(60, effect(hero, enemy, 0));
		// a defence above twice the attack still leaves 1, crit or not
		Phone.set(enemy, "defense", (short) 200);
		assertEquals(1, effect(hero, enemy, 0));
		Phone.set(hero, "isCrit", false);
		assertEquals(1, effect(hero, enemy, 0));
		// the heal is a share of the target's maximum
		assertEquals(Phone.num(enemy, "maxHp") * 30 / 100, effect(hero, enemy, 2));

		// a blow beyond the hp leaves 0 and the unit down (variant 4); a missed one does nothing
		Object input = Phone.get("GameScreen", "input");
		Phone.call(input, "loadSkill", 0);
		Phone.set(enemy, "hp", 10);
		Phone.set(enemy, "canAct", false);
		Phone.call(input, "dealDamage", enemy, 25, false);
		assertEquals(10, Phone.num(enemy, "hp"));
		Phone.set(enemy, "canAct", true);
		Phone.call(input, "dealDamage", enemy, 25, false);
		assertEquals(0, Phone.num(enemy, "hp"));
		assertEquals(4, Phone.num(enemy, "variant"));
	}

	@Test
	public void levelUpTakesTheExpThresholdRaisesTheStatsOneLevelAtATimeAndStopsAtTheCap() throws Exception
	{
		Phone.toMainMenu();
		Object game = Phone.game();
		// the threshold grows 3(L+1) + 4(L-1)L, half as much again from level 6, double from 20
		assertEquals(6, ((Number) Phone.call(game, "expForLevel", 1)).intValue());
		assertEquals(98, ((Number) Phone.call(game, "expForLevel", 5)).intValue());
		assertEquals(211, ((Number) Phone.call(game, "expForLevel", 6)).intValue());
		assertEquals(3166, ((Number) Phone.call(game, "expForLevel", 20)).intValue());

		Object hero = unit(0);
		Phone.call(hero, "recalcStats");
		Object party = Array.newInstance(Phone.type("BattleUnit"), 1);
		Array.set(party, 0, hero);
		Object input = Phone.get("GameScreen", "input");
		Phone.set(input, "playerUnits", party);
		int maxHp = Phone.num(hero, "maxHp"), attack = Phone.num(hero, "attack");

		Phone.set(hero, "exp", 5);
		Phone.set("BattleController", "stepCounter", 0);
		Phone.call(input, "levelUpStep");
		assertEquals(1, Phone.num(hero, "level"));
		assertNull(Phone.get(input, "messages"));

		// 6 for level 2 and 17 for level 3, one level per step; growth of hero 0: hp +10, attack +5
		Phone.set(hero, "exp", 6 + 17 + 1);
		Phone.set(hero, "hp", 1);
		Phone.set("BattleController", "stepCounter", 0);
		Phone.call(input, "levelUpStep");
		assertEquals(2, Phone.num(hero, "level"));
		assertEquals(18, Phone.num(hero, "exp"));
		assertEquals(maxHp + 10, Phone.num(hero, "maxHp"));
		assertEquals(maxHp + 10, Phone.num(hero, "hp"));
		assertEquals(attack + 5, Phone.num(hero, "attack"));
		assertEquals(17, Phone.num(hero, "expToNext"));
		Phone.set("BattleController", "stepCounter", 0);
		Phone.call(input, "levelUpStep");
		assertEquals(3, Phone.num(hero, "level"));
		assertEquals(1, Phone.num(hero, "exp"));

		int cap = Phone.num("BattleUnit", "rankCap");
		Phone.set(hero, "level", (byte) cap);
		Phone.set(hero, "exp", 30000);
		Phone.set("BattleController", "stepCounter", 0);
		Phone.call(input, "levelUpStep");
		assertEquals(cap, Phone.num(hero, "level"));
		assertEquals(30000, Phone.num(hero, "exp"));
	}

	@Test
	public void anItemsRageComesFromItsRageShareAndALevelGapCapsMoraleAt100() throws Exception
	{
		Phone.toMainMenu();
		// an item giving 50 % mp and 40 % rage: the rage step adds the 40 alone, and stops at 100
		Object input = Phone.get("GameScreen", "input");
		Object item = ((Object[]) Phone.get("GameScreen", "items"))[1];
		Phone.set(item, "mpGain", (byte) 50);
		Phone.set(item, "energyAmount", (byte) 40);
		Phone.set(input, "currentAction", item);
		Object hero = unit(0), targets = Array.newInstance(Phone.type("BattleUnit"), 1);
		Array.set(targets, 0, hero);
		Phone.set(input, "targets", targets);
		Phone.set(hero, "rage", (byte) 10);
		Phone.set("BattleController", "stepCounter", 22);
		Phone.call(input, "runItemSequence", hero);
		assertEquals(50, Phone.num(hero, "rage"));
		Phone.set(hero, "rage", (byte) 90);
		Phone.set("BattleController", "stepCounter", 22);
		Phone.call(input, "runItemSequence", hero);
		assertEquals(100, Phone.num(hero, "rage"));

		// five levels above the battle: loyalty 80 + 50 and strength 100 + 30 stop at 100
		Phone.set("GameScreen", "partyIndices", new byte[] { 0 });
		Object party = ((Object[]) Phone.get("GameScreen", "fighters"))[0];
		Phone.set(party, "level", (byte) 1);
		Phone.set(hero, "level", (byte) 6);
		Phone.set(hero, "loyalty", (byte) 80);
		Phone.set(hero, "strength", (byte) 100);
		Phone.call(hero, "applyMorale");
		assertEquals(100, Phone.num(hero, "loyalty"));
		assertEquals(100, Phone.num(hero, "strength"));
	}
}
