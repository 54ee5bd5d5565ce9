/*
 * Vertical scrollbar that draws up and down arrow images with a proportional thumb between them.
 * Event 8225 stores the view size, and 8224 stores the content size and rebuilds the thumb; the
 * thumb height uses the view size, so 8225 must come first. Event 8226 moves the thumb.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar extends Widget 
{
    protected int trackHeight;
    protected int trackWidth;
    protected int thumbHeight;

    protected int contentSize;
    protected int viewSize;
    protected int scrollPos;

    Image thumb;

    public final boolean handleEvent (int eventId, int index, Object data)
    {
        switch (eventId) 
        {
            case 8193:
            {
                thumb = null;
                break;
            }
            case 8196:
            {
                if (contentSize > 0) 
                {
                    Graphics g = (Graphics) data;
                    g.drawImage (ImageLoader.getImage ("scrUp"), 0, 0, 0);
                    g.drawImage (
                            ImageLoader.getImage ("scrDown"), 0, getHeight () - ImageLoader.getImage ("scrDown").getHeight (),
                            0);
                    // Thumb top is scrollPos scaled from content plus view onto the track, below
                    // the up arrow: with track 100, total 100 and scrollPos 30 it sits 30 pixels
                    // under the arrow.
                    g.drawImage (
                            thumb, 0,
                            scrollPos * trackHeight / (contentSize + viewSize) + ImageLoader.getImage ("scrUp").getHeight (), Graphics.LEFT | Graphics.TOP);
                }
                break;
            }
            case 8224: 
            {
                // content size: rebuild the thumb image
                contentSize = index;
                trackWidth = NinePatch.getPanel ("tmpScr").getCenterWidth();
                trackHeight = getHeight () - ImageLoader.getImage ("scrUp").getHeight () - ImageLoader.getImage ("scrDown").getHeight ();
                // Example: view 40, content 60, track 100 gives 1 + 4000 / 100 = 41 pixels; the
                // added 1 keeps the thumb from being zero pixels high.
                thumbHeight = 1 + viewSize * trackHeight / (contentSize + viewSize);
                thumb = Image.createImage (trackWidth, thumbHeight);
                NinePatch.getPanel ("tmpScr").renderTo (thumb);
                break;
            }
            case 8225: 
            {
                viewSize = index;
                break;
            }
            case 8226:
            {
                scrollPos = index;
                invalidate();
                break;
            }
        }
        return false;
    }
}
