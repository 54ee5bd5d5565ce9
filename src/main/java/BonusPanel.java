/*
 * Builds a 63-pixel-wide panel at the right screen edge, one text line plus one number line tall,
 * with a slice of a shared background image behind it. Event 8196 paints a caption and the current
 * value on it, and setValue stores a new number and invalidates so the next paint shows it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BonusPanel extends Widget {
  int value;
  int fontHeight;
  public BonusPanel(int bonusValue) {
    BitmapFont font = BitmapFont.get("defaultFont");
    BitmapFont bonusFont = BitmapFont.get("selectedFont");
    fontHeight = font.getHeight();
    int width = 63;
    int height = font.getHeight() + bonusFont.getHeight() + 5;
    setPosition(kor.getScreenWidth() - width, 162 - fontHeight - 1);
    setSize(width, height);
    Image screenImage = Image.createImage(width, height);
    Graphics g = screenImage.getGraphics();
    // Drawing the image at -(getY() - 40) copies only the part that lies behind this panel, as if
    // the image started at screen row 40.
    g.drawImage(new ImageLoader("BGright-s.png").load(), 0, -(getY() - 40), Graphics.TOP | Graphics.LEFT);
    setBackground(3, screenImage);
    value = 5000;
    System.gc();
  }
  
  public final boolean handleEvent(int eventType, int index, Object data) {
    switch (eventType) {

      case 8196:
        paint((Graphics)data);
        break;
    }
    return false;
  }
  
  public final void paint(Graphics g) {
    BitmapFont font = BitmapFont.get("defaultFont");
    BitmapFont selectedFont = BitmapFont.get("selectedFont");
    
    int cx = getWidth() + 16 >> 1;
    
    font.drawString(g, cx, fontHeight - 1, kor.getText(110), 1);
    selectedFont.drawString(g, cx, getHeight() - 4, value + "", 1);
  }
  
  public final void setValue(int bonusValue) {
    value = bonusValue;
    invalidate();
  }
}
