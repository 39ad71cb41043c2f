import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest
{
	/** Sets an RMS slot back to the four zero bytes a new store holds (the store is shared by every test JVM). */
	static void emptySlot(int slot) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("xlqyHyp", true);
		store.setRecord(slot + 1, new byte[4], 0, 4);
		store.closeRecordStore();
	}

	static Object hero(int i) throws Exception
	{
		return ((Object[]) Phone.get("GameScreen", "fighters"))[i];
	}

	static String bag() throws Exception
	{
		return Arrays.deepToString((byte[][]) Phone.get("GameScreen", "bagSlots"));
	}

	/** Party, level, money and bag are set in the setup before saving; a new game's reset clears them before loading. */
	@Test
	public void savePointSavesASlotAndTheMainMenuContinuesFromIt() throws Exception
	{
		Phone.newGame();
		emptySlot(1);
		Phone.set("GameScreen", "partyIndices", new byte[] { 0, 1 });
		Phone.set(hero(0), "level", (byte) 3);
		Phone.set("GameScreen", "gold", 321);
		Phone.call("GameScreen", "addToBag", new byte[] { 4, 1, 0 }, Phone.get("GameScreen", "bagSlots"));
		Phone.call("GameScreen", "addToBag", new byte[] { 1, 0, 30 }, Phone.get("GameScreen", "bagSlots"));
		String bag = bag();

		// facing the save point (area 48,208, keyOK) from 64,208, FIRE opens the slots; slot 0 is saved
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
		Phone.waitScene(11, 2000);
		Phone.key(Phone.FIRE);
		Object canvas = Phone.get("MainCanvas", "instance");
		while (((Boolean) Phone.get(canvas, "savingInProgress")).booleanValue()) {
			Phone.frames(1);
		}
		Phone.key(Phone.RSK);
		assertEquals(7, Phone.scene());

		// back to the main menu; the new-game reset and another map id stand for a different game
		Phone.call(Phone.get(canvas, "game"), "resetGameState");
		Phone.set(hero(0), "level", (byte) 1);
		Phone.set("GameScreen", "sceneId", (byte) 2);
		Phone.call("MainCanvas", "setScene", (byte) 21);
		Phone.waitScene(2, 3000);
		Phone.pick(Phone.LEFT, 0);
		assertEquals(66, Phone.scene());
		Phone.keys(Phone.DOWN, Phone.FIRE);
		assertEquals("没有记录", Phone.popup());
		Phone.keys(Phone.DOWN, Phone.FIRE);
		Phone.waitScene(7, 20000);

		Object npc = ((Object[]) Phone.get("GameScreen", "npcs"))[0];
		assertEquals(53, Phone.num("GameScreen", "sceneId"));
		assertEquals("64,208", Phone.num(npc, "posX") + "," + Phone.num(npc, "posY"));
		assertEquals("[0, 1]", Arrays.toString((byte[]) Phone.get("GameScreen", "partyIndices")));
		assertEquals(3, Phone.num(hero(0), "level"));
		assertEquals(321, Phone.num("GameScreen", "gold"));
		assertEquals(bag, bag());
		emptySlot(0);
	}
}
