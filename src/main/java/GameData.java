import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's shared state and helpers.
 */
public class GameData
{
	public static boolean altMode = false;
	public static int frameCounter = 0;
	public static Image bufferImage = null;
	public static Graphics bufferGraphics = null;
	public static int baseValue = 0;
	public static int modeLimit = 0;
	public static int modeStep = 0;
	public static int slotCount = 0;
	public static Vector itemPool = new Vector();

	// The menu's entries in the order activateMenuItem() handles them.
	public static String[] menuItems = new String[]{"new game", "continue", "mode", "help", "exit"};

	private static Vector texts = null;

	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch(IOException e)
		{
			return null;
		}
	}

	/**
	 * Line index of /text.txt, counting from 0. The file is read once, as UTF-8.
	 */
	public static String getText(int index)
	{
		if(GameData.texts == null)
		{
			GameData.texts = new Vector();
			StringBuffer line = new StringBuffer();
			try
			{
				InputStreamReader reader = new InputStreamReader(GameData.class.getResourceAsStream("/text.txt"), "UTF-8");
				int c;
				while((c = reader.read()) != -1)
				{
					if(c == '\n')
					{
						GameData.texts.addElement(line.toString());
						line.setLength(0);
					}
					else if(c != '\r')
					{
						line.append((char)c);
					}
				}

				reader.close();
			}
			catch(IOException e)
			{
			}

			GameData.texts.addElement(line.toString());
		}

		return (String)GameData.texts.elementAt(index);
	}

	/**
	 * The text in outlineColor one pixel off in each of the four directions, then in color on top.
	 */
	public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int color, int outlineColor, int anchor)
	{
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}
}
