import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, as org.microemu.app.Headless does, and
 * reaches into it. MicroEmulator loads the game's classes in a class loader of its own (so that
 * their resource reads find the JAR's files), so the game is reached by reflection. Each test
 * class runs in a JVM of its own (see the pom), with a new in-memory record store.
 */
final class Phone
{
    /**
     * Key codes passed straight to keyPressed. They are negative, so they can't collide with the
     * positive character codes ProgressTest presses.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ClassLoader loader;

    private Phone()
    {
    }

    /** Starts the MIDlet once in this JVM and waits for the first frames. */
    static synchronized void start()
    {
        // Only the first call in a JVM boots; later calls return at once.
        if (loader != null)
        {
            return;
        }
        // Headless.main keeps running the MIDlet, so it gets a thread of its own.
        Thread boot = new Thread(() -> Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--appclasspath", "target/classes", "--propertiesjad", "target/gloftmtos.jad", "GloftMTOS"}));
        // As a daemon, the emulator thread doesn't keep the JVM alive after the tests.
        boot.setDaemon(true);
        boot.start();
        until(() -> MIDletBridge.getCurrentMIDlet() != null, 20000);
        // All reflection goes through the MIDlet's loader. The same class names loaded by the
        // test's loader would be other classes with other statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Waits for at least three ticks, so the game loop is running before any test reaches into
        // it.
        until(() -> get("MeteosCanvas", "tickCount") != null && (Integer) get("MeteosCanvas", "tickCount") > 2, 20000);
    }

    static Class<?> type(String name)
    {
        try
        {
            // Initialising the class runs its static setup inside the game's loader.
            return Class.forName(name, true, loader);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String cls, String name) throws NoSuchFieldException
    {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name)
    {
        try
        {
            return field(cls, name).get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static int i(String cls, String name)
    {
        // Reading through Number turns byte, short or int fields into an int alike.
        return ((Number) get(cls, name)).intValue();
    }

    static boolean b(String cls, String name)
    {
        return (Boolean) get(cls, name);
    }

    static Object at(Object array, int index)
    {
        return Array.get(array, index);
    }

    /** An instance field of a game object. */
    static Object of(Object target, String name)
    {
        try
        {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void set(String cls, String name, Object value)
    {
        try
        {
            field(cls, name).set(null, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void setOf(Object target, String name, Object value)
    {
        try
        {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method, or an instance method when target is not a class name. */
    static Object call(Object target, String name, Object... args)
    {
        // Methods are matched by name and argument count only, among the class's own declared
        // methods. The first match wins, so overloads of equal arity can't be told apart.
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                try
                {
                    m.setAccessible(true);
                    // A null receiver invokes the static method.
                    return m.invoke(target instanceof String ? null : target, args);
                }
                catch (ReflectiveOperationException e)
                {
                    // The game's own exception is unwrapped from the invocation wrapper, so a
                    // failure shows where the game threw.
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Runs the work on the event thread, between two frames, and returns its result. */
    static <T> T onFrame(Callable<T> work)
    {
        // Slot 0 holds the result and slot 1 any throwable; a lambda can't assign the locals.
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the work with the game's own events, so the fields aren't changed in
        // the middle of a frame.
        Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try
            {
                result[0] = work.call();
            }
            catch (Throwable e)
            {
                result[1] = e;
            }
            // Reached after the catch too, so await always returns, even when the work throws.
            done.countDown();
        });
        try
        {
            done.await();
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
        // Rethrown on the test thread, so a failing assertion or exception inside the work fails
        // the test.
        if (result[1] != null)
        {
            throw new IllegalStateException((Throwable) result[1]);
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    static void frames(int n)
    {
        // n counts from the current tick, and the timeout grows by 200 ms per frame waited.
        int end = i("MeteosCanvas", "tickCount") + n;
        until(() -> i("MeteosCanvas", "tickCount") >= end, 20000L + n * 200L);
    }

    /** Presses and releases a key as the phone does, a frame apart. */
    static void press(int keyCode)
    {
        Object canvas = get("GloftMTOS", "game");
        onFrame(() -> call(canvas, "keyPressed", keyCode));
        // Two frames between press and release, so the game's update sees the key held.
        frames(2);
        onFrame(() -> call(canvas, "keyReleased", keyCode));
        frames(2);
    }

    static void until(BooleanSupplier done, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                // A timeout fails as an assertion, like any other test failure.
                throw new AssertionError("timed out");
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the screen is current, in the game state. */
    static void screen(int screen)
    {
        until(() -> i("Widget", "currentScreen") == screen, 30000);
    }
}
