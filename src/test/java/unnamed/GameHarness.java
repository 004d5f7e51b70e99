package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs com.dorvotro.client.GameMidlet in a window-less MicroEmulator (org.microemu.app.Headless) inside
 * the test JVM, on a 240x320 screen. The game is loaded by MicroEmulator's MIDletClassLoader (as in the
 * window), so its classes are not the test's: read and write its statics with get/set, not directly.
 * Record stores are files in a temp dir made for this JVM; start() empties them, start(true) keeps them.
 */
public final class GameHarness {
    /**
     * Key codes sent to the display as they are; arrows, fire and soft keys are negative.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final String MIDLET = "com.dorvotro.client.GameMidlet";
    static final File HOME;
    private static MIDlet midlet;

    static {
        try {
            // One temp dir per JVM, so separate test JVMs never share saves.
            HOME = Files.createTempDirectory("pet-rpg-rms").toFile();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("user.home", HOME.getPath()); // MicroEmulator keeps RMS in ${user.home}/.microemulator
        // Removed when the JVM exits; failures while deleting are ignored.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(HOME)));
        // Threads get 300 ms to end after destroy, which keeps stop() short.
        MIDletThread.graceTerminationPeriod = 300;
    }

    private GameHarness() {
    }

    public static void start() {
        start(false);
    }

    /** Starts a fresh copy of the game (fresh statics); keepSaves keeps the record stores of the last run. */
    public static synchronized void start(boolean keepSaves) {
        // Only one game runs at a time: a running one is stopped first.
        stop();
        // Without the RMS dir the game starts with no saves.
        if (!keepSaves) delete(new File(HOME, ".microemulator"));
        String jad = System.getProperty("pet.jad", "target/pet-rpg.jad"); // written by the build (pom.xml)
        if (!new File(jad).isFile()) throw new IllegalStateException(jad + " is missing: run mvn generate-resources");
        // "--rms file" keeps records as files under user.home; 240x320 is the screen the tests
        // expect.
        Headless.main(new String[] {"--rms", "file", "--logCallLocation", "false", "--resizableDevice", "240", "320",
                "--propertiesjad", jad, MIDLET});
        // The current MIDlet must be the game; anything else means the launch failed.
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(MIDLET)) throw new IllegalStateException("game did not start");
        midlet = m;
    }

    /** Ends the game: destroyApp, then its threads are stopped. */
    public static synchronized void stop() {
        if (midlet == null) return;
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Throwable ignored) {
            // already gone, or destroyApp failed: the context is destroyed anyway
        }
        // Destroying the context stops the game's threads and makes running() false.
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        midlet = null;
    }

    /** False once the game has called notifyDestroyed (or was stopped). */
    public static boolean running() {
        return midlet != null && MIDletBridge.getMIDletContext(midlet) != null;
    }

    public static MIDlet midlet() {
        return midlet;
    }

    /** The game's class of that name (from the game's class loader). */
    public static Class<?> cls(String name) {
        try {
            // Loaded through the game's loader: the test's own copy of a class would have separate
            // statics.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Static field of a game class, e.g. get("unnamed.PetGameCanvas", "screenId"). */
    public static Object get(String className, String field) {
        return read(null, lookup(cls(className), field));
    }

    public static int getInt(String className, String field) {
        Object v = get(className, field);
        // A char field is widened to its code.
        return v instanceof Character ? (Character) v : ((Number) v).intValue();
    }

    /** A field of the running main canvas (GameMidlet.gameCanvas), static or not. */
    public static Object canvas(String field) {
        return field(get(MIDLET, "gameCanvas"), field);
    }

    public static int canvasInt(String field) {
        return ((Number) canvas(field)).intValue();
    }

    /** Instance field of a game object (declared in its class or a superclass). */
    public static Object field(Object target, String field) {
        return read(target, lookup(target.getClass(), field));
    }

    /** Calls a game method by name (the first one with that name and argument count); target is a Class for statics. */
    public static Object call(Object target, String method, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Searches up the superclasses. The first declared method with that name and argument
        // count wins, so overloads with the same count are not told apart.
        for (; c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        // An exception thrown by the game method arrives wrapped in
                        // IllegalStateException.
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    /** Sets an instance field of a game object. */
    public static void setField(Object target, String field, Object value) {
        try {
            lookup(target.getClass(), field).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(String className, String field, Object value) {
        try {
            lookup(cls(className), field).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void keyDown(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void keyUp(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Press and release a key as a player would, holding it for holdMs. */
    public static void press(int keyCode, long holdMs) {
        keyDown(keyCode);
        sleep(holdMs);
        if (running()) keyUp(keyCode); // the key may have ended the game
        // A short gap after release, so back-to-back presses read as separate presses.
        sleep(50);
    }

    public static void press(int keyCode) {
        press(keyCode, 200);
    }

    /** Polls until the condition holds (exceptions count as false); fails the test after ms. */
    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        RuntimeException last = null;
        while (true) {
            try {
                // The game may be between states while polled; the last exception becomes the
                // failure's cause.
                if (condition.getAsBoolean()) return;
            } catch (RuntimeException e) {
                last = e;
            }
            // Checked after the attempt, so the condition is tried at least once even with ms 0.
            if (System.currentTimeMillis() > end) {
                AssertionError fail = new AssertionError("condition not met within " + ms + " ms");
                if (last != null) fail.initCause(last);
                throw fail;
            }
            sleep(20);
        }
    }

    /** A copy of the last frame the game painted (null before the first paint). */
    public static BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        if (img == null) return null;
        // Copied so frames painted later do not change the returned picture.
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img.getImage(), 0, 0, null);
        return copy;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the caller goes on without the full sleep.
            Thread.currentThread().interrupt();
        }
    }

    private static DisplayAccess display() {
        // Keys sent to a stopped game fail here, not inside MicroEmulator.
        if (!running()) throw new IllegalStateException("game is not running");
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static Field lookup(Class<?> c, String name) {
        // Walks up the superclasses, so private fields declared there are found too.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + c.getName());
    }

    private static Object read(Object target, Field f) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps a copy of the record stores as they are now, under a name. */
    public static void snapshotSaves(String name) {
        // Copies over what is there without removing files left by an older snapshot of that name.
        copy(new File(HOME, ".microemulator"), new File(HOME, name));
    }

    /** Puts back the record stores of a snapshot, for the next start(true). */
    public static void restoreSaves(String name) {
        // Cleared first so stores created after the snapshot do not survive.
        delete(new File(HOME, ".microemulator"));
        copy(new File(HOME, name), new File(HOME, ".microemulator"));
    }

    private static void copy(File from, File to) {
        try {
            if (from.isDirectory()) {
                to.mkdirs();
                for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
            } else {
                Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File f) {
        // listFiles is null for a plain file or a missing path. Children go first because a
        // directory must be empty to delete.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        // The result is ignored: a failed delete is skipped.
        f.delete();
    }
}
