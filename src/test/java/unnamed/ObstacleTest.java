package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** An obstacle from the level's knot table comes down the road and its pickup fills the fuel. */
public class ObstacleTest {
    @Test
    public void fuelPickupOnTheRoad() {
        Game.startToMenu();
        Game.startRace();
        Game.pauseRace();
        short[][] knots = (short[][]) Game.get("obstacleTable");
        knots[0][1] = 2;
        knots[0][2] = (short) Game.getInt("carX");
        Game.set("fuel", 50);
        Game.set("speed", 80);
        Game.resumeRace();
        Game.waitFor("the fuel pickup", () -> Game.getInt("fuel") == 70);
        Game.waitFor("the obstacle to pass", () -> Game.getInt("obstacleType") != 2);
        assertEquals("applied once", 70, Game.getInt("fuel"));
    }
}
