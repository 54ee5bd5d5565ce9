/*
 * Lays out and draws the soft-key labels in a strip along the bottom of the screen. Setters choose
 * the font, margins, text alignment, an optional background icon and a height lock. layout then
 * works out the strip height and the left and right label positions and makes this object the
 * shared instance. paint reads the current screen's soft-key texts, swapping sides when
 * kor.softKeysSwapped is set. It draws each label, or a back image for a side with no text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
  private static MessageBox instance;

  private int align;
  private int textAlign;
  private int gap;
  private int padding;
  private int marginX;
  private int marginY;

  private Image icon;
  private Image backIcon;
  private Image frontIcon;

  private BitmapFont font;

  private int contentWidth;
  private int contentHeight;
  private int panelHeight;
  private int iconY;
  private int textY;

  private boolean heightLocked;

  private int leftX;
  private int rightX;
  private int leftTextX;
  private int rightTextX;
  private int textBaseY;
  private int anchor;

  /**
   * Returns the object from the latest layout call, or null if layout has not run.
   */
  public static final MessageBox getInstance() {
    return instance;
  }

  public final int getPanelHeight() {
    return panelHeight;
  }
  public final void setIcon(Image image) {
    icon = image;
  }

  public final void setMargin(int x, int y) {
    marginX = x;
    marginY = y;
  }

  public final void setAlign(int align) {
    this.textAlign = align;
  }


  public final void setFontName(String name) {
    font = BitmapFont.get(name);
  }

  public final void lockHeight() {
    heightLocked = true;
  }

  public final void layout() {
    int screenWidth = kor.getScreenWidth();
    int screenHeight = kor.getScreenHeight();
    int halfWidth = screenWidth / 2;

    // The strip is at least as tall as the background icon, which sits at the bottom of the
    // screen.
    panelHeight = 0;
    if (icon != null) {
      panelHeight = icon.getHeight();
      iconY = screenHeight - panelHeight;
    }
    if (frontIcon == null && backIcon == null) {
      contentWidth = halfWidth - marginX * 2;
      // Without key images, each label block is half the screen wide less both side margins, and
      // one font line plus top and bottom margins tall, so the font must be set before layout.
      contentHeight = font.getHeight() + marginY * 2;
    }
    else {
      Image referenceImage = frontIcon != null ? frontIcon : backIcon;
      contentWidth =  referenceImage.getWidth();
      contentHeight = referenceImage.getHeight();
    }
    int blockHeight = contentHeight + padding;
    textY = screenHeight - blockHeight;
    // lockHeight keeps the strip at the icon height even when the label block is taller.
    if (!heightLocked && blockHeight > panelHeight) {
      panelHeight = blockHeight;
    }
    // Example for align 0 on a 176-wide screen with margin 4: each block is 88 - 8 = 80 wide, so
    // leftX is (88 - 80) / 2 = 4 and rightX is 92.
    switch (align) {
      case 0:
        int blockX = (halfWidth - contentWidth) / 2;
        leftX = blockX;
        rightX = halfWidth + blockX;
        break;
      
      case 1:
        leftX = gap;
        rightX = screenWidth - (contentWidth + gap);
        break;
      
      case 2:
        leftX = halfWidth - (contentWidth + gap / 2);
        rightX = halfWidth + gap / 2;
        break;
    }
    if (frontIcon == null && backIcon == null) {
      textBaseY = textY + marginY;
      anchor = 1;
    }
    else {
      textBaseY = textY + (contentHeight / 2);
      anchor = 4;
    }
    // textAlign sets the x each label is drawn from: 0 uses the block centre, 1 the outer edge
    // inset by the margin, and 2 the inner edge inset by the margin.
    switch (textAlign) {
      case 0:
        int halfContentWidth = contentWidth / 2;
        leftTextX = leftX + halfContentWidth;
        rightTextX = rightX + halfContentWidth;
        break;
      
      case 1:
        leftTextX = leftX + marginX;
        rightTextX = rightX + contentWidth - marginX;
        break;
      
      case 2:
        leftTextX = leftX + contentWidth - marginX;
        rightTextX = rightX + marginX;
        break;
    }
    instance = this;
  }

  public final void paint(Graphics g) {
    BaseScreen screen = kor.getCurrentScreen();
    if (!screen.hasSoftKeys()) {
      return;
    }
    // Clipping to the strip keeps the icon and labels from drawing above it.
    g.setClip(0, kor.getScreenHeight() - panelHeight, kor.getScreenWidth(), panelHeight);
    if (icon != null) {
      g.drawImage(icon, 0, iconY, Graphics.TOP | Graphics.LEFT);
    }
    String leftText;
    if ((leftText = kor.softKeysSwapped ? screen.getRightSoftKey() : screen.getLeftSoftKey()) != null) {
      if (frontIcon != null) {
        g.drawImage(frontIcon, leftX, textY, Graphics.TOP | Graphics.LEFT);
      }
      int leftAnchor = 1;
      // The anchors mirror between the two sides, so with textAlign 1 the left label is anchored
      // at its left edge and the right label at its right edge.
      switch(textAlign) {
        case 1:
          leftAnchor = 0;
          break;
        
        case 2:
          leftAnchor = 2;
          break;
      }
      font.drawAligned(g, leftTextX, textBaseY, leftText,  leftAnchor, anchor);
    }
    else if (backIcon != null) {
      g.drawImage(backIcon, leftX, textY, Graphics.TOP | Graphics.LEFT);
    }
    String rightText;
    if ((rightText = kor.softKeysSwapped ? screen.getLeftSoftKey() : screen.getRightSoftKey()) != null) {
      if (frontIcon != null) {
        g.drawImage(frontIcon, rightX, textY, Graphics.TOP | Graphics.LEFT);
      }
      int rightAnchor = 1;
      switch(textAlign) {
        case 1:
          rightAnchor = 2;
          break;
        
        case 2:
          rightAnchor = 0;
          break;
      }
      font.drawAligned(g, rightTextX, textBaseY, rightText, rightAnchor, anchor);
    }
    else if (backIcon != null) {
      g.drawImage(backIcon, rightX, textY, Graphics.TOP | Graphics.LEFT);
    }
  }
}
