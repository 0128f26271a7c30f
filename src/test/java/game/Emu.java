package game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet suite jar inside MicroEmulator's headless device in the test JVM.
 * Same objects as org.microemu.app.Headless.main, but with our own EmulatorContext
 * (to record platformRequest) and a RecordStoreManager that can outlive a launch.
 */
public final class Emu {
    /**
     * Made absolute, so the JAD's jar URL and the temporary JAD's folder do not depend on the
     * working directory; the "suite.jar" system property overrides the default path.
     */
    public static final File SUITE_JAR =
            new File(System.getProperty("suite.jar", "target/game.jar")).getAbsoluteFile();

    // MIDP key codes as MicroEmulator's default device delivers them
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5,
            UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = '*', POUND = '#';

    /** URLs the MIDlet passed to platformRequest, in order. */
    public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Static, so record stores survive stop() and start(). Only clearRms() replaces it, which
     * gives the next launch empty stores.
     */
    private static RecordStoreManager rms = new MemoryRecordStoreManager();
    private static MIDlet midlet;          // the suite's MIDlet of the current launch

    private Emu() {}

    // ---------------------------------------------------------------- lifecycle

    /** Fresh launch of the suite jar (RMS kept from earlier launches unless clearRms() was called). */
    public static void start() { start(null); }

