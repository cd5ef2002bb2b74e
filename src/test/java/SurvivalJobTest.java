import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: survival with a chosen fighter, its bonus counter and its saved best. */
public class SurvivalJobTest {

    @Test
    public void survivalSendsWavesCountsBonusAndSavesTheBestOnLeaving() {
        GameDriver game = GameDriver.toMainMenu();
        game.chooseMenuItem(1);
        game.waitForState(13, 2000);
        game.waitFor(() -> game.num("charSelection") == 0, 1000);
        game.press(GameDriver.RIGHT);
        game.waitFor(() -> game.num("charSelection") == 1, 1000);
        game.press(GameDriver.LEFT);
        game.waitFor(() -> game.num("charSelection") == 0, 1000);
        game.frames(10);
        game.press(GameDriver.FIRE);
        game.waitForState(14, 2000);
        game.waitForState(15, 10000);
        // Fighter 0, the one chosen, is the one played.
        assertEquals(0, game.num(game.player(), "kind"));
        assertEquals(3, game.num("lives"));
        game.frameDelay(15);
        game.waitFor(() -> game.list("actors").size() == 2, 20000);
        game.fightUntil(() -> game.num("bonusCounter") >= 3, 120000);
        game.quitToMenu();
        // More may fall before the pause lands: the count when leaving is the one saved.
        int best = game.num("bonusCounter");
        // Emptied in memory, then reopening the fighter choice must read the best back from the
        // saved store.
        game.set("highScores", new int[3]);
        game.chooseMenuItem(1);
        game.waitForState(13, 2000);
        assertTrue(best >= 3);
        assertEquals(best, ((int[]) game.get("highScores"))[0]);
        game.stop();
    }
}
