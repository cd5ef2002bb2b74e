/*
 * Checks the game's rules on one game that stays at the main menu for the whole class. Each test
 * uses GameDriver's reflection to set the fields it needs, call one of the game's methods, and
 * read the result. Fighters and shots are built with the game's own constructors from sprite
 * sheets in the resource package. Tests that install a player or stage data set the player back to
 * null or call resetStage at the end, so the next test starts from the menu's values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run on the game's own objects at the main menu, where the game loop
 * leaves them alone: combos, energy and lives, saved slots and bests, stage triggers and waves,
 * the fighters' numbers, and the high-score table.
 */
public class GameRulesTest {

    private static GameDriver game;

    @BeforeClass
    public static void startGame() {
        game = GameDriver.toMainMenu();
    }

    @AfterClass
    public static void stopGame() {
        game.stop();
    }

    /**
     * After the first load of a path, every further sheet for that path shares the frames and
     * image held in SpriteSheet's cache.
     */
    private static Object sheet(String path) {
        return game.create("SpriteSheet", path);
    }

    /**
     * kind picks one of the five sheets and is also passed to Enemy as the fighter's kind,
     * together with the canvas and a difficulty level. Both players and enemies are built this
     * way.
     */
    private static Object fighter(int kind, int difficulty) {
        String[] sheets = {"/ky.j10", "/axl.j10", "/j.j10", "/venom.j10", "/zato.j10"};
        return game.create("Enemy", sheet(sheets[kind]), (byte) kind, game.canvas, difficulty);
    }

    @Test
    public void eachHitOfAChainScoresMoreAndTheChainStopsAt99() {
        game.set("killCount", 0);
        game.set("score", 0);
        game.set("gauge", 98);
        for (int i = 0; i < 3; i++) {
            game.call(game.canvas, "onHit");
        }
        assertEquals(600, game.num("score"));
        assertEquals(100, game.num("gauge"));
        game.set("killCount", 99);
        game.call(game.canvas, "onHit");
        assertEquals(99, game.num("killCount"));
        assertEquals(600, game.num("score"));
        // The bonus drop stops with a full chain and always comes on a long one.
        assertTrue((Boolean) game.call(game.canvas, "hasBonus") == false);
        game.set("killCount", 50);
        assertTrue((Boolean) game.call(game.canvas, "hasBonus"));
        game.set("killCount", 0);
        assertFalse((Boolean) game.call(game.canvas, "hasBonus"));
    }

    @Test
    public void energyBuysAPowerLevelAndRefillsUntilTheThird() {
        game.set("player", fighter(0, 0));
        game.set("lives", 0);
        game.set("energy", 195);
        game.set("playerHp", 10);
        game.set("gauge", 0);
        game.call(game.canvas, "addEnergy", 5);
        assertEquals(1, game.num("lives"));
        assertEquals(0, game.num("energy"));
        assertEquals(1000, game.num("playerHp"));
        assertEquals(100, game.num("gauge"));
        assertTrue(game.flag2(game.player(), "popupShown"));
        game.set("lives", 3);
        game.call(game.canvas, "addEnergy", 5);
        assertEquals(3, game.num("lives"));
        assertEquals(0, game.num("energy"));
        game.set("player", null);
    }

    @Test
    public void pickupsHealAndChargeOnlyUpToFullBarsAndOnlyWhenTouched() {
        Object player = fighter(0, 0);
        game.call(player, "setPosition", 100, 150);
        game.set("player", player);
        Object heal = game.create("Shot", sheet("/item.j10"), (byte) 61, game.canvas);
        Object charge = game.create("Shot", sheet("/item.j10"), (byte) 62, game.canvas);
        game.call(heal, "setPosition", 140, 150);
        game.set("playerHp", 900);
        game.call(heal, "collect");
        assertEquals(900, game.num("playerHp"));
        assertFalse(game.flag2(heal, "hidden"));
        game.call(heal, "setPosition", 105, 145);
        game.call(heal, "collect");
        assertEquals(1000, game.num("playerHp"));
        assertTrue(game.flag2(heal, "hidden"));
        game.call(charge, "setPosition", 100, 150);
        game.set("gauge", 70);
        game.call(charge, "collect");
        assertEquals(100, game.num("gauge"));
        game.set("player", null);
    }

