/*
 * Hosts the engine on a GameCanvas: paint, key, pointer, visibility and size callbacks are
 * forwarded to the engine, and a java.util.Timer task drives its frames. Frames run only after
 * startTimer; each run calls the engine's tick, then FrameHook.onFrame, then repaints either the
 * whole canvas or only the areas around the static band rectangle. Painting goes straight to the
 * canvas graphics when the platform double-buffers, otherwise through a private back image copied
 * to the screen. hideNotify and showNotify toggle the running flag that the task checks, so a
 * hidden canvas keeps its timer but skips its frames.
 */
package game;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
{
  private Engine engine;
  private boolean running = false;
  private boolean secondaryTimers;
  private Timer mainTimer;
  private Timer secondaryTimer;
  private TimerTask mainTask;
  private TimerTask secondaryTask;
  private int interval;
  private int timerMode;
  private Image backImage;
  private Graphics backGraphics;
  /**
   * Makes the first paint call return without drawing; that call clears it.
   */
  private boolean skipFirstPaint;
  // Band that is left out of the full repaint
  public static int bandHeight = 0;
  public static int bandWidth = 0;
  public static int bandX = 0;
  /**
   * When bandHeight or bandWidth is zero or less, the timer task repaints the whole canvas
   * instead.
   */
  public static int bandY = 0;

  public GameView(Engine engine) {
    // Passing false keeps key events delivered to keyPressed and keyReleased rather than
    // suppressed for game-key polling.
    super(false);
    this.skipFirstPaint = true;
    // Without platform double buffering, a screen-sized back image lets paint render off screen
    // and copy the result in one drawImage.
    if (!isDoubleBuffered()) {
      this.backImage = Image.createImage(getWidth(), getHeight());
      this.backGraphics = this.backImage.getGraphics();
    }
    this.engine = engine;
  }

  public final void paint(Graphics g) {
    if (this.skipFirstPaint) {
      this.skipFirstPaint = false;
      return;
    }
    if (!FreezeFlag.frozen)
      if (isDoubleBuffered()) {
        this.engine.paintFrame(g);
      } else {
        this.engine.paintFrame(this.backGraphics);
        // Anchor 20 is TOP | LEFT, so the back image is placed at the canvas origin.
        g.drawImage(this.backImage, 0, 0, 20);
      }
  }

  public final void keyPressed(int keyCode) {
    try {
      if (!FreezeFlag.frozen) {
        this.engine.pressKey(keyCode);
      }

      getGameAction(keyCode);
    }
    catch (Exception localException)
    {
    }
  }

  public final void keyRepeated(int keyCode)
  {
  }

  public final void keyReleased(int keyCode) {
    try {
      if (!FreezeFlag.frozen) {
        this.engine.releaseKey(keyCode);
      }
      getGameAction(keyCode);
    }
    catch (Exception localException)
    {
    }
  }

  public final void pointerPressed(int x, int y) {
    this.engine.pointerPressed(x, y);
  }

  public final void pointerReleased(int x, int y) {
    this.engine.pointerReleased(x, y);
  }

  public final void pointerDragged(int x, int y) {
    this.engine.pointerDragged(x, y);
  }

  /**
   * The engine is paused before the running flag is cleared; showNotify does the reverse order,
   * setting the flag first and then resuming the engine.
   */
  public final void hideNotify() {
    try {
      this.engine.hide();
      pauseTimer();
    }
    catch (Exception localException)
    {
    }
  }

  public final void showNotify() {
    try {
      resumeTimer();
      this.engine.show();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * The back image is rebuilt at the new size before the engine resizes, because the engine's
   * setCanvasSize requests a repaint.
   */
  public final void sizeChanged(int w, int h) {
    if (!isDoubleBuffered()) {
      this.backImage = Image.createImage(w, h);
      this.backGraphics = this.backImage.getGraphics();
    }
    this.engine.setCanvasSize(w, h);
  }

  public final void setFullScreenMode(boolean fullscreen) {
    super.setFullScreenMode(fullscreen);
  }

  public final void startTimer(int interval, int timerMode) {
    // A second call cancels the earlier timers first, so only one main task runs at a time.
    if (this.mainTask != null)
    {
      stopTimer();
	}
    
    this.timerMode = timerMode;
    this.interval = interval;
    this.running = true;
    this.secondaryTimers = false;
    this.mainTask = new TimerTask() {
      public final void run() {
        // Skips the frame while hidden; the timer itself keeps firing.
        if (!GameView.isRunning(GameView.this)) {
          return;
        }

        // Skip late executions in mode 4
        if ((GameView.getTimerMode(GameView.this) == 4) && 
          (System.currentTimeMillis() - scheduledExecutionTime() >= GameView.getInterval(GameView.this)))
		{
          // For example, with interval 35 in mode 4, a run starting 40 ms after its scheduled time
          // is dropped rather than ticked.
          return;
		}
        
        if (!FreezeFlag.frozen) {
          GameView.getEngine(GameView.this).tick();
          FrameHook.onFrame();
        }
        
        if (GameView.isSecondaryTimers(GameView.this))
		{
          return;
		}
        // serviceRepaints blocks until the queued paint returns, so each frame is drawn before the
        // task ends.
        if ((GameView.bandHeight <= 0) || (GameView.bandWidth <= 0)) {
          GameView.this.repaint();
          GameView.this.serviceRepaints();
          return;
        }

        // Repaint the areas around the band
        if (GameView.bandY > 0) {
          // Four strips cover the canvas outside the band: above and below it across the full
          // width, then left and right of it at the band's height.
          GameView.this.repaint(0, 0, GameView.this.getWidth(), GameView.bandY);
          GameView.this.serviceRepaints();
        }
        if (GameView.bandY + GameView.bandHeight < GameView.this.getHeight()) {
          GameView.this.repaint(0, GameView.bandY + GameView.bandHeight, GameView.this.getWidth(), GameView.this.getHeight() - (GameView.bandY + GameView.bandHeight));

          GameView.this.serviceRepaints();
        }
        if (GameView.bandX > 0) {
          GameView.this.repaint(0, GameView.bandY, GameView.bandX, GameView.bandHeight);
          GameView.this.serviceRepaints();
        }
        if (GameView.bandX + GameView.bandWidth < GameView.this.getWidth()) {
          GameView.this.repaint(GameView.bandX + GameView.bandWidth, GameView.bandY, GameView.this.getWidth() - (GameView.bandX + GameView.bandWidth), GameView.bandHeight);

          GameView.this.serviceRepaints();
        }
      }
    };
    this.mainTimer = new Timer();
    // Mode 1 uses fixed-delay scheduling, so a late run pushes later ones back; every other mode
    // uses fixed-rate, which catches up on missed runs.
    if (timerMode == 1) {
      this.mainTimer.schedule(this.mainTask, 0L, interval);
      return;
    }
    this.mainTimer.scheduleAtFixedRate(this.mainTask, 0L, interval);
  }

  /**
   * Cancels the main timer and, only when secondary timers are flagged, the secondary ones, then
   * clears the timer references and the running flag; mainTask stays set.
   */
  private void stopTimer()
  {
    if (this.mainTimer != null) {
      this.mainTimer.cancel();
    }
    if (this.mainTask != null) {
      this.mainTask.cancel();
    }
    if (this.secondaryTimers) {
      if (this.secondaryTimer != null) {
        this.secondaryTimer.cancel();
      }
      if (this.secondaryTask != null) {
        this.secondaryTask.cancel();
      }
    }
    this.secondaryTask = null;
    this.running = false;
    this.secondaryTimers = false;
    this.secondaryTimer = null;
    this.mainTimer = null;
    this.secondaryTimer = null;
  }

  private void pauseTimer() {
    this.running = false;
  }

  private void resumeTimer() {
    this.running = true;
  }

  public final int getHeight() {
    return super.getHeight();
  }

  /**
   * These static accessors let the anonymous timer task read fields through the outer instance.
   */
  public static boolean isRunning(GameView obj)
  {
    return obj.running;
  }

  public static int getTimerMode(GameView obj) {
    return obj.timerMode;
  }

  public static int getInterval(GameView obj) {
    return obj.interval;
  }

  public static Engine getEngine(GameView obj) {
    return obj.engine;
  }

  public static boolean isSecondaryTimers(GameView obj) {
    return obj.secondaryTimers;
  }
}
