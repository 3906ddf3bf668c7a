/*
 * Runs the record-store, resource and frame-loop functions of the canvas directly while the game
 * sits on its language screen. The game is started once for the class, so every test works on the
 * same canvas and store, in any order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The raw frame, table and string formats and the record functions, on the language screen. */
public class GameCanvasBaseTest {
    @BeforeClass
    public static void startTheGame() {
        Game.start();
    }

    @Test
    public void rawFrameLayout() {
        RacerCanvas canvas = Game.canvas;
        // Frame 11 is a 32 × 32 image with a two-entry palette.
        canvas.loadRaw(11);
        assertEquals(32, canvas.getFrameWidth(11));
        assertEquals(32, canvas.getFrameHeight(11));
        assertEquals(2, canvas.paletteSizes[11]);
        // The palette entries are ARGB: index 0 has alpha 0 and index 1 has alpha 0xff.
        assertEquals("the transparent index", 0, canvas.palettes[11][0] >>> 24);
        assertEquals(0xff, canvas.palettes[11][1] >>> 24);
        // One entry per pixel, so the length is width × height.
        assertEquals(32 * 32, canvas.pixelData[11].length);
    }

    @Test
    public void rangesFromANonzeroStart() {
        RacerCanvas canvas = Game.canvas;
        // Both ranges start above 0 and exclude their end: frames 10 to 14 and tables 2 to 4 are
        // loaded.
        canvas.loadRawRange(10, 15, false);
        canvas.loadTableRange(2, 5, false);
        for (int i = 10; i < 15; i++) {
            assertNotNull("frame " + i + " loaded", canvas.pixelData[i]);
        }
        for (int i = 2; i < 5; i++) {
            assertNotNull("table " + i + " loaded", canvas.tableData[i]);
        }
        // Unloading the same ranges sets those slots back to null.
        canvas.unloadRawRange(10, 15);
        canvas.unloadTableRange(2, 5);
        for (int i = 10; i < 15; i++) {
            assertNull("frame " + i + " unloaded", canvas.pixelData[i]);
        }
        for (int i = 2; i < 5; i++) {
            assertNull("table " + i + " unloaded", canvas.tableData[i]);
        }
    }

    @Test
    public void theLoopSpacesItsFrames() {
        // 50 ms a frame at 20 fps; a frame that takes under a millisecond counts as 10 ms, so 40.
        int before = Game.getInt("frameCount");
        Game.pause(2000);
        int frames = Game.getInt("frameCount") - before;
        // The window around the 40 frames expected is loose, so host timing can vary without
        // failing the test.
        assertTrue(frames + " frames in 2 s", frames >= 20 && frames <= 52);
    }

    @Test
    public void tablesAndStrings() {
        RacerCanvas canvas = Game.canvas;
        canvas.loadTable(1);
        // Table 1 starts with the standard MIDI header "MThd", and its last byte, at index 120, is
        // 0.
        assertEquals("read to the table's size", 121, canvas.tableData[1].length);
        assertEquals("MThd", new String(canvas.tableData[1], 0, 4));
        assertEquals(0, canvas.tableData[1][120]);
        canvas.loadTable(9);
        byte[] english = canvas.tableData[9];
        try {
            // A 40-byte copy of the English strings cuts the data short, and parsing throws.
            assertThrows(RuntimeException.class, () -> canvas.loadStrings(Arrays.copyOf(english, 40)));
        } finally {
            // Reloads the full table even when the assertion fails, so later tests in this JVM
            // still see the English strings.
            canvas.loadStrings(english);
        }
        // The table holds 20 string groups; group 6 holds the language codes.
        assertEquals(20, canvas.stringTable.length);
        assertArrayEquals(new String[] {"EN", "DE"}, canvas.stringTable[6]);
    }

    @Test
    public void recordsReadWriteDelete() {
        RacerCanvas canvas = Game.canvas;
        // Switches to a store of its own so that the game's save records stay untouched.
        canvas.setRecordName("probe");
        assertNull("an empty store", canvas.readRecord(1));
        assertEquals(1, canvas.writeRecord(new byte[] {1}, 1));
        // Asking for record 5 in a store that has one record appends, and returns the new id 2.
        assertEquals("appended", 2, canvas.writeRecord(new byte[] {2}, 5));
        // Writing an id that exists replaces that record and returns -1.
        assertEquals("overwritten", -1, canvas.writeRecord(new byte[] {3}, 2));
        assertArrayEquals(new byte[] {1}, canvas.readRecord(1));
        assertArrayEquals(new byte[] {3}, canvas.readRecord(2));
        // With null the current store is deleted; the next read opens a new, empty one.
        canvas.deleteRecordStore(null);
        assertNull("deleted, then opened anew", canvas.readRecord(1));
    }
}
