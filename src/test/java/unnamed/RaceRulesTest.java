/*
 * Runs one race, started once for the class, and checks its rules by reading game fields while it
 * runs. Each test first calls pauseOnStraightRoad so it starts from its own placement whatever the
 * earlier test left, then changes fields, resumes and waits on the fields it expects to change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keys to the five key states, curves, the off-road fuel loss and the damage threshold. */
public class RaceRulesTest {
    @BeforeClass
    public static void startARace() {
        Game.startToMenu();
        Game.startRace();
    }

    @Test
    public void oneDirectionAtATime() {
        Game.pauseOnStraightRoad(74, 32, 100);
        Game.resumeRace();
        Game.hold(Game.LEFT);
        Game.waitFor("steering left", () -> Game.getInt("carX") < 70);
        Game.hold(Game.UP);
        // Up is pressed while left stays down; the position sampled after 100 ms must not move in
        // the next 300 ms, so only one direction acts at a time.
        Game.pause(100);
        int x = Game.getInt("carX");
        Game.pause(300);
        assertEquals("up replaces left, which is still held", x, Game.getInt("carX"));
        Game.release(Game.UP);
        // Releasing up does not give control back to the still held left; the car stays at x.
        Game.pause(300);
        assertEquals(x, Game.getInt("carX"));
        Game.release(Game.LEFT);
        Game.hold('4');
        Game.waitFor("4 to steer left", () -> Game.getInt("carX") < x - 3);
        Game.release('4');
        Game.press('5');
        Game.waitFor("5 to jump", () -> (Boolean) Game.get("bJumping"));
    }

    @Test
    public void curvePushesTheCarOffTheRoad() {
        Game.pauseOnStraightRoad(74, 32, 100);
        Game.set("curveStart", Game.getInt("distance"));
        Game.set("curveType", 2);
        Game.resumeRace();
        Game.waitFor("the curve to push the car off the road", () -> Game.getInt("carX") > 132);
        Game.waitFor("fuel lost off the road", () -> Game.getInt("fuel") == 95);
        // After 95 is seen, a further 500 ms with no second loss shows the deduction is spaced
        // out.
        Game.pause(500);
        assertEquals("once per 50 ticks", 95, Game.getInt("fuel"));
    }

    @Test
    public void damagedBelowTheThresholdOnly() {
        Game.pauseOnStraightRoad(40, 32, 19);
        Game.resumeRace();
        Game.waitFor("damage", () -> (Boolean) Game.get("bDamaged"));
        Game.waitFor("the damaged car to drift", () -> Game.getInt("carX") > 42);
        Game.press(Game.FIRE);
        Game.pause(100);
        assertFalse("a damaged car cannot jump", (Boolean) Game.get("bJumping"));
        // Only the third argument changes, 19, 20 and 21: at 19 the car becomes damaged, at 20 a
        // damaged car stays damaged, and at 21 it recovers.
        Game.pauseOnStraightRoad(40, 32, 20);
        Game.resumeRace();
        Game.pause(200);
        assertTrue("at the threshold it stays damaged", (Boolean) Game.get("bDamaged"));
        Game.pauseOnStraightRoad(40, 32, 21);
        Game.resumeRace();
        Game.waitFor("recovery", () -> !(Boolean) Game.get("bDamaged"));
    }
}
