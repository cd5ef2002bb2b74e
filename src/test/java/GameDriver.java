import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless launcher, the way the phone host starts it, and
 * plays it through key events. The game's classes are loaded by MicroEmulator's own class loader
 * (which is what lets them find their resources), so the driver reaches them by reflection only.
 */
public final class GameDriver {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    // The codes MicroEmulator's phone sends for its select and arrow keys (Enter and the arrows).
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    public interface Condition {
        boolean met();
    }

    public final MIDlet midlet;
    public final Object canvas;

    private GameDriver(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    public static GameDriver start() {
        Headless.main(new String[] {"MainMidlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Polls until the MIDlet shows its first screen, with no timeout.
        while (Display.getDisplay(midlet).getCurrent() == null) {
            sleep(10);
        }
        // canvas stays the first screen shown for the driver's whole life. current() gives
        // whatever is showing now.
        return new GameDriver(midlet, Display.getDisplay(midlet).getCurrent());
    }

    /** Starts the game and goes from the title to the main menu. */
    public static GameDriver toMainMenu() {
        GameDriver game = start();
        game.waitForState(8, 20000);
        game.press(FIRE);
        game.waitForState(9, 5000);
        return game;
    }

    /** From the main menu: a new story game, its opening text and scene skipped, up to play. */
    public void toStage() {
        chooseMenuItem(0);
        waitForState(4, 5000);
        press(FIRE);
        waitForState(5, 10000);
        // Waits for the letterbox to reach 33 before skipping with the soft key.
        waitFor(() -> num("letterboxHeight") == 33, 5000);
        press(RIGHT_SOFT);
        waitForState(1, 10000);
    }

    /** In play: pauses and takes the pause menu's last item, quit, back to the main menu. */
    public void quitToMenu() {
        press(LEFT_SOFT);
        waitForState(10, 2000);
        // From the top of the pause menu, one UP selects the last item.
        press(UP);
        press(FIRE);
        waitForState(9, 5000);
    }

    public void stop() {
        midlet.notifyDestroyed();
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Frames run at least this many ms apart; the game's own value is 70. */
    public void frameDelay(int millis) {
        try {
            // frameDelay is static, so the field is set with a null target.
            field(canvas.getClass(), "frameDelay").set(null, millis);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public Class type(String name) {
        try {
            // Loads through the canvas's class loader, so the Class is the same one the game's own
            // objects have.
            return canvas.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A new instance of one of the game's classes, through the constructor taking args. */
    public Object create(String className, Object... args) {
        try {
            for (Constructor c : type(className).getConstructors()) {
                // The first constructor with a matching argument count is used, in the order
                // reflection returns them. Boxed arguments are unboxed for primitive parameters,
                // so a byte parameter needs a Byte, which is why the tests use (byte) casts.
                if (c.getParameterTypes().length == args.length) {
                    return c.newInstance(args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no constructor");
    }

    public Object get(Object target, String name) {
        try {
            // Given a Class, the static field is read.
            return field(target instanceof Class ? (Class) target : target.getClass(), name)
                    .get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public Object get(String name) {
        return get(canvas, name);
    }

    public int num(Object target, String name) {
        // Accepts any boxed numeric field, including byte, short and long.
        return ((Number) get(target, name)).intValue();
    }

    public int num(String name) {
        return num(canvas, name);
    }

    public boolean flag(String name) {
        return flag2(canvas, name);
    }

    public boolean flag2(Object target, String name) {
        return ((Boolean) get(target, name)).booleanValue();
    }

    public void set(Object target, String name, Object value) {
        try {
            // Unboxing only widens, so a byte field needs a Byte value. A Class target is not
            // handled here, so static fields cannot be set this way.
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public void set(String name, Object value) {
        set(canvas, name, value);
    }

    /** Calls a method by name and argument count, on an object or, given a Class, statically. */
    public Object call(Object target, String name, Object... args) {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        // Searches up through the superclasses, including private methods. The first method
        // matching by name and argument count is called.
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Reports the game's own exception rather than the reflection wrapper.
                        throw new AssertionError(e.getCause());
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        // The nearest declaration wins, so a subclass field hides a superclass field of the same
        // name.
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

    public int state() {
        return num("state");
    }

    public Object player() {
        return get("player");
    }

    public Vector list(String name) {
        return (Vector) get(name);
    }

    /** Lets n frames of the game loop run. */
    public void frames(int n) {
        // Allows 200 ms per frame plus 2 s before failing, so a stopped loop fails the test
        // instead of hanging it. For example, frames(14) gives up after 4800 ms.
        long until = ((Number) get("frameCount")).longValue() + n;
        long deadline = System.currentTimeMillis() + n * 200L + 2000;
        while (((Number) get("frameCount")).longValue() < until) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game loop stopped");
            }
            sleep(5);
        }
    }

    /** A key goes down for two frames and comes up again, as a player taps it. */
    public void press(int keyCode) {
        hold(keyCode, 2);
    }

    public void hold(int keyCode, int n) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The key stays down for n whole frames so the game loop sees it. One frame after release
        // lets the release be handled before the next key.
        display.keyPressed(keyCode);
        frames(n);
        display.keyReleased(keyCode);
        frames(1);
    }

    public void waitFor(Condition condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out in state " + state());
            }
            sleep(5);
        }
    }

    /** Waits for the state, then for the frame that set it to finish. */
    public void waitForState(int state, long millis) {
        waitFor(() -> state() == state, millis);
        // The extra frame lets the frame that changed the state finish before the test acts.
        frames(1);
    }

    /** Steps the main menu's selection to item and confirms it. */
    public void chooseMenuItem(int item) {
        // Steps right with no limit, so an item that can never be selected loops forever.
        while (num("menuSelection") != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /**
     * Plays as a player would until done: walks right while no awake enemy stands in view, lines
     * up with the nearest one, strikes a four-hit combo at it and waits for the player to stand
     * again, or for done, which a chain's count meets only until it runs out.
     */
    public void fightUntil(Condition done, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.met()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("fight timed out in state " + state());
            }
            Object p = player();
            // Only states 1 and 15 are played. Any other state, or no player yet, just lets a
            // frame pass.
            if (p == null || (state() != 1 && state() != 15)) {
                frames(1);
                continue;
            }
            Object target = null;
            int left = num("fieldLeft");
            for (Object e : list("actors").toArray()) {
                int f = num(e, "action");
                int x = num(e, "x");
                // Skips inactive enemies, enemies in actions 3, 13, 14 or 44, and any outside
                // fieldLeft < x < fieldLeft + fieldWidth. Among the rest, the one nearest in x is
                // kept.
                if (flag2(e, "active") && f != 3 && f != 13 && f != 14 && f != 44 && x > left
                        && x < left + num("fieldWidth") && (target == null
                        || Math.abs(x - num(p, "x")) < Math.abs(num(target, "x") - num(p, "x")))) {
                    target = e;
                }
            }
            if (target == null) {
                // With no target in view, walks right for three frames to scroll on.
                hold(RIGHT, 3);
                continue;
            }
            int dx = num(target, "x") - num(p, "x");
            int rows = num(target, "row") - num(p, "row");
            // Rows are lined up first, then the player closes to within 40 pixels while facing the
            // target.
            if (Math.abs(rows) > 1) {
                hold(rows > 0 ? DOWN : UP, 1);
            } else if (Math.abs(dx) > 40 || (dx > 0) != (num(p, "facing") == 1)) {
                hold(dx > 0 ? RIGHT : LEFT, 1);
            } else {
                for (int i = 0; i < 4; i++) {
                    press(FIRE);
                }
                // Waits up to 60 frames for the player to stand, then gives 14 more frames before
                // the next look.
                for (int i = 0; i < 60 && player() != null && num(player(), "action") != 1
                        && !done.met(); i++) {
                    frames(1);
                }
                frames(14);
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
