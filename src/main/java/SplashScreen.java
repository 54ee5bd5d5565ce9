/*
 * Runs a splash sequence as a state machine driven by one timer. Event 4096 creates the timer and
 * enters state 1, which loads a palette image and steps a palette fade on each frame. State 2 lets
 * kor.handler draw for two seconds, or is skipped when the handler declines. State 3 waits until
 * run() has finished loading, then shows another handler-drawn screen for two seconds, and state 4
 * posts the completion event. Two posts of event 1073741824, one from state 4 and one from run(),
 * are needed before kor.handler receives 33008.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen {

  public static int state;

  int timer; 
  int doneCount;
  
  boolean ready;
  
  ImageLoader splashImage;
  
  Palette palette;
  
  int fadeTimer;
  
  int frameIndex;
  
  boolean fast = false;

  int[][] fadeColors;
  
  public final boolean handleEvent(int eventType, int param, Object data) {
    switch (eventType) {
    
      case 1024:
        // Only the state timer advances the state. Ticks from the fade timer just request a
        // repaint, and drawFrame counts each repaint as one fade frame.
        if (param == timer) {
          advanceState();
        }
        else {
          invalidate();
        }
        return true;
        
      case 2048:
      case 2050:
      case 2051:
        // Keys fire the state timer early once loading is done, except in state 3. Setting fast
        // also makes the fade jump to its final colours.
        if (ready && (state != 3)) {
          kor.fireTimer(timer);
          fast = true;
        }
        return true;
        
      case 4096:
        setPosition(0, 0);
        setSize(kor.getScreenWidth(), kor.getScreenHeight());
        prepareScreen();
        doneCount = 0;
        state = 0;
        timer = kor.createTimer(getName(), null);
        advanceState();
        return true;
      
      case 4100:
        kor.stopTimer(timer);
        kor.cancelTimers(getName());
        return true;
      
      case 4103:
        drawFrame((Graphics)data);
        return true;
      
      case 4104:
        return true;
      
      case 1073741824:
        doneCount++;
        if (doneCount >= 2) {
          kor.clearScreen();
          kor.handler.handleEvent(33008, 0, null);
        }
        return true;
    }
    return false;
  }

  public final void advanceState() {
    state++;
    switch (state) {
    
      case 1:
        loadResources();
        break;
      
      case 2:
        releaseResources();
        if (kor.handler.handleEvent(32768, 0, null)) {
          kor.startTimer(timer, 2000L, 0L);
          break;
        }
        // When the handler declines the second screen, the state is moved on to 3 and control
        // falls through into case 3.
        state += 1;
        
      case 3:
        // wait until the background loading in run() has finished
        if (!ready) {
          // Stepping state back makes the next tick re-enter case 3, so readiness is checked every
          // 250 ms.
          state -= 1;
          kor.startTimer(timer, 250L, 0L);
          return;
        }
        kor.startTimer(timer, 2000L, 0L);
        break;
        
      case 4:
        kor.postEvent(getName(), 1073741824, 0, null);
        return;
    }
    
    invalidate();
    Graphics g = getBuffer().getGraphics();
    switch (state) {
      case 1:
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        return;

      case 2:
        kor.handler.handleEvent(32769, 0, g);
        return;
      
      case 3:
        kor.handler.handleEvent(32771, 0, this);
        kor.handler.handleEvent(32772, 0, g);
        return;
    }
  }

  final void drawFrame(Graphics g) {
    if (state == 1) {
      if (!fast) {
        // Palette entries 1 to 19 take column frameIndex of their fade table; entry 0 is left as
        // it is.
        for (int i = 1; i < 20; i++) {
          palette.setColor(i, this.fadeColors[i][this.frameIndex]);
        }
      }
      else {
        for (int i = 1; i < 20; i++) {
          palette.setColor(i, this.fadeColors[i][24]);
        }
      }
      palette.apply();
      Image img = splashImage.load();
      int sx = (getWidth() - img.getWidth()) / 2;
      int sy = (getHeight() - img.getHeight()) / 3;
      
      g.drawImage(img, sx, sy, Graphics.TOP | Graphics.LEFT);
      frameIndex += 1;

      if (fast) {
        try {
          Thread.sleep(5L);
        }
        catch (Exception e) {}
      }
      // After 28 frames, the width of each fade table, the state moves on.
      if (frameIndex >= 28) {
        advanceState();
      }
    }
  }
  
  final void loadResources() { 
    int i;
    try {
      splashImage = new ImageLoader("jamdat.png");
      palette = new Palette(splashImage);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // per palette entry: a fade in from white, then a fade back to white from index 24
    fadeColors = new int[20][28];
    // The groups start fading in at columns 0, 6, 10 and 14, so the image shows in stages before
    // every entry fades back out.
    for (i = 1; i <= 7; i++) {
      Palette.fade(16777215, this.palette.getColor(i), 4, fadeColors[i], 0, true, true);
    }

    for (i = 8; i <= 11; i++) {
      Palette.fade(16777215, this.palette.getColor(i), 6, fadeColors[i], 6, true, true);
    }
    
    for (i = 12; i <= 15; i++) {
      Palette.fade(16777215, this.palette.getColor(i), 6, fadeColors[i], 10, true, true);
    }
    
    for (i = 16; i <= 19; i++) {
      Palette.fade(16777215, this.palette.getColor(i), 6, fadeColors[i], 14, true, true);
    }

    for (i = 1; i <= 19; i++) {
      Palette.fade(this.palette.getColor(i), 16777215, 4, fadeColors[i], 24, false, false);
    }

    fadeTimer = kor.createTimer(this.getName(), null);
    kor.startTimer(this.fadeTimer, 200L, 200L);
    frameIndex = 0;
  }
  
  final void releaseResources() {
    kor.stopTimer(fadeTimer);
    this.fadeColors = null;
    this.palette = null;
    this.splashImage = null;
  }
  
  public final void run() {
    kor.loadData();
    kor.loadMedia();
    
    kor.handler.handleEvent(32770, 0, null);
    // ready is set once data, media and event 32770 have been handled. The post at the end is one
    // of the two completion signals that handleEvent counts.
    ready = true;
    
    kor.handler.handleEvent(32801, 0, null);
    kor.handler.handleEvent(32803, 0, null);
    kor.handler.handleEvent(32800, 0, null);
    kor.handler.handleEvent(32815, 0, null);
    
    kor.postEvent(getName(), 1073741824, 0, null);  
  }
}
