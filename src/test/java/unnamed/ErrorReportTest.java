/*
 * Nulls the curve table in a running race so the next frame fails, then reads the form that takes
 * the canvas's place. It joins the text of every item on the form and checks the title, the
 * exception class name and the two lines shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** An exception while drawing the race replaces the canvas with the report form. */
public class ErrorReportTest {
    @Test
    public void reportFormShowsTheFault() {
        Game.startToMenu();
        Game.startRace();
        // The race loop reads this table each frame, so the NullPointerException comes from the
        // game's own thread, not from the test.
        Game.set("curveTable", null);
        Game.waitFor("the report", () -> Game.current() instanceof Form);
        Form report = (Form) Game.current();
        assertEquals("Error!", report.getTitle());
        StringBuilder text = new StringBuilder();
        // Each item is cast to StringItem; the report is expected to hold nothing else.
        for (int i = 0; i < report.size(); i++) {
            text.append(((StringItem) report.get(i)).getText());
        }
        assertEquals(true, text.toString().contains("java.lang.NullPointerException"));
        assertEquals(true, text.toString().contains("P: 1\nL: 7\n"));
    }
}
