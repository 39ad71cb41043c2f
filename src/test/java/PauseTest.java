/*
 * Showing a blank Form over the game canvas and then the canvas again puts the game in scene 9,
 * and FIRE returns to the map. The 300 ms sleep gives the hide event time to reach the canvas
 * before it is shown again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
	@Test
	public void hidingTheCanvasPausesAndAKeyResumes() throws Exception
	{
		Phone.newGame();
		Display display = Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet());
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form(""));
		Thread.sleep(300);
		display.setCurrent(canvas);
		Phone.waitScene(9, 2000);
		Phone.key(Phone.FIRE);
		assertEquals(7, Phone.scene());
	}
}
