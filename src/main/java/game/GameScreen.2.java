package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseScreen {
    private static MainApplication app;
    public static int pendingCommand=-1;
    public static boolean paused = false;
    public static byte nextPhase;

    public static final long flagRight = 0x40000L | GameScreen.rightKeyBits;
    public static final long confirmKeyMask = 0x200000L | GameScreen.confirmKeyBits;
    public final static long flagLeft = 0x20000L | GameScreen.leftKeyBits;
    public static final long FLAG_SOLID = 0x40000L | GameScreen.rightKeyBits;
    public static GameScreen instance;

    public static boolean repainting=false;

    public static boolean ready;
    public static boolean paused2;
    public static boolean hasTarget = false;
    public static int messageTimer;
    public static int frameCount2;
    public static long frameTicks;
    public static long heldKeys;
    // Best records indexed by difficulty and cursor index
    public static int bestRecords[][][] = {{{0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}}, {{0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}, { 0, 0, 0}}};
    public static byte difficulty;
    public static byte cursorIndex=1;
    public static String linkLabel="";
    public static String pendingUrl=null;
    private static Image linkIconOn, backgroundImage;

    public static boolean hasWapLink;
    public static String message="";
    public static int mode = 0;
    public static boolean bonusMode;
    public static short actionState = 0;
    public static boolean exitStarted;
    public static int cursorX;
    public static int buttonBaseY;
    private static boolean frameDone;
    private static boolean deferred;

    /**
     * Pauses the game loop and remembers the queued command.
     */
    public final void update() {
        // Sets the flag before anything else so the whole pause runs as a repaint pass.
        repainting=true;
        paused=true;
        // Saves the frame tick count so enter() can restore it and the time spent paused does not
        // count toward game time.
        heldKeys = frameTicks;
        // Only commands 0 and 6 are kept across the pause. Any other queued command is dropped
        // when Resources.flush() runs.
        if( Resources.queuedCommand != -1 && (Resources.queuedCommand == 0 || Resources.queuedCommand == 6) ) {
            pendingCommand = Resources.queuedCommand;
        }
        Resources.flush();
        // Outside the active play states, or when no action is running, the game is not sent to
        // another screen. The first pause only sets paused2. A repeated pause while paused2 is
        // still set marks the pause as deferred instead.
        if (instance.stateId != 9 && instance.stateId != 10 || exitStarted || actionState == 0 || actionState == 2) {
            if(!paused2) {
                paused2=true;
                return;
            }
            deferred=true;
            return;
        }
        if(difficulty == 4) {
            if(!paused2) {
                paused2=true;
                return;
            }
            deferred=true;
            return;
        }
        // Difficulties other than 0, 1 and 4 go to screen 46 in bonus mode and to screen 9
        // otherwise. Difficulties 0 and 1 go to screen 49.
        if(difficulty != 0 && difficulty != 1 ) {
            setScreen(bonusMode ? (byte) 46 : (byte) 9);
            return;
        }
        setScreen((byte) 49);
    }

    /**
     * Resumes the game loop and dispatches the remembered command.
     */
    public final void enter() {
        repainting=true;
        paused=false;
        // Mirrors the branch order in update(), so resuming undoes the same case that pausing
        // took.
        if (instance.stateId != 9 && instance.stateId != 10 || exitStarted || actionState == 0 || actionState == 2) {
            // A deferred pause keeps paused2 set through this resume, so it takes a second resume
            // to clear it.
            if(!deferred) {
                paused2=false;
            }
            if (pendingCommand == 0 || pendingCommand == 6 || pendingCommand == 7) {
                Resources.dispatch(pendingCommand);
            }
            // Cleared even when nothing was dispatched, so a remembered command runs at most once.
            pendingCommand = -1;
        }
        else if(difficulty == 4) {
            if(!deferred) {
                paused2=false;
            }
        }
        else if(difficulty != 0 && difficulty != 1 ) {
            setScreen(bonusMode ? (byte) 46 : (byte) 9);
        }
        else {
            setScreen((byte) 49);
        }
        // Restores the tick count saved in update(), so time does not jump forward across the
        // pause.
        frameTicks = heldKeys;
        deferred=false;
        frameDone = true;
        if (instance.stateId == 10) {
            exitStarted  = false;
        }

    }

    /**
     * Paints the screen and then opens a pending URL, if any.
     *
     * @param graphics the Graphics object used for rendering
     * @param delta the value passed on to the painting
     */
    public final void render(Graphics graphics, int delta) {
        try {
            paintScreen(graphics, delta);
            if (pendingUrl != null) {
                try {
                    getMidlet().platformRequest(pendingUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                // Cleared even when the request fails, so each URL is attempted only once.
                pendingUrl = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MIDlet getMidlet() {
        return app;
    }


    private boolean hasEFlags(long mask) {
        return (this.eFlags & mask) != 0L;
    }

    private boolean hasAnyEFlag() {
        return this.eFlags != 0L;
    }

    private boolean hasFFlags(long mask) {
        return (this.fFlags & mask) != 0L;
    }

    /**
     * 读取 WAP-LINK 属性并构造 URL：
     * - 无该键或值为 "NO" 时返回 null
     * - 否则返回 "http://..."
     */
    private static final String readWapLink() {
        String link = null;
        try {
            if ((link = getMidlet().getAppProperty("WAP-LINK")) == null) {
                hasWapLink = false; // 无该键
            } else {
                hasWapLink = true; // 有该键
                link.trim();
                if (link.toUpperCase().compareTo("NO") == 0) {
                    // 例如：WAP-LINK=no 或 WAP-LINK=NO
                    link=null;
                } else {
                    link="http://"+link;
                }
            }
        } catch (Exception e) {
            link = null;
            hasWapLink = false;
        }
        return link;
    }


    /**
     * Draws the link icon or the background image and sets the button layout.
     *
     * @param g the graphics object
     */
    private static void drawTitle(Graphics g) {
        try {
            // Each branch sets both layout values, so the layout always follows whichever image
            // was chosen.
            if (linkLabel != null) {
                if (linkIconOn != null) {
                    g.drawImage(linkIconOn, 0, 0, 0);
                }
                buttonBaseY = 113;
                cursorX = 8;
            } else {
                if(backgroundImage!= null){
                    g.drawImage(backgroundImage, 0, 0, 0);
                }
                buttonBaseY = -1;
                cursorX = 8;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zeroes the frame counters so the new stage starts its timing from the beginning.
     */
    public static void enterStage(int stage, boolean ready,int f) {
        instance.enterState(stage);
        GameScreen.ready = ready;
        GameScreen.frameCount2 = 0;
        GameScreen.frameTicks = 0L;
        GameScreen.nextPhase = (byte) f;
    }


    private static void buildStatusText() {
        Resources.strings[14]="";
        // A stored index of 0 is replaced by 138 before use. That keeps the final lookup off
        // strings[0].
        if (bestRecords[difficulty][cursorIndex][2] == 0) {
            bestRecords[difficulty][cursorIndex][2] = 138;
        }
        // The name comes from strings[53 + cursorIndex]. cursorIndex must stay within the 9 rows
        // of bestRecords.
        String clip = Renderer.clip(Resources.strings[53 + cursorIndex], 0, 1);
        String str = "";
        StringBuffer temp = new StringBuffer();
        temp.append(str);
        temp.append(clip);
        temp.append("|");
        temp.append(Resources.strings[38]);
        temp.append("|");
        temp.append(bestRecords[difficulty][cursorIndex][0]);
        temp.append("|");
        temp.append(Resources.strings[37]);
        temp.append("|");
        temp.append(bestRecords[difficulty][cursorIndex][1]);
        temp.append("%");
        temp.append("|");
        temp.append(Resources.strings[133]);
        temp.append("|");
        temp.append(Resources.strings[bestRecords[difficulty][cursorIndex][2]]);
        // The fields are separated by "|". The record ends with "||", and the whole record
        // replaces strings[14].
        temp.append("||");
        str = temp.toString();
        Resources.strings[14] += str;
    }

    private static void showText(byte id, String text) {
        message = text;
        hasTarget = true;
        // Resetting the timer restarts the display of the new message.
        messageTimer =0;
    }

    /**
     * Returns the score multiplier for the given count and shows its label
     * when a threshold is reached.
     *
     * @param count the current count
     */
    public static int getScale(int count){
            int c=1;
            // In bonus mode with mode 0 the multiplier is 0, so no score is added, and no label is
            // shown.
            if(mode == 0 && bonusMode){
                return 0;
            }
            // Each label appears only on the exact count that reaches it. The multiplier itself
            // rises one count later. For example, count 3 shows "X2" but returns 1, count 4
            // returns 2, and count 51 and above return 32.
            switch (count)
            {
                case 3:
                    showText((byte) 1, "X2");
                    break;

                case 10:
                    showText((byte) 2, "X4");
                    break;
                case 20:
                    showText((byte) 3, "X8");
                    break;
                case 30:
                    showText((byte) 4, "X16");
                    break;
                case 50:
                    showText((byte) 5, "X32");
                    break;
            }
            if(count>=51)
            {
                c = 32;
            }
            else if(count>=31)
            {
                c = 16;
            }
            else if(count>=21)
            {
                c = 8;
            }
            else if(count>=11)
            {
                c = 4;
            }
            else if(count>=4)
            {
                c = 2;
            }
            return c;
        }

    /**
     * Processes per-frame logic; sleeps instead while paused.
     *
     * @param delta the value passed on to the state logic
     */
    public final void tick(int delta) {
        try {
            // While paused the loop sleeps 50 ms per call instead of spinning, and it skips both
            // refresh and state logic.
            if(paused) {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
                return;
            }
            // Refresh runs before the state logic, so the logic acts on the refreshed renderer
            // state.
            Renderer.refresh();
            this.runState(delta);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
