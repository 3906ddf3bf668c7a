/*
 * Opens the high-score panel from the main menu and checks that a fire press is ignored while the
 * panel is still growing. Once the panel is open it checks the formatted default entries, then
 * closes the panel back to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The high-score panel opens on the eight entries; fire closes it only once it is open. */
public class HiScoresTest {
    @Test
    public void panelOpensShowsEntriesAndCloses() {
        Game.startToMenu();
        Game.slide(Game.LEFT, "mainMenuAnim");
        // Two slides left from Start reach the high-score item.
        Game.slide(Game.LEFT, "mainMenuAnim");
        Game.press(Game.FIRE);
        Game.waitState(6);
        Game.press(Game.FIRE);
        Game.waitFor("the open panel", () -> Game.getInt("panelHeight") == 176);
        assertEquals("fire before the panel opened is ignored", 6, Game.state());
        String[] lines = (String[]) Game.get("hiLines");
        // Two lines come before the eight entries, so entry n is at index n + 1.
        assertEquals(10, lines.length);
        assertEquals(" 1 AAA  10000", lines[2]);
        // The default scores fall by 1000 from 10000, so eighth place has 3000.
        assertEquals(" 8 HHH   3000", lines[9]);
        Game.press(Game.FIRE);
        Game.waitState(3);
    }
}
