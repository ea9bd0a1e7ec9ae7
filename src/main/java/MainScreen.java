import javax.microedition.lcdui.Graphics;

/**
 * Paints the current state into the off-screen buffer, then copies the buffer to the screen. The
 * rules and art of play are not part of this game's files, so play shows a cleared screen.
 */
public class MainScreen extends GameScreen
{
	public MainScreen(GameMIDlet midlet)
	{
		super(midlet);
	}

	public void paint(Graphics g)
	{
		Graphics graphics = GameData.bufferGraphics;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		switch(this.getState())
		{
			case 18:
				this.drawTitle(graphics);
				// The menu is refused until loadProgress reaches 4.
				if(this.loadProgress < 4)
				{
					++this.loadProgress;
				}
				break;
			case 3:
				this.drawMenu(graphics);
				break;
			case 7:
				this.drawOptions(graphics);
				break;
			case 6:
				this.showHelp();
				break;
			case 12:
				this.started = true;
				this.setState((byte)4);
				break;
			case 4:
				// The game is kept, so the menu offers to continue it.
				if(this.consumeKey((byte)17) || this.consumeKey((byte)18) || this.consumeKey((byte)14))
				{
					this.setState((byte)3);
				}
				break;
			case 11:
			case 13:
				// Paused (11) goes back to the menu with a resume pending; resuming (13) goes to play.
				if(this.keysPressed != 0)
				{
					this.pendingResume = this.getState() == 11;
					this.setState(this.pendingResume ? (byte)3 : (byte)4);
				}
				else if(GameData.frameCounter % 2 == 0)
				{
					GameData.drawOutlinedString(graphics, GameData.getText(11), 120, 240, 16776960, 16711680, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			default:
				break;
		}

		g.drawImage(GameData.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}
