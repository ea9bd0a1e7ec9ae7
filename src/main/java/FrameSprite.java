import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image of frameCount equal frames side by side, or stacked when vertical. Each draw shows the
 * frame that GameData.frameCounter selects.
 */
public class FrameSprite
{
	private Sprite sprite = null;

	public FrameSprite(String path, int frameCount, int refX, int refY, boolean vertical)
	{
		Image image = GameData.loadImage(path);
		this.sprite = new Sprite(image, image.getWidth() / (vertical ? 1 : frameCount), image.getHeight() / (vertical ? frameCount : 1));
		this.sprite.defineReferencePixel(refX, refY);
	}

	public void draw(Graphics graphics, int x, int y, boolean mirrored)
	{
		this.sprite.setFrame(GameData.frameCounter % this.sprite.getRawFrameCount());
		this.sprite.setTransform(mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
		this.sprite.setRefPixelPosition(x, y);
		this.sprite.paint(graphics);
	}
}
