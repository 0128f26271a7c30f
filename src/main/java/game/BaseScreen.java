package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Abstract screen base. It turns key and pointer input into bit masks and draws the current phase
 * in one of three display modes. It also keeps an 8-byte options record in the record store.
 * Subclasses supply the lifecycle, update and render callbacks.
 */
public abstract class BaseScreen extends Engine 
{
	/** The suite's midlet */
	public MIDlet midlet;
	
	/** Delta time */
	public int frameDelta;
	
	/** Is the game paused? */
	public boolean paused = false;
	
	/** Is the game destroyed? */
	public boolean destroyed = false;
	
	/** Lock for the paused and destroyed flags */
	public Object stateLock = new Object();
	
	/** Number of times the game has been launched */
	private int launchCount;
	
	/** Timer */
	private static FrameTimer frameTimer;
	private Object timerLock = new Object();
	
	private static int softLeftKey = -6;
	private static int softRightKey = -7;

	/** Direction key masks, remapped by the display mode */
	public static long downActionMask = 1<<6;
	public static long upActionMask = 1<<1;
	public static long leftActionMask = 1<<2;
	public static long rightMask = 1<<5;
	
	/** Keys pressed in this update */
	public long pressedKeys;
	/** Keys held down in this update */
	public long heldKeys;
	/** Keys pressed since the last update */
	private long pendingPressed;
	/** Keys currently held down */
	private long pendingHeld;
	/** Keys released since the last update */
	private long pendingReleased;	
	/** Key repeat mask */
	public long repeatMask;
	/** Key repeat first delay */
	private int firstRepeatDelay = 300;
	/** Key repeat delay */
	private int repeatDelay = 100;
	/** For repeat timer */
	private int repeatTimer;
	/** Key repeat invoked? */
	private boolean firstRepeatPending;
	/** Lock for the key and pointer state */
	private Object keyLock = new Object();
	
	/** Pointer state flags */
	private int pointerFlags;
	
	/** Width of the view area */
	private static int canvasWidth;
	/** Height of the view area */
	private static int canvasHeight;
	/** Paint clip zone X coordinate */
	private int clipX;
	/** Paint clip zone Y coordinate */
	private int clipY;
	/** Width of the paint clip zone */
	private int clipWidth;
	/** Height of the paint clip zone */
	private int clipHeight;

	/** Display mode */
	private static int displayMode = -1;
	/** Backbuffer image for display modes 1 and 2 */
	private static Image backBuffer;
	/** Backbuffer graphics */
	private static Graphics backGraphics;
	/** Paint nesting depth */
	private int paintDepth;
	/** Lock for paintDepth */
	private Object paintLock = new Object();
	/** Full repaint needed? */
	private boolean fullRepaint;
	

	/**
	 * Layer map table.
	 * <pre><code>[phase][layer] = id</code></pre>
	 */
	private byte[][] layerMap;
	
	/** Layer images list */
	private Image[] layerImages;
	
	/** Horizontal layer pixel offset */
	private int layerOffset;
	/** Layer inset from the screen edge */
	private int layerInset;
	
	/**
	 * Anchors are indexed by display mode (0 normal, 1 right, 2 left) and slot 0..2. They match
	 * the positions computed in drawLayers.
	 */
	private static final int[][] layerAnchors;

	static
	{
		layerAnchors = new int[][] 
		{
			// Normal
			{
				Graphics.BOTTOM | Graphics.LEFT, //bottom left
				Graphics.BOTTOM | Graphics.HCENTER, //bottom center
				Graphics.BOTTOM | Graphics.RIGHT //bottom right
			},
			// Right
			{
				Graphics.BOTTOM | Graphics.RIGHT, //bottom right
				Graphics.RIGHT | Graphics.VCENTER, //middle right
				Graphics.TOP | Graphics.RIGHT //top right
			},
			// Left
			{
				Graphics.TOP | Graphics.LEFT, //top left
				Graphics.LEFT | Graphics.VCENTER, //middle left
				Graphics.BOTTOM | Graphics.LEFT //bottom left
			}
		};
		
		// Supported media types
		String[] mediaTypes =
		{
			"audio/midi",
			"audio/x-wav",
		};
	}

	/** Current phase (negative for none) */
	public int currentPhase = -1;
	
	/**
	 * A requested phase waits here until the start of the next tick. This means update never sees
	 * the phase change in the middle of a frame.
	 */
	private int pendingPhase = -1;
	private boolean pendingRestart;
	private boolean pendingKeepAudio;
	private boolean pendingSkipPaint;
	private boolean phaseChangePending;

	/** Number of loaded resources */
	private static int loadCount = 0;
	
	/** Media players */
	private static Player[] players = new Player[1];
	/** Loop counts of the media players */
	private static int[] playerLoops = new int[1];
	/** Options record: [1] music, [2] vibration, [3] display mode, [4..7] launch count */
	private static byte[] optionsRecord;
	
