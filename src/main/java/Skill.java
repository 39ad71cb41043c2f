/**
 * Holds one skill's data as package-visible fields with no behaviour of its own: costs, status
 * settings, per-hit frames and power values, and the owning GameScreen passed to the constructor,
 * alongside several groups of public byte constants numbered from zero.
 */
public class Skill
{

	GameScreen owner;

	/**
	 * Static, so a single value is shared by every Skill rather than kept per instance; nothing
	 * shown here changes it.
	 */
	static int count;

	short id;

	String name;

	String description;

	byte targetMode;

	byte targetKind;

	byte category;

	byte effectType;

	byte statusType;

	/**
	 * As a signed byte this can hold only -128 to 127.
	 */
	byte statusChance;

	byte statusTurns;

	short statusAmount;

	byte effectId;

	byte[] hitFrames;

	short[] powers;

	byte cureCode;
	/**
	 * The three costs are shorts, so each is limited to -32768 to 32767.
	 */
	short hpCost;
	short mpCost;
	short rageCost;

	byte iconIndex;

	public static final byte KIND_ZERO = 0;
	public static final byte KIND_ONE = 1;
	public static final byte KIND_TWO = 2;
	public static final byte KIND_THREE = 3;
	public static final byte KIND_FOUR = 4;
	public static final byte KIND_FIVE = 5;
	public static final byte KIND_SIX = 6;

	public static final byte SUB_ZERO = 0;
	public static final byte SUB_ONE = 1;
	public static final byte SUB_TWO = 2;
	public static final byte SUB_THREE = 3;
	public static final byte SUB_FOUR = 4;
	public static final byte SUB_FIVE = 5;
	public static final byte SUB_SIX = 6;

	public static final byte MODE_ZERO = 0;
	public static final byte MODE_ONE = 1;
	public static final byte MODE_TWO = 2;
	public static final byte MODE_THREE = 3;
	public static final byte MODE_FOUR = 4;

	public static final byte DIR_ZERO = 0;
	public static final byte DIR_ONE = 1;
	public static final byte DIR_TWO = 2;
	public static final byte DIR_THREE = 3;

	/**
	 * Only owner is set here. Every other field starts at zero or null, so hitFrames and powers must
	 * be assigned before use.
	 */
	public Skill(GameScreen owner)
	{
		this.owner = owner;
	}
}
