import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapWalkTest
{
	@Test
	public void heroWalksTheFirstMapUntilARockOrATreeStopsHim() throws Exception
	{
		Phone.newGame();
		Object hero = ((Object[]) Phone.get("GameScreen", "npcs"))[0];
		assertEquals(112, Phone.num(hero, "posX"));
		assertEquals(176, Phone.num(hero, "posY"));
		// Left along row 10: the rock border (ground layer) in column 0 stops him in column 1.
		for (int i = 0; i < 9; i++) {
			Phone.key(Phone.LEFT);
		}
		Phone.frames(10);
		assertEquals(16, Phone.num(hero, "posX"));
		assertEquals(176, Phone.num(hero, "posY"));
		// Down column 2: the tree (top layer) on row 16 stops him on row 15.
		Phone.key(Phone.RIGHT);
		for (int i = 0; i < 8; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.frames(10);
		assertEquals(32, Phone.num(hero, "posX"));
		assertEquals(256, Phone.num(hero, "posY"));
	}
}
