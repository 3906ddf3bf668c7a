/*
 * Reaches the instructions screen, state 5, by two right slides and fire; a six-digit code then
 * opens the scroller, state 17.
 */
package unnamed;

import org.junit.Test;

/** 9 3 6 3 3 9 on the instructions screen opens the plasma scroller; fire returns. */
public class ScrollerTest {
    @Test
    public void hiddenScroller() {
        Game.startToMenu();
        Game.slide(Game.RIGHT, "mainMenuAnim");
        Game.slide(Game.RIGHT, "mainMenuAnim");
        Game.press(Game.FIRE);
        Game.waitState(5);
        Game.press('9', '3', '6', '3', '3', '9');
        Game.waitState(17);
        int[] plasma = (int[]) Game.get("plasmaBuffer");
        // The buffer is polled in place, first until anything is drawn, then until one pixel
        // changes.
        Game.waitFor("the plasma", () -> plasma[0] != 0);
        int first = plasma[176 * 64 + 88];
        Game.waitFor("the plasma to move", () -> plasma[176 * 64 + 88] != first);
        Game.press(Game.FIRE);
        Game.waitState(5);
    }
}
