package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The finish knot adds the time bonus, saves the next level, and on the last level ends. */
public class FinishTest {
    @Test
    public void finishLineBonusSaveAndLastLevel() throws Exception {
        Game.startToMenu();
        Game.startRace();
        nearFinish();
        Game.waitState(9);
        assertEquals(1, Game.getInt("level"));
        int bonus = Game.getInt("score");
        assertTrue("75 less the race time: " + bonus, bonus > 70 && bonus <= 75);
        assertEquals(1, Game.readInt(Game.record(4), 0));
        assertEquals(bonus, Game.readInt(Game.record(5), 0));

        Game.press(Game.FIRE);
        Game.waitState(7);
        Game.set("level", RacerCanvas.LEVEL_OBSTACLES.length - 1);
        nearFinish();
        Game.waitState(8);
        assertTrue((Boolean) Game.get("bFinished"));
        assertEquals(0, Game.getInt("finishKind"));
    }

    /** Puts the car just before the first finish knot, at 5000. */
    private static void nearFinish() {
        Game.pauseRace();
        short[][] knots = (short[][]) Game.get("curveTable");
        Game.set("curveIndex", knots.length - 2);
        Game.set("distanceFixed", (knots[knots.length - 2][0] - 10) << 16);
        Game.set("obstacleIndex", ((short[][]) Game.get("obstacleTable")).length - 1);
        Game.set("speed", 80);
        Game.resumeRace();
    }
}
