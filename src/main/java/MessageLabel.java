import javax.microedition.lcdui.Graphics;

public final class MessageLabel extends Widget {
  
  boolean numeric;
  
  String prefix;

  String text;
  
  int prefixOffset;
  int charWidth;
  int textX;

  public MessageLabel() {
    numeric = true;
    prefix = kor.getText(42) + " ";
    text = "";
    textX = 0;
    setSize(kor.getScreenWidth(), 40);
    setPosition(0, 0);
    setBackground(1, null);
    BitmapFont font = BitmapFont.get("scoreFont");
    BitmapFont.get("selectedFont");
    charWidth = font.getAverageWidth();
    prefixOffset = prefix.length() * this.charWidth >> 2;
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
    BitmapFont font = BitmapFont.get("scoreFont");
    BitmapFont selectedFont = BitmapFont.get("selectedFont");
    if (numeric) {
      // The prefix ends at textX and the number starts there, so textX is the split point between
      // them.
      font.drawAligned(g, textX, 20, prefix, 2, 4);
      selectedFont.drawAligned(g, textX, 19, text, 0, 4);
    }
    else {
      selectedFont.drawAligned(g, textX, 20, text, 1, 4);
    }
  }
  
  public final void setNumber(int value) {
    numeric = true;
    text = value + "";
    // The split moves right by a quarter of the prefix width and left by a quarter of the number
    // width, using the average character width. Example: a 176-wide screen, charWidth 8, three
    // digits and prefixOffset 12 give 88 - 6 + 12 = 94.
    textX = (kor.getScreenWidth() >> 1) - (text.length() * charWidth >> 2) + prefixOffset;
    invalidate();
  }
  
  public final void setText(String str) {
    numeric = false;
    text = str;
    textX = kor.getScreenWidth() >> 1;
    invalidate();
  }
}
