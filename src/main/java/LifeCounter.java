/*
 * Draws a heart frame with the number of lives in a 63-pixel panel on the right edge, ending at
 * the given bottom row. The heart image is a strip of four frames: paint picks one from lives, and
 * while flashing is set it picks the next frame along. Lives and the flash state are static, so
 * all instances share them; updateLives sets both and invalidates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LifeCounter extends Widget {

  static int heartWidth;
  
  static int heartHeight;
  
  static int clipX;

  static int lives;

  public static boolean flashing = false;
  
  public LifeCounter(int bottom) {
    // Each of the four frames is a quarter of the strip's width.
    heartWidth  = ImageLoader.getImage("imageHeart").getWidth() / 4;
    heartHeight = ImageLoader.getImage("imageHeart").getHeight();
    clipX = (63 - heartWidth + 16 >> 1) - 2;
    
    int width= 63;
    int height = heartHeight;
    setSize(width, height);
    setPosition(kor.getScreenWidth() - width, bottom - heartHeight);
    Image screenImage = Image.createImage(width, height);
    Graphics g = screenImage.getGraphics();
    g.drawImage(new ImageLoader("BGright-m.png").load(), 0, -(getY() - 40), Graphics.TOP | Graphics.LEFT);
    setBackground(3, screenImage);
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
    long clipRect = Widget.saveClip(g);

    // The frame index drops by one for each started block of ten lives: 0 lives gives 3, 1 to 10
    // give 2, 11 to 20 give 1, and 21 to 30 give 0.
    int idx = 3 - (lives + 9) / 10;
    
    if ((flashing) && (idx < 3)) {
      g.setClip(clipX, 0, heartWidth, heartHeight);
      g.drawImage(ImageLoader.getImage("imageHeart"), clipX - (idx + 1) * heartWidth, 0, Graphics.TOP | Graphics.LEFT);
    }
    else {
      g.setClip(clipX, 0, heartWidth, heartHeight);
      g.drawImage(ImageLoader.getImage("imageHeart"), clipX - idx * heartWidth, 0, Graphics.TOP | Graphics.LEFT);
    }

    BitmapFont.get("selectedFont").drawAligned(g, clipX + (heartWidth >> 1), (heartHeight >> 1) - 1, lives + "",
                                               1, 4);

    Widget.restoreClip(g, clipRect);
  }
  public final void updateLives(int newLives) {
    // Each loss toggles flashing, so a series of drops alternates between frames. A gain or an
    // unchanged value stops flashing, and a negative value is clamped to 0.
    if (lives > newLives){
      if (newLives < 0){
        lives = 0;
        flashing = false;
      }
      else {
        flashing = !flashing;
        lives = newLives;
      }
    }
    else {
      lives = newLives;
      flashing = false;
    }
    invalidate();
  }
}
