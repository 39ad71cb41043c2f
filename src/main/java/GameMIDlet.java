/*
 * Runs the app shell: the constructor builds the canvas and starts a thread that repaints it every
 * frameDelay milliseconds until destroyApp clears repaintThread, which ends that loop; startApp
 * shows the canvas and the static quit ends the app through instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{	
	static GameMIDlet instance;
	static short frameDelay = 55; 
	Thread repaintThread;
	MainCanvas canvas;

	public GameMIDlet()
	{
		this.canvas = new MainCanvas();
		instance = this;
		repaintThread = new Thread(this);
		repaintThread.start();
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp(){}

	public void destroyApp(boolean unconditional){ repaintThread = null; }
	
	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	public void run()
	{
		while (repaintThread != null)
		{
			try 
			{
				repaintThread.sleep(frameDelay);
				canvas.repaint();					
			}
			catch (Exception e)	{}
		}
	}
}