	/**
	 * Constructor of the Runtime Engine
	 * @param parent Parent midlet
	 * @param firstPhase Index of the first phase
	 */
	public BaseScreen(MIDlet parent, int firstPhase)
	{
		super(parent);
		
		// Get the start time
		@SuppressWarnings("unused")
		long startTime = System.currentTimeMillis();
		
		// Load the options
		loadOptions();
		
		// Change the phase
		requestPhase(firstPhase, false, true, false);
	}
	
	/**
	 * Reads the options record, or starts from eight zero bytes when it is missing or has another
	 * length. Since displayMode starts at -1, the setDisplayMode call below always runs and saves
	 * the record with the incremented launch count. A stored mode byte outside 0..2 makes it
	 * throw.
	 */
	private void loadOptions()
	{
		// Load the record
		optionsRecord = readRecord("AppOptions");
		// Check if we have a record or not
		if(optionsRecord == null || optionsRecord.length != 8)
		{
			// All zeros mean music off, vibration off, display mode 0 and a launch count of 0.
			optionsRecord = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		}
		fullRepaint = true;
		
		// Read the launch count
		launchCount = ((optionsRecord[4] & 0xFF) << 24) | ((optionsRecord[5] & 0xFF) << 16) | ((optionsRecord[6] & 0xFF) << 8) | (optionsRecord[7] & 0xFF);
		// Increment and store the count
		launchCount++;
		// The count is stored big-endian in bytes 4..7. For example, bytes 0,0,1,2 read as 258,
		// and after the increment 259 is written back as 0,0,1,3.
		optionsRecord[4] = (byte) ((launchCount & 0xFF000000) >> 24);
		optionsRecord[5] = (byte) ((launchCount & 0x00FF0000) >> 16);
		optionsRecord[6] = (byte) ((launchCount & 0x0000FF00) >> 8);
		optionsRecord[7] = (byte) (launchCount & 0x000000FF);
		
		// Set full screen mode
		canvas.setFullScreenMode(true);
		
		// Set the display mode
		setDisplayMode(optionsRecord[3]);
	}
	
	/**
	 * Starts the session and the frame timer.
	 */
	public final void initGame()
	{
		onStart();
		
		// This is a 35 ms period. Mode 1 selects fixed-delay scheduling in GameView.startTimer.
		Engine.canvas.startTimer(35, 1);
	}
	
	/**
	 * Called when a new frame must be processed.
	 */
	public final void tick()
	{
		// Every Throwable from a frame goes to onError. An exception escaping the TimerTask would
		// end the java.util.Timer thread and stop the loop.
		try
		{
		// Check if the timer is not dispatching deltas
		if(!isTimerReady())
		{
			// Without a FrameTimer that dispatches deltas, input is latched here once per tick,
			// and frameDelta drives the key repeat timer.
			updateRepeat(frameDelta);
		}
				
			// Change the phase
			if(phaseChangePending)
			{
				// Change the phase
				currentPhase = pendingPhase;
		
				// Mark it as done
				phaseChangePending = false;
			}
		
		// Do the update
		update(currentPhase);
		
		// Do the frontbuffering displaying
		repaintNow();
		
	} 
        catch(Throwable ex)
        {
        	System.out.println(" exception ein main run method ");
            onError(ex);
        }
	}
	
	/**
	 * Indicates that the session was started correctly.
	 */
	public abstract void onStart();

	/**
	 * Render the current state of the game in offscreen mode.
	 * @param surface Surface to paint to
	 * @param currentPhase Current phase
	 */
	public abstract void render(Graphics surface, int currentPhase);
	
	/**
	 * Update the current state of the game (using the current phase).
	 * @param currentPhase Current phase
	 */
	public abstract void update(int currentPhase);
	
	/**
	 * Called when the game is resumed.
	 */
	public abstract void onResume();
	
	/**
	 * Resume the game.
	 */
	public final void resume()
	{
		// Returns unless the game is paused and not destroyed, so repeated show calls do not reset
		// input twice.
		synchronized(stateLock)
		 {
			// Check if already running
            if(!paused || destroyed)
            {
            	return;
            }

            // Resumed
    		paused = false;
         }
		
    	// Reset keys
    	synchronized(keyLock)
    	{
    		// Input is cleared so that keys held while the screen was hidden do not register after
    		// it resumes.
    		pendingHeld = 0;
    		heldKeys = 0;
    		pendingPressed = 0;
    		pressedKeys = 0;
    		pendingReleased = 0;
    	}
    	
		// Restarts the slot 0 track without rewinding, but only if it was set to loop forever.
		restartLoopingSound(false);
    	
    	// Request a re-paint
    	fullRepaint = true;
    	
    	// Raise a resume event
    	onResume();
	}
	
	/**
	 * Called when the game is paused.
	 */
	public abstract void onPause();
	
