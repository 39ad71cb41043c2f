import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest
{
	static byte[] bagRow(int row) throws Exception
	{
		return ((byte[][]) Phone.get("GameScreen", "bagSlots"))[row];
	}

	/** Talks to the town's shopkeeper (npc 3) and picks buy items (0), buy equipment (1) or sell (2). */
	static void shop(int choice, int scene) throws Exception
	{
		Phone.key(Phone.FIRE);
		Phone.waitScene(10, 2000);
		Phone.key(Phone.FIRE);
		Phone.waitScene(50, 2000);
		for (int i = 0; i < choice; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		Phone.waitScene(scene, 2000);
	}

	/** The money is set in the setup (a new game starts with none). */
	@Test
	public void shopkeeperSellsItemsByQuantityAndEquipmentAndBuysBack() throws Exception
	{
		Phone.newGame();
		Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP);
		Phone.set("GameScreen", "gold", 500);

		// items: hp potion (20) × 3; quantity wraps 1..9; 20 money is not enough for 2
		shop(0, 38);
		Phone.key(Phone.FIRE);
		assertEquals(39, Phone.scene());
		Phone.key(Phone.DOWN);
		assertEquals(9, Phone.num(Phone.get("MainCanvas", "instance"), "shopQuantity"));
		Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		Object potion = ((Object[]) Phone.get("GameScreen", "items"))[0];
		assertEquals("买入 " + Phone.get(potion, "name") + "×3", Phone.popup());
		assertEquals(38, Phone.scene());
		assertEquals(440, Phone.num("GameScreen", "gold"));
		assertEquals("[3, 1, 0]", java.util.Arrays.toString(bagRow(0)));
		Phone.set("GameScreen", "gold", 30);
		Phone.keys(Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals("钱不够了", Phone.popup());
		assertEquals(30, Phone.num("GameScreen", "gold"));
		assertEquals(3, bagRow(0)[0]);
		Phone.key(Phone.RSK);
		assertEquals(7, Phone.scene());

		// equipment: weapon 1 (110) goes into a free row; with all 48 rows used the bag is full
		Phone.set("GameScreen", "gold", 500);
		shop(1, 36);
		Phone.keys(Phone.FIRE, Phone.FIRE);
		Phone.popup();
		assertEquals(390, Phone.num("GameScreen", "gold"));
		assertEquals("[1, 0, 1]", java.util.Arrays.toString(bagRow(1)));
		for (int i = 2; i < 48; i++) {
			bagRow(i)[0] = 1;
			bagRow(i)[2] = 30;
		}
		Phone.keys(Phone.FIRE, Phone.FIRE);
		assertEquals("包裹已经满了", Phone.popup());
		assertEquals(390, Phone.num("GameScreen", "gold"));
		Phone.key(Phone.RSK);

		// sell: the whole stack of 3 potions at 20 each
		shop(2, 34);
		Phone.keys(Phone.FIRE, Phone.FIRE);
		assertEquals(34, Phone.scene());
		assertEquals(450, Phone.num("GameScreen", "gold"));
		assertEquals("[1, 0, 1]", java.util.Arrays.toString(bagRow(0)));
		Phone.key(Phone.RSK);
		assertEquals(7, Phone.scene());
	}
}
