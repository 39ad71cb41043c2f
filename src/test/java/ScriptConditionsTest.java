import static org.junit.Assert.assertEquals;


import org.junit.Test;

public class ScriptConditionsTest
{
	static boolean cond(String c) throws Throwable
	{
		return (Boolean) Phone.call("EventScript", "evaluateCondition", c);
	}

	static int value(String e) throws Throwable
	{
		return (Integer) Phone.call("EventScript", "evaluateInt", e);
	}

	@Test
	public void conditionsTestFlagsChoiceMoneyWithAndOrNotAndExpressionsComputeRightToLeft() throws Throwable
	{
		Phone.start();
		short[] flags = (short[]) Phone.get("SceneLoader", "flags");
		flags[11] = 1;
		flags[2] = 5;
		Phone.set("MainCanvas", "settingsCursor", 2);
		Phone.set("GameScreen", "gold", 150);

		// Flag tests and the four comparisons (the last operator character counts; ~ is "not equal").
		assertEquals(true, cond("event[11]=1"));
		assertEquals(false, cond("event[12]=1"));
		assertEquals(true, cond("event[12]~1"));
		assertEquals(true, cond("money>100"));
		assertEquals(false, cond("money<100"));
		// The chosen answer, also as an index: event[choice] is event[2].
		assertEquals(true, cond("choice=2"));
		assertEquals(true, cond("event[choice]=5"));
		// And, or, not, parentheses; & and @ group to the right.
		assertEquals(true, cond("event[11]=1&money>100"));
		assertEquals(false, cond("event[11]=1&choice=0"));
		assertEquals(true, cond("choice=0@money=150"));
		assertEquals(false, cond("!(event[11]=1)"));
		assertEquals(true, cond("!(choice=0&money=150)"));
		assertEquals(true, cond("true@false&false"));
		assertEquals(false, cond("(true@false)&false"));
		assertEquals(false, cond("!true"));
		assertEquals(true, cond("isWin"));
		assertEquals(false, cond("unknown"));

		// Expressions: no precedence, right side first; ^ is unary minus.
		assertEquals(14, value("2*3+4"));
		assertEquals(11, value("10-2-3"));
		assertEquals(10, value("(2*3)+4"));
		assertEquals(-5, value("^(2+3)"));
		assertEquals(7, value("event[2]+choice"));
	}
}