	/**
	 * Pause the game.
	 */
	public final void pauseGame()
	{	
		// Only the first call after running pauses. Later calls, and any call after destroyGame,
		// return at once.
		synchronized(stateLock)
		 {
			// Check if already paused
            if(paused || destroyed)
            {
            	return;
            }

    		// Pause
    		paused = true;
         }
		
		stopMusic();
		
		cancelVibrate();
		
		// Raise a pause event
		onPause();
	}
	
	/**
	 * Called when the session is destroyed.
	 */
	public abstract void onDestroy();
	
	/**
	 * Destroy the game session.
	 */
	public final void destroyGame()
	{	
		// Once this is set, pauseGame and resume do nothing.
		destroyed = true;
		
		// Release the music
		releaseMusic();
		
		cancelVibrate();

        // Release the display
		Display.getDisplay(midlet).setCurrent(null);
		
        // Raise a destroy event
		onDestroy();
		
        // This is the last step, so onDestroy runs before the MIDlet reports itself destroyed.
        midlet.notifyDestroyed();
	}
	
	/**
	 * Canvas visibility maps to resume, and hide maps to pauseGame.
	 */
	public final void show()
	{
		resume();
	}
	
	public final void hide()
	{
        // Pause the game
		pauseGame();
	}
	
	public abstract void onError(Throwable ex);
	
	/**
	 * Indicates if the timer is dispatching deltas or not.
	 * @return True if a timer exists and dispatches deltas
	 */
	private boolean isTimerReady()
	{
		// Synchronise
		synchronized(timerLock)
		{
			return frameTimer != null && FrameTimer.isDeltaEnabled(frameTimer);
		}		
	}
	
	/**
	 * Sets the action's bit in both the pressed and the held masks. updateRepeat copies them into
	 * the public fields on the next frame.
	 */
	public final void pressKey(int keyCode)
	{
		keyCode = keyToAction(keyCode);
		// Add in events
		synchronized(keyLock)
		{
			pendingPressed |= (1 << keyCode);
			pendingHeld |= (1 << keyCode);
		}
	}
	
	/**
	 * The pressed bit stays set until it is latched, so a press and release within one frame still
	 * shows as pressed.
	 */
	public final void releaseKey(int keyCode)
	{
		keyCode = keyToAction(keyCode);
		// Remove in events
		synchronized(keyLock)
		{
			pendingHeld &= ~(1 << keyCode);
			pendingReleased |= (1 << keyCode);
		}
	}
	
	/**
	 * Digits, '#' and '*' keep their character codes (48..57, 35, 42). The two soft keys become 61
	 * and 62. Any other key becomes its canvas game action.
	 */
	private static int keyToAction(int keyCode)
	{
		if((keyCode >= '0' && keyCode <= '9') || keyCode == '#' || keyCode == '*')
		{
			return keyCode;
		}
		
		// Check hack for SoftKeys
		if(keyCode == softLeftKey)
		{
			return 61;
		}
		
		if(keyCode == softRightKey)
		{
			return 62;
		}
		
		return canvas.getGameAction(keyCode);
	}
	
	public final void pointerPressed(int x, int y)
	{
		// Add in events
		synchronized(keyLock)
		{
			// Bit 1 means pressed, 2 released, 4 down and 8 dragged. Coordinates are not kept.
			pointerFlags |= 1;
			pointerFlags |= 4;
		}
	}
	
	public final void pointerReleased(int x, int y)
	{
		// Add in events
		synchronized(keyLock)
		{
			pointerFlags &= ~4;
			pointerFlags |= 2;
		}
	}
	
	public final void pointerDragged(int x, int y)
	{
		// Add in events
		synchronized(keyLock)
		{
			pointerFlags |= 8;
		}
	}
	
	/**
	 * Copies pending input into pressedKeys and heldKeys and clears the pressed and released
	 * edges. Held bits stay until release. Any fresh press, masked or not, restarts the repeat
	 * timer. The first repeat waits firstRepeatDelay and later ones wait repeatDelay. For example,
	 * with 300 and 100, a held key repeats at 300 ms, 400 ms, 500 ms and so on.
	 */
	private void updateRepeat(int delta)
	{
		// Sync
		synchronized(keyLock)
		{
			// Save the keys
			pressedKeys = pendingPressed;
			heldKeys = pendingHeld;
			
			// Clear
			pendingPressed = 0;
			pendingReleased = 0;
		}
		
		// Check for repeat
		if(repeatMask != 0)
		{
			// Check for the repeat mask in pressed keys
			// Also abort the repeat timer starting it again
			if(pressedKeys != 0)
			{
				// It's a fresh pressed key....
				// Indicate we have a repeat
				firstRepeatPending = true;
				
				// Reset timer
				repeatTimer = 0;
			}
			else if(heldKeys != 0)
			{
				// Increment the timer
				repeatTimer += delta;
				
				// Expired?
				if((firstRepeatPending && repeatTimer >= firstRepeatDelay) || (!firstRepeatPending && repeatTimer >= repeatDelay))
				{
					// The first repeat has fired
					firstRepeatPending = false;
					
					// Reset timer
					repeatTimer = 0;
					
					// Get the repeatable keys
					pressedKeys |= (heldKeys & repeatMask);
				}
			}
		}
	}
	
