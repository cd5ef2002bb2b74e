/*
 * Drives one real story stage through GameDriver and checks, by reading the game's fields through
 * reflection, what combos, the dash, charge shot and special, falling, and breaking an item do.
 * Each test starts its own game at the main menu in toStageOne, enters stage one, and destroys the
 * MIDlet in stop. The helpers poll the player's action field, where 1 is the value treated as
 * standing. They move the player by tapping an arrow key for one frame at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 4: fighting in a story stage. */
public class FightingJobTest {

    private GameDriver game;

    @Before
    public void toStageOne() {
        game = GameDriver.toMainMenu();
        game.toStage();
        // Frames run 20 ms apart instead of the game's 70, so every wait counted in frames below
        // passes sooner.
        game.frameDelay(20);
    }

    @After
    public void stop() {
        game.stop();
    }

    private int action() {
        return game.num(game.player(), "action");
    }

    private void waitUntilStanding() {
        // Polls for up to five seconds until the player's action is 1.
        game.waitFor(() -> action() == 1, 5000);
    }

    /** Walks with the arrow keys until the player stands within a few pixels of x and y. */
    private void walkTo(int x, int y) {
        // The row is lined up first, to within 3 pixels of y, and then the column, to within 5 of
        // x. Each tap holds the key for one frame, and 200 taps without arriving fail the test.
        for (int i = 0; i < 200; i++) {
            int dx = x - game.num(game.player(), "x");
            int dy = y - game.num(game.player(), "y");
            if (Math.abs(dy) > 3) {
                game.hold(dy > 0 ? GameDriver.DOWN : GameDriver.UP, 1);
            } else if (Math.abs(dx) > 5) {
                game.hold(dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT, 1);
            } else {
                return;
            }
        }
        throw new AssertionError("could not walk there");
    }

    @Test
    public void combosHurtTheWaveAndTheWaveHitsBack() {
        // fightUntil keeps striking combos until the chain count reaches 3. In GameRulesTest three
        // hits from a score of 0 come to 600, which is where this lower bound comes from.
        game.fightUntil(() -> game.num("killCount") >= 3, 30000);
        assertTrue(game.num("score") >= 600);
        boolean hurt = false;
        // toArray takes a snapshot of the vector, so the running game loop can change the list
        // while the test walks through it.
        for (Object enemy : game.list("actors").toArray()) {
            hurt |= game.num(enemy, "health") < game.num(enemy, "maxHealth");
        }
        assertTrue(hurt);
        // Standing still, the player is soon hit in return.
        game.waitFor(() -> game.num("playerHp") < 1000, 30000);
    }

    @Test
    public void dashChargeShotAndSpecialEachStartTheirMove() {
        game.press('1');
        assertEquals(15, action());
        waitUntilStanding();
        // Holding '3' for 16 frames starts the charge. The extra frame after hold's own lets the
        // release be handled before the action and the gauge are read.
        game.hold('3', 16);
        game.frames(1);
        assertEquals(61, action());
        assertEquals(80, game.num("gauge"));
        boolean shot = false;
        for (Object effect : game.list("effects").toArray()) {
            shot |= game.num(effect, "kind") == 50;
        }
        assertTrue(shot);
        waitUntilStanding();
        game.press('0');
        assertEquals(51, action());
        assertEquals(0, game.num("gauge"));
        assertTrue(game.flag("overlayActive"));
        waitUntilStanding();
        // The scroll flag is checked only once the special has ended and the player stands again.
        assertTrue(game.flag("scrollEnabled"));
    }

    @Test
    public void fallingCostsALifeAndTheLastOneEndsTheGame() {
        game.set("playerHp", 0);
        game.waitFor(() -> game.num("extraLives") == 2, 5000);
        assertEquals(1000, game.num("playerHp"));
        assertEquals(100, action());
        waitUntilStanding();
        game.set("extraLives", 1);
        game.set("playerHp", 0);
        // With a single extra life left, the next fall does not refill health but moves the game
        // to state 17. FIRE is pressed only after its phase reaches 2.
        game.waitForState(17, 5000);
        game.waitFor(() -> game.num("phase") == 2, 5000);
        game.press(GameDriver.FIRE);
        game.waitFor(() -> game.current() != game.canvas, 2000);
        // No score, so the table opens without asking for a name.
        assertEquals(0, game.num(game.current(), "mode"));
        // The right soft key leaves the table for state 8, the same state toMainMenu waits on at
        // the title.
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForState(8, 5000);
    }

    @Test
    public void aBrokenItemDropsAPickupThatHeals() {
        game.fightUntil(() -> game.num("spawnIndex") == 1, 60000);
        walkTo(300, 180);
        // Facing 1 is the direction that fightUntil also treats as right. One tap of RIGHT turns
        // the player before the strike.
        if (game.num(game.player(), "facing") != 1) {
            game.hold(GameDriver.RIGHT, 1);
        }
        waitUntilStanding();
        // Two frames after the strike, the effects are searched for kind 60, and the last match is
        // kept as the pickup.
        game.press(GameDriver.FIRE);
        game.frames(2);
        Object pickup = null;
        for (Object effect : game.list("effects").toArray()) {
            if (game.num(effect, "kind") == 60) {
                pickup = effect;
            }
        }
        assertTrue(pickup != null);
        waitUntilStanding();
        // Health is set to 500 so that the heal can be measured. Touching the pickup adds 200 and
        // hides it.
        game.set("playerHp", 500);
        walkTo(game.num(pickup, "x"), game.num(pickup, "y"));
        game.frames(2);
        assertEquals(700, game.num("playerHp"));
        assertTrue(game.flag2(pickup, "hidden"));
    }
}
