package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet builds its canvas on the language screen; up and down choose, fire loads. */
public class StartTest {
    @Test
    public void languageScreenChoosesTheStringTable() {
        Game.start();
        assertEquals(0, Game.state());
        Game.press(Game.DOWN);
        Game.waitFor("Deutsch", () -> GameCanvasBase.lastTableLoaded == 1);
        Game.press(Game.UP, Game.UP);
        Game.waitFor("the wrap back to Deutsch", () -> GameCanvasBase.lastTableLoaded == 1);
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertEquals("Optionen", Game.canvas.stringTable[2][1]);
    }
}
