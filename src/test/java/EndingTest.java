import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest
{
	@Test
	public void oldManEndsTheJourneyWithTheClosingScreenThenTheMainMenu() throws Exception
	{
		Phone.newGame();
		Phone.keys(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		Phone.waitScene(15, 3000);
		Phone.waitScene(7, 20000);
		// In the field, along row 9 to column 17, then down to the tile above the old man.
		for (int i = 0; i < 16; i++) {
			Phone.key(Phone.RIGHT);
		}
		for (int i = 0; i < 6; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.frames(10);
		Phone.key(Phone.FIRE);
		Phone.waitScene(10, 2000);
		Phone.key(Phone.FIRE);
		Phone.waitScene(50, 2000);
		Phone.key(Phone.FIRE);
		Phone.waitScene(18, 3000);
		Phone.waitScene(21, 5000);
		Phone.waitScene(2, 3000);
	}
}
