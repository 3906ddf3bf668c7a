package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sellaza.games.TomTomRacer.TTRMain;

/**
 * Starts the MIDlet in MicroEmulator's headless launcher, as the host does, sends it keys through
 * the display and reads the canvas's fields where nothing else shows a result. Surefire gives each
 * test class a JVM of its own, so each class starts the game once.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    static RacerCanvas canvas;

    private Game() {
    }

    /** Starts the MIDlet and waits for its canvas on the language screen. */
    static RacerCanvas start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", TTRMain.class.getName()});
        waitFor("the game's canvas", () -> current() instanceof RacerCanvas);
        canvas = (RacerCanvas) current();
        waitState(0);
        return canvas;
    }

    static RacerCanvas startToMenu() {
        start();
        return toMenu();
    }

    /** Chooses the language, waits out the loading and the title screen, and opens the main menu. */
    static RacerCanvas toMenu() {
        press(FIRE);
        waitFor("the title screen to take keys", () -> state() == 2 && (Boolean) get("bReady"));
        press(FIRE);
        waitState(3);
        return canvas;
    }

    /** From the main menu with no saved level: Start, then fire on the level intro. */
    static void startRace() {
        press(FIRE);
        waitState(9);
        press(FIRE);
        waitState(7);
    }

    /** The right soft key in a race: the game holds its clock until fire continues. */
    static void pauseRace() {
        press(RIGHT_SOFT);
        waitState(10);
    }

    /** Continue from the pause menu, a frame after the test has set the fields it needs. */
    static void resumeRace() {
        pause(150);
        press(FIRE);
        waitFor("the race to go on", () -> state() != 10);
    }

    /** Ends the race with this score by the clock: the pause menu resumes it at raceTime 75. */
    static void timeUp(int score) {
        pauseRace();
        set("score", score);
        set("pausedTicks", 75 * 50);
        resumeRace();
        waitState(8);
    }

    /** Pauses and parks the car on a straight road, past the last curve and obstacle knots. */
    static void pauseOnStraightRoad(int carX, int speed, int fuel) {
        pauseRace();
        set("curveIndex", ((short[][]) get("curveTable")).length - 1);
        set("obstacleIndex", ((short[][]) get("obstacleTable")).length - 1);
        set("obstacleType", 0);
        set("curveType", 1);
        set("carX", carX);
        set("speed", speed);
        set("fuel", fuel);
    }

    static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess();
    }

    static DisplayAccess display() {
        return midlet().getDisplayAccess();
    }

    static Displayable current() {
        MIDletAccess access = midlet();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            // The host queues key events; a short pause lets the game see them one at a time.
            pause(60);
        }
    }

    static void hold(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /**
     * Left or right on a carousel menu, then waits for its slide to end. The host queues keys, and
     * a slide's progress goes back to 0 only on the paint after it ends, so this waits for that
     * paint first and, after the key, for the progress to move.
     */
    static void slide(int key, String anim) {
        int[] progress = (int[]) get(anim);
        waitFor("the menu at rest", () -> progress[0] == 0 && progress[1] == 0);
        press(key);
        waitFor("the slide to start", () -> progress[1] != 0);
        waitFor("the slide to end", () -> progress[0] == 0);
    }

    static int state() {
        return getInt("state");
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> state() == state);
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
            }
            pause(20);
        }
        fail("timed out waiting for " + what + (canvas == null ? "" : ", state " + state()));
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(String name) {
        return (Integer) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of another of the game's objects. */
    static int read(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) {
        for (Class<?> c = RacerCanvas.class; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Record id of the game's store, or null when the store or the record is missing. */
    static byte[] record(int id) throws Exception {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null || !java.util.Arrays.asList(stores).contains(get("xnnFile"))) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore((String) get("xnnFile"), false);
        try {
            return id <= store.getNumRecords() ? store.getRecord(id) : null;
        } finally {
            store.closeRecordStore();
        }
    }

    /** Writes records 1 to 5 as a session before this one would have left them. */
    static void writeRecords(boolean music, String names, int firstScore, int level, int levelScore)
            throws Exception {
        RecordStore store = RecordStore.openRecordStore((String) get("xnnFile"), true);
        byte on = (byte) (music ? 1 : 0);
        byte[] scores = new byte[32];
        for (int i = 0; i < 8; i++) {
            writeInt(scores, i * 4, firstScore - i * 100);
        }
        byte[][] records = {{1, on, on, 1}, names.getBytes("ISO-8859-1"), scores, new byte[4], new byte[4]};
        writeInt(records[3], 0, level);
        writeInt(records[4], 0, levelScore);
        for (byte[] record : records) {
            store.addRecord(record, 0, record.length);
        }
        store.closeRecordStore();
    }

    private static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }
}
