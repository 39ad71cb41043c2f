/*
 * Walks the hero to npc 2, a chest, and opens it twice. After each pass it checks that the bag,
 * gold, flag 11 and the chest's state are the same, so a second opening adds nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChestTest
{
	@Test
	public void chestPutsAnItemInTheBagAndMoneyInThePurseOnce() throws Exception
	{
		Phone.newGame();
		Object chest = ((Object[]) Phone.get("GameScreen", "npcs"))[2];
		// To the tile below the chest, facing it.
		Phone.keys(Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.UP);
		Phone.frames(10);
		for (int open = 0; open < 2; open++) {
			Phone.key(Phone.FIRE);
			// FIRE is repeated at most 20 times to click through the messages until the map scene
			// 7 is back.
			for (int i = 0; i < 20 && Phone.scene() != 7; i++) {
				Phone.key(Phone.FIRE);
			}
			Phone.frames(10);
			assertEquals(7, Phone.scene());
			byte[][] bag = (byte[][]) Phone.get("GameScreen", "bagSlots");
			assertArrayEquals(new byte[] { 2, 1, 1 }, bag[0]);
			assertEquals(0, bag[1][0]);
			assertEquals(100, Phone.num("GameScreen", "gold"));
			assertEquals(1, ((short[]) Phone.get("SceneLoader", "flags"))[11]);
			assertEquals(7, Phone.num(chest, "currentState"));
		}
	}
}
