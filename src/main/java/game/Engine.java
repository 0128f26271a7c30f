package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Root of the screen hierarchy. It owns the single game canvas and declares the callbacks that
 * GameView forwards to the engine; BaseScreen implements them.
 */
public abstract class Engine
{
	/** The game canvas, created before any subclass constructor body runs */
	public static GameView canvas;

	/** The MIDlet whose display shows the canvas */
	private MIDlet parent;

	/** Is the session running? */
	protected boolean running;

	/** Time of the last processed tick */
	protected long lastTick;

	public Engine(MIDlet parent)
	{
		this.parent = parent;
		// Static, so each new engine replaces the shared canvas, and GameView gets this engine as
		// the receiver of its callbacks.
		canvas = new GameView(this);
	}

	public abstract void paintFrame(Graphics g);

	public abstract void pressKey(int keyCode);

	public abstract void releaseKey(int keyCode);

	public abstract void pointerPressed(int x, int y);

	public abstract void pointerReleased(int x, int y);

	public abstract void pointerDragged(int x, int y);

	public abstract void show();

	public abstract void hide();

	public abstract void setCanvasSize(int width, int height);

	public abstract void tick();

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * Shows the canvas on the MIDlet's display, or clears the display.
	 */
	public void setVisible(boolean visible)
	{
		// Both the canvas and null go through the same MIDlet display, so there is always one
		// canvas.
		Display.getDisplay(parent).setCurrent(visible ? canvas : null);
	}
}
