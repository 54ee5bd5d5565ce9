/*
 * Shows the score area at the right edge of the screen: one block image with a count beside it and
 * the score below, plus an optional bonus line, all in scoreFont. The texts live in static fields
 * that setScore and resetText rewrite before invalidating, and paintPanel only reads them, so the
 * last values set are shared by every instance. The constructor sizes the panel to the block image
 * plus three font heights and cuts its background from a full background image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScorePanel extends Widget {
    /**
     * gap is a quarter of the font height, and lineHeight adds it to that height; a 12 px font
     * gives 3 and 15.
     */
    public static final int gap = BitmapFont.get("scoreFont").getHeight() >> 2;
    public static final int lineHeight = gap + BitmapFont.get("scoreFont").getHeight();
    public static String scoreText;
    public static String multiplierText;
    public static String bonusText;
    int blockHeight;
    int blockWidth;
    int fontHeight;

    static {
        scoreText = new StringBuffer().append("0 ").append(kor.getText(44)).toString();
        multiplierText = " \u00d7";
        bonusText = "";
    }

    public ScorePanel(int y) {
        this.fontHeight = BitmapFont.get("scoreFont").getHeight();
        this.blockHeight = ImageLoader.getImage("imageBlock").getHeight();
        this.blockWidth = ImageLoader.getImage("imageBlock").getWidth();
        int left = kor.getScreenWidth() - 63;
        int height = this.blockHeight + this.fontHeight * 3;
        setSize(63, height);
        // The top is raised by one block height, so y marks the bottom of the block image, where
        // the text area begins.
        setPosition(left, y - this.blockHeight);
        Image panel;
        String panelName;

        if (GameScreen.timedMode)
            panelName = "BGright-s.png";
        else
            panelName = "BGright-m.png";

        panel = Image.createImage(63, height);
        // Drawing the image shifted up by getY() - 40 puts its row getY() - 40 at the panel's top,
        // matching a background whose top sits 40 px down the screen.
        panel.getGraphics().drawImage(new ImageLoader(panelName).load(), 0, -(getY() - 40),
                Graphics.TOP | Graphics.LEFT);
        setBackground(3, panel);
        System.gc();
    }

    @Override
    public final boolean handleEvent(int eventType, int param, Object data) {
        switch (eventType) {
        case 8196:
            paintPanel((Graphics) data);
            break;
        }

        return false;
    }

    public final void paintPanel(Graphics context) {
        BitmapFont font = BitmapFont.get("scoreFont");
        // For the 63 px panel, mid is ((63 + 16) >> 1) + 2 = 41, and the block image is centred
        // one and a half average character widths to its right.
        int mid = (getWidth() + 16 >> 1) + 2;
        int blockMid = this.blockHeight + this.fontHeight >> 1;
        int avgWidth = font.getAverageWidth();
        int imageX = mid + avgWidth + (avgWidth >> 1);
        long saved = Widget.saveClip(context);
        context.setClip(imageX - (this.blockWidth >> 1), 0, this.blockWidth, this.blockHeight);
        // The image is centred on imageX and clipped to one block width.
        context.drawImage(ImageLoader.getImage("imageBlock"), imageX, 0, Graphics.TOP | Graphics.HCENTER);
        Widget.restoreClip(context, saved);
        font.drawString(context, mid - (avgWidth >> 1), blockMid, multiplierText, 2);

        // With no bonus the score sits one line lower; with a bonus the score moves up under the
        // block image and the bonus goes one baseline below it near the right edge.
        if (bonusText == "") {
            font.drawString(context, mid - avgWidth, blockMid + (lineHeight + this.fontHeight - 1), scoreText, 1);
        } else {
            int dataBaselineY = this.blockHeight + gap + this.fontHeight;
            font.drawString(context, mid - avgWidth, dataBaselineY, scoreText, 1);
            int bonusY = dataBaselineY + (font.getBaseline() + 1);
            font.drawString(context, getWidth() - avgWidth - (avgWidth >> 1), bonusY, bonusText, 2);
        }
    }

    public final void resetText() {
        scoreText = new StringBuffer().append("0 ").append(kor.getText(44)).toString();
        multiplierText = " \u00d7";
        bonusText = "";
        invalidate();
    }

    // Computes score = (ballCount - minMatch)^2, formats the ball count as
    // multiplierText, and puts the score before the label, followed by a space
    // when it is below 10000.
    // bonusCount > 1 sets bonusText to "\u00d7bonusCount"; otherwise clears it.
    public final void setScore(int ballCount, int bonusCount, int minMatch) {
        // Example: ballCount 5 and minMatch 2 give score 9, multiplierText "5 ×" and scoreText "9
        // " followed by kor text 44; fewer than 2 balls restores the starting texts instead.
        if (ballCount < 2) {
            resetText();
        } else {

            int score = (ballCount - minMatch) * (ballCount - minMatch);
            String padding;
            if (score < 10000) {
                padding = " ";
            } else {
                padding = "";
            }
            multiplierText = new StringBuffer().append(ballCount).append(" \u00d7").toString();
            scoreText = new StringBuffer().append(score).append(padding).append(kor.getText(44)).toString();

            if (bonusCount > 1) {
                bonusText = new StringBuffer().append("\u00d7").append(bonusCount).toString();
            } else {
                bonusText = "";
            }

            invalidate();
        }
    }
}
