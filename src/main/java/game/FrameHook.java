package game;

/**
 * Called by GameView after every engine tick. The game needs no per-frame work beyond the tick.
 */
public final class FrameHook
{
	/**
	 * Runs once every frame, so any work added here costs time on every tick.
	 */
	public static void onFrame()
	{
	}
}
