package game;

/**
 * Throttles repaints triggered from resource loading. tick acts only after at least intervalMs
 * since the last action, then latches input if deltaEnabled and requests a repaint.
 */
public final class FrameTimer 
{
	/** Is the timer running? */
	private boolean running;
	/** Interval in milliseconds */
	private int intervalMs;
	/** Has delta support? */
	private boolean deltaEnabled;

	/** Last system time */
	private long lastTickTime;
	/** Owning screen */
	private BaseScreen owner;

	public FrameTimer(BaseScreen owner, int intervalMs, boolean deltaEnabled)
	{
		this.owner = owner;
		this.intervalMs = intervalMs;
		this.deltaEnabled = deltaEnabled;
	}
	
	/**
	 * Determine if the timer is dispatching delta events or not.
	 * @return If delta is enabled
	 */
	public static boolean isDeltaEnabled(FrameTimer obj)
	{
		return obj.deltaEnabled;
	}
	
	/**
	 * Indicates if the timer is running or not.
	 * @return If the timer is running
	 */
	public static boolean isRunning(FrameTimer obj)
	{
		return obj.running;
	}

	/**
	 * Advances the timer once the interval has elapsed.
	 */
	public final void tick()
	{		
		// Get the time and calculate the interval
		int dt = (int)(System.currentTimeMillis() - lastTickTime);
		
		if(dt >= intervalMs)
		{
			// If we should update immediately
			if(deltaEnabled)
			{
				// Internal update then
				BaseScreen.updateRepeatOf(owner, dt);
			}
				
			// Request a repaint
			BaseScreen.repaintNowOf(owner);
			
			// Restart the timer 
			lastTickTime = System.currentTimeMillis();
		}
	}
}