    @Test
    public void slotsKeepTheStatsOfTheStageTheyWereSavedOn() {
        int[] stats = {640, 30, 120, 2, 1, 98765};
        String[] names = {"playerHp", "gauge", "energy", "lives", "extraLives", "score"};
        for (int i = 0; i < names.length; i++) {
            game.set(names[i], stats[i]);
        }
        game.call(game.canvas, "saveSlot", 1);
        game.call(game.canvas, "saveSlot", 1);
        assertEquals(1, game.call(game.canvas, "getSaveCount"));
        for (String name : names) {
            game.set(name, 0);
        }
        game.call(game.canvas, "loadSlot", 1);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], stats[i], game.num(names[i]));
        }
    }

    @Test
    public void survivalBestsKeepTheHighestAndSurviveAReload() {
        game.set("highScores", new int[3]);
        game.call(game.canvas, "recordHighScore", 1, 12);
        game.call(game.canvas, "recordHighScore", 1, 7);
        game.call(game.canvas, "recordHighScore", 3, 50);
        game.call(game.canvas, "saveHighScores");
        game.set("highScores", new int[3]);
        game.call(game.canvas, "loadHighScores");
        assertArrayEquals(new int[] {0, 12, 0}, (int[]) game.get("highScores"));
    }

    @Test
    public void triggersAreTheSortedWaveStartsAndEachWaveEntersByItsMode() {
        game.call(game.canvas, "load", "/1.m10", 0);
        game.set("attackSpriteA", sheet("/axl.j10"));
        game.set("attackSpriteB", sheet("/j.j10"));
        game.set("stageData", new short[][] {
            {1, 0, 400, 2, 0, 0, 0}, {2, 2, 400, 5, 1, 0, 0}, {1, 3, 400, 3, 0, 2, 0},
            {2, 0, 150, 4, 1, 0, 0}, {7, 1, 300, 4, 2, 0, 0}});
        game.call(game.canvas, "buildSpawnTriggers");
        assertArrayEquals(new int[] {150, 400}, (int[]) game.get("spawnTriggers"));
        game.set("fieldLeft", 0);
        game.call(game.canvas, "scheduleNextSpawn");
        assertEquals(150 + 88, game.num("nextSpawnX"));

        // At spawnIndex 1 the three rows at 400 are spawned: one actor enters at once and two wait
        // in timedActors. The y of the entering actor is 128 + 2 * 8, from the row value 2 in the
        // first 400 row, with the same 8-pixel rows that rowOf inverts.
        Vector actors = game.list("actors");
        Vector waiting = game.list("timedActors");
        game.set("spawnIndex", 1);
        game.set("sceneItemCount", 0);
        game.set("waveActive", true);
        game.call(game.canvas, "spawnWaveActors");
        assertEquals(1, actors.size());
        assertEquals(2, waiting.size());
        // The entering x is the view's left edge for facing 1, else its right edge.
        assertEquals(176, game.num(actors.elementAt(0), "x"));
        assertEquals(128 + 2 * 8, game.num(actors.elementAt(0), "y"));
        // Three updates release one waiting actor. Once actors is cleared, one update brings in
        // the last one at x 0, the left edge, since fieldLeft is 0. Two more updates, with nothing
        // on the field and nothing waiting, end the wave, move spawnIndex to 2 and set nextSpawnX
        // to 800.
        for (int frame = 0; frame < 3; frame++) {
            game.call(game.canvas, "updateWave");
        }
        assertEquals(2, actors.size());
        assertEquals(1, waiting.size());
        actors.removeAllElements();
        game.call(game.canvas, "updateWave");
        assertEquals(1, actors.size());
        assertEquals(0, game.num(actors.elementAt(0), "x"));
        actors.removeAllElements();
        game.call(game.canvas, "updateWave");
        game.call(game.canvas, "updateWave");
        assertFalse(game.flag("waveActive"));
        assertEquals(2, game.num("spawnIndex"));
        assertEquals(800, game.num("nextSpawnX"));
        game.call(game.canvas, "resetStage");
    }

    @Test
    public void gearsSwingBetweenTheirEndsAndTheDropZoneDropsOnlyOnAPlayerInside() {
        Object player = fighter(0, 0);
        game.call(player, "setPosition", 100, 128 + 3 * 8);
        game.set("player", player);
        game.set("gearSprite", sheet("/gear.j10"));
        game.set("itemSprite", sheet("/item.j10"));
        game.set("stageData", new short[][] {
            {5, 1, 420, 1, 0, 8, 0}, {5, 1, 820, 6, 1, 680, 0}, {6, 1, 350, 0, 2, 550, 0}});
        game.call(game.canvas, "spawnObjects");
        Vector effects = game.list("effects");
        Object vertical = effects.elementAt(0);
        Object horizontal = effects.elementAt(1);
        assertEquals(680, game.num(horizontal, "startX"));
        assertEquals(820, game.num(horizontal, "x"));
        int top = 999;
        int bottom = 0;
        for (int i = 0; i < 100; i++) {
            game.call(vertical, "update");
            top = Math.min(top, game.num(vertical, "y"));
            bottom = Math.max(bottom, game.num(vertical, "y"));
        }
        assertEquals(128 + 8, top);
        assertEquals(128 + 64, bottom);

        // With the player at x 100, 300 calls add no effect. Moved to x 400, between the zone
        // row's 350 and 550, 1000 calls drop two more effects, the last of kind 58, and leave
        // zoneCount at 0. Calls are repeated because spawnRandomEffect need not drop anything on
        // each call.
        for (int i = 0; i < 300; i++) {
            game.call(game.canvas, "spawnRandomEffect");
        }
        assertEquals(2, effects.size());
        game.call(player, "setPosition", 400, 150);
        for (int i = 0; i < 1000; i++) {
            game.call(game.canvas, "spawnRandomEffect");
        }
        assertEquals(0, game.num("zoneCount"));
        assertEquals(4, effects.size());
        assertEquals(58, game.num(effects.elementAt(3), "kind"));
        game.call(game.canvas, "resetStage");
    }

    @Test
    public void fightersTakeTheirNumbersFromTheDataTable() {
        Object enemy = fighter(1, 2);
        // Each difficulty level adds 716/1024 of the base health.
        assertEquals(110 * (1024 + 2 * 716) >> 10, game.num(enemy, "health"));
        assertEquals(14, game.num(enemy, "cooldown"));
        Object player = fighter(0, 0);
        // With the player's action set to 10, applyDamage lowers the enemy from 500 to 450, and
        // canAct stays false until the action is 1 again.
        game.set(player, "action", (byte) 10);
        game.set(enemy, "health", 500);
        game.call(player, "applyDamage", enemy);
        assertEquals(450, game.num(enemy, "health"));
        assertFalse((Boolean) game.call(player, "canAct"));
        game.set(player, "action", (byte) 1);
        assertTrue((Boolean) game.call(player, "canAct"));
        // rowOf counts 8-pixel rows from 128. y = 159, which is 128 + 24 + 7, is still row 3,
        // while 120 lies above 128 and gives -1.
        assertEquals(3, game.call(game.type("Enemy"), "rowOf", 128 + 3 * 8 + 7));
        assertEquals(-1, game.call(game.type("Enemy"), "rowOf", 120));
    }

    @Test
    public void aHitStopEndsOnItsTimerSoTheNextHitStopsAgain() {
        Object player = fighter(0, 0);
        game.set("player", player);
        // Action 0 is what a player hit by a kick gets; the idle player never clears it.
        game.call(player, "queueAction", (byte) 0, 5);
        // Five calls to tickPendingAction use up the 5 given to queueAction. The mode leaving 3
        // shows that the stop ended on its timer alone, which is why queueing again reaches mode
        // 3.
        for (int i = 0; i < 5; i++) {
            game.call(player, "tickPendingAction");
        }
        assertTrue(game.num(player, "mode") != 3);
        game.call(player, "queueAction", (byte) 1, 5);
        assertEquals(3, game.num(player, "mode"));
    }

    @Test
    public void aScoreTakesItsPlaceInTheTableOnlyIfItBeatsAnEntry() {
        Display display = Display.getDisplay(game.midlet);
        Object table = game.create("HighScoreCanvas", display, game.canvas);
        game.set(table, "scores", new String[] {"500", "400", "300", "200", "100"});
        // 350 beats 300, the third entry, so insertIndex counts places from 1 and the table asks
        // for a name (mode 1). 100 only ties the fifth entry, so it gets 6, one past the table,
        // and mode 0.
        game.call(table, "openWithScore", 0, 350);
        assertEquals(3, game.num(table, "insertIndex"));
        assertEquals(1, game.num(table, "mode"));
        game.call(table, "openWithScore", 0, 100);
        assertEquals(6, game.num(table, "insertIndex"));
        assertEquals(0, game.num(table, "mode"));
        game.set(table, "running", false);

        // validateName accepts the letters and digits in "Ab9" and rejects an empty name and one
        // with an underscore. A rejected name puts an Alert on screen, so the test sets the game
        // canvas back as the current screen.
        TextField name = new TextField("Name:", "", 8, 0);
        game.set(table, "nameField", name);
        name.setString("Ab9");
        assertTrue((Boolean) game.call(table, "validateName"));
        name.setString("");
        assertFalse((Boolean) game.call(table, "validateName"));
        name.setString("a_b");
        assertFalse((Boolean) game.call(table, "validateName"));
        game.waitFor(() -> game.current() instanceof Alert, 2000);
        display.setCurrent((javax.microedition.lcdui.Displayable) game.canvas);
        game.waitFor(() -> game.current() == game.canvas, 3000);
        // The menu was hidden meanwhile, so it waits on the resume screen.
        game.waitForState(24, 2000);
        // FIRE on the resume screen goes back to the main menu, state 9.
        game.press(GameDriver.FIRE);
        game.waitForState(9, 2000);
    }
}
