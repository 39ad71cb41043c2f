import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NpcTalkTest
{
	@Test
	public void villagerTalksAndTheChosenAnswerSetsTheQuest() throws Exception
	{
		Phone.newGame();
		Phone.set("MainCanvas", "questIndex", (short) 0);
		// Up three tiles to face the villager, then talk.
		Phone.keys(Phone.UP, Phone.UP, Phone.UP);
		Phone.frames(10);
		Phone.key(Phone.FIRE);
		Phone.waitScene(10, 2000);
		Phone.key(Phone.FIRE);
		Phone.waitScene(50, 2000);
		assertEquals(2, ((String[]) Phone.get("MainCanvas", "settingsNames")).length);
		// The first answer asks for news: another line, and the quest log moves to entry 1.
		Phone.key(Phone.FIRE);
		Phone.waitScene(10, 2000);
		assertEquals(0, Phone.num("MainCanvas", "questIndex"));
		Phone.key(Phone.FIRE);
		Phone.waitScene(7, 2000);
		Phone.frames(4);
		assertEquals(1, Phone.num("MainCanvas", "questIndex"));

		// a state the villager's sprite has no frames for (setStatus 1,8) runs on the frames of state 0
		Object villager = ((Object[]) Phone.get("GameScreen", "npcs"))[1];
		Phone.call(villager, "setState", 8);
		Phone.call(villager, "update");
		Phone.call(villager, "update");
		assertEquals(8, Phone.num(villager, "currentState"));
		assertEquals(0, Phone.num(villager, "animFrame"));
	}
}