	/**
	 * paintDepth goes up here and down in paintFrame's finally block, so a request made while a
	 * requested paint is still pending is dropped.
	 */
	private void repaintNow()
	{
		// Test if this paint was re-entrant
		synchronized(paintLock)
		{
			paintDepth++;
			if(paintDepth > 1)
			{
				paintDepth--;
				return;
			}
		}
		
		if(!fullRepaint)
		{
			switch(displayMode)
			{
			case 0: // Normal
				canvas.repaint(clipX, clipY, clipWidth, clipHeight);
				break;
			case 1: // Right
				// The clip is in back buffer coordinates and is turned 90 degrees with width and
				// height swapped. For example, with canvasHeight 240, clip y 10 and height 20 give
				// screen x 210.
				canvas.repaint(canvasHeight - clipY - clipHeight, clipX,clipHeight, clipWidth);
				break;
			case 2: // Left
				// Turned 270 degrees. For example, on a 320-wide back buffer, clip x 10 and width
				// 20 give screen y 290.
				canvas.repaint(clipY, canvasWidth - clipX - clipWidth,clipHeight, clipWidth);
				break;
			default:
				break;
			}
		}
		else
		{
			canvas.repaint();
		}
	}

	/**
	 * Draws up to three overlay images for the current phase. layerMap[phase][slot] is an index
	 * into layerImages, or -1 for none. In every mode the two outer slots move inward by
	 * layerOffset. For example, in normal mode on a 240-wide canvas with offset 8, the x positions
	 * are 8, 120 and 232.
	 */
	private void drawLayers(Graphics g)
	{
		// No layers or no phase to draw on
		if(layerMap == null || currentPhase == -1)
		{
			return;
		}
				
		// Paint each layer
		for(int i = 0; i < 3; i++)
		{
			// Get the layer ID
			byte layerID = layerMap[currentPhase][i];
			
			// Should we draw a layer now?
			if(layerID != -1)
			{
				// Paint in the good direction
				switch(displayMode)
				{
				case 0: // Normal
					g.drawImage(layerImages[layerID], ((canvasWidth >> 1) * i) - (i == 1 ? 0 : ((i - 1) * layerOffset)), canvasHeight - layerInset, layerAnchors[0][i]);
					break;
				case 1: // Right
					g.drawImage(layerImages[layerID], canvasWidth - layerInset, (canvasHeight >> 1) * (2 - i) + (i == 1 ? 0 : ((i - 1) * layerOffset)), layerAnchors[1][i]);
					break;
				case 2: // Left
					g.drawImage(layerImages[layerID], layerInset, (canvasHeight >> 1) * i - (i == 1 ? 0 : ((i - 1) * layerOffset)), layerAnchors[2][i]);
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Performs a render operation in the current internal state.
	 */
	public final void paintFrame(Graphics g)
	{
		// Mode 0 draws straight to the screen. Modes 1 and 2 draw into backBuffer in unrotated
		// coordinates and then copy it rotated.
		try
		{
		// Set the clip zone
		switch(displayMode)
		{
		case 0: // Normal
			
			if(!fullRepaint)
			{
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			else
			{
				g.setClip(0, 0, canvasWidth, canvasHeight);
			}
			
			// Draw the scene on the base graphics
			render(g, currentPhase);
			
			// Draw the layers
			drawLayers(g);
			
			break;
			
		case 1: // Right
			
			// The screen clip uses the same mapped rectangle as repaintNow, while the back buffer
			// takes the raw one.
			if(!fullRepaint)
			{
				g.setClip(canvasHeight - clipY - clipHeight, clipX, clipHeight, clipWidth);
				backGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			else
			{
				// Screen dimensions are swapped because canvasWidth and canvasHeight describe the
				// unrotated back buffer.
				g.setClip(0, 0, canvasHeight, canvasWidth);
				backGraphics.setClip(0, 0, canvasWidth, canvasHeight);
			}
			
			// Draw the scene into the backbuffer
			render(backGraphics, currentPhase);
			
			// Draw the layers
			drawLayers(backGraphics);
			
			// Copy the rotated backbuffer to the destination
			g.drawRegion(backBuffer, 0, 0, canvasWidth, canvasHeight, Sprite.TRANS_ROT90, 0, 0, 0);
	
			break;	
		case 2: // Left
			
			if(!fullRepaint)
			{
				g.setClip(clipY, canvasWidth - clipX - clipWidth, clipHeight, clipWidth);
				backGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			else
			{
				g.setClip(0, 0, canvasHeight, canvasWidth);
				backGraphics.setClip(0, 0, canvasWidth, canvasHeight);
			}
			
			// Draw the scene into the backbuffer
			render(backGraphics, currentPhase);

			// Draw the layers
			drawLayers(backGraphics);
			
			// Copy the rotated backbuffer to the destination
			g.drawRegion(backBuffer, 0, 0, canvasWidth, canvasHeight, Sprite.TRANS_ROT270, 0, 0, 0);
			
			break;
		default:
			break;
		}
		}
		catch(Throwable ex)
		{
			onError(ex);
		}
		finally
		{
			// Reset flags
			fullRepaint = false;
			
			// This matches the increment in repaintNow, and it still runs when render throws.
			synchronized(paintLock)
			{
				paintDepth--;
			}
		}
	}

	/**
	 * Clamps the zone to the canvas. It throws on a non-positive size or a zone that misses the
	 * canvas. For example, x -10 with width 50 gives clipX 0 and clipWidth 40.
	 */
	public final void setPaintZone(int x, int y, int width, int height)
	{
		if(width <= 0 || height <= 0)
		{
			throw new IllegalArgumentException("Width and/or height of the paint zone must be > 0");
		}
		
		if(x <= -width || y <= -height || x >= canvasWidth || y >= canvasHeight)
		{
			throw new IllegalArgumentException("The paint zone is totally out of the ZenCanvas dimension");
		}
		
		//Adusting width and height if out of limit
		
		int right = Math.min(canvasWidth, x + width);
		int bottom = Math.min(canvasHeight, y + height);
		
		// Set mapped values
		clipX = Math.max(0, x);
		clipY = Math.max(0, y);
		clipWidth = right - clipX;
		clipHeight = bottom - clipY;
	}

	/**
	 * Values 2, 4, 32 and 64 are the bits of the Canvas game actions UP, LEFT, RIGHT and DOWN.
	 * Each mask is named by the action it holds, as GameScreen's key masks pair upActionMask
	 * and leftActionMask with keys 2 and 1. In the rotated modes each mask takes the action that
	 * points that way on the turned screen.
	 */
	public final void setDisplayMode(int mode)
	{
		// Check if it's not already the correct mode
		if(mode == displayMode)
		{
			return;
		}
		
		int newUpMask;
		int newLeftMask;
		int newKeyRight;
		int newKeyDown;
		
		// Look the mode
		switch(mode)
		{
		case 0: // Normal
			// Gets the new values for the canvas
			canvasWidth = BaseScreen.canvas.getWidth();
			canvasHeight = BaseScreen.canvas.getHeight();
			
			// The backbuffer is null
			backBuffer = null;
			
			newUpMask = 2;
			
			newLeftMask = 4;
			
			newKeyRight = 32;
			
			newKeyDown = 64;
			
			break;		
		case 1: // Right
			// Gets the new values for the canvas
			canvasWidth = BaseScreen.canvas.getWidth();
			canvasHeight = BaseScreen.canvas.getHeight();
			
			// Create the backbuffer
			if(backBuffer == null || (backBuffer.getWidth() != canvasWidth || backBuffer.getHeight() != canvasHeight))
			{
				backBuffer = Image.createImage(canvasWidth, canvasHeight);
				backGraphics = backBuffer.getGraphics();
			}
			
			newUpMask = 32;
			
			newLeftMask = 2;
			
			newKeyRight = 64;
			
			newKeyDown = 4;

			break;		
		case 2:	// Left	
			// Gets the new values for the canvas
			canvasWidth = BaseScreen.canvas.getWidth();
			canvasHeight = BaseScreen.canvas.getHeight();
			
			// Create the backbuffer
			if(backBuffer == null || (backBuffer.getWidth() != canvasWidth || backBuffer.getHeight() != canvasHeight))
			{
				backBuffer = Image.createImage(canvasWidth, canvasHeight);
				backGraphics = backBuffer.getGraphics();
			}
			
			// Change the keys
			newUpMask = 4; // 2 -> 4
			
			newLeftMask = 64; // 4 -> 64
			
			newKeyRight = 2; // 32  -> 2
			
			newKeyDown = 32; // 64 -> 32
			
			break;
		default:
			throw new IllegalArgumentException("Unsupported display mode");
		}
		
		// Set the key layout
		upActionMask = newUpMask;
		leftActionMask = newLeftMask;
		rightMask = newKeyRight;
		downActionMask = newKeyDown;
		
		// Key repeat is switched off on every mode change, so a caller has to set repeatMask
		// again.
		repeatMask = 0;
		
		// Set the new mode
		displayMode = mode;
		// Saved so that loadOptions restores this mode on the next launch.
		optionsRecord[3] = (byte) displayMode;
		
		// Save the options
		saveRecord("AppOptions", optionsRecord);
	
		// Set new size; in the rotated modes setCanvasSize swaps the screen size into the buffer size
		setCanvasSize(canvasWidth, canvasHeight);
	}
	
	/**
	 * In rotated modes the arguments are swapped so that canvasWidth and canvasHeight give the
	 * back buffer size. The buffer is only recreated when that size changes. Before any mode is
	 * set, nothing happens. Otherwise the paint zone is reset to the whole canvas and a full
	 * repaint follows.
	 */
	public final void setCanvasSize(int width, int height)
	{
		// Abort if not able to change
		switch(displayMode)
		{
		case 0: // Normal
			// Simply assign values
			canvasWidth = width;
			canvasHeight = height;
			break;		
		case 1: // Right
			
			// Re-create the backbuffer if needed
			if(height != canvasWidth || width != canvasHeight)
			{
				backBuffer = Image.createImage(height, width);
				backGraphics = backBuffer.getGraphics();
			}
				
			// Assign values
			canvasWidth = height;
			canvasHeight = width;
			break;	
		case 2:	// Left
			
			// Re-create the backbuffer if needed
			if(height != canvasWidth || width != canvasHeight)
			{
				backBuffer = Image.createImage(height, width);
				backGraphics = backBuffer.getGraphics();
			}
				
			// Assign values
			canvasWidth = height;
			canvasHeight = width;
			break;
		default:
			return;
		}
		
		// Set a fixed default paint zone
		setPaintZone(0, 0, canvasWidth, canvasHeight);
			
		// Refresh the whole screen
		fullRepaint = true;
		// Re-paint
		repaintNow();
	}
	
	/**
	 * Gives an upper-case base-36 name of at most three characters. For example, 5 gives "5", 36
	 * gives "10", 1295 gives "ZZ" and 1296 gives "100". At 46656 and above the first character is
	 * no longer a base-36 digit.
	 */
	private static String toBase36(int i)
	{
		int quotient = i / 36;
		int lastDigit = i % 36;
		
		if(quotient == 0)
		{			
			return digitChar(lastDigit);
		}
		
		int firstDigit = quotient / 36;
		int middleDigit = quotient % 36;
		
		if(firstDigit == 0)
		{			
			return digitChar(quotient) + digitChar(lastDigit);
		}
		
		return digitChar(firstDigit) + digitChar(middleDigit) + digitChar(lastDigit);
		
	}
	
	private static String digitChar(int num)
	{
		int charCode = 0;
		
		if(num < 10)
		{
			charCode = '0' + num; 
		}
		else 
		{
			charCode = ('A' + (num - 10)); 
		}
		
		char[] chars = { (char) charCode };
		
		return new String(chars);
	}
	
	private static String resourcePath(int id)
	{ 
		return "/" + toBase36(id);
	}
	
	/**
	 * The two names are joined with no separator, so (1, 36) and (37, 0) both give "/110".
	 */
	private static String pairResourcePath(int i, int j)
	{ 
		return "/" + toBase36(i) + toBase36(j);
	}
	
	/**
	 * Returns a stream opened to read the data from the given resource path.
	 * @param res The resource path
	 * @return The stream, null if not found
	 */
	public static InputStream openResource(String res)
	{
		// Return a new stream from the resource
		return Runtime.getRuntime().getClass().getResourceAsStream(res);
	}

	/**
	 * Returns a stream for the given ID.
	 * @param id The resource numeric ID
	 * @return The stream, null if not found
	 */
	public static InputStream openNumberedResource(int id)
	{
		// Open a stream on base 36
		return openResource(resourcePath(id));
	}
	
	/**
	 * Returns a stream for the given pair of IDs.
	 * @param i The first ID
	 * @param j The second ID
	 * @return The stream, null if not found
	 */
	public static InputStream openPairResource(int i, int j)
	{
		// Open a stream on base 36
		return openResource(pairResourcePath(i, j));
	}

	/**
	 * Loads a byte array from the given resource path.
	 * @param res The resource path
	 * @return The loaded array, null if not found
	 */
	public static byte[] readResourceBytes(String res)
	{
		// Initialise the array
		byte[] ret = null;
		
		// Initialise the stream
		DataInputStream ins = null;
		
		// available() is taken as the full length, so the array is complete only when the stream
		// reports its whole size up front.
		try
		{
			// Open a stream and read all the data of the resource
			ins = new DataInputStream(openResource(res));
			
			// Initialise the return array
			ret = new byte[ins.available()];
			
			// Now, read fully
			ins.readFully(ret, 0, ret.length);
			
			// Resource was loaded
			onResourceLoaded();
		}
		catch(Exception ex)
		{
			// Ignored, the array as far as it was read is returned
		}
		finally
		{
			try
			{
				// Close the stream
				ins.close();
			}
			catch(Exception e)
			{
			}
		}
		
		return ret;
	}

	/**
	 * Loads a byte array from the given numeric ID.
	 * @param id The resource numeric ID
	 * @return The loaded array, null if not found
	 */
	public static byte[] readNumberedBytes(int id)
	{
		// Load from base 36
		return readResourceBytes(resourcePath(id));
	}

	/**
	 * Loads a set of strings from a binary resource.
	 * @param index The resource index
	 * @param skip The number of strings to skip
	 * @param count The number of strings to load
	 * @return The loaded array
	 */
	public static String[] readStrings(int index, int skip, int count)
	{
		// Declare
		DataInputStream dataInput = null;
		// Entries are DataInput UTF strings, each a 2-byte length followed by modified UTF-8. On a
		// read error, the entries not yet read stay null.
		String[] ret = null;
		
		try
		{
			// Open a stream
			dataInput = new DataInputStream(openNumberedResource(index));
			
			// Skip
			for(int i = 0; i < skip; i++)
			{
				// Skip
				dataInput.readUTF();
			}
			
			// Create the return array
			ret = new String[count];
			
			// Read strings
			for(int i = 0; i < count; i++)
			{
				// Read
				ret[i] = dataInput.readUTF();
			}
			
			// Loaded
			onResourceLoaded();
		}
		catch(IOException ex)
		{
			// Ignored, the strings read so far are returned
		}
		finally
		{
			// Close the stream
			try
			{
				dataInput.close();
			}
			catch(Exception ex)
			{
			}
		}
		
		return ret;
	}

	/**
	 * Loads an image from the given path.
	 * @param res The image resource path
	 * @return The loaded image, null if not found
	 */
	public static Image loadImage(String res)
	{
		// Declare
		Image img = null;
		
		try
		{
			// Load the image and raise an event
			img = Image.createImage(res);
			onResourceLoaded();
		}
		catch(IOException ex)
		{
			img = null;
		}
		
		return img;
	}
	
	/**
	 * Loads an image from the given ID.
	 * @param id The image numeric ID
	 * @return The loaded image, null if not found
	 */
	public static Image loadNumberedImage(int id)
	{
		// Load from base 36
		return loadImage(resourcePath(id));
	}
	
	/**
	 * Called after each successful load so that a running FrameTimer can paint during long
	 * loading.
	 */
	public static void onResourceLoaded()
	{
		// Increment number of loaded resources
		loadCount++;
				
		// If a timer exists
		if(frameTimer != null && FrameTimer.isRunning(frameTimer))
		{
			// Advance the timer
			frameTimer.tick();
		}
	}

	/**
	 * Starts a new media player in the given slot.
	 * @param newPlayer The new player
	 * @param loops The loop count
	 * @param force Stop a running player in the slot first
	 * @param slot The player slot
	 */
	public static void startPlayer(Player newPlayer, int loops, boolean force, int slot)
	{
		// Check type not to exceeds bounds
		if(slot >= 0 && slot < 1)
		{
			// Errors are just ignored, since the user shall not be bothered with that
			try
			{
				// If we have a player running
				if(players[slot] != null && players[slot].getState() == Player.STARTED)
				{
					// Is it needed to restart the new one
					if(force)
					{
						// If we have music on
						if(optionsRecord[1] != 0)
						{
							// Stop it
							players[slot].stop();
						}
					}
					// Don't waste time restarting
					else
					{
						// A started player is kept when force is false, and the new one is not
						// stored.
						return;
					}
				}
								
				// Change loop if it's not null
				if(newPlayer != null)
				{
					// Change loops
					newPlayer.setLoopCount(loops);
					
					// If we have music on
					if(optionsRecord[1] != 0)
					{
						// Now, start the music
						newPlayer.start();
					}
				}
				// Store loop
				playerLoops[slot] = loops;
						
				// Store the new value
				players[slot] = newPlayer;
			}
			catch(MediaException ex)
			{
			}
		}
	}
	
	/**
	 * Stops the music played continously.
	 */
	public static void stopMusic()
	{
		// Errors are just ignored, since the user shall not be bothered with that
		try
		{
			// Check for music type
			if(players[0] != null)
			{
				// Stop immediately
				players[0].stop();
			}
		}
		// Ignore anything at that time
		catch(MediaException ex)
		{
		}
		catch(IllegalStateException ex)
		{
		}
	}
	
	public static void releaseMusic()
	{
		// Stop the music
		stopMusic();
			
		// Reset the instance
		players[0] = null;
	}
	
	/**
	 * Restarts the looping sound in slot 0.
	 * @param rewind Rewind the sound first
	 */
	public static void restartLoopingSound(boolean rewind)
	{
		// It's the predefined sound slot
		restartLoopingPlayer(0, rewind);
	}
	
	/**
	 * Restarts a looping media player.
	 * @param slot The player slot
	 * @param rewind Rewind the sound first
	 */
	private static void restartLoopingPlayer(int slot, boolean rewind)
	{
		// Only a player set to loop forever is restarted
		if(players[slot] != null && playerLoops[slot] == -1)
		{
			// Rewind if needed
			if(rewind)
			{
				// Only players looping forever (-1) are restarted, and playback resumes through
				// startPlayer without force, so a player that is still running is left as is.
				try
				{
					// Rewind
					players[slot].setMediaTime(0);
				}
				catch(MediaException ex)
				{
				}
			}
			
			// Start it again
			startPlayer(players[slot], -1, false, 0);
		}
	}
	
	/**
	 * Enables or disables the music.
	 * @param state Is Music enabled?
	 */
	public static void setMusicEnabled(boolean state)
	{
		// Are both values different?
		if(isMusicEnabled() == state)
		{
			return;
		}
		
		// With music off, players stay stored with their loop counts, so turning music on restarts
		// the looping one from the start.
		if(!state)
		{	
			// Simply stop any music
			stopMusic();

			// No music
			optionsRecord[1] = 0;
		}
		else
		{	
			// Change the state
			optionsRecord[1] = 1;

			// Restart the looping sound
			restartLoopingSound(true );
		}
		
		// Save the options
		saveRecord("AppOptions", optionsRecord);
	}
	
	/**
	 * Indicates if music is enabled or not.
	 * @return Is music enabled?
	 */
	public static boolean isMusicEnabled()
	{
		return optionsRecord[1] != 0;
	}
	
	/**
	 * Vibrates only when option byte 2 is non-zero. cancelVibrate stops vibration regardless of
	 * that option.
	 */
	public final void vibrateIfEnabled(int duration)
	{
		// Only vibrate if enabled
		if (optionsRecord[2] != 0) {
			// Vibrate
			Display.getDisplay(midlet).vibrate(duration);
		}

	}
	
	public final void cancelVibrate()
	{
		// Cancel
		Display.getDisplay(midlet).vibrate(0);
	}
	
	/**
	 * Enables or disables the vibration.
	 * @param state Is vibration enabled?
	 */
	public static void setVibrationEnabled(boolean state)
	{
		// Are both values different?
		if(isVibrationEnabled() == state)
		{
			return;
		}
		
		if(!state)
		{	
			// Disable vibration
			optionsRecord[2] = 0;
		}
		else
		{	
			// Change the state
			optionsRecord[2] = 1;
		}
		
		// Save the options
		saveRecord("AppOptions", optionsRecord);
	}
	
	/**
	 * Indicates if the user wants us to vibrate or not.
	 * @return Is vibration enabled?
	 */
	public static boolean isVibrationEnabled()
	{
		// Depends on the user
		return optionsRecord[2] != 0;
	}

	/**
	 * Loads a saved record.
	 * @param name The record's name
	 * @return The loaded data
	 */
	public static byte[] readRecord(String name)
	{
		// Create a store and a result
		RecordStore store = null;
		byte[] ret = null;
		
		// Reads record ID 1, the first record added to a store. Returns null when the store or
		// record cannot be read.
		try
		{
			// Open a store for read
			store = RecordStore.openRecordStore(name, false);
			
			// Read the first record
			ret = store.getRecord(1);
		}
		catch(RecordStoreException ex)
		{
		}
		finally
		{
			try
			{
				// Finally close the store
				store.closeRecordStore();
			}
			catch(Exception ex)
			{
			}
		}
		
		return ret;
	}

	/**
	 * Saves a record.
	 * @param name The record's name
	 * @param data The record's data
	 * @return True if the operation was successful
	 */
	public static boolean saveRecord(String name, byte[] data)
	{
		System.out.println("SAVE RECORD : " + name);
		
		// Create store instance
		RecordStore store = null;

		try
		{
			// Open a store for writing
			store = RecordStore.openRecordStore(name, true);
			
			// The first addRecord in a new store gets ID 1, so later saves overwrite the same
			// record that readRecord reads.
			if (store != null)
			{
				
			// If the store is empty
			if(store.getNumRecords() == 0)
			{ 
				// Write a new record
				store.addRecord(data, 0, data.length);
			}
			else
			{
				// Write into the first record
				store.setRecord(1, data, 0, data.length);
			}
			
			}
			
			}
		catch(RecordStoreException ex)
		{
			return false;
		}
		finally
		{
			try
			{
				// Finally close the store
				store.closeRecordStore();
			}
			catch(Exception ex)
			{
			}
		}
		
		return true;
	}

	/**
	 * Requests a change of phase to the given index.
	 * @param newPhase New phase index (negative for none)
	 */
	public final void changePhase(int newPhase)
	{
		// Require a requestPhase
		requestPhase(newPhase, false, false, false);
	}
	
	/**
	 * Requests a phase change, specifying some hints.
	 * @param newPhase New phase index
	 * @param forceSound Hint stored with the request
	 * @param autoSong Hint stored with the request
	 * @param skipPaint Hint stored with the request
	 */
	public final void requestPhase(int newPhase, boolean forceSound, boolean autoSong, boolean skipPaint)
	{
		// Check for errors
		if(newPhase < 0)
		{
			throw new IllegalArgumentException("A phase cannot be negative");
		}
		
		// Indicate that this phase will change
		phaseChangePending = true;
		// Only the last request made before the next tick takes effect.
		pendingPhase = newPhase;
		pendingRestart = forceSound;
		pendingKeepAudio = autoSong;
		pendingSkipPaint = skipPaint;
	}

	/**
	 * These are static access points for FrameTimer.
	 */
	public static void updateRepeatOf(BaseScreen obj, int delta)
	{
		obj.updateRepeat(delta);
	}

	public static void repaintNowOf(BaseScreen obj)
	{
		obj.repaintNow();
	}
}
