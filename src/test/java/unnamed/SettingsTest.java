/*
 * Walks the settings screen, state 4, one item at a time: each right slide moves to the next item
 * and fire toggles it, so the order sound, vibration, language, back matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Sound, vibration and language switch; back returns to the menu. */
public class SettingsTest {
    @Test
    public void togglesAndBack() {
        Game.startToMenu();
        Game.slide(Game.RIGHT, "mainMenuAnim");
        Game.press(Game.FIRE);
        Game.waitState(4);
        Game.press(Game.FIRE);
        Game.waitFor("sound off", () -> !GameCanvasBase.bMusic);
        // Turning sound off clears both the music and the sound flags.
        assertFalse(GameCanvasBase.bSound);
        Game.slide(Game.RIGHT, "settingsAnim");
        Game.press(Game.FIRE);
        Game.waitFor("vibration off", () -> !GameCanvasBase.bVibration);
        Game.slide(Game.RIGHT, "settingsAnim");
        Game.press(Game.FIRE);
        Game.waitFor("German", () -> GameCanvasBase.lastTableLoaded == 1);
        // Switching to German loads string table 1, and the test waits for the labels to follow.
        Game.waitFor("the German labels", () -> "Sprache: DE".equals(Game.canvas.stringTable[4][2]));
        Game.slide(Game.RIGHT, "settingsAnim");
        Game.press(Game.FIRE);
        Game.waitState(3);
        assertEquals("Optionen", Game.canvas.stringTable[2][1]);
    }
}