    /** Launch with extra JAD properties (e.g. WAP-LINK): writes a .jad that points to the suite jar. */
    public static void start(Map<String, String> jadProperties) {
        // Starting again without stopping would leave the old MIDlet, the old device and their
        // threads running.
        if (midlet != null) stop();
        // Each launch records only its own requests.
        platformRequests.clear();
        String target = SUITE_JAR.getPath();
        // With extra properties the emulator opens a temporary JAD whose MIDlet-Jar-URL names the
        // suite jar.
        if (jadProperties != null) target = writeJad(jadProperties).getPath();

        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so they come from
                // the suite jar's loader and not from the test class path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false; // "no need to exit", like Headless
            }
        };
        Common common = new Common(context);
        common.setRecordStoreManager(rms);       // initParams keeps a preset manager
        List<String> args = new ArrayList<String>();
        args.add("--logCallLocation");
        args.add("false");                       // drop the "at ..." line after each emulator log line
        args.add(target);
        // MicroEmulator's bundled default device descriptor, built as a J2SEDevice.
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);                 // synchronous: startApp has returned
        midlet = MIDletBridge.getCurrentMIDlet();
        // A jar without a launchable MIDlet leaves MicroEmulator's Launcher, or nothing, as the
        // current MIDlet. Every later helper would then act on the wrong object.
        if (midlet == null || midlet instanceof Launcher)
            throw new IllegalStateException("MIDlet did not start from " + target);
    }

    /** Destroy the running MIDlet (if still running) and clear the emulator's per-launch state. */
    public static void stop() {
        if (midlet == null) return;
        MIDletContext ctx = MIDletBridge.getMIDletContext(midlet); // null if it already called notifyDestroyed
        if (ctx != null && ctx.getMIDletAccess() != null) {
            // An error in the MIDlet's own destroyApp is swallowed, so the context and the device
            // threads are still released.
            try { ctx.getMIDletAccess().destroyApp(true); } catch (Throwable ignored) { }
            MIDletBridge.destroyMIDletContext(ctx); // cancels MIDlet timers/threads, closes Players
        }
        // The device's threads outlive the MIDlet. Left running, they would pile up across the
        // tests of one JVM.
        Device device = DeviceFactory.getDevice();
        if (device != null) {
            InputMethod im = device.getInputMethod();
            im.dispose();                                        // ends "InputMethodThread"
            try {                                                // ends "InputKeyReleasedDelayTimer"
                // The timer is a private field with no public way to cancel it. If the field is
                // not found, the exception is swallowed and the timer keeps running.
                Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
                f.setAccessible(true);
                ((java.util.Timer) f.get(im)).cancel();
            } catch (Exception ignored) { }
        }
        setStatic(DeviceFactory.class, "device", null); // else the next initParams reuses the old device
                                                        // (setDevice(null) throws NPE)
        MIDletBridge.clear();
        // Marks that nothing is running: a repeated stop() returns at once and appEnded() reports
        // false.
        midlet = null;
    }

    /** The platform pauses the MIDlet, as when a call comes in, and starts it again. */
    public static void pauseApp() {
        // Needs a running MIDlet. It calls the MIDlet's pauseApp directly, as the platform would.
        MIDletBridge.getMIDletContext(midlet).getMIDletAccess().pauseApp();
    }

    public static void resumeApp() {
        try {
            // startApp may throw the checked MIDletStateChangeException. It is rethrown unchecked,
            // so tests need not declare it.
            MIDletBridge.getMIDletContext(midlet).getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Forget all record stores (next start is a "first run"). */
    public static void clearRms() { rms = new MemoryRecordStoreManager(); }

    /** True once the suite's MIDlet called notifyDestroyed (MicroEmulator then shows its Launcher). */
    public static boolean appEnded() {
        // After notifyDestroyed the bridge's current MIDlet is no longer the launched one. Before
        // any start, or after stop(), this is false.
        return midlet != null && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Any reflection failure becomes unchecked, so callers need no catch.
     */
    private static void setStatic(Class<?> c, String field, Object value) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    // ---------------------------------------------------------------- keys

    private static DisplayAccess display() {
        // Null when no launch is active or the MIDlet has already ended.
        MIDletContext ctx = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        return ctx == null ? null : ctx.getMIDletAccess().getDisplayAccess();
    }

    /** Delivered like the emulator does: GameCanvas key state + keyPressed on the MIDlet's event thread. */
    public static void press(int keyCode) {
        DisplayAccess d = display();
        if (d == null) throw new IllegalStateException("MIDlet not running");
        d.keyPressed(keyCode);
    }

    /** No-op if the MIDlet has ended meanwhile (e.g. the key made it exit). */
    public static void release(int keyCode) {
        DisplayAccess d = display();
        if (d != null) d.keyReleased(keyCode);
    }
    /** Press, wait a few game ticks, release. */
    public static void tap(int keyCode) {
        press(keyCode);
        // Each tap takes about 160 ms. Back-to-back taps rely on the release being handled before
        // the next press.
        sleep(80);
        release(keyCode);
        sleep(80);
    }

    // ---------------------------------------------------------------- reflection on MIDlet classes

    /** A class as loaded by the MIDlet's MIDletClassLoader (NOT the test class path copy). */
    public static Class<?> midletClass(String name) {
        try {
            // Loads and initializes the class in the MIDlet's loader. The same-named class on the
            // test class path is a different Class, and its statics are not the running game's.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public static Object get(String className, String field) {
        try {
            // Static fields only: get(null) fails on an instance field.
            Field f = findField(midletClass(className), field);
            return f.get(null);
        } catch (Exception e) { throw new RuntimeException(className + "." + field, e); }
    }

    public static void set(String className, String field, Object value) {
        try {
            Field f = findField(midletClass(className), field);
            f.set(null, value);
        } catch (Exception e) { throw new RuntimeException(className + "." + field, e); }
    }

    /** Calls a static method by name (first method with that name and arity). */
    public static Object call(String className, String method, Object... args) {
        Class<?> c = midletClass(className);
        // The first method matching name and arity wins, whatever its parameter types.
        // getDeclaredMethods returns no defined order, so equal-arity overloads are ambiguous.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Method.invoke unboxes and then only widens. An int parameter accepts a Short,
                // but a short parameter rejects an Integer.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(null, args);
                    } catch (Exception e) { throw new RuntimeException(className + "." + method, e); }
                }
            }
        }
        throw new IllegalArgumentException("no method " + className + "." + method);
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        // Searches from the class itself upward, so a subclass field hides a same-named superclass
        // field.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }

    // ---------------------------------------------------------------- timing

    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        // Polls every 10 ms against a wall-clock deadline.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            sleep(10);
        }
        // One last check after the deadline, so a condition that came true during the final sleep
        // still counts.
        return condition.getAsBoolean();
    }

    public static void sleep(long ms) {
        // Restores the interrupt flag instead of throwing. An interrupted wait returns early
        // rather than failing here.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // ---------------------------------------------------------------- JAD

    private static File writeJad(Map<String, String> extra) {
        try {
            // Written beside the jar and deleted when the JVM exits.
            File jad = File.createTempFile("suite-", ".jad", SUITE_JAR.getParentFile());
            jad.deleteOnExit();
            Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
            try {
                // One "Name: value" attribute per line. The jar is given as an absolute file: URL,
                // and its size as the jar's current length in bytes.
                w.write("MIDlet-Jar-URL: " + SUITE_JAR.toURI().toURL() + "\n");
                w.write("MIDlet-Jar-Size: " + SUITE_JAR.length() + "\n");
                for (Map.Entry<String, String> e : extra.entrySet())
                    w.write(e.getKey() + ": " + e.getValue() + "\n");
            } finally {
                w.close();
            }
            return jad;
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
