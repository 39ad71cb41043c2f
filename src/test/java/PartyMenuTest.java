/*
 * Runs the party menu, scene 33, opened with LSK from the map, through status, bag, equipment,
 * skills and the quest log in one test. Party, bag and stats are first set by reflection so each
 * check has known numbers. menuEntry presses DOWN until MainCanvas.menuCursor equals the entry,
 * then picks it. arrows reads Painter's queued draw commands to see which compare arrow the
 * equipment screen drew. The sections share state: rows added to the bag, hero 1's max hp and the
 * scene each section ends in carry into the next.
 */
import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PartyMenuTest
{
	static Object hero(int i) throws Exception
	{
		return ((Object[]) Phone.get("GameScreen", "fighters"))[i];
	}

	static byte[] bagRow(int row) throws Exception
	{
		return ((byte[][]) Phone.get("GameScreen", "bagSlots"))[row];
	}

	static void menuEntry(int entry) throws Exception
	{
		Object canvas = Phone.get("MainCanvas", "instance");
		while (Phone.num(canvas, "menuCursor") != entry) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
	}

	/** The source x of the compare arrows (image 198) queued for the last frame: 0 up, 8 down. */
	static Set<Integer> arrows() throws Exception
	{
		// Three frames let the screen queue its draw commands for the current selection. A command
		// counts only when its id is 198 and its kind is KIND_IMAGE, and its cmdSx is collected,
		// so a result of [8] means only down arrows were drawn.
		Phone.frames(3);
		int[] ids = (int[]) Phone.get("Painter", "cmdId");
		int[] sx = (int[]) Phone.get("Painter", "cmdSx");
		byte[] kinds = (byte[]) Phone.get("Painter", "cmdKind");
		int image = ((Number) Phone.get("Painter", "KIND_IMAGE")).intValue();
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == 198 && kinds[i] == image) {
				seen.add(sx[i]);
			}
		}
		return seen;
	}

	/** The party is set to heroes 0 and 1 in the setup (what the script command setTeam 0,1 does). */
	@Test
	public void statusBagEquipmentSkillsAndQuestLogRunFromThePartyMenu() throws Exception
	{
		Phone.newGame();
		// Members 0 and 1, with member 0 selected; RIGHT and LEFT below cycle between the two and
		// wrap from 1 back to 0.
		Phone.set("GameScreen", "partyIndices", new byte[] { 0, 1 });
		Phone.set("GameScreen", "selectedMember", (byte) 0);
		Object canvas = Phone.get("MainCanvas", "instance");

		// status: left/right change the member
		Phone.key(Phone.LSK);
		Phone.waitScene(33, 2000);
		menuEntry(0);
		assertEquals(28, Phone.scene());
		Phone.key(Phone.RIGHT);
		assertEquals(1, Phone.num("GameScreen", "selectedMember"));
		Phone.key(Phone.RIGHT);
		assertEquals(0, Phone.num("GameScreen", "selectedMember"));
		Phone.key(Phone.LEFT);
		assertEquals(1, Phone.num("GameScreen", "selectedMember"));
		Phone.key(Phone.LEFT);
		Phone.key(Phone.RSK);
		assertEquals(33, Phone.scene());

		// bag: a hp potion (+50) on member 1 at 10 below max fills to max; then drop
		Phone.call("GameScreen", "addToBag", new byte[] { 2, 1, 0 }, Phone.get("GameScreen", "bagSlots"));
		Phone.call("GameScreen", "addToBag", new byte[] { 1, 0, 5 }, Phone.get("GameScreen", "bagSlots"));
		int max = Phone.num(hero(1), "maxHp");
		Phone.set(hero(1), "hp", max - 10);
		// addToBag rows are count, kind, id. The keys reach the target list in scene 31 and pick
		// member 1. The potion's +50 on max - 10 stops at max, and the potion count drops from 2
		// to 1.
		menuEntry(1);
		assertEquals(26, Phone.scene());
		Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(31, Phone.scene());
		Phone.keys(Phone.DOWN, Phone.FIRE);
		assertEquals(max, Phone.num(hero(1), "hp"));
		assertEquals(1, bagRow(0)[0]);
		Phone.key(Phone.RSK);
		Phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(30, Phone.scene());
		Phone.keys(Phone.RIGHT, Phone.FIRE);
		// Dropping the last potion removes its row, so the rows below move up and row 0 now holds
		// id 5.
		assertEquals(5, bagRow(0)[2]);
		Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		// The same drop on equipment 5 brings up a refusal popup, and the row stays unchanged.
		assertEquals("不可丢弃", Phone.popup());
		assertEquals(5, bagRow(0)[2]);
		// removeSlot empties row 0 directly, so the equipment section starts without id 5 in the
		// bag.
		Phone.call("GameScreen", "removeSlot", 0, Phone.get("GameScreen", "bagSlots"));
		// the rage pill (+30) at rage 100 leaves 100
		Phone.set(hero(1), "rage", (byte) 100);
		// Item 6 is applied directly: rage 100 plus 30 stays capped at 100.
		Phone.call(canvas, "applyItemEffect", hero(1), ((Object[]) Phone.get("GameScreen", "items"))[6]);
		assertEquals(100, Phone.num(hero(1), "rage"));
		Phone.key(Phone.RSK);

		// equipment: hero 0 holds weapon 6; candidates 1 (weaker) and 28 (stronger, needs level 10)
		Phone.call("GameScreen", "addToBag", new byte[] { 1, 0, 1 }, Phone.get("GameScreen", "bagSlots"));
		Phone.call("GameScreen", "addToBag", new byte[] { 1, 0, 28 }, Phone.get("GameScreen", "bagSlots"));
		byte[][] gear = (byte[][]) Phone.get(hero(0), "equipment");
		int attack = Phone.num(hero(0), "attack");
		menuEntry(2);
		Phone.key(Phone.FIRE);
		assertEquals(32, Phone.scene());
		Phone.key(Phone.RIGHT);
		// The down arrow (8) for weapon 1, which is weaker than weapon 6; equipping it lowers
		// attack by 3.
		assertEquals("[8]", arrows().toString());
		Phone.key(Phone.FIRE);
		assertEquals(1, gear[0][2]);
		assertEquals(attack - 3, Phone.num(hero(0), "attack"));
		Phone.key(Phone.RIGHT);
		// The up arrow (0) for weapon 28. FIRE is refused with a popup because of hero 0's level,
		// and weapon 1 stays equipped.
		assertEquals("[0]", arrows().toString());
		Phone.key(Phone.FIRE);
		assertEquals("等级不够", Phone.popup());
		assertEquals(1, gear[0][2]);
		// LEFT twice and FIRE empty weapon slot 0, whose count reads 0, and put weapon 1 back into
		// bag row 2.
		Phone.keys(Phone.LEFT, Phone.LEFT, Phone.FIRE);
		assertEquals(0, gear[0][0]);
		assertEquals(1, bagRow(2)[2]);
		Phone.keys(Phone.RSK, Phone.RSK);
		assertEquals(33, Phone.scene());

		// skills: hero 0 heals member 1 with skill 2 (30% of max hp, capped at max) and pays 10 mp
		Phone.set(hero(1), "hp", 20);
		int mp = Phone.num(hero(0), "mp");
		menuEntry(3);
		assertEquals(27, Phone.scene());
		Phone.key(Phone.FIRE);
		assertEquals(40, Phone.scene());
		Phone.keys(Phone.DOWN, Phone.FIRE);
		// The heal uses integer division: with max 200, hp 20 becomes 20 + 60 = 80. A second cast
		// at max - 5 stops at max.
		assertEquals(20 + max * 30 / 100, Phone.num(hero(1), "hp"));
		assertEquals(mp - 10, Phone.num(hero(0), "mp"));
		Phone.set(hero(1), "hp", max - 5);
		Phone.key(Phone.FIRE);
		assertEquals(max, Phone.num(hero(1), "hp"));
		// Three RSK presses leave the target list, the skill list and the party menu, ending on
		// the map, scene 7.
		Phone.keys(Phone.RSK, Phone.RSK, Phone.RSK);
		assertEquals(7, Phone.scene());

		// quest log: '*' on the map pages the entry set by the script command addLog 1
		Phone.set("MainCanvas", "questIndex", (short) 1);
		// helpPageCount is zeroed first, so reading 1 after '*' shows that the quest-log scene 65
		// set it for quest entry 1.
		Phone.set(canvas, "helpPageCount", 0);
		Phone.key('*');
		assertEquals(65, Phone.scene());
		assertEquals(1, Phone.num(canvas, "helpPageCount"));
		Phone.key(Phone.RSK);
		assertEquals(7, Phone.scene());
	}
}
