import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Square frames side by side in one image, each as tall as the image.
 */
public final class SpriteSheet2 {
	Image sheet;

	public SpriteSheet2(ImageLoader loader) {
		sheet = loader.load();
	}

	public final Image getFrame(int index) {
		int size = sheet.getHeight();
		return Image.createImage(sheet, index * size, 0, size, size, Sprite.TRANS_NONE);
	}
}
