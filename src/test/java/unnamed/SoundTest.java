/*
 * Checks that each of seven players is a MIDI player whose position in the players array matches
 * its table, and that currentMusic follows the menu, the level start and the jump.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;

/** Seven MIDI players from tables 0 to 6; title, level start and jump switch the track. */
public class SoundTest {
    @Test
    public void midiPlayersFollowTheGame() throws Exception {
        Game.startToMenu();
        String[] players = {"titleMusic", "spareMusic", "raceStartMusic", "gameOverMusic", "bonusSound", "hitSound",
                "jumpSound"};
        for (int i = 0; i < players.length; i++) {
            assertEquals("audio/midi", ((SoundPlayer) Game.get(players[i])).mimeType);
            // Table i is parsed with the standard MidiSystem; more than two events in the first
            // track shows the table holds more than an empty track.
            Sequence music = MidiSystem.getSequence(new ByteArrayInputStream(Game.canvas.tableData[i]));
            assertTrue(players[i], music.getTracks()[0].size() > 2);
        }
        assertEquals(0, Game.getInt("currentMusic"));
        Game.press(Game.FIRE);
        Game.waitState(9);
        assertEquals(2, Game.getInt("currentMusic"));
        Game.press(Game.FIRE);
        Game.waitState(7);
        // Speed is set directly, without holding up, before fire starts the jump.
        Game.set("speed", 40);
        Game.press(Game.FIRE);
        Game.waitFor("the jump sound", () -> Game.getInt("currentMusic") == 6);
    }
}
