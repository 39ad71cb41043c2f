/*
 * Walks the hero off the town's east edge, checks it arrives in the field at a given spot, then
 * walks back west and checks it lands in town.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WarpTest
{
	static void at(int scene, int x, int y) throws Exception
	{
		Phone.waitScene(7, 20000);
		// The hero is the first entry of the npc array.
		Object hero = ((Object[]) Phone.get("GameScreen", "npcs"))[0];
		assertEquals(scene, Phone.num("GameScreen", "sceneId"));
		assertEquals(x, Phone.num(hero, "posX"));
		assertEquals(y, Phone.num(hero, "posY"));
	}

	@Test
	public void eastExitWarpsToTheFieldAndItsWestExitBack() throws Exception
	{
		Phone.newGame();
		// Row 9 east to the town's exit tile (14,9).
		Phone.keys(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		Phone.waitScene(15, 3000);
		at(2, 16, 160);
		assertEquals(2, Phone.num(Phone.get("GameScreen", "viewport"), "mapId"));
		Phone.key(Phone.LEFT);
		Phone.waitScene(15, 3000);
		at(53, 208, 160);
		assertEquals(1, Phone.num(Phone.get("GameScreen", "viewport"), "mapId"));
	}
}
