/*
 * Drives a running game through GameDriver to check that the background music follows both the
 * sound setting and the current screen, that the pause menu resumes or quits, and that covering
 * the canvas with another screen pauses play. Each test stores a fresh game in the game field, and
 * the @After method stops it. The playing helper judges what is audible from the game's bgm player
 * together with its currentMusic track number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Jobs 9, 10 and 11: sound and its tracks, the pause menu, and play being interrupted. */
public class PauseSoundAndInterruptionJobsTest {

    /**
     * The game for the current test, created by the test itself and stopped after it.
     */
    private GameDriver game;

    @After
    public void stop() {
        game.stop();
    }

    /**
     * True only when the current track number matches, a bgm Player exists and it is in the
     * STARTED state; a stopped player or a different track counts as silent. The null check comes
     * before getState so a missing player gives false rather than an exception.
     */
    private boolean playing(int track) {
        Player bgm = (Player) game.get("bgm");
        return game.num("currentMusic") == track && bgm != null && bgm.getState() == Player.STARTED;
    }

    @Test
    public void soundMenuAndPauseMenuToggleTheTrackEachStatePlays() {
        game = GameDriver.toMainMenu();
        assertTrue(playing(1));
        // Main menu item 5 leads to state 12, where FIRE turns soundOn off and silences the menu
        // track and LEFT turns it back on.
        game.chooseMenuItem(5);
        game.waitForState(12, 2000);
        game.press(GameDriver.FIRE);
        assertFalse(game.flag("soundOn"));
        assertFalse(playing(1));
        game.press(GameDriver.LEFT);
        assertTrue(playing(1));
        // RIGHT_SOFT returns from the sound screen to the main menu, state 9.
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(9, 2000);

        game.toStage();
        // Play runs track 2, not the menu's track 1.
        assertTrue(playing(2));
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(10, 2000);
        // One row down in the pause menu, RIGHT silences the music and FIRE restores it; the
        // restored track is the stage's track 2.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.RIGHT);
        assertFalse(playing(2));
        game.press(GameDriver.FIRE);
        assertTrue(playing(2));
        // The next row quits to the main menu, which switches the music back to track 1.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitForState(9, 5000);
        assertTrue(playing(1));

        // Item 1 passes through state 13 to state 15, which plays a third track.
        game.chooseMenuItem(1);
        game.waitForState(13, 2000);
        game.frames(10);
        game.press(GameDriver.FIRE);
        game.waitForState(15, 10000);
        assertTrue(playing(3));
    }

    @Test
    public void pauseMenuResumesAndQuitsToTheMenu() {
        game = GameDriver.toMainMenu();
        game.toStage();
        // A key with no action, such as clear, neither pauses nor attacks.
        game.press(-8);
        // The state stays at 1, so the key neither paused nor ended play.
        assertEquals(1, game.state());
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(10, 2000);
        // prevState remembers the state the pause came from, 1 here, and resuming returns to it.
        assertEquals(1, game.num("prevState"));
        // FIRE on the first row and RIGHT_SOFT both resume play in state 1.
        game.press(GameDriver.FIRE);
        game.waitForState(1, 2000);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(10, 2000);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(1, 2000);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForState(10, 2000);
        // UP then FIRE quits: the game passes through state 20 to the main menu, and the player
        // actor is gone afterwards.
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.waitForState(20, 2000);
        game.waitForState(9, 5000);
        assertNull(game.player());
    }

    @Test
    public void hidingTheCanvasPausesPlayUntilFireOnTheResumeScreen() {
        game = GameDriver.toMainMenu();
        game.toStage();
        Display display = Display.getDisplay(game.midlet);
        // An incoming call: the phone shows its own screen over the game.
        display.setCurrent(new Form("Call"));
        // Covering the canvas moves the game to state 24, records the pause menu (10) as the state
        // to resume into, and drops the bgm player.
        game.waitForState(24, 2000);
        assertEquals(10, game.num("pausedState"));
        assertNull(game.get("bgm"));
        // setCurrent may take effect later, so the test waits until the display reports the canvas
        // before counting frames.
        display.setCurrent((javax.microedition.lcdui.Displayable) game.canvas);
        game.waitFor(() -> game.current() == game.canvas, 2000);
        game.frames(5);
        // Showing the canvas again does not restart play or music; the game waits in state 24.
        assertEquals(24, game.state());
        assertNull(game.get("bgm"));
        // A second call while the resume screen shows still resumes to the pause menu.
        display.setCurrent(new Form("Call"));
        game.waitFor(() -> game.current() != game.canvas, 2000);
        display.setCurrent((javax.microedition.lcdui.Displayable) game.canvas);
        game.waitFor(() -> game.current() == game.canvas, 2000);
        game.frames(5);
        // A second hide keeps pausedState at 10 instead of overwriting it with 24.
        assertEquals(10, game.num("pausedState"));
        // FIRE on the resume screen opens the pause menu with track 2 restarted, and a second FIRE
        // resumes play.
        game.press(GameDriver.FIRE);
        game.waitForState(10, 2000);
        assertTrue(playing(2));
        game.press(GameDriver.FIRE);
        game.waitForState(1, 2000);
    }
}
