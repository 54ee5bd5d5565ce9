/*
 * Shows a combo counter made of a digit count, a 20-pixel bar that fills as points build up, and a
 * colour icon. Event 8192 crops the bar and icon images and sizes the widget, 8193 drops them
 * again, and 8196 paints, so paint needs 8192 to have run first because it reads cellImage.
 * startCombo and addPoints add points, and every 800 points raise count by one, up to 5. collect
 * clears count and returns the points left over.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ComboMeter extends Widget {
  private int colorIndex;
  private int progress;
  
  int slotCount;
  int slotPoints;
  int count;
  int charWidth;
  Image cellImage;
  Image fillImage;
  Image iconImage;
  
  public ComboMeter(int type, int y) {
    setPosition(128, y);
    charWidth = BitmapFont.get("scoreFont").getAverageWidth();
    colorIndex = type;
    count = 0;
    progress = 0;
  }
  
  public final boolean handleEvent(int eventType, int index, Object data) {
    switch(eventType) {
      case 8192:
        setBackground(1, null);
        progress = 0;
        int sliverHeight = ImageLoader.getImage("slivers").getHeight();
        cellImage = Image.createImage(ImageLoader.getImage("slivers"), 3, 0, 4, sliverHeight, Sprite.TRANS_NONE);
        // colorIndex picks the fill column in the sliver strip and the icon. Any other value
        // leaves both unset, and a failed crop also leaves them null.
        switch (colorIndex) {
          case 0:
            try {
              fillImage = Image.createImage(ImageLoader.getImage("slivers"), 0, 0, 1, sliverHeight, Sprite.TRANS_NONE);
              iconImage = Image.createImage(ImageLoader.getImage("pieces"), 77, 0, 11, 11, Sprite.TRANS_NONE);
            }
            catch (Exception e) {}
            break;
          case 1:
            try {
              fillImage = Image.createImage(ImageLoader.getImage("slivers"), 1, 0, 1, sliverHeight, Sprite.TRANS_NONE);
              iconImage = Image.createImage(ImageLoader.getImage("pieces"), 88, 11, 11, 11, Sprite.TRANS_NONE);
            }
            catch (Exception e1) {}
            break;
          case 2:
            try {
              fillImage = Image.createImage(ImageLoader.getImage("slivers"), 2, 0, 1, sliverHeight, Sprite.TRANS_NONE);
              iconImage = Image.createImage(ImageLoader.getImage("pieces"), 88, 0, 11, 11, Sprite.TRANS_NONE);
            }
            catch(Exception e) {}
            break;
        }
        slotCount = 20;
        // With 20 slots, each one-pixel slot stands for 800 / 20 = 40 points.
        slotPoints = 800 / slotCount;
        // The width is one pixel per slot, plus the digit width, 11 for the icon and 4 for the
        // border and gaps; the height of 11 matches the icon.
        setSize(slotCount + charWidth + 11 + 4, 11);
        break;
      
      case 8193:
        cellImage = null;
        fillImage = null;
        iconImage = null;
        break;
      
      case 8196:
        paint((Graphics)data);
        break;
    }
    return false;
  }

  public final void paint(Graphics g) {
    BitmapFont font = BitmapFont.get("scoreFont");
    long clipRect = Widget.saveClip(g);
    g.setClip(0, 0, getWidth(), getHeight());
    int x = 0;
    int y = 0;
    font.drawAligned(g, x, getHeight() - 2, count + "", 0, 0);
    x += charWidth + 1;
    g.setColor(0);
    g.drawRect(x, y, slotCount + 1, cellImage.getHeight() + 1);
    x++;
    y++;
    int gridStart = x;
    // Five 4-pixel cells tile the 20-pixel bar.
    for (int i = 0; i < 5; i++) {
      g.drawImage(cellImage, x, y, 0);
      x += cellImage.getWidth();
    }
    if (progress > 0) {
      // Example: progress 130 gives 130 / 40 = 3 filled columns, and at count 5 the whole bar is
      // drawn full whatever the remainder.
      int slotCountFilled = progress / slotPoints;
      if (count >= 5) {
        slotCountFilled = slotCount;
      }
      for (int i = 1; i <= slotCountFilled; i++) {
        g.drawImage(fillImage, gridStart + (i - 1), y, 0);
      }
    }
    x += 2;
    if (iconImage != null)
      g.drawImage(iconImage, x, 0, 0);
    Widget.restoreClip(g, clipRect);
  }
  public final void startCombo(int pieceValue) {
    progress = 0;
    addPoints(pieceValue);
  }
  
  public final void addPoints(int pieceValue) {
    progress += pieceValue;
    if (progress >= 800) {
      // One call can complete several combos: progress 1700 adds 2 to count and leaves 100.
      count += progress / 800;
      progress %= 800;
    }
    // count stops at 5, while progress keeps its remainder.
    if (count > 5) {
      count = 5;
    }
    invalidate();
  }
  
  public final int collect() {
    // At the cap the leftover is dropped. Otherwise the remainder below 800 is returned to the
    // caller.
    if (count >= 5) {
      progress = 0;
    }
    else {
      progress %= 800;
    }
    count = 0;
    invalidate();
    return progress;
  }
}
