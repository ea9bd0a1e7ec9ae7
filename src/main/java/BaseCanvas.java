import javax.microedition.lcdui.Canvas;

/**
 * The game's canvas. It runs in full-screen mode because the drawing assumes the whole 240x320
 * screen.
 */
public abstract class BaseCanvas extends Canvas
{
	public BaseCanvas()
	{
		this.setFullScreenMode(true);
	}
}
