import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: the high-score table, and entering a name after a story game. */
public class HighScoreJobTest {

    private GameDriver game;

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void theTableOpensFromTheMenuAndGoesBackToIt() {
        game = GameDriver.toMainMenu();
        // Item 3 opens the table, which replaces the canvas as the current screen.
        game.chooseMenuItem(3);
        game.waitFor(() -> game.current() != game.canvas, 2000);
        Object table = game.current();
        // Mode 0 is the plain table; a story score opens it in mode 1 for name entry.
        assertEquals(0, game.num(table, "mode"));
        assertEquals("empty", ((String[]) game.get(table, "names"))[0]);
        game.frames(3);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitFor(() -> game.current() == game.canvas, 2000);
        game.frames(3);
        assertEquals(9, game.state());
    }

    @Test
    public void aStoreThatCannotBeReadShowsTheEmptyTable() throws Exception {
        game = GameDriver.toMainMenu();
        // A store of one record lacks the table the game reads.
        RecordStore store = RecordStore.openRecordStore("score_send", true);
        // The record goes in before the table opens, since a table reads the store when it is
        // made.
        store.addRecord(new byte[] {'x'}, 0, 1);
        store.closeRecordStore();
        game.chooseMenuItem(3);
        game.waitFor(() -> game.current() != game.canvas, 2000);
        Object table = game.current();
        game.frames(3);
        // Row 4 also holding the default shows that the fallback fills the whole table.
        assertEquals("empty", ((String[]) game.get(table, "names"))[4]);
        assertEquals("0", ((String[]) game.get(table, "scores"))[4]);
    }

    /**
     * Fires one of the table's commands on the form through MicroEmulator, as a soft key on that
     * form would.
     */
    private void command(Object table, Form form, String name) {
        Command c = (Command) game.get(table, name);
        MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().commandAction(c, form);
    }

    @Test
    public void aStoryScoreAsksForANameChecksItAndSavesIt() {
        game = GameDriver.toMainMenu();
        game.toStage();
        game.frameDelay(20);
        game.fightUntil(() -> game.num("score") > 0, 60000);
        game.set("extraLives", 1);
        game.set("playerHp", 0);
        game.waitForState(17, 10000);
        game.waitFor(() -> game.num("phase") == 2, 5000);
        int score = game.num("score");
        game.press(GameDriver.FIRE);
        game.waitFor(() -> game.current() != game.canvas, 2000);
        Object table = game.current();
        assertEquals(1, game.num(table, "mode"));
        assertEquals(1, game.num(table, "insertIndex"));

        game.frames(3);
        game.press(GameDriver.FIRE);
        game.waitFor(() -> game.current() instanceof Form, 2000);
        Form form = (Form) game.current();
        TextField name = (TextField) game.get(table, "nameField");
        // A name with a space is refused: an Alert shows, then the same form returns.
        name.setString("Ace 7");
        command(table, form, "okCommand");
        game.waitFor(() -> game.current() instanceof Alert, 2000);
        game.waitFor(() -> game.current() == form, 5000);
        name.setString("Ace7");
        command(table, form, "okCommand");
        game.waitFor(() -> game.current() == table, 2000);
        assertEquals("Ace7", game.get(table, "playerName"));

        game.frames(3);
        game.press(GameDriver.LEFT_SOFT);
        game.waitFor(() -> game.num(table, "mode") == 0, 2000);
        assertEquals("Ace7", ((String[]) game.get(table, "names"))[0]);
        assertEquals(Integer.toString(score), ((String[]) game.get(table, "scores"))[0]);
        // A new table reads the saved record store back.
        Object reread = game.create("HighScoreCanvas", game.get(table, "display"), game.canvas);
        assertEquals("Ace7", ((String[]) game.get(reread, "names"))[0]);
        // A score above 0 keeps the saved-score check from passing on the default "0".
        assertTrue(score > 0);
    }
}
