/*
 * Seeds the record store with a saved level 2 and score 1234, then opens Start's mode carousel
 * from the main menu twice. The first left and fire lands back on the menu (state 3), and the
 * second reaches the level intro (state 9) with the saved values loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With a saved level, Start offers new game, continue and back; continue resumes it. */
public class ContinueTest {
    @Test
    public void continuesTheSavedLevel() throws Exception {
        Game.start();
        // This runs before the menu opens the store, so level 2 becomes record 4 and score 1234
        // becomes record 5, each as one big-endian int.
        Game.writeRecords(true, "AAABBBCCCDDDEEEFFFGGGHHH", 10000, 2, 1234);
        Game.toMenu();
        Game.press(Game.FIRE);
        Game.waitState(14);
        Game.slide(Game.LEFT, "modeAnim");
        Game.press(Game.FIRE);
        Game.waitState(3);
        Game.press(Game.FIRE);
        Game.waitState(14);
        Game.slide(Game.LEFT, "modeAnim");
        Game.press(Game.FIRE);
        Game.waitState(9);
        assertEquals(2, Game.getInt("level"));
        assertEquals(1234, Game.getInt("score"));
    }
}
