package game;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start builds the game screen and starts it; later starts resume it.
 */
public final class MainApplication extends MIDlet
{
	private GameScreen screen;

	protected void startApp()
	{
		// startApp runs again after pauseApp, so the screen is built and started only on the first
		// call.
		if (screen == null)
		{
			screen = new GameScreen(this);
			// Vibration, exit and the display calls of BaseScreen go through midlet.
			screen.midlet = this;
			// onStart shows the canvas; a second setCurrent of the same canvas would hide it again.
			screen.initGame();
		}
		else
		{
			screen.show();
		}
	}

	protected void pauseApp()
	{
		if (screen != null)
		{
			screen.hide();
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		// Guarded by the flag so destroyGame is called only while the screen is not yet destroyed.
		if (screen != null && !screen.destroyed)
		{
			screen.destroyGame();
		}
	}
}
