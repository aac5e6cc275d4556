import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts iApp in MicroEmulator's headless runner (record stores in memory) and reaches the running
 * program's state by reflection through the MIDlet's class loader, and its keys as a player
 * presses them.
 */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = 42;

    private Emu() {
    }

    /** Starts the MIDlet once per JVM and waits for it. */
    public static synchronized void start() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] {"iApp"});
        }
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getMIDletAccess() != null
                && display() != null && display().getCurrent() != null);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** A static field of a MIDlet class, or a field of an object: get("MainCanvas", "state"). */
    public static Object get(Object owner, String name) throws Exception {
        Field f = field(owner, name);
        return f.get(owner instanceof String ? null : owner);
    }

    public static int getInt(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the one method of that name (a static one when owner is a class name). */
    public static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(owner instanceof String ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object scene() throws Exception {
        return get("MainCanvas", "gameScene");
    }

    public static Object hero() throws Exception {
        return get("GameScene", "hero");
    }

    public static int heroInt(String name) throws Exception {
        return getInt(hero(), name);
    }

    /** The item ids in the hero's bag. */
    public static java.util.Vector<?> bag() throws Exception {
        return (java.util.Vector<?>) get("GameScene", "bagItems");
    }

    /** The text of the overlay message box, its wrapped lines joined. */
    public static String message() throws Exception {
        return String.join("", (String[]) get("GameScene", "msgLines"));
    }

    public static int mode() throws Exception {
        return getInt(scene(), "mode");
    }

    public static int state() throws Exception {
        return getInt("MainCanvas", "state");
    }

    /** Queues script lines in the running scene, as a script file would, and starts them. */
    public static void lines(String... lines) throws Exception {
        Object scene = scene();
        call(scene, "setRunState", 4);
        ((java.util.Vector<?>) get("GameScene", "scriptLines")).removeAllElements();
        for (String line : lines) {
            call(scene, "addScriptLine", line);
        }
        set("GameScene", "scriptPos", 0);
        call(scene, "setRunState", 3);
    }

    /** Runs script lines until the script ends or holds (a page, a message, a walk). */
    public static void script(String... lines) throws Exception {
        lines(lines);
        waitFor(() -> getInt("GameScene", "scriptState") != 3 && !running("runCommand")
                && getInt("GameScene", "scriptState") != 3);
    }

    /**
     * Whether a thread is inside a method of that name: a script command may set state 4 until it
     * returns, and an event's end clears the event before it starts the next one.
     */
    public static boolean running(String method) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until the script is idle in the field. */
    public static void idle() throws Exception {
        waitFor(() -> getInt("GameScene", "scriptState") == 5 && mode() == 11);
    }

    /** Goes back to the title if a game runs, then starts a new game and waits for the field. */
    public static void newGame() throws Exception {
        if (state() == 2) {
            lines("20");
        }
        waitFor(() -> state() == 1);
        set(get("iApp", "gameScene"), "selectedIndex", 0);
        key(FIRE);
        idle();
    }

    /**
     * Sends a key's press, holds it, then sends its release unless the press ended the MIDlet, each
     * once handled. The MIDlet's display is looked up before the press, so no look-up meets an ended
     * MIDlet.
     */
    private static void send(int key, long heldMillis) throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        DisplayAccess access = display();
        Display queue = Display.getDisplay(midlet);
        access.keyPressed(key);
        handled(midlet, queue);
        Thread.sleep(heldMillis);
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            access.keyReleased(key);
            handled(midlet, queue);
        }
    }

    /**
     * Waits until a runnable queued now has run, as keys and runnables share one queue in order, or
     * until the key has ended the MIDlet.
     */
    private static void handled(MIDlet midlet, Display queue) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        queue.callSerially(done::countDown);
        waitFor(() -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Presses and releases a key, each once handled, then lets two frames run. */
    public static void key(int key) throws Exception {
        send(key, 0);
        Thread.sleep(250);
    }

    /** Moves a menu's cursor with a key until it is on an entry, and confirms it. */
    public static void pick(Object menu, int entry, int key) throws Exception {
        while (getInt(menu, "selected") != entry) {
            key(key);
        }
        key(FIRE);
    }

    /** Holds a key for a number of 100 ms frames. */
    public static void hold(int key, int frames) throws Exception {
        send(key, frames * 100L + 50);
        Thread.sleep(150);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Paints the current screen and returns the colour (0xRRGGBB) at a point. */
    public static int pixel(int x, int y) {
        Image img = Image.createImage(176, 224);
        display().paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
