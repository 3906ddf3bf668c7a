/*
 * Opens the instructions, scrolls down to the lowest position and back up one line, then closes
 * the panel. It checks that closing resets the scroll to the top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The instructions panel scrolls within its lines and fire closes it. */
public class InstructionsTest {
    @Test
    public void scrollsAndCloses() {
        Game.startToMenu();
        Game.slide(Game.RIGHT, "mainMenuAnim");
        // Two slides right from Start reach the instructions item.
        Game.slide(Game.RIGHT, "mainMenuAnim");
        Game.press(Game.FIRE);
        Game.waitState(5);
        Game.waitFor("the open panel", () -> Game.getInt("panelHeight") == 176);
        // Up at the top leaves the scroll at 0, so only the two downs count.
        Game.press(Game.UP, Game.DOWN, Game.DOWN);
        Game.waitFor("scrolling", () -> Game.getInt("instructionsScroll") == 2);
        // The scroll stops where the last line of string group 8 sits at the bottom, 10 lines
        // above the end.
        int last = Game.canvas.stringTable[8].length - 10;
        // From 2, this presses more downs than needed, which also checks that the scroll stops at
        // last.
        for (int i = 0; i < last; i++) {
            Game.press(Game.DOWN);
        }
        Game.waitFor("the last line at the bottom", () -> Game.getInt("instructionsScroll") == last);
        Game.press(Game.UP);
        Game.waitFor("scrolling up", () -> Game.getInt("instructionsScroll") == last - 1);
        Game.press(Game.FIRE);
        Game.waitState(3);
        // Closing sets the scroll back to 0 for the next opening.
        assertEquals(0, Game.getInt("instructionsScroll"));
    }
}
