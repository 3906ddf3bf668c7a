/*
 * Slides the main-menu carousel right to Settings and opens it, then backs out with the right soft
 * key. It then slides left past Start, wrapping to Exit, and opens the exit confirmation.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The carousel slides both ways, wraps around, and fire opens the chosen item. */
public class MenuTest {
    @Test
    public void slidesWrapsAndOpens() {
        Game.startToMenu();
        Game.slide(Game.RIGHT, "mainMenuAnim");
        assertEquals(1, Game.getInt("mainMenu"));
        // The icon array rotates with the selected item, and its centre (index 2) shows that item:
        // with item 1 selected, the centre holds icon 3.
        assertArrayEquals("Settings' icon in the centre slot", new int[] {6, 1, 3, 4, 5},
                (int[]) Game.get("mainMenuIcons"));
        Game.press(Game.FIRE);
        Game.waitState(4);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(3);
        Game.slide(Game.LEFT, "mainMenuAnim");
        Game.slide(Game.LEFT, "mainMenuAnim");
        // Two lefts from item 0 wrap to item 4: 0 → 4 → 3 would be two steps from 1, so the menu
        // must have been on 0.
        assertEquals("wrapped from Start to Exit", 4, Game.getInt("mainMenu"));
        assertArrayEquals(new int[] {4, 5, 6, 1, 3}, (int[]) Game.get("mainMenuIcons"));
        Game.press(Game.FIRE);
        Game.waitState(16);
    }
}
