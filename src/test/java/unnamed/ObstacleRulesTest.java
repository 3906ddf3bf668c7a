/*
 * Shares one race across all its tests. Each test pauses, parks the car on a straight road, places
 * one obstacle level with it, and resumes, then checks that the effect is applied once. The
 * helpers clear every effect flag first, so no test depends on the one run before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each obstacle type's effect, applied once, with the hit flash, and a jump that clears one. */
public class ObstacleRulesTest {
    @BeforeClass
    public static void startARace() {
        Game.startToMenu();
        Game.startRace();
    }

    /** Parks the car on a straight road with this fuel, score and speed, and no effect running. */
    private static void setUp(int fuel, int score, int speed) {
        // Places the car at x 74 past the last curve and obstacle knots, so only the obstacle
        // placed by hand can reach it.
        Game.pauseOnStraightRoad(74, speed, fuel);
        Game.set("score", score);
        // Clears any effect left by an earlier test, which JUnit may run in any order.
        for (String flag : new String[] {"bSlowed", "bPenaltyApplied", "bWarped", "bBoostReady", "bSpinning",
                "bShaking"}) {
            Game.set(flag, false);
        }
        // True means no hit flash is running, so a new flash can be seen as the flag turning
        // false.
        Game.set("bHitFlashDone", true);
    }

    /** Puts an obstacle level with the car (types 6 to 11 move at half rate); at speed 1 it stays. */
    private static void place(int type) {
        Game.set("obstacleX", Game.getInt("carX"));
        Game.set("obstacleStart", Game.getInt("distance") - (type >= 6 && type <= 11 ? 96 : 48));
        // Cleared so that the placed obstacle applies its effect again, even if the previous one
        // of the same type already did.
        Game.set("effectApplied", false);
        Game.set("obstacleType", type);
    }

    private static void hit(int type, int fuel, int score, int speed) {
        setUp(fuel, score, speed);
        place(type);
        // Each hit pauses inside setUp and continues here, one frame after the fields are set.
        Game.resumeRace();
    }

    private static void removeObstacle() {
        Game.pauseRace();
        Game.set("obstacleType", 0);
        Game.resumeRace();
    }

    @Test
    public void pickupsScoreFuelAndBoost() {
        // Type 1 adds 100 points; the pause then shows that it is not applied a second time.
        hit(1, 80, 0, 1);
        Game.waitFor("100 points", () -> Game.getInt("score") == 100);
        Game.pause(300);
        assertEquals("once", 100, Game.getInt("score"));
        assertTrue("no hit flash for a pickup", (Boolean) Game.get("bHitFlashDone"));
        hit(2, 90, 0, 1);
        // Type 2 adds fuel, but 90 stops at 100.
        Game.waitFor("fuel up to its cap", () -> Game.getInt("fuel") == 100);
        // Type 3 gives 200 points, since setUp reset the score to 0, and readies a boost.
        hit(3, 80, 0, 1);
        Game.waitFor("200 points", () -> Game.getInt("score") == 200);
        assertTrue((Boolean) Game.get("bBoostReady"));
    }

    @Test
    public void hazardsCostFuelScoreAndSpeedOnce() {
        // Type 7 costs 20 fuel, from 80 to 60, and starts the hit flash.
        hit(7, 80, 0, 1);
        Game.waitFor("20 fuel lost", () -> Game.getInt("fuel") == 60);
        assertFalse("the hit flash", (Boolean) Game.get("bHitFlashDone"));
        Game.pause(300);
        assertEquals("once", 60, Game.getInt("fuel"));
        // Removing the obstacle stops further contact, so the flash can run out.
        removeObstacle();
        Game.waitFor("the flash to end", () -> (Boolean) Game.get("bHitFlashDone"));
        // Type 6 costs 5 fuel; the score of 50 drops to 0, not below.
        hit(6, 80, 50, 1);
        Game.waitFor("the score penalty, floored at 0", () -> Game.getInt("fuel") == 75);
        assertEquals(0, Game.getInt("score"));
        // Type 21 takes the speed from 40 to 20 and costs 10 fuel, from 80 to 70.
        hit(21, 80, 0, 40);
        Game.waitFor("slowed down", () -> Game.getInt("speed") == 20);
        Game.pause(300);
        assertEquals("once", 20, Game.getInt("speed"));
        assertEquals(70, Game.getInt("fuel"));
    }

    @Test
    public void spinThenItWearsOff() {
        hit(19, 80, 0, 1);
        Game.waitFor("a spin", () -> (Boolean) Game.get("bSpinning"));
        // The spin ends by itself only once the obstacle is gone.
        removeObstacle();
        Game.waitFor("the spin to end after 40 ticks", () -> !(Boolean) Game.get("bSpinning"));
    }

    @Test
    public void shakeSwapsTheSteering() {
        hit(20, 80, 0, 1);
        Game.waitFor("the shake", () -> (Boolean) Game.get("bShaking"));
        // Type 20 costs 20 fuel, from 80 to 60, and starts the shake.
        assertEquals(60, Game.getInt("fuel"));
        Game.pauseRace();
        Game.set("obstacleType", 0);
        Game.set("carX", 74);
        Game.set("speed", 64);
        Game.resumeRace();
        // While shaking, holding right moves carX down from 74 to under 50.
        Game.hold(Game.RIGHT);
        Game.waitFor("right to steer left", () -> Game.getInt("carX") < 50);
        Game.release(Game.RIGHT);
    }

    @Test
    public void warpMovesAndHidesTheCar() {
        hit(16, 80, 0, 1);
        Game.waitFor("the warp", () -> (Boolean) Game.get("bWarped"));
        // Type 16 moves the car to a multiple of 12, hides the first car sprite and leaves the
        // fuel unchanged.
        assertEquals(0, Game.getInt("carX") % 12);
        Game.waitFor("the hidden car", () -> !((SpriteAnimation[]) Game.get("carSprites"))[0].visible);
        assertEquals(80, Game.getInt("fuel"));
    }

    @Test
    public void aBoostedJumpClearsAnObstacleUntilTheLanding() {
        setUp(60, 0, 80);
        // A readied boost makes fire start a jump.
        Game.set("bBoostReady", true);
        Game.resumeRace();
        Game.press(Game.FIRE);
        Game.waitFor("a jump past its 8th frame", () -> Game.getInt("jumpFrames") > 9);
        // The jump's power equals the speed of 80.
        assertEquals("a boost jumps at full speed", 80, Game.getInt("jumpPower"));
        Game.pauseRace();
        // Speed 1 keeps the type 7 obstacle level with the car while the jump goes on.
        Game.set("speed", 1);
        place(7);
        Game.resumeRace();
        Game.pause(300);
        assertTrue((Boolean) Game.get("bJumping"));
        // While the car is in the air, the obstacle costs nothing; on the landing it costs its 20
        // fuel, from 60 to 40.
        assertEquals(60, Game.getInt("fuel"));
        Game.waitFor("the landing on it", () -> Game.getInt("fuel") == 40);
    }
}
