/*
 * Ends a race by time with 8500 points, which ranks third among the defaults. It then edits the
 * three-letter name, saves it, and checks the sorted table in memory and in records 2 and 3.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Name entry: up and down change a letter (through the blank), left and right move, fire sorts and saves. */
public class NameEntryTest {
    @Test
    public void enterNameSortAndSave() throws Exception {
        Game.startToMenu();
        Game.startRace();
        // 8500 falls between the defaults 9000 and 8000, so it takes third place.
        Game.timeUp(8500);
        Game.press(Game.FIRE);
        Game.waitState(13);
        assertEquals("3rd place", Game.get("rankText"));

        // The name starts as "AAA", and down steps A to B.
        key(Game.DOWN, "BAA");
        Game.press(Game.RIGHT);
        // Up from A gives a blank, so the blank sits between A and Z.
        key(Game.UP, "B A");
        // Two lefts from the second slot wrap to the third.
        Game.press(Game.LEFT, Game.LEFT);
        key(Game.UP, "B  ");
        key(Game.UP, "B Z");
        Game.press(Game.FIRE);
        Game.waitState(3);
        // Inserting at third place shifts the later entries down, and HHH drops off the end.
        assertArrayEquals(new String[] {"AAA", "BBB", "B Z", "CCC", "DDD", "EEE", "FFF", "GGG"},
                (String[]) Game.get("hiNames"));
        assertArrayEquals(new int[] {10000, 9000, 8500, 8000, 7000, 6000, 5000, 4000},
                (int[]) Game.get("hiScores"));
        assertEquals(" 3 B Z   8500", ((String[]) Game.get("hiLines"))[4]);
        // Record 2 stores the names as 3 bytes each, so entry 3 starts at offset 6.
        assertEquals("B Z", new String(Game.record(2), 6, 3, "ISO-8859-1"));
        // Record 3 stores the scores as 4-byte ints, so entry 3 is at offset 8.
        assertEquals(8500, Game.readInt(Game.record(3), 8));
    }

    /** A letter changes on the next paint. */
    private static void key(int key, String name) {
        Game.press(key);
        Game.waitFor(name, () -> name.equals(new String((char[]) Game.get("playerName"))));
    }
}
