/*
 * Checks game rules by calling into the game directly instead of walking to them: shop prices and
 * sales, bag stacking and capacity, and the byte layout of a saved slot. newBag swaps in an empty
 * 48-row bag so counts start from known rows. open enters a shop scene with the cursor at 0, as
 * the scripts do. The game's statics live on across tests in the one emulator, so the price test
 * restores pricePercent in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest
{
	static Object canvas() throws Exception
	{
		return Phone.get("MainCanvas", "instance");
	}

	static byte[][] newBag() throws Exception
	{
		// Each row is count, kind, id. In the stacking test, kind 1 rows merge up to 99 and kind 0
		// rows never merge.
		byte[][] bag = new byte[48][3];
		Phone.set("GameScreen", "bagSlots", bag);
		return bag;
	}

	static Object hero(int i) throws Exception
	{
		return ((Object[]) Phone.get("GameScreen", "fighters"))[i];
	}

	/** Opens a shop scene the way the script commands buyItem, buyEquip and sellItem do. */
	static void open(int scene) throws Exception
	{
		Phone.call("MainCanvas", "setScene", (byte) scene);
		// Cursor 0 and two drawn frames make the key sequences that follow count from the first
		// row.
		Phone.set(canvas(), "cursorIndex", (byte) 0);
		Phone.frames(2);
	}

	@Test
	public void pricesAreFlooredPerUnitAtPricePercentAndASaleFetchesAtLeastOne() throws Exception
	{
		Phone.newGame();
		byte[][] bag = newBag();
		Phone.set("GameScreen", "gold", 1000);
		Phone.set("MainCanvas", "pricePercent", 150);
		try {
			// item 5 costs 15: 22 each at 150%, so 3 cost 66 (not 67)
			Phone.call(canvas(), "setItemShopStock", new byte[] { 5 });
			open(38);
			// Two UP presses raise the amount to 3, and the floored unit price gives 1000 - 3 × 22
			// = 934.
			Phone.keys(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
			Phone.popup();
			assertEquals(934, Phone.num("GameScreen", "gold"));
			Phone.key(Phone.RSK);
			// equipment 1 costs 110: 165
			Phone.call(canvas(), "setEquipShopStock", new byte[] { 1 });
			open(36);
			Phone.keys(Phone.FIRE, Phone.FIRE);
			Phone.popup();
			// 110 at 150% is 165, so 934 - 165 = 769.
			assertEquals(769, Phone.num("GameScreen", "gold"));
			Phone.key(Phone.RSK);
			// selling the 3 back fetches the same 66
			open(34);
			// Selling the 3 of item 5 in row 0 adds the same 66: 769 + 66 = 835.
			Phone.keys(Phone.FIRE, Phone.FIRE);
			assertEquals(835, Phone.num("GameScreen", "gold"));
			// at 1% two of item 5 are worth 0, and a sale still fetches 1
			Phone.set("MainCanvas", "pricePercent", 1);
			bag[1] = new byte[] { 2, 1, 5 };
			// The first sale emptied row 0, so equipment 1 moved up to it. At 1%, item 5 is worth
			// 15 × 1 / 100 = 0 each, yet selling the two in row 1 pays 1, and that row is removed.
			Phone.keys(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
			assertEquals(836, Phone.num("GameScreen", "gold"));
			assertEquals("[1, 0, 1]", Arrays.toString(bag[0]));
			assertEquals(0, bag[1][0]);
			Phone.key(Phone.RSK);
		} finally {
			Phone.set("MainCanvas", "pricePercent", 100);
		}
	}

	@Test
	public void bagStacksItemsUpTo99PerRowKeepsEquipmentApartAndHolds48Rows() throws Exception
	{
		Phone.newGame();
		byte[][] bag = newBag();
		Object game = Phone.game();
		// 120 of item 0 fill row 0 to 99 and spill 21 into row 1. The later 3 join row 1, making
		// 24, instead of opening a row, and the two equipment 30 take separate rows.
		Phone.call("GameScreen", "addToBag", new byte[] { 120, 1, 0 }, bag);
		Phone.call("GameScreen", "addToBag", new byte[] { 5, 1, 1 }, bag);
		Phone.call("GameScreen", "addToBag", new byte[] { 1, 0, 30 }, bag);
		Phone.call("GameScreen", "addToBag", new byte[] { 1, 0, 30 }, bag);
		Phone.call("GameScreen", "addToBag", new byte[] { 3, 1, 0 }, bag);
		assertEquals("[[99, 1, 0], [24, 1, 0], [5, 1, 1], [1, 0, 30], [1, 0, 30], [0, 0, 0]]",
			Arrays.deepToString(Arrays.copyOf(bag, 6)));
		// a used-up row is removed and the rows below move up
		Phone.call(game, "consumeBagItem", 2, 5, (byte) 26, false);
		assertEquals("[[1, 0, 30], [1, 0, 30], [0, 0, 0]]", Arrays.deepToString(Arrays.copyOfRange(bag, 2, 5)));
		// Rows 4 to 47 filled with equipment 47 leave no free row, so freeSlotCount is 0 and
		// hasFreeSlot is false.
		for (int i = 4; i < 48; i++) {
			bag[i] = new byte[] { 1, 0, 47 };
		}
		assertEquals((byte) 0, Phone.call(game, "freeSlotCount"));
		assertFalse(((Boolean) Phone.call(game, "hasFreeSlot", (Object) bag)).booleanValue());
		// Adding to a full bag changes nothing; the last row still holds equipment 47.
		Phone.call("GameScreen", "addToBag", new byte[] { 1, 0, 1 }, bag);
		assertEquals("[1, 0, 47]", Arrays.toString(bag[47]));
		// Leaves an empty bag in the shared game state.
		newBag();
	}

	@Test
	public void aSavedSlotRecordHoldsTheGameStateFieldByField() throws Exception
	{
		Phone.newGame();
		Phone.set("GameScreen", "partyIndices", new byte[] { 0, 2 });
		Phone.set("GameScreen", "gold", 70000);
		Phone.set("MainCanvas", "questIndex", (short) 300);
		((short[]) Phone.get("SceneLoader", "flags"))[12] = 1000;
		Phone.set(hero(0), "exp", 1234);
		newBag()[0] = new byte[] { 7, 1, 2 };
		Phone.call("MainCanvas", "setScene", (byte) 11);
		Phone.set(canvas(), "saveSlotCursor", (byte) 1);
		Phone.key(Phone.FIRE);
		// Saving runs over several frames, so the record is read only once savingInProgress
		// clears.
		while (((Boolean) Phone.get(canvas(), "savingInProgress")).booleanValue()) {
			Phone.frames(1);
		}
		RecordStore store = RecordStore.openRecordStore("xlqyHyp", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
		// Record 2, slot 1, is put back to four zero bytes right after it is read, so the shared
		// store keeps no saved slot.
		store.setRecord(2, new byte[4], 0, 4);
		store.closeRecordStore();
		Phone.key(Phone.RSK);

		// The record opens with the slot's 4 date bytes, and byte 1 is today's day of the month.
		byte[] date = ((byte[][]) Phone.get("MainCanvas", "saveSlotDates"))[1];
		for (int i = 0; i < 4; i++) {
			assertEquals(date[i], in.readByte());
		}
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.DATE), date[1]);
		byte[] party = (byte[]) Phone.get("GameScreen", "partyIndices");
		// Party size 2, then member indices 0 and 2, then each member's level.
		assertEquals(2, in.readByte());
		assertEquals(0, in.readByte());
		assertEquals(2, in.readByte());
		for (int i = 0; i < 2; i++) {
			assertEquals(Phone.num(hero(party[i]), "level"), in.readByte());
		}
		short[] flags = (short[]) Phone.get("SceneLoader", "flags");
		// 250 flags as shorts, then scriptVarPositions read row by row as 10 rows of 3 shorts.
		for (int i = 0; i < 250; i++) {
			assertEquals(flags[i], in.readShort());
		}
		short[][] places = (short[][]) Phone.get("SceneLoader", "scriptVarPositions");
		for (int i = 0; i < 30; i++) {
			assertEquals(places[i / 3][i % 3], in.readShort());
		}
		Object npc = ((Object[]) Phone.get("GameScreen", "npcs"))[0];
		// Npc 0's x, y and facing, its visibility, single bytes for the npc index, shop item count
		// and battle state, then map id 53, quest 300 as a short and gold as an int.
		assertEquals(Phone.num(npc, "posX"), in.readShort());
		assertEquals(Phone.num(npc, "posY"), in.readShort());
		assertEquals(Phone.num(npc, "nextFacing"), in.readShort());
		assertEquals(Phone.get(npc, "visible"), in.readBoolean());
		assertEquals(Phone.num("GameScreen", "currentNpcIndex"), in.readByte());
		assertEquals(Phone.num("MainCanvas", "shopItemCount"), in.readByte());
		assertEquals(Phone.num("MainCanvas", "inBattle"), in.readByte());
		assertEquals(53, in.readByte());
		assertEquals(300, in.readShort());
		assertEquals(70000, in.readInt());
		// The bag is 48 rows × 3 bytes = 144 bytes, compared after splitting it back into rows.
		byte[] bag = new byte[144];
		in.readFully(bag);
		assertEquals(Arrays.deepToString((byte[][]) Phone.get("GameScreen", "bagSlots")), Arrays.deepToString(rows(bag, 3)));
		// The party block comes a second time, then all four heroes: level, hp, mp, rage, exp, 9
		// equipment bytes as three rows, and a skill list prefixed by its length.
		assertEquals(2, in.readByte());
		assertEquals(0, in.readByte());
		assertEquals(2, in.readByte());
		for (int h = 0; h < 4; h++) {
			Object u = hero(h);
			assertEquals(Phone.num(u, "level"), in.readByte());
			assertEquals(Phone.num(u, "hp"), in.readShort());
			assertEquals(Phone.num(u, "mp"), in.readShort());
			assertEquals(Phone.num(u, "rage"), in.readByte());
			assertEquals(Phone.num(u, "exp"), in.readShort());
			byte[] gear = new byte[9];
			in.readFully(gear);
			assertEquals(Arrays.deepToString((byte[][]) Phone.get(u, "equipment")), Arrays.deepToString(rows(gear, 3)));
			byte[] skills = new byte[in.readByte()];
			in.readFully(skills);
			assertEquals(Arrays.toString((byte[]) Phone.get(u, "skillIds")), Arrays.toString(skills));
		}
		// read returning -1 shows that nothing follows the last hero's skills.
		assertEquals(-1, in.read());
	}

	static byte[][] rows(byte[] flat, int width)
	{
		// Integer division drops a trailing partial row; for example, 10 bytes at width 3 give 3
		// rows.
		byte[][] r = new byte[flat.length / width][];
		for (int i = 0; i < r.length; i++) {
			r[i] = Arrays.copyOfRange(flat, i * width, i * width + width);
		}
		return r;
	}
}
