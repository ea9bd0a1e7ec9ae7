import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	public Display display = null;
	private GameScreen screen = null;

	/**
	 * The display and the screen are created on the first start only; every start runs the loop.
	 */
	protected void startApp()
	{
		if(this.screen == null)
		{
			this.display = Display.getDisplay(this);
			this.screen = new MainScreen(this);
		}

		this.display.setCurrent(this.screen);
		this.screen.startLoop();
	}

	protected void pauseApp()
	{
		this.screen.stopLoop();
	}

	protected void destroyApp(boolean unconditional)
	{
		this.screen.stopLoop();
	}

	public void exitGame()
	{
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
