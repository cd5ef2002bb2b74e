/*
 * Drives the game from launch through the main menu, the help and about screens and exit, checking
 * state numbers and fields the game exposes through GameDriver. The @After method stops the game
 * only while its running flag is set, because the exit test ends the game itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Jobs 1, 2, 8 and 12: the start, the main menu, help and about, and leaving the game. */
public class StartAndMenuJobsTest {

    private GameDriver game;

    @After
    public void stop() {
        if (game != null && game.flag("running")) {
            game.stop();
        }
    }

    @Test
    public void startShowsTheLogoTheTitleLoaderTheTitleAndTheMenu() {
        game = GameDriver.start();
        List<Integer> seen = new ArrayList<Integer>();
        game.waitFor(() -> {
            int s = game.state();
            // Only changes are recorded, so a state held over many polls appears once in seen;
            // polling ends when state 8 is reached.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            return s == 8;
        }, 20000);
        assertEquals(Arrays.asList(23, 21, 8), seen);
        assertNotNull(((Object[]) game.get("logoImages"))[2]);
        assertEquals(16, ((short[][]) game.get("menuFrames")).length);
        // The '7' key moves on from state 8 to the main menu.
        game.press('7');
        game.waitForState(9, 2000);
    }

    @Test
    public void menuStepsThroughItsEightItemsBothWaysAndOpensTheChosenOne() {
        game = GameDriver.toMainMenu();
        for (int i = 1; i <= 8; i++) {
            // Eight RIGHT presses give selections 1 to 7 and then 0, so the eight items wrap. LEFT
            // from 0 wraps back to 7.
            game.press(GameDriver.RIGHT);
            assertEquals(i % 8, game.num("menuSelection"));
        }
        game.press(GameDriver.LEFT);
        assertEquals(7, game.num("menuSelection"));
        game.chooseMenuItem(5);
        game.waitForState(12, 2000);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(9, 2000);
    }

    @Test
    public void helpAndAboutPageTheirTextsAndGoBack() {
        game = GameDriver.toMainMenu();
        game.chooseMenuItem(4);
        game.waitForState(11, 2000);
        // Help and about load their text into this same textBox pager, so it is read again after
        // about opens.
        Object pager = game.get("textBox");
        assertTrue(new String((char[]) game.get(pager, "text")).startsWith("HELP"));
        assertTrue(game.num("textLength") > 1);
        game.press(GameDriver.DOWN);
        // The cursor starts at 1; DOWN moves it to 2, and two UP presses stop at 1 instead of
        // going lower.
        assertEquals(2, game.num("textCursor"));
        game.press(GameDriver.UP);
        game.press(GameDriver.UP);
        assertEquals(1, game.num("textCursor"));
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(9, 2000);
        game.chooseMenuItem(6);
        game.waitForState(22, 2000);
        assertTrue(new String((char[]) game.get(pager, "text")).startsWith("ABOUT"));
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(9, 2000);
    }

    @Test
    public void exitEndsTheMidlet() {
        game = GameDriver.toMainMenu();
        game.chooseMenuItem(7);
        game.waitFor(() -> !game.flag("running"), 3000);
        // The first sleep lets a frame already in progress finish. The frame count must then stay
        // the same over 500 ms, showing the loop has stopped, and the emulator must no longer hold
        // this midlet as current.
        GameDriver.sleep(300);
        long frame = ((Number) game.get("frameCount")).longValue();
        GameDriver.sleep(500);
        assertEquals(frame, ((Number) game.get("frameCount")).longValue());
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() == game.midlet);
    }
}
