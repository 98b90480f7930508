import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts FootballCareer in MicroEmulator's Headless host once per JVM, presses keys
 * as a user does and reads the game's state by reflection (the game classes live in the
 * emulator's class loader).
 */
public final class Emulator
{
    /**
     * Key codes sent to the emulated display, which GameCanvas turns into game actions.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    private static Object canvas;

    /** Starts the MIDlet and waits until its canvas has run initialize; returns the canvas. */
    public static synchronized Object start() throws Exception
    {
        // Started once per JVM. Every test shares this canvas and whatever state earlier tests
        // left in it.
        if (canvas == null)
        {
            // Must be set before Headless.main starts the host.
            System.setProperty ("java.awt.headless", "true");
            Headless.main (new String[] {"FootballCareer"});
            long end = System.currentTimeMillis() + 30000;
            // Waits both for the canvas and for paintMode > 0, for at most 30 s.
            while (canvas == null || ((Integer)get (canvas, "paintMode")) <= 0)
            {
                if (System.currentTimeMillis() > end)
                {
                    throw new IllegalStateException ("the canvas was not shown");
                }
                Thread.sleep (50);
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                canvas = midlet == null ? null : Display.getDisplay (midlet).getCurrent();
            }
        }
        return canvas;
    }

    public static void press (int key) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed (key);
        // Gives the game loop time to act on the event before the next step.
        Thread.sleep (120);
    }

    public static void release (int key) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased (key);
        Thread.sleep (120);
    }

    public static void tap (int key) throws Exception
    {
        press (key);
        release (key);
    }

    /** Moves the menu highlight from the top to the item and chooses it. */
    public static void choose (int item) throws Exception
    {
        // Expects the menu. DOWN wraps, so any item is reached from any start.
        while (((Integer)get (canvas, "menuIndex")) != item)
        {
            tap (DOWN);
        }
        tap (FIRE);
    }

    /** Waits until the field holds the value; fails after the time out. */
    public static void await (Object target, String name, Object value, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        // Objects.equals needs the same boxed type: pass 2 for an int field, not 2L.
        while (!java.util.Objects.equals (value, get (target, name)))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError (name + " is " + get (target, name) + ", not " + value);
            }
            Thread.sleep (20);
        }
    }

    private static Field field (Class<?> type, String name) throws Exception
    {
        // Fields declared in a superclass are found too. The topmost class rethrows when none has
        // the field.
        for (Class<?> c = type; ; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField (name);
                f.setAccessible (true);
                return f;
            }
            catch (NoSuchFieldException ex)
            {
                if (c.getSuperclass() == null)
                {
                    throw ex;
                }
            }
        }
    }

    /** A field of an object, or a static field when target is a class name. */
    public static Object get (Object target, String name) throws Exception
    {
        return target instanceof String ? field (type ((String)target), name).get (null) : field (target.getClass(), name).get (target);
    }

    public static int getInt (Object target, String name) throws Exception
    {
        return (Integer)get (target, name);
    }

    public static void set (Object target, String name, Object value) throws Exception
    {
        if (target instanceof String)
        {
            field (type ((String)target), name).set (null, value);
        }
        else
        {
            field (target.getClass(), name).set (target, value);
        }
    }

    /** Calls a method by name, of an object or, when target is a class name, a static one. */
    public static Object call (Object target, String name, Object... args) throws Exception
    {
        Class<?> type = target instanceof String ? type ((String)target) : target.getClass();
        // The first method with the name and argument count wins, so overloads of equal count are
        // not told apart.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals (name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible (true);
                    return m.invoke (target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException (name);
    }

    /** A game class of the MIDlet's own class loader. */
    public static Class<?> type (String name) throws Exception
    {
        // The game classes must come from the MIDlet's loader. The test's own loader would give
        // different, unrelated classes.
        return Class.forName (name, true, start().getClass().getClassLoader());
    }

    /** A new instance of a game class, made with the one constructor that takes the canvas. */
    public static Object create (String name) throws Exception
    {
        // Takes the first public constructor, which must take the canvas alone.
        Constructor<?> c = type (name).getConstructors()[0];
        return c.newInstance (start());
    }
}
