import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest
{
	static Object input() throws Exception
	{
		return Phone.get("GameScreen", "input");
	}

	static int state() throws Exception
	{
		return Phone.num(input(), "state");
	}

	static Object[] units(String side) throws Exception
	{
		return (Object[]) Phone.get(input(), side);
	}

	static Object hero() throws Exception
	{
		return units("playerUnits")[0];
	}

	static Object player() throws Exception
	{
		Object game = Phone.game();
		return ((Object[]) Phone.get(game, "npcs"))[Phone.num("GameScreen", "currentNpcIndex")];
	}

	static void waitState(int s) throws Exception
	{
		for (int i = 0; i < 3000 && state() != s; i++) {
			Phone.frames(1);
		}
		assertEquals("battle state", s, state());
	}

	/** Waits until the action of state 5 or 9 has run and the next actor is being picked. */
	static void waitActionDone() throws Exception
	{
		for (int i = 0; i < 3000 && (state() == 5 || state() == 9); i++) {
			Phone.frames(1);
		}
	}

	/** A new game sent to the field (scene 2) through the game's own scene request, as a warp does. */
	static void toField() throws Exception
	{
		Phone.newGame();
		Phone.call("GameScreen", "requestScene", 2);
		Phone.waitScene(7, 20000);
	}

	/** Puts the hero (GameScreen.warpTo) just below the field's waiting enemy, which then comes for him. */
	static short[] meetRoamingEnemy() throws Exception
	{
		Object game = Phone.game();
		short[] spot = ((short[][]) Phone.get(game, "hotspots"))[0];
		Phone.call("GameScreen", "warpTo", spot[0] - 8, spot[1] + 24, 3, true);
		battleBegins();
		return spot;
	}

	static void battleBegins() throws Exception
	{
		Phone.waitScene(22, 10000);
		waitState(2);
		// No dodges or crits from the enemies, so the numbers below do not hang on rolls.
		Object[] enemies = units("enemyUnits");
		for (int i = 0; i < enemies.length; i++) {
			Phone.set(enemies[i], "courage", (byte) 0);
			Phone.set(enemies[i], "loyalty", (byte) 0);
		}
	}

	/** Key 9 turns on auto battle; every end-screen message is then paged until the map is back. */
	static void winByAutoBattle() throws Exception
	{
		Phone.key('9');
		assertTrue((Boolean) Phone.get("BattleController", "autoFight"));
		waitState(11);
		for (int i = 0; i < 200 && Phone.scene() == 22; i++) {
			Phone.key(Phone.FIRE);
		}
		Phone.waitScene(7, 10000);
	}

	static int sum(String field) throws Exception
	{
		int total = 0;
		Object[] enemies = units("enemyUnits");
		for (int i = 0; i < enemies.length; i++) {
			total += Phone.num(enemies[i], field);
		}
		return total;
	}

	@Test
	public void roamingEnemyFightTakesEveryCommandAndAWinPaysExpMoneyAndALevel() throws Exception
	{
		toField();
		Phone.set("GameScreen", "gold", 1000);
		short[] spot = meetRoamingEnemy();
		int x = Phone.num(player(), "posX"), y = Phone.num(player(), "posY");
		assertTrue((Boolean) Phone.get("BattleController", "escapeAllowed"));

		// attack: the first enemy loses hp
		Object first = units("enemyUnits")[0];
		int hp = Phone.num(first, "hp");
		Phone.keys(Phone.FIRE, Phone.FIRE);
		waitActionDone();
		assertTrue(Phone.num(first, "hp") < hp);

		// skill: the heal (30 % of max hp) on himself, for 10 mp
		waitState(2);
		Object hero = hero();
		Phone.set(hero, "hp", 50);
		int mp = Phone.num(hero, "mp");
		Phone.keys(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		waitActionDone();
		assertEquals(50 + Phone.num(hero, "maxHp") * 30 / 100, Phone.num(hero, "hp"));
		assertEquals(mp - 10, Phone.num(hero, "mp"));

		// the shop: item 0 at 150 % of its price, into the bag, and back to the menu
		waitState(2);
		Object item = ((Object[]) Phone.get("GameScreen", "items"))[0];
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals(1000 - Phone.num(item, "price") * 150 / 100, Phone.num("GameScreen", "gold"));
		byte[] row = ((byte[][]) Phone.get("GameScreen", "bagSlots"))[0];
		assertEquals("[1, 1, 0]", java.util.Arrays.toString(row));
		Phone.popup();
		Phone.key(Phone.RSK);
		assertEquals(2, state());

		// item: the bought potion (+50 hp) on himself
		Phone.set(hero, "hp", 50);
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		waitActionDone();
		assertEquals(100, Phone.num(hero, "hp"));
		assertEquals(0, ((byte[][]) Phone.get("GameScreen", "bagSlots"))[0][0]);

		// escape, made sure through the hero's escape chance: the map is back where it was, and
		// the enemy, waiting there again, comes for him a second time
		waitState(2);
		Phone.set(hero, "escapeChance", (byte) 100);
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		Phone.waitScene(7, 10000);
		assertEquals(2, Phone.num("GameScreen", "sceneId"));
		assertEquals(x, Phone.num(player(), "posX"));
		assertEquals(y, Phone.num(player(), "posY"));
		battleBegins();

		// auto battle to a win: money and exp of every enemy, a level up, the map where it was
		hero = hero();
		int gold = Phone.num("GameScreen", "gold") + sum("strength");
		int level = Phone.num(hero, "level");
		int maxHp = Phone.num(hero, "maxHp");
		// at full hp, so that two enemies cannot beat him first
		Phone.set(hero, "hp", maxHp);
		winByAutoBattle();
		assertEquals(gold, Phone.num("GameScreen", "gold"));
		assertTrue(Phone.num(hero, "level") > level);
		assertTrue(Phone.num(hero, "maxHp") > maxHp);
		assertEquals(1, Phone.num("BattleController", "result"));
		assertEquals(x, Phone.num(player(), "posX"));
		assertEquals(y, Phone.num(player(), "posY"));
		Phone.frames(5);
		assertEquals("the beaten enemy is spent", 4, spot[3]);
	}

	@Test
	public void banditScriptStartsAFightWithoutEscapeAndWinningItRemovesHim() throws Exception
	{
		toField();
		Object game = Phone.game();
		Object bandit = ((Object[]) Phone.get(game, "npcs"))[1];
		// the hero stands below the bandit, facing him, and talks
		Phone.call("GameScreen", "warpTo", 160, 113, 0, true);
		for (int i = 0; i < 40 && Phone.scene() != 23 && Phone.scene() != 41 && Phone.scene() != 22; i++) {
			Phone.key(Phone.FIRE);
		}
		Phone.waitScene(22, 10000);
		waitState(2);
		assertEquals(1, units("enemyUnits").length);
		assertEquals("[10]", java.util.Arrays.toString((byte[]) Phone.get("GameScreen", "pendingParty")));
		assertFalse((Boolean) Phone.get("BattleController", "escapeAllowed"));
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(3, Phone.num("BattleController", "menuIndex"));

		winByAutoBattle();
		Phone.frames(5);
		assertFalse((Boolean) Phone.get(bandit, "visible"));
		assertEquals(160, Phone.num(player(), "posX"));
		assertEquals(113, Phone.num(player(), "posY"));
	}

	@Test
	public void defeatOffersTheRevivePurchaseAndUnpaidEndsInGameOverThenTheMainMenu() throws Exception
	{
		toField();
		meetRoamingEnemy();
		// lowered so the first enemy hit ends him
		Phone.set(hero(), "hp", 1);
		Phone.set(hero(), "courage", (byte) 0);
		Phone.key('9');
		Phone.waitScene(99, 30000);
		Object shop = Phone.get("MainCanvas", "shop");
		assertEquals(((Number) Phone.call(shop, "indexOfType", 2)).intValue(), Phone.num("PayPrompt", "currentIndex"));
		Phone.key(Phone.LSK);
		Phone.waitScene(8, 10000);
		assertEquals(0, Phone.num(hero(), "hp"));
		Phone.frames(5);
		Phone.key(Phone.FIRE);
		Phone.waitScene(2, 10000);
		// and a new game starts afresh, with a standing hero, and can leave the town
		toField();
		Object hero = ((Object[]) Phone.get("GameScreen", "fighters"))[0];
		assertEquals(Phone.num(hero, "maxHp"), Phone.num(hero, "hp"));
	}
}
