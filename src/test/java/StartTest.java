import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void newGameFromTheMainMenuReachesTheFirstMap() throws Exception
	{
		Phone.newGame();
		assertEquals(7, Phone.scene());
		assertEquals(53, Phone.num("GameScreen", "sceneId"));
	}
}
