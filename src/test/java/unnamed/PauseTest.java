/*
 * Pauses a race and checks that its clock stands still, then goes through the pause menu in order:
 * options (state 11), help (12) and quit with its confirmation (15). The menu keeps its cursor on
 * the last item chosen, so each Down moves on to the next entry. Quitting returns to the main menu
 * with level 0 in record 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu holds the clock; options, help and quit with its confirmation. */
public class PauseTest {
    @Test
    public void pauseOptionsHelpAndQuit() throws Exception {
        Game.startToMenu();
        Game.startRace();
        Game.waitFor("the clock", () -> Game.getInt("ticks") > 20);
        Game.pauseRace();
        // pausedTicks holds the clock's value at the moment of pausing.
        int held = Game.getInt("pausedTicks");
        Game.pause(1000);
        Game.resumeRace();
        int ticks = Game.getInt("ticks");
        // After the 1 s pause, fewer than 10 ticks may have been added, so the clock did not run
        // while paused.
        assertTrue("the clock went on from " + held + " to " + ticks, ticks >= held && ticks < held + 10);

        Game.pauseRace();
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitState(11);
        // Fire on the first options entry turns the music off.
        Game.press(Game.FIRE);
        Game.waitFor("sound off", () -> !GameCanvasBase.bMusic);
        Game.press(Game.UP, Game.FIRE);
        Game.waitState(10);

        Game.press(Game.DOWN, Game.FIRE);
        Game.waitState(12);
        Game.press(Game.DOWN);
        // Down moves the help text by one line.
        Game.waitFor("help to scroll", () -> Game.getInt("helpScroll") == 1);
        Game.press(Game.FIRE);
        Game.waitState(10);

        Game.press(Game.DOWN, Game.FIRE);
        Game.waitState(15);
        // The quit confirmation starts on No, at index 1, so Up selects yes.
        assertEquals("No is chosen first", 1, Game.getInt("confirmMenu"));
        Game.press(Game.UP, Game.FIRE);
        Game.waitState(3);
        // Quitting during the first level leaves 0 in record 4.
        assertEquals(0, Game.readInt(Game.record(4), 0));
    }
}
