package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The race ends when the fuel is gone or the time is up; fire leads to the menu or name entry. */
public class ResultTest {
    @Test
    public void fuelGoneThenTimeUp() {
        Game.startToMenu();
        Game.startRace();
        Game.set("fuel", 0);
        Game.waitState(8);
        assertEquals(0, Game.getInt("finishKind"));
        Game.press(Game.FIRE);
        Game.waitState(3);

        Game.startRace();
        Game.timeUp(20000);
        assertEquals(1, Game.getInt("finishKind"));
        Game.press(Game.FIRE);
        Game.waitState(13);
    }
}
