/*
 * Drives one race from the menu with key holds and releases, waiting on live fields because the
 * game advances on its own timing; the race starts at speed 1 and fuel 100.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level intro, then up speeds up, left steers, the car covers distance and fire jumps. */
public class RaceTest {
    @Test
    public void drivesSteersAndJumps() {
        Game.startToMenu();
        Game.startRace();
        assertEquals(1, Game.getInt("speed"));
        assertEquals(100, Game.getInt("fuel"));
        Game.hold(Game.UP);
        Game.waitFor("speed", () -> Game.getInt("speed") >= 20);
        Game.release(Game.UP);
        int x = Game.getInt("carX");
        Game.hold(Game.LEFT);
        Game.waitFor("the car to steer left", () -> Game.getInt("carX") < x - 3);
        Game.release(Game.LEFT);
        Game.waitFor("distance", () -> Game.getInt("distance") > 0);
        Game.press(Game.FIRE);
        Game.waitFor("a jump", () -> (Boolean) Game.get("bJumping"));
        Game.waitFor("the landing", () -> !(Boolean) Game.get("bJumping"));
        // After landing the game is still in state 7.
        assertEquals(7, Game.state());
    }
}
