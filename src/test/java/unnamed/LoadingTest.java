/*
 * Follows the game from the language screen through loading to the title. It checks that keys are
 * ignored on the title until its music has started, and that any key then opens the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The loading screen, then the title, which takes a key only once its music has started. */
public class LoadingTest {
    @Test
    public void loadsThenTitleThenMenu() {
        Game.start();
        Game.press(Game.FIRE);
        // A loadCount above 2 shows the loading screen part way through its work.
        Game.waitFor("the loading screen", () -> Game.state() == 1 && Game.canvas.loadCount > 2);
        Game.waitState(2);
        assertSame(Game.canvas, Game.current());
        Game.press(Game.FIRE);
        // Waits 200 ms while the title music is still starting; the fire press must leave the
        // state at 2.
        Game.pause(200);
        assertEquals("keys wait for the title music", 2, Game.state());
        assertFalse((Boolean) Game.get("bReady"));
        Game.waitFor("the title music", () -> (Boolean) Game.get("bReady"));
        assertEquals(0, Game.getInt("currentMusic"));
        // Left, not fire, still opens the menu, so any key is enough once bReady is set.
        Game.press(Game.LEFT);
        Game.waitState(3);
    }
}
