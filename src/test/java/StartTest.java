/*
 * Steps the game from launch until scene 2, logging each scene change, then checks that order, the
 * volume and where a new game begins.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startReachesTheMainMenuAndANewGameTheFirstMap() throws Exception
	{
		Phone.start();
		Vector<Integer> seen = new Vector<Integer>();
		for (int i = 0; i < 2000 && Phone.scene() != 2; i++) {
			int s = Phone.scene();
			// Only a change of scene is added, so a scene held over many frames appears once.
			if (seen.isEmpty() || seen.lastElement() != s) {
				seen.add(s);
			}
			if (s == 12) {
				Phone.key(Phone.LSK);
			} else if (s == 0) {
				Phone.key(Phone.LSK);
			} else {
				Phone.frames(1);
			}
		}
		seen.add(Phone.scene());
		assertEquals("[-2, -1, 12, 20, 0, 2]", seen.toString());
		assertEquals(100, Phone.num("Scene", "volume"));
		Phone.newGame();
		assertEquals(7, Phone.scene());
		assertEquals(53, Phone.num("GameScreen", "sceneId"));
	}
}
