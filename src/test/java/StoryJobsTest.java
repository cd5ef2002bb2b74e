/*
 * Plays the story mode through GameDriver: stage one on to stage two, the last stage through the
 * ending into score entry, and continuing from a saved slot. fightUntil automates the fights, and
 * fields are set directly to skip ahead, such as stageIndex, a boss's health and playerHp.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs 3 and 6: the story from the opening to the ending, and continuing from a saved stage. */
public class StoryJobsTest {

    private GameDriver game;

    @After
    public void stop() {
        game.stop();
    }

    /**
     * Waits for state 5 and then for letterboxHeight to reach 33, the point at which the tests
     * press RIGHT_SOFT.
     */
    private void toScene() {
        game.waitForState(5, 10000);
        game.waitFor(() -> game.num("letterboxHeight") == 33, 5000);
    }

    @Test
    public void storyPlaysFromTheOpeningThroughStageOneToTheNextScene() {
        game = GameDriver.toMainMenu();
        game.toStage();
        assertEquals(1, game.num("stageIndex"));
        assertArrayEquals(new int[] {200, 500}, (int[]) game.get("spawnTriggers"));
        // Entering stage one leaves one save.
        assertEquals(1, game.call(game.canvas, "getSaveCount"));
        game.frameDelay(15);
        game.fightUntil(() -> game.state() == 19, 120000);
        // Five enemies fell at 20000 each, on top of the combo chains.
        assertTrue(game.num("score") > 100000);
        // Once phase is 1, FIRE adds exactly timeBonus to the score: with a score of 120000 and a
        // bonus of 3000, the result is 123000.
        game.waitFor(() -> game.num("phase") == 1, 2000);
        int before = game.num("score");
        long bonus = ((Number) game.get("timeBonus")).longValue();
        game.press(GameDriver.FIRE);
        game.waitForState(6, 2000);
        assertEquals(before + bonus, game.num("score"));
        // After stage one the scene shown is mode 2.
        assertEquals(2, game.num("sceneMode"));
        toScene();
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(3, 2000);
        game.waitForState(1, 10000);
        assertEquals(2, game.num("stageIndex"));
        // Stage two's map layer 2 is 900 wide.
        assertEquals(900, ((Number) game.call(game.get("tileMap"), "getWidth", 2)).intValue());
    }

    @Test
    public void theLastStageEndsThroughTheEndingInTheScoreEntry() {
        game = GameDriver.toMainMenu();
        game.chooseMenuItem(0);
        game.waitForState(4, 5000);
        // As if the seven stages before it were won: the opening scene leads to stage 8.
        game.set("stageIndex", 7);
        game.press(GameDriver.FIRE);
        toScene();
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(1, 10000);
        assertEquals(8, game.num("stageIndex"));
        Object boss = null;
        // The loop keeps the last actor of kind 4 as the boss; iterating over a toArray copy
        // leaves the list itself untouched.
        for (Object actor : game.list("actors").toArray()) {
            if (game.num(actor, "kind") == 4) {
                boss = actor;
            }
        }
        game.set(boss, "health", 1);
        game.frameDelay(10);
        game.fightUntil(() -> {
            // Resetting playerHp on every poll keeps the player alive for the whole fight.
            game.set("playerHp", 1000);
            return game.state() == 19;
        }, 150000);
        assertTrue(game.num("score") >= 500000);
        game.waitFor(() -> game.num("phase") == 1, 2000);
        game.press(GameDriver.FIRE);
        game.waitForState(6, 2000);
        // After the last stage the scene shown is mode 11, and RIGHT_SOFT then leads to state 16.
        assertEquals(11, game.num("sceneMode"));
        toScene();
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(16, 2000);
        game.frameDelay(70);
        // Once phase reaches 3, FIRE replaces the game canvas with a HighScoreCanvas in mode 1,
        // holding the game's score as its pendingScore.
        game.waitFor(() -> game.num("phase") == 3, 5000);
        game.press(GameDriver.FIRE);
        game.waitFor(() -> game.current() != game.canvas, 2000);
        Object scores = game.current();
        assertEquals("HighScoreCanvas", scores.getClass().getName());
        assertEquals(1, game.num(scores, "mode"));
        assertEquals(game.num(scores, "pendingScore"), game.num("score"));
    }

    @Test
    public void continueLoadsAReachedStageFromItsSlot() {
        game = GameDriver.toMainMenu();
        game.toStage();
        game.quitToMenu();
        // A low playerHp before continuing shows that loading a slot restores it to 1000.
        game.set("playerHp", 5);
        game.chooseMenuItem(2);
        game.waitForState(18, 2000);
        // Only one stage is unlocked, so FIRE on the slot below it leaves the game in state 18;
        // moving back up and pressing FIRE loads stage one.
        assertEquals(1, game.num("unlockedCount"));
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(18, game.state());
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.waitForState(3, 2000);
        assertEquals(1, game.num("stageIndex"));
        assertEquals(1000, game.num("playerHp"));
        game.waitForState(1, 10000);
    }
}
