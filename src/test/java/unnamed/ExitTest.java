/*
 * Chooses Exit from the main menu, backs out of the confirmation once, then confirms with
 * vibration switched off. It waits until both of TTRMain's static references are cleared, then
 * checks that the settings and high-score records were written on the way out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import com.sellaza.games.TomTomRacer.TTRMain;

/** Exit asks first (No is chosen), then yes saves the game and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void confirmSaveAndDestroy() throws Exception {
        Game.startToMenu();
        Game.slide(Game.LEFT, "mainMenuAnim");
        Game.press(Game.FIRE);
        Game.waitState(16);
        // The first fire on the confirmation returns to the menu (state 3), so the cursor starts
        // on the refusing choice.
        Game.press(Game.FIRE);
        Game.waitState(3);
        Game.press(Game.FIRE);
        Game.waitState(16);
        // Changed just before confirming, so a 0 in record 1's fourth byte can only come from the
        // save made at exit.
        GameCanvasBase.bVibration = false;
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor("the MIDlet to end", () -> TTRMain.gameScreen == null && TTRMain.instance == null);
        assertNotSame(Game.canvas, Game.current());
        assertEquals("vibration saved off", 0, Game.record(1)[3]);
        // Record 3 holds the high scores as 4-byte ints; with no earlier save, its first is 10000.
        assertEquals(10000, Game.readInt(Game.record(3), 0));
    }
}
