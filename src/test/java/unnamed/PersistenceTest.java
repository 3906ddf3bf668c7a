package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Settings, high scores and the saved level come back from the store at the next start. */
public class PersistenceTest {
    @Test
    public void readsTheStoreAtStart() throws Exception {
        Game.start();
        Game.writeRecords(false, "ZZZYYYXXXWWWVVVUUUTTTSSS", 50000, 3, 777);
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertFalse(GameCanvasBase.bMusic);
        assertTrue(GameCanvasBase.bVibration);
        assertEquals(3, Game.getInt("savedLevel"));
        assertEquals(777, Game.getInt("savedScore"));
        String[] lines = (String[]) Game.get("hiLines");
        assertEquals(" 1 ZZZ  50000", lines[2]);
        assertEquals(" 8 SSS  49300", lines[9]);
    }
}
