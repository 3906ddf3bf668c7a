/*
 * Interrupts a race two ways, by putting another Displayable on the display and by calling
 * pauseApp. Each time the race must go to the pause menu (state 10), and startApp must bring the
 * canvas back.
 */
package unnamed;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Leaving the screen or pauseApp mid-race pauses it; startApp shows the canvas again. */
public class InterruptTest {
    @Test
    public void hiddenAndPausedRacePauses() throws Exception {
        Game.startToMenu();
        Game.startRace();
        // The form stands in for an incoming call; hiding the canvas is enough to pause the race.
        Game.display().setCurrent(new Form("call"));
        Game.waitState(10);
        Game.midlet().startApp();
        Game.waitFor("the canvas", () -> Game.current() == Game.canvas);
        // Continues the race first, so that pauseApp has a running race to pause.
        Game.resumeRace();
        Game.midlet().pauseApp();
        Game.waitState(10);
        Game.midlet().startApp();
        assertSame(Game.canvas, Game.current());
    }
}
