/*
 * Drives the in-game purchase flow and checks its outcome. buyFromMall goes from the map into
 * scene 98, moves down to a row, confirms in scene 99 and lets the prompt run. remaining maps an
 * item type to its shop index and asks PayPrompt whether that entry is still unbought. The
 * emulator's static SMS paid flag decides whether a purchase succeeds: one test sets it, and unpay
 * clears it after every test so a grant cannot carry into the next. Each test backs out with RSK.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class BillingTest
{
	/** From the map, opens the mall, buys the item on the given row and lets the prompt run out. */
	static void buyFromMall(int row) throws Exception
	{
		Phone.newGame();
		Phone.key(Phone.RSK);
		Phone.waitScene(98, 2000);
		for (int i = 0; i < row; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		Phone.waitScene(99, 2000);
		Phone.key(Phone.LSK);
		// Sixty frames give the payment prompt time to finish before the caller reads gold or the
		// scene.
		Phone.frames(60);
	}

	static boolean remaining(int type) throws Exception
	{
		Object shop = Phone.get("MainCanvas", "shop");
		// PayPrompt is keyed by shop index, not item type, so the type is first looked up through
		// the shop's indexOfType.
		int index = ((Number) Phone.call(shop, "indexOfType", type)).intValue();
		return ((Boolean) Phone.call("PayPrompt", "hasRemaining", index)).booleanValue();
	}

	@After
	public void unpay()
	{
		org.microemu.cldc.sms.Connection.paid = false;
	}

	@Test
	public void anUnpaidPurchaseGrantsNothingAndReturnsToTheMall() throws Exception
	{
		Phone.newGame();
		int gold = Phone.num("GameScreen", "gold");
		buyFromMall(5);
		assertEquals(98, Phone.scene());
		// With paid false, gold must stay exactly at the value read before buying row 5.
		assertEquals(gold, Phone.num("GameScreen", "gold"));
		Phone.key(Phone.RSK);
		buyFromMall(0);
		assertEquals(98, Phone.scene());
		assertTrue(remaining(0));
		Phone.key(Phone.RSK);
	}

	@Test
	public void aPaidPurchaseAppliesItsRewardAndIsRecorded() throws Exception
	{
		org.microemu.cldc.sms.Connection.paid = true;
		Phone.newGame();
		int gold = Phone.num("GameScreen", "gold");
		buyFromMall(5);
		// The same row 5 with paid true adds exactly 50000 gold.
		assertEquals(gold + 50000, Phone.num("GameScreen", "gold"));
		Phone.key(Phone.RSK);
		buyFromMall(4);
		assertTrue(!remaining(82));
		// Record 3 of the store holds one byte per shop index; after buying row 4, the byte at
		// type 82's index must be 0, matching PayPrompt's answer.
		RecordStore store = RecordStore.openRecordStore("xlqyHyp", false);
		byte[] record = store.getRecord(3);
		store.closeRecordStore();
		Object shop = Phone.get("MainCanvas", "shop");
		assertEquals(0, record[((Number) Phone.call(shop, "indexOfType", 82)).intValue()]);
		Phone.key(Phone.RSK);
	}

	@Test
	public void anOfferPagesAndDeclinedLetsTheGameGoOn() throws Exception
	{
		Phone.newGame();
		SystemMenuTest.openSystemMenu();
		// Entry 1 of the system menu leads to the offer in scene 99, whose pageIndex moves with
		// RIGHT and LEFT.
		Phone.pick(Phone.DOWN, 1);
		Phone.waitScene(99, 2000);
		Object shop = Phone.get("MainCanvas", "shop");
		Phone.key(Phone.RIGHT);
		assertEquals(1, Phone.num(shop, "pageIndex"));
		Phone.key(Phone.LEFT);
		assertEquals(0, Phone.num(shop, "pageIndex"));
		Phone.key(Phone.RSK);
		assertEquals(98, Phone.scene());
		// Declining leaves type 3 unbought, and a second RSK goes from scene 98 back to the map,
		// scene 7.
		assertTrue(remaining(3));
		Phone.key(Phone.RSK);
		assertEquals(7, Phone.scene());
	}
}
