/*
 * Opens the system menu from the map via the party menu and checks its entries: continue returns
 * to the map, help and volume return with the right soft key, and the last goes to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemMenuTest
{
	/** From the map: the party menu (left soft key), its last entry, the system menu. */
	static void openSystemMenu() throws Exception
	{
		Phone.key(Phone.LSK);
		Phone.waitScene(33, 2000);
		// Pressing up until the cursor reads 5 lands on that entry whatever its start.
		while (Phone.num(Phone.get("MainCanvas", "instance"), "menuCursor") != 5) {
			Phone.key(Phone.UP);
		}
		Phone.key(Phone.FIRE);
		Phone.waitScene(3, 2000);
	}

	@Test
	public void systemMenuContinuesShowsHelpAndVolumeAndGoesBackToTheMainMenu() throws Exception
	{
		Phone.newGame();
		openSystemMenu();
		Phone.pick(Phone.DOWN, 0);
		assertEquals(7, Phone.scene());

		openSystemMenu();
		Phone.pick(Phone.DOWN, 2);
		assertEquals(5, Phone.scene());
		Phone.key(Phone.RSK);
		assertEquals(3, Phone.scene());

		Phone.pick(Phone.DOWN, 3);
		assertEquals(4, Phone.scene());
		Phone.key(Phone.RIGHT);
		assertEquals(20, Phone.num("Scene", "volume"));
		Phone.key(Phone.RSK);
		assertEquals(3, Phone.scene());

		Phone.pick(Phone.DOWN, 4);
		assertEquals(21, Phone.scene());
		Phone.waitScene(2, 3000);
	}
}
