/*
 * Reaches the main menu with the sound question answered by RSK, which leaves volume 0. It then
 * picks entries 2 to 5 through the sceneTick cursor and checks which scene each opens and what its
 * keys change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MainMenuTest
{
	@Test
	public void soundQuestionNoMutesAndTheMenuRunsVolumeHelpAboutAndExit() throws Exception
	{
		Phone.toMainMenu(Phone.RSK);
		assertEquals(0, Phone.num("Scene", "volume"));

		Phone.pick(Phone.RIGHT, 2);
		assertEquals(4, Phone.scene());
		Phone.key(Phone.LEFT);
		assertEquals(0, Phone.num("Scene", "volume"));
		// Six RIGHT presses from 0 stop at 100, and one LEFT gives 80, so volume moves in steps of
		// 20.
		for (int i = 0; i < 6; i++) {
			Phone.key(Phone.RIGHT);
		}
		assertEquals(100, Phone.num("Scene", "volume"));
		Phone.key(Phone.LEFT);
		assertEquals(80, Phone.num("Scene", "volume"));
		Phone.key(Phone.RSK);
		assertEquals(2, Phone.scene());

		Phone.pick(Phone.RIGHT, 3);
		assertEquals(5, Phone.scene());
		int pages = Phone.num(Phone.get("MainCanvas", "instance"), "helpPageCount");
		// One press past the last page still leaves sceneTick at pages - 1, so help paging stops
		// at the end rather than wrapping.
		for (int i = 0; i < pages + 1; i++) {
			Phone.key(Phone.RIGHT);
		}
		assertEquals(pages - 1, Phone.tick());
		Phone.key(Phone.LEFT);
		assertEquals(pages - 2, Phone.tick());
		Phone.key(Phone.RSK);
		assertEquals(2, Phone.scene());

		Phone.pick(Phone.RIGHT, 4);
		assertEquals(6, Phone.scene());
		Phone.key(Phone.RSK);
		assertEquals(2, Phone.scene());

		Phone.pick(Phone.RIGHT, 5);
		assertEquals(19, Phone.scene());
		Phone.frames(15);
		// Exit must clear GameMIDlet.instance within 15 frames.
		assertNull(Phone.get("GameMIDlet", "instance"));
	}
}
