/*
 * Runs the whole game on one full-screen canvas. The constructor starts a thread whose run loop
 * polls queued key masks and forces a repaint about every frameDelay milliseconds. paint switches
 * on the state byte to an update method per screen, and that method draws and reads input in the
 * same call. Screens change by setting state, usually after resetStage drops the old screen's
 * assets and onStateEnter loads the next ones; loading screens spread that work one tick per
 * frame. A stage is driven by the stageData table, which feeds sprite loading, spawn triggers,
 * scene items, timed actors and objects, while scrollCamera stops the view at the next trigger.
 * Scores and reached stages are kept in two record stores, and one media player plays the looping
 * music.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Fields are shared by two threads. The game thread runs all update and drawing code through
 * paint. The system event thread's key callbacks touch only keyMask, the key queue and
 * pendingAction, and its hideNotify and showNotify change state and the music.
 */
public final class Display2 extends FullCanvas implements Runnable
{
    /**
     * The constructor sets this false. When true, the constructor swaps the two screen sizes and
     * allocates backBuffer, paint draws into that buffer and then blits it, and mapKey turns the
     * direction keys to match.
     */
    public boolean useBackBuffer;
    public Image backBuffer;
    /**
     * Rectangles read from /5.sid, one row per frame inside textSheet, in the {x, y, width,
     * height} layout that drawHud shows for hudFrames: it subtracts [0] and [1] to place a frame
     * and clips to [2] by [3]. resetStage keeps textSheet and textFrames, so the pause menu and
     * drawMenuFrame can use them on any screen.
     */
    public short[][] textFrames;
    public Image textSheet;
    /**
     * Set when menu music starts in states 20 and 21. From then on showNotify restarts
     * currentMusic when the canvas is shown again, unless the resume screen is up.
     */
    public boolean resumePending;
    public MainMidlet midlet;
    public boolean ready;
    public boolean running;
    /**
     * Taken at the start of each pass of the loop in run. frameElapsed is what polling and
     * painting took, and the thread sleeps for the rest of frameDelay.
     */
    public long frameStartTime;
    public long frameElapsed;
    public long nextFrameTime;
    /**
     * Screen id that paint switches on: 1 stage play, 3 stage loading, 4 start text, 5 cutscene, 6
     * cutscene loading, 8 title, 9 main menu, 10 pause menu, 11 updateHelpScreen, 12 sound menu,
     * 13 character select, 14 loading for the mode entered from character select, 15 that mode, 16
     * ending, 17 game over, 18 stage select, 19 bonus tally, 20 and 21 loading back to 9 and 8, 22
     * updateAboutScreen, 23 logo, 24 the resume screen after a hide.
     */
    public byte state;
    /**
     * The screen the pause menu returns to. updateMusicForState, updateGameOver and the pause
     * menu's quit row also read it to tell stage play (1) from the character-select mode (15).
     */
    public byte prevState;
    /**
     * Where the resume screen (24) sends the game when fire is pressed; hideNotify sets it.
     */
    public byte pausedState;
    public Graphics graphics;
    /**
     * Counts passes of the loop in run. Many screens blink or tick on frameCount modulo 2, 3, 4, 5
     * or 12, so these rates are counted in frames, not in time.
     */
    public long frameCount;
    /**
     * Action bits down in the current frame, as pollKeys took them from the queue; isActionHeld
     * reads them.
     */
    private int keysHeld;
    /**
     * Action bits that went down this frame; isActionPressed and anyKeyPressed read them.
     */
    private int keysPressed;
    private int doubleTapKeys;
    private int firstTapKeys;
    /**
     * Live mask of action bits currently down. keyPressed and keyReleased update it directly on
     * the event thread and queue a copy on each change.
     */
    private int keyMask;
    /**
     * Frames since the last fresh press, for the double-tap check in pollKeys.
     */
    private int framesSinceTap;
    /**
     * Ring buffer of keyMask copies, filled by the event thread and drained one per frame by
     * pollKeys. It has four slots and keeps one empty, so at most three copies wait.
     */
    private int[] keyQueue;
    /**
     * Next slot enqueueKeys writes. queueHead is the next slot dequeueKeys reads, and equal
     * indexes mean the queue is empty.
     */
    private int queueTail;
    private int queueHead;
    /**
     * Passed as the first argument to both HighScoreCanvas openers; set to 127 in the constructor
     * and not written anywhere else in this class.
     */
    public int pendingValue;
    /**
     * Set to 51 when key code 51 is released. updateBattle turns it into attack 4 and sets it back
     * to -1.
     */
    public int pendingAction;
    /**
     * World x of the view's left edge, copied from the last layer's x offset at the end of
     * scrollCamera. Actors enter at fieldLeft or at fieldLeft + fieldWidth.
     */
    public int fieldLeft;
    /**
     * fieldWidth and screenHeight are the visible play area, copied from the screen constants
     * after any swap.
     */
    public int fieldWidth;
    public int screenHeight;
    /**
     * Sprite sheets filled by spawnSprites, loadStageSprites and onStateEnter, and nulled by
     * resetStage. The Enemy and Shot constructors take them, so a sheet must be loaded before the
     * actors that use it are built.
     */
    public SpriteSheet playerSprite;
    public SpriteSheet attackSpriteA;
    public SpriteSheet attackSpriteB;
    public SpriteSheet venomSprite;
    public SpriteSheet zatoSprite;
    public SpriteSheet effectSprite;
    public SpriteSheet ballSprite;
    public SpriteSheet bigBallSprite;
    public SpriteSheet effectSprite2;
    public SpriteSheet gearSprite;
    public SpriteSheet itemSprite;
    /**
     * The controlled actor: an Enemy with isPlayer set. It is not in actors, but it is appended to
     * drawList each frame and updated on its own in updateBattle.
     */
    public Enemy player;
    /**
     * Shot objects (gears, pickups, drops and kinds 54 and 55), removed once hidden.
     */
    public Vector effects;
    /**
     * Live Enemy actors, scene items included, updated and drawn each frame.
     */
    public Vector actors;
    /**
     * Wave actors with spawnSlot 2 or 3 that wait to enter; processTimedActors moves them into
     * actors.
     */
    public Vector timedActors;
    /**
     * Scratch list rebuilt and sorted by y in each updateBattle call.
     */
    public Vector drawList;
    /**
     * Layered map. spriteCount is its layer count, and the width of layer 2 serves as the stage
     * length and the last scroll bound.
     */
    public SpritePack tileMap;
    public Image bgTile;
    /**
     * Facing that autoScroll saw on its previous call; a change starts a catch-up scroll.
     */
    private byte lastDirection;
    /**
     * Pixels autoScroll still has to move the view after the player turned, drained 8 per frame.
     */
    private int scrollPending;
    /**
     * Cleared by lockScroll. scrollCamera, autoScroll and followPlayer do nothing while it is
     * false.
     */
    public boolean scrollEnabled;
    /**
     * While true, updateBattle draws the particle effect instead of the map, and drawForeground
     * skips the last layer.
     */
    public boolean overlayActive;
    /**
     * Seven rows of {alive, line count, x, y, length, speed}, built by triggerEffect and refilled
     * by resetParticle.
     */
    public int[][] particles;
    /**
     * -1 means no particle set exists yet. With type 0 the streaks rise, with 1 they move right
     * and with 2 they move left.
     */
    public byte particleType;
    /**
     * Picks which of three backdrop fills drawParticles paints, 0, 1 or 2.
     */
    public int fadeMode;
    /**
     * Stage table read from /<stageIndex>.ini, one row per entry: [0] kind; [1] spawn mode (0 at
     * the trigger, 2 once the wave is down to scene items, 3 after a delay); [2] x or trigger x;
     * [3] grid row out of ten; [4] facing, axis, zone count or tier, by kind; [5] delay, second
     * coordinate or zone end; [6] difficulty for kinds 1 and 2.
     */
    public short[][] stageData;
    /**
     * Distinct trigger x values in ascending order, from buildSpawnTriggers; spawnIndex points at
     * the current one.
     */
    public int[] spawnTriggers;
    public int spawnIndex;
    /**
     * Right limit of the view in world x: the current trigger plus half the screen, or the map
     * width once no trigger is left.
     */
    public int nextSpawnX;
    /**
     * Set once the current trigger has fired, so its wave spawns only once.
     */
    public boolean spawnTriggered;
    /**
     * True from a trigger until updateWave finds the wave cleared.
     */
    public boolean waveActive;
    /**
     * Number of kind 3 and 4 actors placed by spawnSceneItems. updateWave treats a wave as cleared
     * when actors is down to this size.
     */
    public int sceneItemCount;
    /**
     * Random drop zone from a kind 6 row: zoneCount drops remain, falling between zoneStart and
     * zoneEnd in world x.
     */
    public int zoneCount;
    public int zoneStart;
    public int zoneEnd;
    /**
     * inZone says whether the player stood inside the zone on the last check, and zoneCooldown
     * counts the frames left before drops may start.
     */
    public boolean inZone;
    public int zoneCooldown;
    /**
     * Current stage. Stage play uses 1 to 8 for names and save slots, and 0 is the value set
     * before the first cutscene.
     */
    public int stageIndex;
    /**
     * Which cutscene onStateEnter(6) sets up and updateScene runs, 1 to 11.
     */
    public int sceneMode;
    public Font font;
    /**
     * Splits text into pages; showMessage loads and lays it out. textCursor is the 1-based page
     * shown and textLength is the page count.
     */
    public TextPager textBox;
    public int textCursor;
    public int textLength;
    /**
     * Size of the text box from the last showMessage call, used to centre the text.
     */
    public int textWidth;
    public int textHeight;
    /**
     * Which side speaks in a cutscene. 0 draws the left portrait with the text at x 45; 1 draws a
     * right-side portrait with the text at x 6.
     */
    public int speakerSide;
    /**
     * Width and height of the cutscene text box; showMessage gets them minus 12 and 6.
     */
    public int menuRight;
    public int menuBottom;
    /**
     * Cutscene actors; drawBackgroundAndSprites draws and animates each one that is not null.
     */
    public Enemy playerA;
    public Enemy playerB;
    public Enemy playerC;
    /**
     * subState is the step inside a cutscene and subTimer its frame counter; stateTimer counts the
     * ticks of a loading screen.
     */
    public int subState;
    public int subTimer;
    public int stateTimer;
    /**
     * 0, 1 or 2, picking one, two or three dots after "loading".
     */
    public int dotPhase;
    public Image uiBackground;
    public Image hudSheet;
    public Image playerPortrait;
    public Image bossPortrait;
    public Image menuItemImage1;
    public Image menuItemImage2;
    public Image menuItemImage3;
    public Image menuItemImage4;
    public Image bossImage1;
    public Image bossImage2;
    public Image shadowImage;
    public Image titleSheet;
    public Image fontSheet;
    public Image menuSheet;
    public Image titleBackground;
    public Image circleImage;
    public Image gameOverImage;
    public Image ljImage;
    public Image lj1Image;
    /**
     * Frame rectangle tables: hudFrames index hudSheet, menuFrames index titleSheet, fontFrames
     * index fontSheet and titleFrames index titleBackground. hudFrames rows 17 to 26 are the digit
     * glyphs 0 to 9.
     */
    public short[][] hudFrames;
    public short[][] actorFrames;
    public short[][] menuFrames;
    public short[][] fontFrames;
    public short[][] titleFrames;
    /**
     * Set when a kind 3 or 4 actor wakes. It turns on the boss bar in drawSideBars and makes
     * updateMusicForState pick track 3 in the pause menu.
     */
    public boolean bossMet;
    /**
     * Turns on the countdown; drawSideBars draws it, and so ticks it, only while this is true.
     */
    public boolean timerRunning;
    /**
     * Frames left for the blinking hint drawn by drawFlash; callers set it to 20.
     */
    public int flashTimer;
    public Image[] digitImages;
    /**
     * Current hit combo, 0 to 99, cleared when popupTimer runs out in drawKillCounter.
     */
    public int killCount;
    /**
     * Enemies removed in mode 15, capped at 999 and stored per character as the high score.
     */
    public int bonusCounter;
    /**
     * Frames left to show the combo counter; each hit or removal sets it to 30.
     */
    public int popupTimer;
    /**
     * Player health, full at Enemy.dataAt(0, 0); drawHud scales the bar by this value.
     */
    public int playerHp;
    /**
     * Power gauge from 0 to 100. Special attacks in updateBattle need 20 or 80.
     */
    public int gauge;
    /**
     * Progress toward the next life; reaching 200 gives one (see addEnergy).
     */
    public int energy;
    /**
     * lives (capped at 3 by addEnergy) and extraLives are each drawn by drawHud as a row of icons.
     */
    public int lives;
    /**
     * Highlighted row in both the main menu and the pause menu; each screen resets or reuses it.
     */
    public int menuSelection;
    /**
     * stageSelection is 0-based, so the stage number is index + 1. pageSelection is 0 or 1, with
     * four names per page.
     */
    public int stageSelection;
    /**
     * 0, 1 or 2. It picks the mode 15 character, and with it the player kind, the portrait and the
     * highScores slot.
     */
    public int charSelection;
    public int pageSelection;
    /**
     * blinkOn toggles the low-health bar and the stage-select page arrow. leftHint and rightHint
     * say which main-menu arrow is nudged for blinkTimer frames.
     */
    public boolean blinkOn;
    public boolean leftHint;
    public boolean rightHint;
    public int blinkTimer;
    /**
     * Flips on even frames for a nudged arrow and for the chosen menu item; both uses share it.
     */
    public boolean arrowBlink;
    /**
     * 0 while browsing, 1 while the chosen item blinks, 2 when the choice is acted on.
     */
    public int menuPhase;
    /**
     * Three rows of {x, y, targetX, targetY}, moved by moveToward.
     */
    public int[][] charPositions;
    /**
     * Frames until mode 15 adds two more enemies.
     */
    public int respawnTimer;
    /**
     * introTimer and phase step through the game-over, ending, bonus and start screens.
     */
    public int introTimer;
    public int phase;
    /**
     * When set, the next updateGameplay or updateSurvival call ends play and goes to game over.
     */
    public boolean exitRequested;
    /**
     * Rows of {height, delay} for the game-over wipe.
     */
    public int[][] rowAnim;
    /**
     * Handle of the last opened record store; each method opens and closes it itself.
     */
    public RecordStore store;
    /**
     * Record count of "GGXSave", read when stage select opens; stages 1 up to this count can be
     * chosen.
     */
    public int unlockedCount;
    public int extraLives;
    public int score;
    /**
     * startTime is set when a stage begins play; endStage turns the elapsed ms into timeBonus.
     */
    public long startTime;
    public long elapsed;
    public long timeBonus;
    /**
     * Half height of the black band the bonus tally grows.
     */
    public int bonusBarHeight;
    /**
     * One row per bonus digit: {digit, frames until revealed}.
     */
    public int[][] bonusDigits;
    /**
     * Best bonusCounter per character, indexed by charSelection and kept in "GGXSurSave".
     */
    public int[] highScores;
    /**
     * flash bounces between 0 and 255 by flashStep in updateTitle.
     */
    public int flash;
    public int flashStep;
    /**
     * Column 6 of the last kind 2 and kind 1 rows, set by loadStageSprites.
     */
    public int kind2Difficulty;
    public int kind1Difficulty;
    /**
     * Countdown shown and advanced by drawTimer.
     */
    public int minutes;
    public int seconds;
    /**
     * Five slots; the logo state fills and draws index 2 only.
     */
    public Image[] logoImages;
    /**
     * Counts logo paints; the second paint waits two seconds and leaves the logo state.
     */
    public int logoTimer;
    /**
     * Sound switch toggled in the pause and sound menus; playMusic stops the player while it is
     * false.
     */
    public boolean soundOn;
    /**
     * The one music player. playMusic replaces it on a track change and stopMusic closes it.
     */
    public Player bgm;
    /**
     * Track 1 to 3 last asked for, -1 before any.
     */
    public int currentMusic;
    /**
     * Level passed to VolumeControl.setLevel, which uses a 0 to 100 scale.
     */
    public int volumeLevel;
    /**
     * Set by onStateEnter(4). The next showMessage makes its layout 10 px narrower and clears the
     * flag.
     */
    public static boolean justRetried = false;
    /**
     * Height in px of each black letterbox bar, 0 to 33; 33 counts as open.
     */
    public int letterboxHeight;
    public boolean skipHide;
    /**
     * Screen size in px, 176 by 208, swapped by the constructor when useBackBuffer is set. Being
     * static, the values are shared by all code that draws.
     */
    public static int screenWidthConst;
    public static int screenHeightConst;
    public static final int[] leftKeys = {-6, 21, -21, 49};
    public static final int[] rightKeys = {-7, 22, -22, 51};
    /**
     * Target frame length in ms; 70 gives at most about 14 frames per second.
     */
    public static int frameDelay;
    /**
     * Eight stage names. Stage n uses entry n - 1, and stage select shows them four per page.
     */
    public static final String[] stageNames;
    /**
     * One row per map layer; columns 0 to 2 are x offset, y offset and parallax percent for
     * scrollCamera. load and scrollCamera change these static rows, so offsets carry over until
     * the next load.
     */
    public static int[][] layerOffsets;
    /**
     * Main-menu entries in display order; updateMainMenu maps each id to an action.
     */
    public static final byte[] menuIds;
    /**
     * Pause-menu rows: 10 returns to prevState, 11 toggles sound, 12 quits through state 20 to the
     * main menu.
     */
    public static final byte[] titleIds;
    /**
     * Tables passed to SpriteSheet.applyPalette together with a difficulty value: palettesD for
     * the kind 1 sheet and palettesA for kind 2.
     */
    public static final int[][] palettesA;
    public static final int[] palettesB;
    public static final int[] palettesC;
    public static final int[][] palettesD;

    static
    {
        // Static defaults. The constructor may swap the two screen sizes before any drawing.
        screenWidthConst = 176;
        screenHeightConst = 208;
        frameDelay = 70;
        stageNames = (new String[] {
            "Hell-1", "Hell-2", "Hell-3", "Hell-4", "Factory-1", "Factory-2", "Factory-3", "Factory-4"
        });
        layerOffsets = (new int[][] {
            new int[] { 0, 0, 70, 30 }, new int[] { 0, 0, 100, 100 }, new int[] { 0, 0, 100, 100 },
            new int[] { 0, 0, 100, 100 }, new int[] { 0, 0, 100, 100 }
        });
        menuIds = (new byte[] {
            0, 1, 2, 3, 4, 5, 6, 7
        });
        titleIds = (new byte[] {
            10, 11, 12
        });
        palettesA = (new int[][] {
            new int[] {
                0, 1973790, 2631720, 5263440, 6240002, 9852433, 13066288, 14649455,
                16304016, 16177032, 13551815, 16119285, 12859421, 13082474
            }, new int[] {
                0, 2371112, 3425337, 5533788, 8883083, 12829641, 13131824, 14714992,
                16304272, 11485764, 9946019, 16119285, 1843228, 6843498
            }, new int[] {
                0, 4200980, 5777962, 11094572, 3682866, 8027770, 13131824, 14714992,
                16304272, 15450414, 16773908, 16119285, 9642012, 15582058
            }
        });
        palettesB = (new int[] {
            0, 1973790, 2631720, 5263440, 6174466, 9852434, 13000752, 14583663,
            16238481, 16111496, 13486278, 16119285, 6305821, 13016938
        });
        palettesC = (new int[] {
            0, 1578001, 1054523, 3096158, 6254231, 7085104, 11282232, 13776964,
            8606754, 12812089, 16566673, 6777968, 10526880, 15592671, 11183930,
            16644484
        });
        palettesD = (new int[][] {
            new int[] {
                0, 1643537, 1054780, 3161951, 6320024, 7150897, 11347768, 13842501,
                8606754, 12877881, 16566672, 6778225, 10526880, 15592927, 11184186,
                16644484
            }, new int[] {
                0, 1709329, 1054781, 3227744, 6385817, 8291225, 10659250, 14015987,
                8607009, 12943417, 16632464, 6778226, 10526880, 15593183, 9376768,
                12527618
            }, new int[] {
                0, 1709329, 1973276, 3223600, 4473924, 3288110, 4998216, 6708322,
                8607009, 12943417, 16632464, 6750208, 11141120, 15532032, 9938363,
                15859189
            }
        });
    }

    /**
     * Sets defaults, fits the screen size and loads the text sheet that survives resetStage. It
     * then enters the logo state and starts the game thread last, so run sees a fully built
     * canvas.
     */
    public Display2(MainMidlet midlet)
    {
        useBackBuffer = false;
        keyQueue = new int[4];
        pendingValue = 127;
        effects = new Vector();
        actors = new Vector();
        timedActors = new Vector();
        drawList = new Vector();
        tileMap = new SpritePack((byte)0);
        scrollEnabled = true;
        particleType = -1;
        // Face 32, style 0 and size 0 are FACE_MONOSPACE, STYLE_PLAIN and SIZE_MEDIUM; the font's
        // height becomes the text pager's line height.
        font = Font.getFont(32, 0, 0);
        textBox = new TextPager(font.getHeight(), 1);
        menuBottom = 30;
        playerHp = Enemy.dataAt(0, 0);
        gauge = 100;
        highScores = new int[3];
        flashStep = 10;
        soundOn = true;
        currentMusic = -1;
        volumeLevel = 50;
        this.midlet = midlet;
        if(useBackBuffer)
        {
            // rotated screen: swap dimensions and draw into an off-screen buffer
            int i = screenWidthConst;
            screenWidthConst = screenHeightConst;
            screenHeightConst = i;
            backBuffer = Image.createImage(screenWidthConst, screenHeightConst);
            // Moves the walking grid to the bottom of the swapped screen.
            Enemy.gridTop = screenHeightConst - Enemy.gridSpan;
            Enemy.gridBottom = screenHeightConst;
        }
        fieldWidth = screenWidthConst;
        screenHeight = screenHeightConst;
        menuRight = screenWidthConst - 45;
        textSheet = GameUtil.createImage("/ziti_3.png");
        textFrames = GameUtil.readRectangles("/5.sid");
        // Loads the logo image before state becomes 23, so the first paint already has it.
        onStateEnter((byte)23);
        state = 23;
        running = true;
        // paint does nothing until ready is set; it is set just before the thread starts.
        ready = true;
        new Thread(this).start();
    }

    /**
     * Applies the sound setting after a toggle. In the pause menu (10) it picks track 3 if a boss
     * was met; with no boss met it picks track 2 after stage play (prevState 1) and track 3
     * otherwise. In the sound menu (12) it picks track 1, and other states leave the music alone.
     * playMusic stops the player when sound is off, so the same call also silences it.
     */
    public final void updateMusicForState()
    {
        switch(state)
        {
        case 10:
            if(bossMet)
            {
                playMusic(3);
            } else
            {
                if(prevState == 1)
                {
                    playMusic(2);
                    break;
                }
                playMusic(3);
            }
            break;

        case 12:
            playMusic(1);
            break;
        }
    }

    /**
     * Closing and nulling the player means the next playMusic builds a new one, even for the same
     * track.
     */
    public final void stopMusic()
    {
        try
        {
            if(bgm != null)
            {
                bgm.close();
                bgm = null;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * A new player is built only when the track changes or none exists; otherwise a player that is
     * not running is restarted. With sound off the player is stopped but kept, so a later call
     * resumes it. Tracks 1 to 3 loop forever.
     */
    public final void playMusic(int i)
    {
        try
        {
            if(soundOn)
            {
                if(currentMusic != i || bgm == null)
                {
                    currentMusic = i;
                    if(bgm != null)
                    {
                        bgm.close();
                        bgm = null;
                    }
                    switch(i)
                    {
                    case 1:
                        bgm = Manager.createPlayer(getClass().getResourceAsStream("/logo.mid"), "audio/midi");
                        bgm.prefetch();
                        bgm.setLoopCount(-1);
                        break;

                    case 2:
                        bgm = Manager.createPlayer(getClass().getResourceAsStream("/factory.mid"), "audio/midi");
                        bgm.prefetch();
                        bgm.setLoopCount(-1);
                        break;

                    case 3:
                        bgm = Manager.createPlayer(getClass().getResourceAsStream("/hell.mid"), "audio/midi");
                        bgm.prefetch();
                        bgm.setLoopCount(-1);
                        break;
                    }
                    ((VolumeControl)bgm.getControl("VolumeControl")).setLevel(volumeLevel);
                    bgm.start();
                } else
                if(bgm.getState() != Player.STARTED)
                    bgm.start();
            } else
            if(bgm != null)
                bgm.stop();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void resetTimer()
    {
        minutes = 3;
        seconds = 0;
    }

    /**
     * Drawing also drives the countdown: one second is removed every 12 frames, so the timer runs
     * only while it is drawn (timerRunning). From 0:00, seconds still drops to -1 and then stops.
     */
    public final void drawTimer(int i, int j)
    {
        int color = 0xffffff;
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(minutes);
        stringbuffer.append(":");
        // Pads the seconds to two digits, so 3 minutes 5 seconds shows as 3:05.
        if(seconds < 10)
            stringbuffer.append("0");
        stringbuffer.append(seconds);
        graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
        graphics.setColor(color);
        graphics.drawString(stringbuffer.toString(), i, j, Graphics.TOP | Graphics.LEFT);
        if(frameCount % 12L == 0L && minutes >= 0 && seconds >= 0)
        {
            seconds--;
            // At 2:00 a tick gives seconds -1, which wraps to 59 and drops minutes to 1, shown as
            // 1:59.
            if(seconds < 0 && minutes > 0)
            {
                seconds = 59;
                if(minutes >= 1)
                    minutes--;
            }
        }
    }

    /**
     * True only once seconds has gone down to -1 with no minutes left, so 0:00 stays on screen for
     * one more 12-frame tick before stage 6 ends.
     */
    public final boolean isTimeUp()
    {
        return minutes <= 0 && seconds + 1 <= 0;
    }

    /**
     * Writes the three highScores as one 12-byte record of ints in "GGXSurSave", creating the
     * store if needed. Failures are dropped, so the scores then live only in memory until the next
     * save.
     */
    public final void saveHighScores()
    {
        try
        {
            store = RecordStore.openRecordStore("GGXSurSave", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for(int i = 0; i < highScores.length; i++)
                dataoutputstream.writeInt(highScores[i]);

            byte abyte0[] = bytearrayoutputstream.toByteArray();
            // An empty store gets a new record, and otherwise record 1 is overwritten;
            // loadHighScores reads record 1.
            if(store.getNumRecords() == 0)
                store.addRecord(abyte0, 0, abyte0.length);
            else
                store.setRecord(1, abyte0, 0, abyte0.length);
            store.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception) { }
        catch(IOException ioexception) { }
    }

    /**
     * With no record yet, nothing is read, so highScores keeps its current values. The read order
     * must match saveHighScores.
     */
    public final void loadHighScores()
    {
        try
        {
            store = RecordStore.openRecordStore("GGXSurSave", true);
            if(store.getNumRecords() > 0)
            {
                byte abyte0[] = store.getRecord(1);
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                for(int i = 0; i < highScores.length; i++)
                    highScores[i] = datainputstream.readInt();
            }

            store.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception) { }
        catch(IOException ioexception) { }
    }

    /**
     * i is a character index; an index out of range is ignored, and only a higher value replaces
     * the stored best, so 40 replaces 35 but 30 does not.
     */
    public final void recordHighScore(int i, int j)
    {
        if(i < 0 || i >= highScores.length)
            return;
        if(j > highScores[i])
            highScores[i] = j;
    }

    /**
     * Counts the records in "GGXSave", one per stage slot written by saveSlot. The store is
     * created if missing, so a first run counts 0, and a store error also gives 0.
     */
    public final int getSaveCount()
    {
        try
        {
            store = RecordStore.openRecordStore("GGXSave", true);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        }
        catch(RecordStoreException recordstoreexception)
        {
            return 0;
        }
    }

    /**
     * Reads six ints in the order saveSlot writes them, from the record whose id is the stage
     * number. If the record can't be read, the exception is dropped and the fields keep their
     * current values.
     */
    public final void loadSlot(int i)
    {
        try
        {
            store = RecordStore.openRecordStore("GGXSave", true);
            byte abyte0[] = store.getRecord(i);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
            playerHp = datainputstream.readInt();
            gauge = datainputstream.readInt();
            energy = datainputstream.readInt();
            lives = datainputstream.readInt();
            extraLives = datainputstream.readInt();
            score = datainputstream.readInt();
            store.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception) { }
        catch(IOException ioexception) { }
    }

    /**
     * Called when stage i finishes loading, so it stores the stats the player enters that stage
     * with. With fewer than i records it appends a record, and otherwise it overwrites record i.
     * For example, an empty store and stage 1 add a record, and replaying stage 1 with three
     * records overwrites record 1.
     */
    public final void saveSlot(int i)
    {
        try
        {
            store = RecordStore.openRecordStore("GGXSave", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(playerHp);
            dataoutputstream.writeInt(gauge);
            dataoutputstream.writeInt(energy);
            dataoutputstream.writeInt(lives);
            dataoutputstream.writeInt(extraLives);
            dataoutputstream.writeInt(score);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            if(store.getNumRecords() < i)
                store.addRecord(abyte0, 0, abyte0.length);
            else
                store.setRecord(i, abyte0, 0, abyte0.length);
            store.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception) { }
        catch(IOException ioexception) { }
    }

    /**
     * Drops what one screen or stage loaded: sprite sheets, images, frame tables, actor lists,
     * map, spawn and zone state, particles, menu positions and text. Score, lives, health, gauge,
     * energy, stageIndex, charSelection, bonusCounter, highScores, textSheet and the sound
     * settings stay, so progress carries into the next screen. Callers then call onStateEnter(7),
     * so the next loading state counts its ticks from 1.
     */
    public final void resetStage()
    {
        resetKillCounter();
        logoImages = null;
        menuPhase = 0;
        exitRequested = false;
        rowAnim = null;
        fieldLeft = 0;
        digitImages = null;
        gearSprite = null;
        effectSprite2 = null;
        bigBallSprite = null;
        ballSprite = null;
        effectSprite = null;
        zatoSprite = null;
        venomSprite = null;
        attackSpriteB = null;
        attackSpriteA = null;
        playerSprite = null;
        player = null;
        effects.removeAllElements();
        actors.removeAllElements();
        timedActors.removeAllElements();
        drawList.removeAllElements();
        tileMap.release();
        lastDirection = 0;
        scrollPending = 0;
        scrollEnabled = true;
        overlayActive = false;
        bgTile = null;
        particles = null;
        particleType = -1;
        stageData = null;
        spawnTriggers = null;
        nextSpawnX = 0;
        spawnIndex = 0;
        waveActive = false;
        spawnTriggered = false;
        sceneItemCount = 0;
        zoneCooldown = 0;
        zoneEnd = 0;
        zoneStart = 0;
        zoneCount = 0;
        inZone = false;
        playerC = null;
        playerB = null;
        playerA = null;
        subState = 0;
        actorFrames = null;
        hudFrames = null;
        menuFrames = null;
        fontFrames = null;
        titleFrames = null;
        bossPortrait = null;
        playerPortrait = null;
        hudSheet = null;
        menuItemImage4 = null;
        titleBackground = null;
        bossImage1 = null;
        menuItemImage1 = null;
        menuItemImage2 = null;
        menuItemImage3 = null;
        bossImage2 = null;
        shadowImage = null;
        uiBackground = null;
        titleSheet = null;
        fontSheet = null;
        menuSheet = null;
        circleImage = null;
        gameOverImage = null;
        ljImage = null;
        lj1Image = null;
        timerRunning = false;
        bossMet = false;
        SpriteSheet.clearCache();
        stageSelection = 0;
        menuSelection = 0;
        charPositions = null;
        blinkOn = false;
        textBox.reset();
    }

    /**
     * Loads the sheets one actor kind needs. Kind 3 loads three sheets, and 57 loads the gear
     * sheet that kind 5 stage rows use. For kinds 1 and 2 with i above 0, the base sheet is loaded
     * and then passed to applyPalette with i; with i at 0 or below it is loaded as is. Any other
     * kind loads nothing.
     */
    public final void spawnSprites(byte kind, int i)
    {
        switch(kind)
        {
        case 0:
            playerSprite = new SpriteSheet("/ky.j10");
            break;

        case 1:
            attackSpriteA = new SpriteSheet();
            if(i > 0)
            {
                attackSpriteA.loadBase("/axl.j10");
                attackSpriteA.applyPalette(palettesD, i);
            } else
            {
                attackSpriteA.load("/axl.j10");
            }
            break;

        case 2:
            attackSpriteB = new SpriteSheet();
            if(i > 0)
            {
                attackSpriteB.loadBase("/j.j10");
                attackSpriteB.applyPalette(palettesA, i);
            } else
            {
                attackSpriteB.load("/j.j10");
            }
            break;

        case 3:
            venomSprite = new SpriteSheet("/venom.j10");
            ballSprite = new SpriteSheet("/ball.j10");
            bigBallSprite = new SpriteSheet("/bigball.j10");
            break;

        case 4:
            zatoSprite = new SpriteSheet("/zato.j10");
            break;

        case 57:
            gearSprite = new SpriteSheet("/gear.j10");
            break;
        }
    }

    /**
     * No energy is gained while lives is 3. When energy reaches 200 it resets to 0, lives goes up
     * by one, health and gauge refill and the player shows a 10-frame popup; any surplus above 200
     * is dropped. With 5 per removed actor in updateBattle, forty removals give one life.
     */
    public final void addEnergy(int i)
    {
        if(lives == 3)
            return;
        energy += i;
        if(energy >= 200)
        {
            energy = 0;
            lives++;
            player.popupShown = true;
            player.popupTimer = 10;
            player.popupStart = player.popupTimer;
            playerHp = Enemy.dataAt(0, 0);
            gauge = 100;
        }
    }

    /**
     * Right-aligns score so its last glyph ends at x i, using glyph rows 17 + digit with a 1 px
     * gap between digits. For 250 with 5 px glyphs the total is 15 + 2 gaps, so drawing starts at
     * i - 17 and continues at i - 11 and i - 5.
     */
    public final void drawScore(int i, int j)
    {
        int k = 0;
        String s = Integer.toString(score);
        char ac[] = s.toCharArray();
        for(int i1 = 0; i1 < ac.length; i1++)
        {
            int j1 = (ac[i1] - 48) + 17;
            k += hudFrames[j1][2];
        }

        int l1 = i - (k + (ac.length - 1));
        for(int k1 = 0; k1 < ac.length; k1++)
        {
            int i2 = (ac[k1] - 48) + 17;
            GameUtil.drawImageRect(graphics, hudSheet, l1, j, hudFrames[i2]);
            l1 += hudFrames[i2][2] + 1;
        }

    }

    /**
     * Digits step 18 px from i - 10, and lj1Image goes 10 px right of the last digit's step
     * position and 13 px lower. For a one-digit count the digit is at i - 10 and the label at i +
     * 10.
     */
    public final void drawBonusCounter(int i, int j)
    {
        String s = Integer.toString(bonusCounter);
        char ac[] = s.toCharArray();
        int i1 = 0;
        for(int l = 0; l < ac.length; l++)
        {
            int j1 = ac[l] - 48;
            i1 = i + l * 18;
            GameUtil.drawImageAt(graphics, digitImages[j1], i1 - 10, j);
        }

        GameUtil.drawImageAt(graphics, lj1Image, i1 + 5 + 5, j + 13);
    }

    /**
     * Counts a removal in mode 15, capped at 999, and restarts the 30-frame popup.
     */
    public final void addKillBonus()
    {
        if(bonusCounter < 999)
            bonusCounter++;
        popupTimer = 30;
    }

    /**
     * Shows the combo for as long as popupTimer stays positive, counting it down on each call.
     * When it runs out, killCount is cleared, so a combo ends 30 frames after the last hit.
     */
    public final void drawKillCounter(int i, int j)
    {
        if(popupTimer-- > 0)
        {
            String s = Integer.toString(killCount);
            char ac[] = s.toCharArray();
            for(int i1 = 0; i1 < ac.length; i1++)
            {
                int j1 = ac[i1] - 48;
                GameUtil.drawImageAt(graphics, digitImages[j1], i + i1 * 20 - 10, j);
            }

            GameUtil.drawImageAt(graphics, ljImage, screenWidthConst - ljImage.getWidth(), j + 13);
        } else
        {
            killCount = 0;
        }
    }

    public final void resetKillCounter()
    {
        killCount = 0;
        popupTimer = 0;
    }

    /**
     * Each hit raises the combo, up to 99, and scores 100 times the new combo: three quick hits
     * give 100 + 200 + 300 = 600. Each hit also adds 1 to the gauge, capped at 100, and the popup
     * restarts even at 99.
     */
    public final void onHit()
    {
        if(killCount < 99)
        {
            killCount++;
            score += 100 * killCount;
            gauge++;
            if(gauge > 100)
                gauge = 100;
        }
        popupTimer = 30;
    }

    /**
     * Never true in mode 15 or at a 99 combo. Otherwise it is true when a roll from
     * GameUtil.randomInt(1, 100) is at most twice the combo, so at a combo of 10 rolls 1 to 20
     * succeed.
     */
    public final boolean hasBonus()
    {
        if(state == 15)
            return false;
        if(killCount >= 99)
            return false;
        int i = GameUtil.randomInt(1, 100);
        if(i <= killCount * 2)
            return true;
        return false;
    }

    /**
     * The first pass collects the distinct kinds in column 0 so each sheet loads once. Column 6 of
     * the last kind 1 and kind 2 rows sets kind1Difficulty and kind2Difficulty. The same values
     * serve as the palette index here and as the constructor argument in spawnWaveActors. Kind 5
     * rows need the sheet loaded under 57.
     */
    public final void loadStageSprites()
    {
        Vector vector = new Vector();
        // i moves on only when stageData[i][0] is already in vector. Otherwise the kind is added
        // and the loop tests the same row again, which then finds it; each row is checked until
        // its kind is known.
        label0:
        for(int i = 0; i < stageData.length;)
        {
            int l = 0;
            do
            {
                if(l >= vector.size())
                    break;
                if(((Integer)vector.elementAt(l)).intValue() != stageData[i][0])
                {
                    l++;
                    continue;
                }
                i++;
                continue label0;
            } while(true);
            vector.addElement(new Integer(stageData[i][0]));
        }

        kind2Difficulty = 0;
        kind1Difficulty = 0;
        for(int j = 0; j < stageData.length; j++)
        {
            if(stageData[j][0] == 1)
                kind1Difficulty = stageData[j][6];
            if(stageData[j][0] == 2)
                kind2Difficulty = stageData[j][6];
        }

        // The effect, second effect and item sheets are loaded for every stage, whatever kinds the
        // table lists.
        effectSprite = new SpriteSheet("/efeky01.j10");
        effectSprite2 = new SpriteSheet("/efe0001.j10");
        itemSprite = new SpriteSheet("/item.j10");
        for(int k = 0; k < vector.size(); k++)
            switch(((Integer)vector.elementAt(k)).intValue())
            {
            default:
                break;

            case 3:
            case 4:
                spawnSprites((byte)((Integer)vector.elementAt(k)).intValue(), -1);
                break;

            case 1:
                spawnSprites((byte)((Integer)vector.elementAt(k)).intValue(), kind1Difficulty);
                break;

            case 2:
                spawnSprites((byte)((Integer)vector.elementAt(k)).intValue(), kind2Difficulty);
                break;

            case 5:
                spawnSprites((byte)57, -1);
                break;
            }

    }

    /**
     * Builds spawnTriggers from column 2 of mode 0 rows and resets spawnIndex. Rows 300, 120, 300
     * give {120, 300}.
     */
    public final void buildSpawnTriggers()
    {
        Vector vector = new Vector();
        // Only mode 0 rows define triggers. A mode 2 or 3 row spawns only if its x equals a mode 0
        // row's x, because spawnWaveActors compares column 2 with the current trigger.
        for(int i = 0; i < stageData.length; i++)
        {
            if(stageData[i][1] != 0)
                continue;
            int j = 0;
            do
            {
                if(j >= vector.size())
                {
                    vector.addElement(new Integer(stageData[i][2]));
                    break;
                }
                if(((Integer)vector.elementAt(j)).intValue() == stageData[i][2])
                    break;
                j++;
            } while(true);
        }

        spawnTriggers = new int[vector.size()];
        for(int k = 0; k < spawnTriggers.length; k++)
            spawnTriggers[k] = ((Integer)vector.elementAt(k)).intValue();

        // Exchange sort into ascending order, so spawnIndex walks the triggers from left to right.
        for(int l = 0; l < spawnTriggers.length; l++)
        {
            for(int j1 = l + 1; j1 < spawnTriggers.length; j1++)
                if(spawnTriggers[l] > spawnTriggers[j1])
                {
                    int i1 = spawnTriggers[l];
                    spawnTriggers[l] = spawnTriggers[j1];
                    spawnTriggers[j1] = i1;
                }

        }

        spawnIndex = 0;
    }

    /**
     * Moves the scroll bound to the current trigger plus half the screen, so the view can scroll
     * until the trigger is centred. A trigger at 400 with fieldWidth 176 gives 488, stopping the
     * view's left edge at 312. With no trigger left the bound is the map width. The 20-frame hint
     * runs only when the stage has triggers.
     */
    public final void scheduleNextSpawn()
    {
        if(spawnTriggers.length == 0)
        {
            nextSpawnX = tileMap.getWidth(2);
        } else
        {
            if(spawnIndex < spawnTriggers.length)
                nextSpawnX = spawnTriggers[spawnIndex] + (fieldWidth >> 1);
            else
                nextSpawnX = tileMap.getWidth(2);
            flashTimer = 20;
        }
        spawnTriggered = false;
    }

    /**
     * nextSpawnX equals the map width once the triggers are used up, or when there are none, and
     * that return keeps the index below inside the array. The wave spawns when the player's x
     * first reaches the trigger.
     */
    public final void checkSpawnTrigger()
    {
        if(nextSpawnX == tileMap.getWidth(2))
            return;
        if(player.x >= spawnTriggers[spawnIndex] && !spawnTriggered)
        {
            spawnTriggered = true;
            waveActive = true;
            spawnWaveActors();
        }
    }

    /**
     * A wave counts as over when only scene items are left in actors and nothing waits in
     * timedActors. The next trigger is then scheduled, which moves the scroll bound on. Until
     * then, waiting actors are processed each frame.
     */
    public final void updateWave()
    {
        if(actors.size() == sceneItemCount && timedActors.size() == 0 && waveActive)
        {
            waveActive = false;
            spawnIndex++;
            scheduleNextSpawn();
        } else
        if(waveActive)
            processTimedActors();
    }

    /**
     * spawnSlot 2 actors enter only once the live wave is down to the scene items. spawnSlot 3
     * actors count stateTimer down once per call and enter when it was already 0 or less, so a
     * delay of 3 enters on the fourth call. entered marks the actors already added, and the last
     * loop drops them from timedActors.
     */
    public final void processTimedActors()
    {
        if(actors.size() == sceneItemCount)
        {
            for(int i = 0; i < timedActors.size(); i++)
            {
                Enemy j;
                if((j = (Enemy)timedActors.elementAt(i)).spawnSlot == 2 && !j.entered)
                    addActor(j);
            }

        }
        for(int k = 0; k < timedActors.size(); k++)
        {
            Enemy l;
            if((l = (Enemy)timedActors.elementAt(k)).spawnSlot == 3 && l.stateTimer-- <= 0 && !l.entered)
                addActor(l);
        }

        for(int i1 = 0; i1 < timedActors.size(); i1++)
        {
            Enemy j1;
            if((j1 = (Enemy)timedActors.elementAt(i1)).entered)
                timedActors.removeElementAt(i1);
        }

    }

    /**
     * An actor facing 1 enters at the view's left edge and any other at its right edge, keeping
     * its y. updateRow runs before it joins actors.
     */
    private void addActor(Enemy j)
    {
        if(j.facing == 1)
            j.setPosition(fieldLeft, j.y);
        else
            j.setPosition(fieldLeft + fieldWidth, j.y);
        j.updateRow();
        actors.addElement(j);
        j.entered = true;
    }

    /**
     * Kinds 3 and 4 are placed once per stage, inactive, and counted in sceneItemCount so
     * updateWave can tell them apart from wave actors. They wake when the player comes within 80
     * px (updateGameplay) or 100 px (checkStageEvents). bossPortrait is the portrait drawn beside
     * their health bar; if both kinds appear, the later row wins.
     */
    public final void spawnSceneItems()
    {
        for(int i = 0; i < stageData.length; i++)
        {
            Enemy j = null;
            switch(stageData[i][0])
            {
            default:
                break;

            case 3:
                j = new Enemy(venomSprite, (byte)3, this, 0);
                bossPortrait = GameUtil.createImage("/tx_3x.png");
                break;

            case 4:
                j = new Enemy(zatoSprite, (byte)4, this, 0);
                bossPortrait = GameUtil.createImage("/tx_2x.png");
                break;
            }
            if(j != null)
            {
                j.changeState((byte)1, (byte)0);
                // The row in column 3 maps to y = gridTop + row * ((gridBottom - gridTop) / 10).
                // With a grid from 100 to 200, row 3 is at y 130.
                j.setPosition(stageData[i][2], ((Enemy.gridBottom - Enemy.gridTop) / 10) * stageData[i][3] + Enemy.gridTop);
                j.active = false;
                actors.addElement(j);
                sceneItemCount++;
            }
        }

    }

    /**
     * Builds the kind 1 and 2 actors for the current trigger. Column 4 sets facing and start edge:
     * 1 starts at the view's left edge, any other value at its right. Mode 0 actors join actors at
     * once. Modes 2 and 3 wait in timedActors, carrying column 5 as their stateTimer delay.
     */
    public final void spawnWaveActors()
    {
        for(int i = 0; i < stageData.length; i++)
        {
            if(stageData[i][1] != 0 && stageData[i][1] != 2 && stageData[i][1] != 3 || stageData[i][2] != spawnTriggers[spawnIndex])
                continue;
            Enemy j = null;
            switch(stageData[i][0])
            {
            case 1:
                j = new Enemy(attackSpriteA, (byte)1, this, kind1Difficulty);
                break;

            case 2:
                j = new Enemy(attackSpriteB, (byte)2, this, kind2Difficulty);
                break;
            }
            if(j == null)
                continue;
            j.changeState((byte)1, (byte)stageData[i][4]);
            int k = fieldLeft + fieldWidth;
            if(stageData[i][4] == 1)
                k = fieldLeft;
            j.setPosition(k, ((Enemy.gridBottom - Enemy.gridTop) / 10) * stageData[i][3] + Enemy.gridTop);
            switch(stageData[i][1])
            {
            case 0:
                j.updateRow();
                actors.addElement(j);
                break;

            case 2:
            case 3:
                j.spawnSlot = stageData[i][1];
                j.stateTimer = stageData[i][5];
                timedActors.addElement(j);
                break;
            }
        }

    }

    /**
     * Places the stage's non-actor rows. Kind 5 builds gears that move along column 4's axis: 0
     * for vertical between rows 3 and 5, and any other value for horizontal between x values 2 and
     * 5 on row 3. Kind 6 sets up the drop zone, and kind 7 places a pickup whose tier comes from
     * column 4.
     */
    public final void spawnObjects()
    {
        int i = (Enemy.gridBottom - Enemy.gridTop) / 10;
        for(int j = 0; j < stageData.length; j++)
            switch(stageData[j][0])
            {
            case 5:
                Shot gear;
                (gear = new Shot(gearSprite, (byte)57, this)).axis = stageData[j][4];
                // startX and startY always hold the smaller end of the path. When the row lists
                // the larger end first, the gear starts at the limit with direction 1.
                if(stageData[j][4] == 0)
                {
                    if(stageData[j][3] < stageData[j][5])
                    {
                        gear.startX = stageData[j][2];
                        gear.startY = Enemy.gridTop + i * stageData[j][3];
                        gear.limitX = gear.startX;
                        gear.limitY = Enemy.gridTop + stageData[j][5] * i;
                        // Row 9 snaps to gridBottom instead of gridTop + 9 rows.
                        if(stageData[j][5] == 9)
                            gear.limitY = Enemy.gridBottom;
                        gear.setPosition(gear.startX, gear.startY);
                    } else
                    {
                        gear.startX = stageData[j][2];
                        gear.startY = Enemy.gridTop + stageData[j][5] * i;
                        gear.limitX = gear.startX;
                        gear.limitY = Enemy.gridTop + i * stageData[j][3];
                        if(stageData[j][3] == 9)
                            gear.limitY = Enemy.gridBottom;
                        gear.setPosition(gear.limitX, gear.limitY);
                        gear.direction = 1;
                    }
                } else
                if(stageData[j][2] < stageData[j][5])
                {
                    // Horizontal gear: start and limit x come straight from columns 2 and 5, and y
                    // stays on the row from column 3.
                    gear.startX = stageData[j][2];
                    gear.startY = Enemy.gridTop + i * stageData[j][3];
                    gear.limitX = stageData[j][5];
                    gear.limitY = gear.startY;
                    gear.setPosition(gear.startX, gear.startY);
                } else
                {
                    gear.startX = stageData[j][5];
                    gear.startY = Enemy.gridTop + i * stageData[j][3];
                    gear.limitX = stageData[j][2];
                    gear.limitY = gear.startY;
                    gear.setPosition(gear.limitX, gear.limitY);
                    gear.direction = 1;
                }
                gear.setSequence(0, (byte)0);
                effects.addElement(gear);
                break;

            case 6:
                // A later kind 6 row replaces an earlier one, so only one zone is active.
                zoneCount = stageData[j][4];
                zoneStart = stageData[j][2];
                zoneEnd = stageData[j][5];
                break;

            case 7:
                Shot item = new Shot(itemSprite, (byte)59, this);
                SpriteAnimator anim = item;
                // anim is the same Shot seen as its SpriteAnimator supertype.
                item.tier = stageData[j][4];
                anim.setPosition(stageData[j][2], Enemy.gridTop + i * stageData[j][3]);
                anim.setSequence(5, (byte)0);
                anim.action = 6;
                effects.addElement(anim);
                break;
            }

    }

    /**
     * Drops falling items while zoneCount lasts. The player must stand strictly between zoneStart
     * and zoneEnd. Leaving the zone resets a 20-frame wait, so drops start after 20 frames inside.
     */
    public final void spawnRandomEffect()
    {
        if(zoneCount <= 0)
            return;
        if(player.x > zoneStart && player.x < zoneEnd)
            inZone = true;
        else
        {
            inZone = false;
            zoneCooldown = 20;
        }
        // After the wait, each frame spends one drop when GameUtil.randomInt(0, 100) gives less
        // than 7.
        if(inZone && zoneCooldown-- <= 0 && GameUtil.randomInt(0, 100) < 7)
        {
            zoneCount--;
            Shot j;
            (j = new Shot(itemSprite, (byte)58, this)).setSequence(5, (byte)1);
            j.setPosition(GameUtil.randomInt(player.x - 30, player.x + 30), 0);
            // The drop starts at y 0 within 30 px of the player, and energy and baseY hold its
            // landing y, chosen 10 px inside the grid. lane is the row of that landing y.
            j.energy = GameUtil.randomInt(Enemy.gridTop + 10, Enemy.gridBottom - 10);
            j.baseY = j.energy;
            j.action = 4;
            j.lane = Enemy.rowOf(j.energy);
            effects.addElement(j);
        }
    }

    /**
     * Turns the overlay on with backdrop mode. The seven particles are rebuilt only when the type
     * changes, so repeated calls with the same type keep the existing streaks moving.
     */
    public final void triggerEffect(byte type, int mode)
    {
        overlayActive = true;
        fadeMode = mode;
        if(particleType != type)
        {
            particleType = type;
            particles = new int[7][6];
            for(int j = 0; j < particles.length; j++)
                resetParticle(j);

        }
    }

    /**
     * Turns the overlay off but keeps particleType, so a later triggerEffect with the same type
     * reuses the old particles.
     */
    public final void stopParticles()
    {
        fadeMode = 0;
        overlayActive = false;
    }

    /**
     * Revives particle i with 1 or 2 lines, a length of 10 to 40 and a speed of 10 to 20. Rising
     * streaks spawn in the lower half, rightward ones in the left half and leftward ones in the
     * right half, so each crosses most of the screen.
     */
    private void resetParticle(int i)
    {
        particles[i][0] = 1;
        particles[i][1] = GameUtil.randomInt(1, 2);
        switch(particleType)
        {
        case 0:
            particles[i][2] = GameUtil.randomInt(10, fieldWidth - 10);
            particles[i][3] = GameUtil.randomInt(screenHeight >> 1, screenHeight);
            break;

        case 1:
            particles[i][2] = GameUtil.randomInt(0, fieldWidth >> 1);
            particles[i][3] = GameUtil.randomInt(10, screenHeight - 10);
            break;

        case 2:
            particles[i][2] = GameUtil.randomInt(fieldWidth >> 1, fieldWidth);
            particles[i][3] = GameUtil.randomInt(10, screenHeight - 10);
            break;
        }
        particles[i][4] = GameUtil.randomInt(10, 40);
        particles[i][5] = GameUtil.randomInt(10, 20);
    }

    /**
     * Fills the backdrop for fadeMode and sets the streak colour; any other mode leaves the
     * previous colour and picture. Then each live particle is drawn and moved. A dead one is
     * revived instead of drawn, so it reappears one frame later.
     */
    public final void drawParticles(Graphics graphics)
    {
        switch(fadeMode)
        {
        case 0:
            graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(6475);
            graphics.fillRect(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(8102911);
            break;

        case 1:
            graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(0xffffff);
            break;

        case 2:
            graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(12779520);
            graphics.fillRect(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(16755200);
            break;
        }
        // Each particle draws particles[i][1] parallel lines, one pixel apart.
        for(int i = 0; i < particles.length; i++)
            if(particles[i][0] == 0)
            {
                resetParticle(i);
            } else
            {
                switch(particleType)
                {
                case 0:
                    for(int j = 0; j < particles[i][1]; j++)
                        graphics.drawLine(j + particles[i][2], particles[i][3], j + particles[i][2], particles[i][3] + particles[i][4]);

                    // A rising streak at y 150 with length 30 and speed 15 dies once y + length
                    // reaches 0, after 12 moves.
                    particles[i][3] -= particles[i][5];
                    if(particles[i][3] + particles[i][4] <= 0)
                        particles[i][0] = 0;
                    break;

                case 1:
                    for(int k = 0; k < particles[i][1]; k++)
                        graphics.drawLine(particles[i][2], particles[i][3] + k, particles[i][2] - particles[i][4], particles[i][3] + k);

                    // A rightward streak dies once its tail, x - length, passes fieldWidth.
                    particles[i][2] += particles[i][5];
                    if(particles[i][2] - particles[i][4] >= fieldWidth)
                        particles[i][0] = 0;
                    break;

                case 2:
                    for(int l = 0; l < particles[i][1]; l++)
                        graphics.drawLine(particles[i][2], particles[i][3] + l, particles[i][2] + particles[i][4], particles[i][3] + l);

                    particles[i][2] -= particles[i][5];
                    if(particles[i][2] + particles[i][4] <= 0)
                        particles[i][0] = 0;
                    break;
                }
            }

    }

    /**
     * Loads text i with argument s from /word.txt and lays it out with j, width - 25 and height;
     * it then shows page 1 of pageCount pages. The justRetried adjustment narrows only the first
     * layout after a new story starts.
     */
    public final void showMessage(int i, int j, String s, int width, int height)
    {
        textWidth = width;
        textHeight = height;
        textBox.reset();
        textBox.load("/word.txt", i, s);
        int i1 = 0;
        if(justRetried)
        {
            i1 = -10;
            justRetried = false;
        }
        textBox.layout(font, j, (textWidth - 25) + i1, textHeight);
        textCursor = 1;
        textLength = textBox.pageCount;
    }

    /**
     * Up (4) goes back a page, and down (256), fire (32) or the left soft key (4096) go forward.
     * The page stays within 1 and textLength.
     */
    public final void handleTextInput()
    {
        if(isActionPressed(4))
            textCursor = textCursor - 1 <= 0 ? 1 : textCursor - 1;
        if(isActionPressed(256) || isActionPressed(32) || isActionPressed(4096))
            textCursor = textCursor + 1 <= textLength ? textCursor + 1 : textLength;
    }

    /**
     * Draws page textCursor at (i, j) in colour l, with k passed on to textBox.paint.
     */
    public final void drawMessage(int i, int j, int k, int l)
    {
        graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
        graphics.setColor(l);
        textBox.paint(graphics, textCursor, i, j, k);
    }

    /**
     * Adds an enemy of kind 1 or 2 at difficulty 2, each with even odds. It gets a random facing:
     * facing 1 enters at the left edge, 0 at the right. Its y is random on the grid. State 14
     * loads both sheets first.
     */
    private void spawnRandomEnemy()
    {
        Enemy j = null;
        int i = GameUtil.randomInt(0, 1) == 0 ? 2 : 1;
        int k = GameUtil.randomInt(0, 1) == 0 ? 0 : 1;
        switch(i)
        {
        case 1:
            j = new Enemy(attackSpriteA, (byte)1, this, 2);
            break;

        case 2:
            j = new Enemy(attackSpriteB, (byte)2, this, 2);
            break;
        }
        if(j != null)
        {
            j.changeState((byte)1, (byte)k);
            int l = fieldLeft + fieldWidth;
            if(k == 1)
                l = fieldLeft;
            j.setPosition(l, GameUtil.randomInt(Enemy.gridTop, Enemy.gridBottom));
            j.updateRow();
            actors.addElement(j);
        }
    }

    /**
     * Makes one 20 px band per 20 px of screen plus one (11 bands for 208 px), each starting at
     * height 0. Band i waits i * 3 frames, so the wipe runs from top to bottom.
     */
    private void initRowAnim()
    {
        rowAnim = new int[screenHeightConst / 20 + 1][2];
        for(int i = 0; i < rowAnim.length; i++)
            rowAnim[i][1] = i * 3;

    }

    /**
     * Returns true only when every band was already full at the start of the call. So the call
     * that fills the last band still returns false, and the next call returns true. After its
     * delay, each band grows 5 px per frame, centred in its 20 px slot: at height 10 it starts at
     * y j * 20 + 5.
     */
    private boolean updateRowAnim()
    {
        boolean flag = true;
        for(int i = 0; i < rowAnim.length; i++)
            if(rowAnim[i][0] != 20)
                flag = false;

        graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
        graphics.setColor(0);
        for(int j = 0; j < rowAnim.length; j++)
            if(--rowAnim[j][1] <= 0)
            {
                // The delay keeps counting below 0, so once a band's wait ends it is redrawn on
                // every call.
                graphics.fillRect(0, j * 20 + (20 - rowAnim[j][0] >> 1), screenWidthConst, rowAnim[j][0]);
                if(rowAnim[j][0] + 5 >= 20)
                    rowAnim[j][0] = 20;
                else
                    rowAnim[j][0] += 5;
            }

        return flag;
    }

    /**
     * One tick per loading frame. dotPhase steps 0, 1, 2 every second frame for the loading dots.
     */
    public final void advanceStateTimer()
    {
        stateTimer++;
        if(frameCount % 2L == 0L)
            dotPhase = ++dotPhase % 3;
    }

    /**
     * Loads the assets of a state. For loading states 3, 14, 6 and 8 or 9, each call advances
     * stateTimer and then does only the work keyed to the new tick, so paint calls it once per
     * frame and the loads are spread out. Case 7 resets those counters, and the other states run
     * once on entry.
     */
    public final void onStateEnter(byte newState)
    {
        switch(newState)
        {
        // Story stage load, spread over frames so the loading bar moves. The map and stage table
        // (15) must exist before the player (20), then triggers and stage sprites (25), then scene
        // items (35), which also reads player.facing.
        case 3:
            advanceStateTimer();
            switch(stateTimer)
            {
            // Listed first but reached last, at tick 45 of the 50-tick load.
            case 45:
                digitImages = new Image[10];
                for(int i = 0; i < digitImages.length; i++)
                    digitImages[i] = GameUtil.createImage((new StringBuffer()).append("/").append(Integer.toString(i)).append(".png").toString());

                break;

            case 5:
                setLetterbox((byte)1);
                circleImage = GameUtil.createImage("/cir.png");
                uiBackground = GameUtil.createImage("/ui3.png");
                fontSheet = GameUtil.createImage("/ziti_1.png");
                fontFrames = GameUtil.readRectangles("/3.sid");
                ljImage = GameUtil.createImage("/lj.png");
                hudSheet = GameUtil.createImage("/jiemian.png");
                playerPortrait = GameUtil.createImage("/tx_1x.png");
                shadowImage = GameUtil.createImage("/shadow.png");
                hudFrames = GameUtil.readRectangles("/0.sid");
                actorFrames = GameUtil.readRectangles("/1.sid");
                break;

            case 15:
                // Mode 0 puts the view at the map's left end.
                load((new StringBuffer()).append("/").append(stageIndex).append(".m10").toString(), 0);
                stageData = GameUtil.readPackedCsvGrid((new StringBuffer()).append("/").append(stageIndex).append(".ini").toString());
                break;

            case 20:
                spawnSprites((byte)0, -1);
                player = new Enemy(playerSprite, (byte)0, this, 0);
                player.changeState((byte)1, (byte)1);
                // The story player always starts at (50, 150) with facing 1.
                player.setPosition(50, 150);
                player.isPlayer = true;
                break;

            case 25:
                buildSpawnTriggers();
                scheduleNextSpawn();
                loadStageSprites();
                spawnObjects();
                break;

            case 35:
                spawnSceneItems();
                lastDirection = player.facing;
                break;
            }
            break;

        case 4:
            // Set just before showMessage, so this start text gets the narrower layout.
            justRetried = true;
            showMessage(5, 1, "100", screenWidthConst - 20, screenHeightConst - 20);
            introTimer = 0;
            phase = 0;
            break;

        case 7:
            // Resets the tick counters every loading state uses. Callers run it right before
            // switching to a loading state.
            stateTimer = 0;
            dotPhase = 0;
            break;

        case 16:
            showMessage(2, 1, null, screenWidthConst - 20, screenHeightConst - 30);
            phase = 0;
            break;

        case 17:
            gameOverImage = GameUtil.createImage("/jiemian_02.png");
            initRowAnim();
            break;

        case 23:
            // Only slot 2 gets an image; the logo state draws only that slot.
            logoImages = new Image[5];
            logoImages[2] = GameUtil.createPackedImage((new StringBuffer()).append("/logo_").append(Integer.toString(3)).append(".png").toString());
            break;

        case 14:
            advanceStateTimer();
            switch(stateTimer)
            {
            case 5:
                // Set at load time, so the first pair of random enemies arrives 122 frames into
                // play.
                respawnTimer = 120;
                setLetterbox((byte)1);
                circleImage = GameUtil.createImage("/cir.png");
                uiBackground = GameUtil.createImage("/ui3.png");
                fontSheet = GameUtil.createImage("/ziti_1.png");
                fontFrames = GameUtil.readRectangles("/3.sid");
                break;

            case 15:
                hudSheet = GameUtil.createImage("/jiemian.png");
                ljImage = GameUtil.createImage("/lj.png");
                lj1Image = GameUtil.createImage("/lj1.png");
                switch(charSelection)
                {
                case 0:
                    playerPortrait = GameUtil.createImage("/tx_1x.png");
                    break;

                case 1:
                    playerPortrait = GameUtil.createImage("/tx_3x.png");
                    break;

                case 2:
                    playerPortrait = GameUtil.createImage("/tx_2x.png");
                    break;
                }
                shadowImage = GameUtil.createImage("/shadow.png");
                hudFrames = GameUtil.readRectangles("/0.sid");
                actorFrames = GameUtil.readRectangles("/1.sid");
                break;

            case 25:
                load("/death.m10", 0);
                // Sets the scroll bound to the whole map width, since this mode builds no
                // triggers.
                nextSpawnX = tileMap.getWidth(2);
                break;

            case 35:
                // charSelection 0, 1 and 2 give player kinds 0, 3 and 4; updateBattle picks
                // attacks by that kind.
                switch(charSelection)
                {
                case 0:
                    spawnSprites((byte)0, -1);
                    player = new Enemy(playerSprite, (byte)0, this, 0);
                    player.changeState((byte)1, (byte)1);
                    player.setPosition(screenWidthConst >> 1, 150);
                    player.isPlayer = true;
                    break;

                case 1:
                    spawnSprites((byte)3, -1);
                    player = new Enemy(venomSprite, (byte)3, this, 0);
                    player.changeState((byte)1, (byte)1);
                    player.setPosition(screenWidthConst >> 1, 150);
                    player.isPlayer = true;
                    break;

                case 2:
                    spawnSprites((byte)4, -1);
                    player = new Enemy(zatoSprite, (byte)4, this, 0);
                    player.changeState((byte)1, (byte)1);
                    player.setPosition(50, 150);
                    player.isPlayer = true;
                    break;
                }
                // Both enemy sheets load without a palette (argument 0) for spawnRandomEnemy.
                spawnSprites((byte)2, 0);
                spawnSprites((byte)1, 0);
                effectSprite = new SpriteSheet("/efeky01.j10");
                effectSprite2 = new SpriteSheet("/efe0001.j10");
                itemSprite = new SpriteSheet("/item.j10");
                break;

            case 45:
                lastDirection = player.facing;
                digitImages = new Image[10];
                for(int j = 0; j < digitImages.length; j++)
                    digitImages[j] = GameUtil.createImage((new StringBuffer()).append("/").append(Integer.toString(j)).append(".png").toString());

                break;

            case 49:
                // Fresh stats for each run of this mode: full health and gauge, no energy, 3 lives
                // and 1 extra.
                playerHp = Enemy.dataAt(0, 0);
                gauge = 100;
                energy = 0;
                extraLives = 1;
                lives = 3;
                break;
            }
            break;

        case 6:
            advanceStateTimer();
            switch(stateTimer)
            {
            // Runs last, at tick 30; the letterbox and HUD work for ticks 5 and 10 is listed after
            // it.
            case 30:
                // sceneMode chooses the cutscene: its map, its actors and the text id passed to
                // showMessage. speakerSide sets which side speaks first.
                switch(sceneMode)
                {
                case 1:
                    showMessage(5, 1, "101", menuRight - 12, menuBottom - 6);
                    speakerSide = 1;
                    load("/1.m10", 0);
                    spawnSprites((byte)0, -1);
                    playerA = new Enemy(playerSprite, (byte)0, this, 0);
                    playerA.changeState((byte)1, (byte)1);
                    playerA.setPosition(50, 150);
                    spawnSprites((byte)4, -1);
                    playerB = new Enemy(zatoSprite, (byte)4, this, 0);
                    playerB.changeState((byte)1, (byte)0);
                    playerB.setPosition(130, 150);
                    break;

                case 2:
                    showMessage(5, 1, "102", menuRight - 12, menuBottom - 6);
                    speakerSide = 0;
                    load("/2.m10", 0);
                    spawnSprites((byte)0, -1);
                    playerA = new Enemy(playerSprite, (byte)0, this, 0);
                    playerA.changeState((byte)2, (byte)1);
                    // Actors placed at x -30 in walk state 2 start off screen on the left;
                    // updateScene walks them in.
                    playerA.setPosition(-30, 150);
                    spawnSprites((byte)4, -1);
                    playerB = new Enemy(zatoSprite, (byte)4, this, 0);
                    playerB.changeState((byte)1, (byte)1);
                    playerB.setPosition(150, 150);
                    break;

                case 3:
                    showMessage(5, 1, "103", menuRight - 12, menuBottom - 6);
                    speakerSide = 0;
                    // Mode 1 puts the view at the map's right end.
                    load("/2.m10", 1);
                    spawnSprites((byte)0, -1);
                    playerA = new Enemy(playerSprite, (byte)0, this, 0);
                    playerA.changeState((byte)2, (byte)1);
                    playerA.setPosition(-30, 150);
                    bossImage1 = GameUtil.createImage("/anji_01.png");
                    break;

                case 4:
                    showMessage(5, 1, "104", menuRight - 12, menuBottom - 6);
                    speakerSide = 0;
                    load("/3.m10", 1);
                    spawnSprites((byte)0, -1);
                    playerA = new Enemy(playerSprite, (byte)0, this, 0);
                    playerA.changeState((byte)2, (byte)1);
                    playerA.setPosition(-30, 150);
                    spawnSprites((byte)4, -1);
                    playerB = new Enemy(zatoSprite, (byte)4, this, 0);
                    playerB.changeState((byte)1, (byte)0);
                    playerB.setPosition(130, 150);
                    spawnSprites((byte)3, -1);
                    playerC = new Enemy(venomSprite, (byte)3, this, 0);
                    playerC.changeState((byte)2, (byte)1);
                    playerC.setPosition(-30, 150);
                    break;

                case 5:
                    showMessage(5, 1, "105", menuRight - 12, menuBottom - 6);
                    speakerSide = 0;
                    load("/4.m10", 1);
                    spawnSprites((byte)0, -1);
                    playerA = new Enemy(playerSprite, (byte)0, this, 0);
                    playerA.changeState((byte)1, (byte)1);
                    playerA.setPosition(30, 150);
                    spawnSprites((byte)3, -1);
                    playerC = new Enemy(venomSprite, (byte)3, this, 0);
                    playerC.changeState((byte)1, (byte)0);
                    playerC.setPosition(110, 150);
                    break;

                case 6:
                    showMessage(5, 1, "106", menuRight - 12, menuBottom - 6);
                    speakerSide = 0;
                    load("/5.m10", 0);
                    spawnSprites((byte)0, -1);
                    playerA = new Enemy(playerSprite, (byte)0, this, 0);
                    playerA.changeState((byte)2, (byte)1);
                    playerA.setPosition(-30, 150);
                    bossImage1 = GameUtil.createImage("/baiken_01.png");
                    break;

                case 7:
                    showMessage(5, 1, "107", menuRight - 12, menuBottom - 6);
                    speakerSide = 1;
                    load("/5.m10", 1);
                    spawnSprites((byte)0, -1);
                    playerA = new Enemy(playerSprite, (byte)0, this, 0);
                    playerA.changeState((byte)1, (byte)1);
                    playerA.setPosition(50, 150);
                    spawnSprites((byte)3, -1);
                    playerC = new Enemy(venomSprite, (byte)3, this, 0);
                    playerC.changeState((byte)14, (byte)0);
                    playerC.setPosition(130, 150);
                    break;

                case 8:
                    showMessage(5, 1, "108", menuRight - 12, menuBottom - 6);
                    speakerSide = 0;
                    load("/6.m10", 0);
                    spawnSprites((byte)0, -1);
                    playerA = new Enemy(playerSprite, (byte)0, this, 0);
                    playerA.changeState((byte)2, (byte)1);
                    playerA.setPosition(-30, 150);
                    bossImage1 = GameUtil.createImage("/MAY__01.png");
                    bossImage2 = GameUtil.createImage("/faust_01.png");
                    break;

                case 9:
                    showMessage(5, 1, "109", menuRight - 12, menuBottom - 6);
                    speakerSide = 1;
                    load("/6.m10", 1);
                    spawnSprites((byte)0, -1);
                    playerA = new Enemy(playerSprite, (byte)0, this, 0);
                    playerA.changeState((byte)1, (byte)1);
                    playerA.setPosition(50, 150);
                    spawnSprites((byte)4, -1);
                    playerB = new Enemy(zatoSprite, (byte)4, this, 0);
                    playerB.changeState((byte)1, (byte)0);
                    playerB.setPosition(130, 150);
                    break;

                case 10:
                    showMessage(5, 1, "201", menuRight - 12, menuBottom - 6);
                    speakerSide = 1;
                    load("/7.m10", 1);
                    spawnSprites((byte)0, -1);
                    playerA = new Enemy(playerSprite, (byte)0, this, 0);
                    playerA.changeState((byte)2, (byte)1);
                    playerA.setPosition(-30, 150);
                    bossImage1 = GameUtil.createImage("/aba_01.png");
                    break;

                case 11:
                    showMessage(5, 1, "202", menuRight - 12, menuBottom - 6);
                    speakerSide = 1;
                    load("/8.m10", 1);
                    spawnSprites((byte)0, -1);
                    playerA = new Enemy(playerSprite, (byte)0, this, 0);
                    playerA.changeState((byte)1, (byte)1);
                    playerA.setPosition(50, 150);
                    spawnSprites((byte)4, -1);
                    playerB = new Enemy(zatoSprite, (byte)4, this, 0);
                    playerB.changeState((byte)1, (byte)0);
                    playerB.setPosition(130, 150);
                    break;
                }
                break;

            case 5:
                // The bars start at 0, so drawBackgroundAndSprites grows them and the dialogue
                // waits until they reach 33.
                setLetterbox((byte)0);
                hudSheet = GameUtil.createImage("/jiemian.png");
                playerPortrait = GameUtil.createImage("/tx_1x.png");
                hudFrames = GameUtil.readRectangles("/0.sid");
                break;

            case 10:
                actorFrames = GameUtil.readRectangles("/1.sid");
                menuItemImage1 = GameUtil.createImage("/stx1.png");
                menuItemImage2 = GameUtil.createImage("/stx3.png");
                menuItemImage3 = GameUtil.createImage("/stx2.png");
                shadowImage = GameUtil.createImage("/shadow.png");
                menuItemImage4 = GameUtil.createImage("/stx4.png");
                break;
            }
            break;

        // Menu loading, run by states 20 and 21 with a 20-tick bar. Ticks 5, 15 and 18 load the
        // menu backgrounds, the title and font sheets, and the portraits.
        case 8:
        case 9:
            advanceStateTimer();
            switch(stateTimer)
            {
            case 5:
                menuSheet = GameUtil.createImage("/ui2.png");
                uiBackground = GameUtil.createImage("/UI.png");
                break;

            case 15:
                titleSheet = GameUtil.createImage("/game_op.png");
                menuFrames = GameUtil.readRectangles("/2.sid");
                fontSheet = GameUtil.createImage("/ziti_1.png");
                fontFrames = GameUtil.readRectangles("/3.sid");
                break;

            case 18:
                menuItemImage1 = GameUtil.createImage("/tx_1.png");
                menuItemImage2 = GameUtil.createImage("/tx_3.png");
                menuItemImage3 = GameUtil.createImage("/tx_2.png");
                titleBackground = GameUtil.createImage("/ziti_2.png");
                titleFrames = GameUtil.readRectangles("/4.sid");
                break;
            }
            break;
        }
    }

    /**
     * Loads map s and sets each layer's y offset so the layer's bottom meets the screen's bottom:
     * a 300 px layer gets offset 92 on a 208 px screen. Mode 0 starts every layer at x 0. Mode 1
     * starts them at layer 2's width minus the view width, the right end. Any other mode keeps the
     * old x. All five offset rows are set, whatever the map's layer count.
     */
    public final void load(String s, int i)
    {
        tileMap.load(s, 5, 5, 1);
        int j = tileMap.getWidth(2) - fieldWidth;
        for(int k = 0; k < layerOffsets.length; k++)
        {
            layerOffsets[k][1] = tileMap.getHeight(k) - screenHeightConst;
            if(i == 0)
                layerOffsets[k][0] = 0;
            else
            if(i == 1)
                layerOffsets[k][0] = j;
        }

        bgTile = GameUtil.createImage("/bgtile1.png");
    }

    /**
     * Start text of a new story. Fire, either soft key, or textBox.atEnd() ends it and loads
     * cutscene 1.
     */
    public final void updateStartScreen()
    {
        fillScreen(0);
        graphics.setClip(0, 24, screenWidthConst, 40);
        drawMessage((screenWidthConst - textWidth >> 1) + 15, screenHeightConst - textHeight >> 1, 4, 0xffffff);
        if(isActionPressed(32) || isActionPressed(4096) || isActionPressed(8192) || textBox.atEnd())
        {
            resetStage();
            onStateEnter((byte)7);
            sceneMode = 1;
            state = 6;
        }
    }

    /**
     * For the early stages, the tiled background is skipped whenever GameUtil.randomInt(0, 100) gives 0.
     * Every map layer but the last is drawn here; the last is drawn in drawForeground.
     */
    public final void drawBackground()
    {
        if(stageIndex < 5)
            if(GameUtil.randomInt(0, 100) >= 1)
            {
                int i = bgTile.getWidth();
                graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
                for(int j = 0; j * i < screenWidthConst; j++)
                    graphics.drawImage(bgTile, j * i, 0, 20);

            }
        for(int k = 0; k < tileMap.spriteCount - 1; k++)
            tileMap.paint(graphics, k, true, 0, 0, layerOffsets[k][0], layerOffsets[k][1], fieldWidth, screenHeight);

    }

    /**
     * The last layer is drawn after the sprites, so it covers them; it is skipped while the
     * overlay is on.
     */
    public final void drawForeground()
    {
        if(!overlayActive)
        {
            int i = tileMap.spriteCount - 1;
            tileMap.paint(graphics, i, true, 0, 0, layerOffsets[i][0], layerOffsets[i][1], fieldWidth, screenHeight);
        }
    }

    /**
     * While flashTimer lasts, HUD frame 9 shows on every fourth frame, 10 px from the right edge
     * and 30 px above the middle.
     */
    public final void drawFlash()
    {
        if(flashTimer > 0)
        {
            flashTimer--;
            if(frameCount % 4L == 0L)
                GameUtil.drawImageRect(graphics, hudSheet, screenWidthConst - hudFrames[9][2] - 10, (screenHeightConst >> 1) - 30, hudFrames[9]);
        }
    }

    /**
     * One stage-play frame, in this order: an exit request jumps to game over; then the battle
     * frame, the trigger and wave checks, zone drops, the hint, the closing letterbox, the stage's
     * own events, and the 80 px boss wake.
     */
    public final void updateGameplay()
    {
        if(exitRequested)
        {
            resetStage();
            onStateEnter((byte)17);
            prevState = state;
            state = 17;
            phase = 0;
            return;
        }
        updateBattle();
        checkSpawnTrigger();
        updateWave();
        spawnRandomEffect();
        drawFlash();
        // Closes the bars that stage loading set open: from 33 they shrink 4 px per frame to 1,
        // then nothing more is drawn.
        animateLetterbox((byte)1);
        checkStageEvents();
        // This wake check runs on every stage, in addition to the per-stage checks in
        // checkStageEvents.
        for(int i = 0; i < actors.size(); i++)
        {
            Enemy j;
            if(((j = (Enemy)actors.elementAt(i)).kind == 3 || j.kind == 4) && GameUtil.distance(player.x, player.y, j.x, j.y) <= 80)
            {
                j.active = true;
                bossMet = true;
            }
        }

    }

    /**
     * Draws the frame, the portrait, the health and gauge bars, the lives icons, a 12 px energy
     * column at x 6 and the extra-lives icons.
     */
    private void drawHud()
    {
        GameUtil.drawImageRect(graphics, hudSheet, 5, 5, hudFrames[0]);
        GameUtil.drawImageAt(graphics, playerPortrait, 11, 7);
        int k;
        // Bar width in 10-bit fixed point: with a maximum of 1000, health 500 and a 60 px bar,
        // (500 << 10) / 1000 = 512, and 512 * 60 >> 10 = 30 px. Full and empty are handled apart
        // so rounding never shows a gap at full.
        if(playerHp == Enemy.dataAt(0, 0))
            k = hudFrames[4][2];
        else
        if(playerHp <= 0)
            k = 0;
        else
            k = ((playerHp << 10) / Enemy.dataAt(0, 0)) * hudFrames[4][2] >> 10;
        if(playerHp <= 200)
        {
            if(frameCount % 3L == 0L)
                blinkOn = !blinkOn;
            if(blinkOn)
                k = 0;
        }
        // The clip keeps k px at x 40, and the image is shifted left by the missing width, so the
        // right-hand k px of the bar art show.
        graphics.setClip(40, 15, k, hudFrames[4][3]);
        graphics.drawImage(hudSheet, 40 - (hudFrames[4][2] - k) - hudFrames[4][0], 15 - hudFrames[4][1], 20);
        int i2;
        if(gauge == 100)
            i2 = hudFrames[10][2];
        else
        if(gauge <= 0)
            i2 = 0;
        else
            i2 = ((gauge << 10) / 100) * hudFrames[10][2] >> 10;
        graphics.setClip(39, 24, i2, hudFrames[10][3]);
        graphics.drawImage(hudSheet, (39 - (hudFrames[10][2] - i2)) - hudFrames[10][0], 24 - hudFrames[10][1], 20);
        GameUtil.drawImageRect(graphics, hudSheet, 104, 23, hudFrames[12]);
        // Lives icons step by the icon's own width from x 106.
        for(int j2 = 0; j2 < lives; j2++)
            GameUtil.drawImageRect(graphics, hudSheet, 106 + j2 * hudFrames[13][2], 24, hudFrames[13]);

        // Energy column height: 100 energy gives (100 << 10) / 200 * 12 >> 10 = 6 of 12 px, filled
        // upward from y 23.
        int k1 = ((energy << 10) / 200) * 12 >> 10;
        graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
        graphics.setColor(0);
        graphics.fillRect(6, 11, 2, 12);
        graphics.setColor(0xff0000);
        graphics.fillRect(6, 23 - k1, 2, k1);
        // Extra-lives icons step by their width plus 2 px from x 47.
        for(int k2 = 0; k2 < extraLives; k2++)
            GameUtil.drawImageRect(graphics, hudSheet, 47 + k2 * (hudFrames[15][2] + 2), 3, hudFrames[15]);

    }

    /**
     * Draws the HUD, the countdown while it runs and, once a boss was met, the boss frame and
     * portrait in the lower right. Each kind 3 or 4 actor draws its health share with the right
     * end fixed, so two bosses paint the same spot.
     */
    public final void drawSideBars()
    {
        drawHud();
        if(timerRunning)
            drawTimer(10, 30);
        if(bossMet)
        {
            int l = screenWidthConst - 5 - hudFrames[1][2];
            int i2 = screenHeightConst - 5 - hudFrames[1][3];
            int k3 = l - hudFrames[2][2];
            int i4 = screenHeightConst - 5 - hudFrames[2][3];
            int i5 = l;
            int k5 = i4 + 9;
            GameUtil.drawImageRect(graphics, hudSheet, l, i2, hudFrames[1]);
            GameUtil.drawImageRect(graphics, hudSheet, k3, i4, hudFrames[2]);
            GameUtil.drawImageAt(graphics, bossPortrait, l + 2, i2 + 2);
            for(int l5 = 0; l5 < actors.size(); l5++)
            {
                Enemy j1;
                if((j1 = (Enemy)actors.elementAt(l5)).kind == 3 || j1.kind == 4)
                {
                    int k1;
                    if(j1.health == j1.getParam((byte)0))
                        k1 = hudFrames[3][2];
                    else
                    if(j1.health <= 0)
                        k1 = 0;
                    else
                        k1 = ((j1.health << 10) / j1.getParam((byte)0)) * hudFrames[3][2] >> 10;
                    GameUtil.drawImageRegion(graphics, hudSheet, i5 - k1, k5, hudFrames[3][0], hudFrames[3][1], k1, hudFrames[3][3]);
                }
            }

        }
    }

    /**
     * Maps the finished stage to the next cutscene: stages 1 to 4 go to scenes 2 to 5, 5 to 7, 6
     * to 9, 7 to 10 and 8 to 11. stageIndex stays the same, and updateScene adds one when the
     * scene ends.
     */
    public final void startNextScene()
    {
        resetStage();
        onStateEnter((byte)7);
        switch(stageIndex)
        {
        case 1:
            sceneMode = 2;
            state = 6;
            break;

        case 2:
            sceneMode = 3;
            state = 6;
            break;

        case 3:
            sceneMode = 4;
            state = 6;
            break;

        case 4:
            sceneMode = 5;
            state = 6;
            break;

        case 5:
            sceneMode = 7;
            state = 6;
            break;

        case 6:
            sceneMode = 9;
            state = 6;
            break;

        case 7:
            sceneMode = 10;
            state = 6;
            break;

        case 8:
            sceneMode = 11;
            state = 6;
            break;
        }
    }

    private void endStage()
    {
        elapsed = Math.abs(System.currentTimeMillis() - startTime);
        // On stage 6, 170 s are removed first, so any time up to 230 s gets the full bonus.
        if(stageIndex == 6)
            elapsed -= 170000L;
        // full bonus within the first minute, then 1000 less per second
        if(elapsed <= 60000L)
        {
            timeBonus = 200000L;
        } else
        {
            // Only whole seconds count: 95 s gives 200000 - 35 * 1000 = 165000, 60.9 s still gets
            // the full 200000, and 260 s or more gives 0.
            timeBonus = 200000L - ((elapsed - 60000L) / 1000L) * 1000L;
            if(timeBonus < 0L)
                timeBonus = 0L;
        }
        state = 19;
        introTimer = 0;
        phase = 0;
        bonusBarHeight = 0;
    }

    /**
     * End rules per stage. Walk stages end at the map's end. Stages 4, 5 and 8 end when their boss
     * is defeated, with 500000 points. Stage 6 ends when the countdown runs out. Stages not listed
     * here have no end rule of their own.
     */
    public final void checkStageEvents()
    {
        short word0 = tileMap.getWidth(2);
        switch(stageIndex)
        {
        case 1:
        case 2:
        case 3:
        case 7:
            // A walk stage ends when the player passes 30 px before the map's end. Once the
            // triggers are used up and the field is empty, the hint flashes to lead the player on.
            if(nextSpawnX == word0 && actors.size() == 0)
                flashTimer = 20;
            if(player.x > word0 - 30)
                endStage();
            break;

        case 4:
        case 5:
            for(int k = 0; k < actors.size(); k++)
            {
                Enemy l;
                if((l = (Enemy)actors.elementAt(k)).kind == 3)
                {
                    // Coming within 100 px wakes the boss, marks it met and switches to track 3,
                    // on every frame in range.
                    if(GameUtil.distance(player.x, player.y, l.x, l.y) <= 100)
                    {
                        l.active = true;
                        bossMet = true;
                        playMusic(3);
                    }
                    if(l.health <= 0 && l.action == 14)
                    {
                        score += 500000;
                        endStage();
                    }
                }
            }

            break;

        case 6:
            for(int l = 0; l < actors.size(); l++)
            {
                Enemy i1;
                if((i1 = (Enemy)actors.elementAt(l)).kind == 4 && GameUtil.distance(player.x, player.y, i1.x, i1.y) <= 100)
                {
                    i1.active = true;
                    bossMet = true;
                    playMusic(3);
                    if(!timerRunning)
                    {
                        timerRunning = true;
                        resetTimer();
                    }
                    // While the player stays within 100 px the boss's health is refilled every
                    // frame, so this stage ends by the countdown, not by a defeat.
                    i1.health = i1.getParam((byte)0);
                }
            }

            if(timerRunning && isTimeUp())
                endStage();
            break;

        case 8:
            for(int i1 = 0; i1 < actors.size(); i1++)
            {
                Enemy j1;
                if((j1 = (Enemy)actors.elementAt(i1)).kind != 4)
                    continue;
                if(GameUtil.distance(player.x, player.y, j1.x, j1.y) <= 100)
                {
                    j1.active = true;
                    bossMet = true;
                    playMusic(3);
                }
                if(j1.health <= 0 && j1.action == 14)
                {
                    score += 500000;
                    endStage();
                }
            }

            break;
        }
    }

    /**
     * Moves every layer by i scaled by its parallax percent in layerOffsets[k][2]. For i = 8, a
     * layer at 70 moves 5 px and the others move 8. The last layer is the reference, and its
     * offset becomes fieldLeft. The view may not go left of 0 or right past nextSpawnX. When a step
     * would cross a bound, every layer but the first is snapped to the bound and the first keeps
     * its offset.
     */
    public final void scrollCamera(int i, int j)
    {
        if(!scrollEnabled)
            return;
        int l = layerOffsets.length - 1;
        for(int k = 0; k < layerOffsets.length; k++)
        {
            int i1 = (i * layerOffsets[k][2]) / 100;
            if(i < 0 && layerOffsets[l][0] < Math.abs(i1))
            {
                if(k != 0)
                    layerOffsets[k][0] = 0;
                continue;
            }
            // With nextSpawnX 488, width 176 and the view's left edge at 300, 12 px remain: a step
            // of 8 moves, and a step of 16 snaps the view to 312.
            if(i > 0 && nextSpawnX - layerOffsets[l][0] - fieldWidth < i)
            {
                if(k != 0)
                    layerOffsets[k][0] = nextSpawnX - fieldWidth;
                continue;
            }
            layerOffsets[k][0] += i1;
        }

        fieldLeft = layerOffsets[l][0];
    }

    /**
     * lockScroll and unlockScroll gate scrollCamera, autoScroll and followPlayer together.
     */
    public final void lockScroll()
    {
        scrollEnabled = false;
    }

    public final void unlockScroll()
    {
        scrollEnabled = true;
    }

    /**
     * When the player turns to face the far side of centre, the view scrolls by twice the player's
     * distance from centre, 8 px per frame, so the player ends up as far past centre on the other
     * side. Turning the other way cancels any pending scroll.
     */
    public final void autoScroll()
    {
        if(!scrollEnabled)
            return;
        int i = fieldLeft + (fieldWidth >> 1);
        if(player.facing != lastDirection)
        {
            lastDirection = player.facing;
            // Turning left 20 px left of centre sets 40 px pending; five steps of -8 then leave
            // the player 20 px right of centre. The return means the scrolling starts on the next
            // call.
            if(lastDirection == 0 && player.x < i || lastDirection == 1 && player.x > i)
            {
                scrollPending = Math.abs(i - player.x) << 1;
                return;
            }
            scrollPending = 0;
            return;
        }
        // Pending pixels drain in steps of 8, with any remainder under 8 taken in one final step.
        if(scrollPending != 0)
            if(lastDirection == 0)
            {
                if(scrollPending >= 8)
                {
                    scrollCamera(-8, 0);
                    scrollPending -= 8;
                } else
                {
                    scrollCamera(-scrollPending, 0);
                    scrollPending = 0;
                }
            } else
            if(scrollPending >= 8)
            {
                scrollCamera(8, 0);
                scrollPending -= 8;
            } else
            {
                scrollCamera(scrollPending, 0);
                scrollPending = 0;
            }
    }

    /**
     * Works only while no turn catch-up is pending and the player walks (action 1). Walking left
     * scrolls 3 px left while the player is left of centre + 30; walking right scrolls 3 px right
     * while right of centre - 30.
     */
    public final void followPlayer()
    {
        if(!scrollEnabled)
            return;
        int j = fieldLeft + (fieldWidth >> 1);
        int i = j - 30;
        int k = j + 30;
        if(scrollPending == 0)
            switch(player.action)
            {
            default:
                break;

            case 1:
                if(player.facing == 0 && player.x < k)
                {
                    scrollCamera(-3, 0);
                    return;
                }
                if(player.facing == 1 && player.x > i)
                    scrollCamera(3, 0);
                break;
            }
    }

    /**
     * Draws a bar screen width - 30 wide near the bottom, filled by stateTimer out of i, with
     * loading text above it. The text is centred on the three-dot width, so all three variants
     * start at the same x.
     */
    public final void drawLoading(int i)
    {
        fillScreen(0);
        int barWidth = screenWidthConst - 30;
        int barY = screenHeightConst - 10 - 2;
        GameUtil.drawBar(graphics, 5242880, 0, 16711680, screenWidthConst - barWidth >> 1, barY, barWidth, 10, i, stateTimer);
        Font defaultFont = Font.getDefaultFont();
        int x = screenWidthConst - defaultFont.stringWidth("loading...") >> 1;
        int y = barY - Font.getDefaultFont().getHeight() - 3;
        graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
        graphics.setColor(16711680);
        switch(dotPhase)
        {
        case 0:
            graphics.drawString("loading.", x, y, 20);
            break;

        case 1:
            graphics.drawString("loading..", x, y, 20);
            break;

        case 2:
            graphics.drawString("loading...", x, y, 20);
            break;
        }
    }

    /**
     * Dialogue runs only once the letterbox bars are fully drawn. When textBox.isNewPageBreak
     * reports true for the next line, the speaker swaps, which moves the portrait and the text.
     * stageDone loads stage stageIndex + 1. Scenes 5 and 7 chain straight to scenes 6 and 8, and
     * scene 11 ends the game.
     */
    public final void updateScene()
    {
        // Set by the scene steps and acted on after the switch, so a scene's last step is still
        // drawn this frame.
        int stageDone = 0;
        int gameOver = 0;
        int i1 = 0xff0000;
        drawBackgroundAndSprites();
        if(isLetterboxOpen())
        {
            switch(sceneMode)
            {
            case 1:
            case 9:
                // Scenes 1 and 9: after the dialogue, playerB turns to walk (state 2) and leaves
                // past the view's right edge, which ends the scene.
                switch(subState)
                {
                case 0:
                    if(speakerSide == 0)
                    {
                        drawDialogueBar(0);
                        drawMessage(45, screenHeightConst - textHeight, 1, i1);
                    } else
                    {
                        drawDialogueBar(2);
                        drawMessage(6, screenHeightConst - textHeight, 1, i1);
                    }
                    // Down (256) or fire turns the page. A page that starts a new speaker's part
                    // swaps speakerSide first, and on the last page the scene moves on.
                    if(isActionPressed(256) || isActionPressed(32))
                        if(!textBox.isLastPage(textCursor))
                        {
                            if(textBox.isNewPageBreak(textCursor + 1))
                                speakerSide = ++speakerSide % 2;
                            textCursor++;
                        } else
                        {
                            subState = 1;
                            playerB.changeState((byte)2, (byte)1);
                        }
                    break;

                case 1:
                    if(playerB.x > fieldLeft + fieldWidth)
                        stageDone = 1;
                    else
                        playerB.move(playerB.getParam((byte)2), 0);
                    break;
                }
                break;

            // Scene 2: playerA walks in from x -30 until x 50 and stands (state 1); the dialogue
            // follows, then playerB walks out to the right.
            case 2:
                switch(subState)
                {
                case 0:
                    if(playerA.x >= 50)
                    {
                        subState = 1;
                        playerA.setState((byte)1);
                    } else
                    {
                        playerA.move(playerA.getParam((byte)2), 0);
                    }
                    break;

                case 1:
                    if(speakerSide == 0)
                    {
                        drawDialogueBar(0);
                        drawMessage(45, screenHeightConst - textHeight, 1, i1);
                    } else
                    {
                        drawDialogueBar(2);
                        drawMessage(6, screenHeightConst - textHeight, 1, i1);
                    }
                    if(isActionPressed(256) || isActionPressed(32))
                        if(!textBox.isLastPage(textCursor))
                        {
                            if(textBox.isNewPageBreak(textCursor + 1))
                                speakerSide = ++speakerSide % 2;
                            textCursor++;
                        } else
                        {
                            subState = 2;
                            playerB.changeState((byte)2, (byte)1);
                        }
                    break;

                case 2:
                    if(playerB.x > fieldLeft + fieldWidth)
                        stageDone = 1;
                    else
                        playerB.move(playerB.getParam((byte)2), 0);
                    break;
                }
                break;

            // Scenes 3, 6, 8 and 10 have one walker: playerA enters, the dialogue runs next to the
            // still bossImage1 (and bossImage2 in scene 8), and the last page ends the scene.
            case 3:
            case 6:
            case 8:
            case 10:
                switch(subState)
                {
                case 0:
                    if(playerA.x >= 50)
                    {
                        subState = 1;
                        playerA.setState((byte)1);
                    } else
                    {
                        playerA.move(playerA.getParam((byte)2), 0);
                    }
                    break;

                case 1:
                    if(speakerSide == 0)
                    {
                        drawDialogueBar(0);
                        drawMessage(45, screenHeightConst - textHeight, 1, i1);
                    } else
                    {
                        drawDialogueBar(3);
                        drawMessage(6, screenHeightConst - textHeight, 1, i1);
                    }
                    if(isActionPressed(256) || isActionPressed(32))
                        if(!textBox.isLastPage(textCursor))
                        {
                            if(textBox.isNewPageBreak(textCursor + 1))
                                speakerSide = ++speakerSide % 2;
                            textCursor++;
                        } else
                        {
                            stageDone = 1;
                        }
                    break;
                }
                break;

            // Scene 4 goes through these steps: walk in to 45, dialogue, walk to 100, an attack
            // (state 11) that hides playerB at frame 4, playerC's entrance, a fire prompt, and a
            // second dialogue.
            case 4:
                switch(subState)
                {
                case 0:
                    if(playerA.x >= 45)
                    {
                        subState = 1;
                        playerA.setState((byte)1);
                    } else
                    {
                        playerA.move(playerA.getParam((byte)2), 0);
                    }
                    break;

                case 1:
                    if(speakerSide == 0)
                    {
                        drawDialogueBar(0);
                        drawMessage(45, screenHeightConst - textHeight, 1, i1);
                    } else
                    {
                        drawDialogueBar(-1);
                        drawMessage(6, screenHeightConst - textHeight, 1, i1);
                    }
                    if(isActionPressed(256) || isActionPressed(32))
                        if(!textBox.isLastPage(textCursor))
                        {
                            if(textBox.isNewPageBreak(textCursor + 1))
                                speakerSide = ++speakerSide % 2;
                            textCursor++;
                        } else
                        {
                            subState = 2;
                            playerA.setState((byte)2);
                        }
                    break;

                case 2:
                    if(playerA.x >= 100)
                    {
                        subState = 3;
                        playerA.setState((byte)11);
                    } else
                    {
                        playerA.move(playerA.getParam((byte)2), 0);
                    }
                    break;

                case 3:
                    if(playerA.isLastFrame())
                    {
                        subState = 4;
                        playerA.setState((byte)1);
                    } else
                    if(playerA.frameIndex == 4)
                        playerB.hidden = true;
                    break;

                case 4:
                    if(playerC.x >= 30)
                    {
                        subState = 5;
                        playerC.setState((byte)1);
                        subTimer = 10;
                    } else
                    {
                        playerC.move(playerC.getParam((byte)2), 0);
                    }
                    break;

                // Fire prompt. subTimer starts at 10 and the test sees 10 down to -1, so fire must
                // come within the first 11 frames. Fire leads to step 6, and a timeout to step 7,
                // where the player loses health.
                case 5:
                    int k = 0xffffff;
                    // The prompt text turns to the second colour on the frame fire is pressed.
                    if(subTimer-- < 0)
                    {
                        subState = 7;
                        playerC.setState((byte)9);
                    } else
                    if(isActionPressed(32))
                    {
                        k = 0xff0000;
                        subState = 6;
                        playerC.setState((byte)9);
                    }
                    if(frameCount % 2L == 0L)
                    {
                        graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
                        graphics.setColor(k);
                        graphics.drawString("press \"fire\" !", screenWidthConst >> 1, 10, 17);
                    }
                    break;

                // playerC dashes 10 px per frame. Once within 20 px of playerA, the screen flashes
                // white and playerC jumps to fieldWidth - 20, which ends the dash in the same
                // call.
                case 6:
                    if(playerC.x > playerA.x - 20)
                    {
                        fillScreen(0xffffff);
                        playerC.x = fieldWidth - 20;
                    }
                    if(playerC.x >= fieldWidth - 20)
                    {
                        subState = 9;
                        playerC.changeState((byte)1, (byte)0);
                        showMessage(5, 1, "114", menuRight - 12, menuBottom - 6);
                        speakerSide = 1;
                    } else
                    {
                        playerC.move(10, 0);
                    }
                    break;

                // Same dash as step 6, but it ends on an exact match with fieldWidth - 20. playerA
                // then plays an animation, and health drains toward the target set below.
                case 7:
                    if(playerC.x > playerA.x - 20)
                    {
                        fillScreen(0xffffff);
                        playerC.x = fieldWidth - 20;
                    }
                    if(playerC.x == fieldWidth - 20)
                    {
                        subState = 8;
                        playerC.changeState((byte)1, (byte)0);
                        playerA.play(6, 2, (byte)3);
                        showMessage(5, 1, "114", menuRight - 12, menuBottom - 6);
                        speakerSide = 1;
                        // Target health is current health less half the maximum, at least 1. With
                        // a maximum of 1000 and health 700 the target is 200, reached after 50
                        // frames of the drain in step 8.
                        subTimer = playerHp - Enemy.dataAt(0, 0) / 2;
                        if(subTimer < 1)
                            subTimer = 1;
                    } else
                    {
                        playerC.move(10, 0);
                    }
                    break;

                // Drains 10 health per frame, redrawing the HUD so the bar visibly shrinks, and
                // stops exactly on subTimer.
                case 8:
                    if(playerHp - 10 <= subTimer)
                    {
                        playerHp = subTimer;
                        subState = 9;
                        drawHud();
                    } else
                    {
                        playerHp -= 10;
                        drawHud();
                    }
                    break;

                case 9:
                    if(speakerSide == 0)
                    {
                        drawDialogueBar(0);
                        drawMessage(45, screenHeightConst - textHeight, 1, i1);
                    } else
                    {
                        drawDialogueBar(1);
                        drawMessage(6, screenHeightConst - textHeight, 1, i1);
                    }
                    if(isActionPressed(256) || isActionPressed(32))
                        if(!textBox.isLastPage(textCursor))
                        {
                            if(textBox.isNewPageBreak(textCursor + 1))
                                speakerSide = ++speakerSide % 2;
                            textCursor++;
                        } else
                        {
                            stageDone = 1;
                        }
                    break;
                }
                break;

            // Scene 5: after the dialogue, playerC walks to fieldWidth - 20 and turns, and a
            // second text (115) runs; its last page loads scene 6 directly, with no stage in
            // between.
            case 5:
                switch(subState)
                {
                case 0:
                    if(speakerSide == 0)
                    {
                        drawDialogueBar(0);
                        drawMessage(45, screenHeightConst - textHeight, 1, i1);
                    } else
                    {
                        drawDialogueBar(1);
                        drawMessage(6, screenHeightConst - textHeight, 1, i1);
                    }
                    if(isActionPressed(256) || isActionPressed(32))
                        if(!textBox.isLastPage(textCursor))
                        {
                            if(textBox.isNewPageBreak(textCursor + 1))
                                speakerSide = ++speakerSide % 2;
                            textCursor++;
                        } else
                        {
                            subState = 1;
                            playerC.changeState((byte)2, (byte)1);
                        }
                    break;

                case 1:
                    if(playerC.x >= fieldWidth - 20)
                    {
                        subState = 2;
                        playerC.changeState((byte)1, (byte)1);
                        showMessage(5, 1, "115", menuRight - 12, menuBottom - 6);
                        speakerSide = 1;
                    } else
                    {
                        playerC.move(playerC.getParam((byte)2), 0);
                    }
                    break;

                case 2:
                    if(speakerSide == 0)
                    {
                        drawDialogueBar(0);
                        drawMessage(45, screenHeightConst - textHeight, 1, i1);
                    } else
                    {
                        drawDialogueBar(1);
                        drawMessage(6, screenHeightConst - textHeight, 1, i1);
                    }
                    if(isActionPressed(256) || isActionPressed(32))
                        if(!textBox.isLastPage(textCursor))
                        {
                            if(textBox.isNewPageBreak(textCursor + 1))
                                speakerSide = ++speakerSide % 2;
                            textCursor++;
                        } else
                        {
                            resetStage();
                            onStateEnter((byte)7);
                            sceneMode = 6;
                            state = 6;
                            return;
                        }
                    break;
                }
                break;

            // Scene 7: after the dialogue, playerC blinks for 16 frames and is hidden, then text
            // 117 runs; its last page loads scene 8.
            case 7:
                switch(subState)
                {
                case 0:
                    if(speakerSide == 0)
                    {
                        drawDialogueBar(0);
                        drawMessage(45, screenHeightConst - textHeight, 1, i1);
                    } else
                    {
                        drawDialogueBar(1);
                        drawMessage(6, screenHeightConst - textHeight, 1, i1);
                    }
                    if(isActionPressed(256) || isActionPressed(32))
                        if(!textBox.isLastPage(textCursor))
                        {
                            if(textBox.isNewPageBreak(textCursor + 1))
                                speakerSide = ++speakerSide % 2;
                            textCursor++;
                        } else
                        {
                            subState = 1;
                            subTimer = 15;
                            playerC.blinking = true;
                        }
                    break;

                case 1:
                    // subTimer 15 counted down to 0 gives 16 blinking frames before playerC is
                    // hidden.
                    if(subTimer-- <= 0)
                    {
                        playerC.hidden = true;
                        showMessage(5, 1, "117", menuRight - 12, menuBottom - 6);
                        speakerSide = 0;
                        subState = 2;
                    }
                    break;

                case 2:
                    if(speakerSide == 0)
                    {
                        drawDialogueBar(0);
                        drawMessage(45, screenHeightConst - textHeight, 1, i1);
                    } else
                    {
                        drawDialogueBar(1);
                        drawMessage(6, screenHeightConst - textHeight, 1, i1);
                    }
                    if(isActionPressed(256) || isActionPressed(32))
                        if(!textBox.isLastPage(textCursor))
                        {
                            if(textBox.isNewPageBreak(textCursor + 1))
                                speakerSide = ++speakerSide % 2;
                            textCursor++;
                        } else
                        {
                            resetStage();
                            onStateEnter((byte)7);
                            sceneMode = 8;
                            state = 6;
                            return;
                        }
                    break;
                }
                break;

            // Scene 11: after its dialogue, playerB blinks for 16 frames and the ending (16)
            // starts.
            case 11:
                switch(subState)
                {
                case 0:
                    if(speakerSide == 0)
                    {
                        drawDialogueBar(0);
                        drawMessage(45, screenHeightConst - textHeight, 1, i1);
                    } else
                    {
                        drawDialogueBar(2);
                        drawMessage(6, screenHeightConst - textHeight, 1, i1);
                    }
                    if(isActionPressed(256) || isActionPressed(32))
                        if(!textBox.isLastPage(textCursor))
                        {
                            if(textBox.isNewPageBreak(textCursor + 1))
                                speakerSide = ++speakerSide % 2;
                            textCursor++;
                        } else
                        {
                            subState = 1;
                            subTimer = 15;
                            playerB.blinking = true;
                        }
                    break;

                case 1:
                    if(subTimer-- <= 0)
                        gameOver = 1;
                    break;
                }
                break;
            }
            // The first time, this follows cutscene 1 with stageIndex still 0 from the main menu,
            // so it loads stage 1.
            if(stageDone != 0)
            {
                resetStage();
                onStateEnter((byte)7);
                stageIndex++;
                state = 3;
            }
            // The right soft key (8192) skips. Scene 11 goes to the ending. Any scene but 4 loads
            // the next stage at once, so skipping scene 5 or 7 also skips scene 6 or 8. In scene
            // 4, a skip before step 4 jumps past the attack, steps 4 to 7 ignore it, and from step
            // 8 on it loads the stage.
            if(isActionPressed(8192))
                if(sceneMode == 11)
                {
                    gameOver = 1;
                } else
                if(sceneMode != 4)
                {
                    resetStage();
                    onStateEnter((byte)7);
                    stageIndex++;
                    state = 3;
                } else
                if(subState < 4)
                {
                    playerA.x = 100;
                    playerA.setState((byte)1);
                    playerB.hidden = true;
                    subState = 4;
                } else
                if(subState > 7)
                {
                    resetStage();
                    onStateEnter((byte)7);
                    stageIndex++;
                    state = 3;
                }
            // The ending starts from a reset, and onStateEnter(16) lays out its text.
            if(gameOver != 0)
            {
                resetStage();
                onStateEnter((byte)16);
                state = 16;
            }
        }
    }

    /**
     * Mode 0 opens the bars 4 px per frame (0, 4, ... 32, then 33), so they are open on the ninth
     * call. Mode 1 shrinks them 33, 29, ... 1, then returns before drawing. Both bars are drawn at
     * the current height.
     */
    private void animateLetterbox(byte mode)
    {
        switch(mode)
        {
        case 0:
            if(letterboxHeight + 4 < 33)
                letterboxHeight += 4;
            else
                letterboxHeight = 33;
            break;

        case 1:
            if(letterboxHeight - 4 > 0)
                letterboxHeight -= 4;
            else
                return;
            break;
        }
        graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidthConst, letterboxHeight);
        graphics.fillRect(0, screenHeightConst - letterboxHeight, screenWidthConst, letterboxHeight);
    }

    private void setLetterbox(byte mode)
    {
        switch(mode)
        {
        case 0:
            letterboxHeight = 0;
            break;

        case 1:
            letterboxHeight = 33;
            break;
        }
    }

    /**
     * The cutscene waits for this before any dialogue; animateLetterbox mode 0 grows the bars to
     * 33, and setLetterbox(1) sets 33 directly.
     */
    public final boolean isLetterboxOpen()
    {
        return letterboxHeight == 33;
    }

    /**
     * Cutscene frame: white fill and map layers, then the three actors (each drawn, then
     * animated), the still boss images standing on y 150, and the letterbox last, so the bars
     * cover everything.
     */
    private void drawBackgroundAndSprites()
    {
        fillScreen(0xffffff);
        drawBackground();
        if(playerA != null)
        {
            playerA.draw(graphics);
            playerA.animate();
        }
        if(playerB != null)
        {
            playerB.draw(graphics);
            playerB.animate();
        }
        if(playerC != null)
        {
            playerC.draw(graphics);
            playerC.animate();
        }
        if(bossImage1 != null)
            GameUtil.drawImageAt(graphics, bossImage1, 110, 150 - bossImage1.getHeight());
        if(bossImage2 != null)
            GameUtil.drawImageAt(graphics, bossImage2, 125, 150 - bossImage2.getHeight());
        animateLetterbox((byte)0);
    }

    /**
     * The bottom bar is built from a left cap, repeated middle pieces and a right cap. speaker picks
     * the speaker image: 0 on the left, 1 to 3 on the right, any other value none.
     */
    private void drawDialogueBar(int speaker)
    {
        int k = screenHeightConst - hudFrames[6][3];
        GameUtil.drawImageRect(graphics, hudSheet, 0, k, hudFrames[6]);
        // Middle pieces repeat while the next one would start left of the right cap; the right cap
        // is drawn last, over any overlap.
        for(int l = 0; hudFrames[6][2] + l * hudFrames[8][2] < screenWidthConst - hudFrames[7][2]; l++)
            GameUtil.drawImageRect(graphics, hudSheet, hudFrames[6][2] + l * hudFrames[8][2], k, hudFrames[8]);

        GameUtil.drawImageRect(graphics, hudSheet, screenWidthConst - hudFrames[7][2], k, hudFrames[7]);
        int i1 = screenWidthConst - 42;
        k += 4;
        switch(speaker)
        {
        default:
            break;

        case 0:
            GameUtil.drawImageAt(graphics, menuItemImage1, 10, k);
            break;

        case 1:
            GameUtil.drawImageAt(graphics, menuItemImage2, i1, k);
            break;

        case 2:
            GameUtil.drawImageAt(graphics, menuItemImage3, i1, k);
            break;

        case 3:
            GameUtil.drawImageAt(graphics, menuItemImage4, i1, k);
            break;
        }
    }

    /**
     * Bounces flash, draws the centred background and a prompt hidden every fifth frame, and goes
     * to the main menu on any new key.
     */
    public final void updateTitle()
    {
        flash += flashStep;
        if(flash > 255)
        {
            flash = 255;
            flashStep = -flashStep;
        } else
        if(flash < 0)
        {
            flash = 0;
            flashStep = -flashStep;
        }
        fillScreen(0);
        graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
        graphics.drawImage(uiBackground, screenWidthConst >> 1, screenHeightConst >> 1, 3);
        if(frameCount % 5L != 0L)
        {
            graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(16579836);
            graphics.drawString("press any key to start", screenWidthConst >> 1, screenHeightConst - 30, 65);
        }
        // anyKeyPressed counts only keys newly down this frame, so a key held over from the
        // previous screen does not skip the title.
        if(anyKeyPressed())
            state = 9;
    }

    /**
     * Shows one main-menu item at a time with an arrow on each side. Each id n has two frames in
     * menuFrames, 2n and 2n + 1, and the chosen item switches between them while it blinks.
     */
    public final void updateMainMenu()
    {
        GameUtil.drawImageAt(graphics, uiBackground, 0, 0);
        int x = screenWidthConst - menuFrames[(menuSelection << 1) + 1][2] >> 1;
        int y = screenHeightConst - 45;
        // After fire, blinkTimer 8 gives nine blinking frames. The tenth call moves to phase 2,
        // which acts in the same call.
        if(menuPhase == 1)
        {
            if(blinkTimer-- < 0)
            {
                menuPhase = 2;
            } else
            {
                if(frameCount % 2L == 0L)
                    arrowBlink = !arrowBlink;
                if(arrowBlink)
                    GameUtil.drawImageRect(graphics, titleSheet, x, y, menuFrames[menuSelection << 1]);
                else
                    GameUtil.drawImageRect(graphics, titleSheet, x, y, menuFrames[(menuSelection << 1) + 1]);
            }
        } else
        {
            GameUtil.drawImageRect(graphics, titleSheet, x, y, menuFrames[menuSelection << 1]);
        }
        int arrowY = y + (menuFrames[0][3] >> 1);
        short itemWidth = menuFrames[0][2];
        graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int leftX = (screenWidthConst - itemWidth >> 1) - 15 - 10;
        // The && chain decrements blinkTimer only while that arrow's hint is set, so only the
        // nudged arrow uses up its 5 frames.
        if(leftHint && blinkTimer-- > 0 && menuPhase == 0)
        {
            if(frameCount % 2L == 0L)
                arrowBlink = !arrowBlink;
        } else
        {
            arrowBlink = false;
        }
        if(arrowBlink)
            leftX -= 2;
        directGraphics.fillTriangle(leftX, arrowY, leftX + 5, arrowY - 5, leftX + 5, arrowY + 5, -244411);
        int rightX = (screenWidthConst - itemWidth >> 1) + itemWidth + 15 + 10;
        if(rightHint && blinkTimer-- > 0 && menuPhase == 0)
        {
            if(frameCount % 2L == 0L)
                arrowBlink = !arrowBlink;
        } else
        {
            arrowBlink = false;
        }
        if(arrowBlink)
            rightX += 2;
        directGraphics.fillTriangle(rightX, arrowY, rightX - 5, arrowY - 5, rightX - 5, arrowY + 5, -244411);
        // Left and right wrap through the eight ids. Fire or the left soft key starts the blink of
        // phase 1.
        if(menuPhase == 0)
            if(isActionPressed(16))
            {
                menuSelection = menuSelection == 0 ? menuIds.length - 1 : menuSelection - 1;
                leftHint = true;
                rightHint = false;
                blinkTimer = 5;
            } else
            if(isActionPressed(64))
            {
                menuSelection = menuSelection == menuIds.length - 1 ? 0 : menuSelection + 1;
                rightHint = true;
                leftHint = false;
                blinkTimer = 5;
            } else
            if(isActionPressed(32) || isActionPressed(4096))
            {
                menuPhase = 1;
                blinkTimer = 8;
            }
        if(menuPhase == 2)
        {
            menuPhase = 0;
            switch(menuIds[menuSelection])
            {
            case 0:
                // New story: stageIndex 0 and fresh stats before the start text; stage 1 loads
                // after scene 1.
                stageIndex = 0;
                onStateEnter((byte)4);
                state = 4;
                playerHp = Enemy.dataAt(0, 0);
                gauge = 100;
                energy = 0;
                lives = 0;
                extraLives = 3;
                score = 0;
                return;

            case 1:
                loadHighScores();
                state = 13;
                // Portrait slots: the top centre at y 40, and two lower slots 37 px to each side
                // and 63 px further down. Each portrait starts at rest, with its target equal to
                // its position.
                charPositions = new int[3][4];
                charSelection = 0;
                charPositions[0][0] = screenWidthConst >> 1;
                charPositions[0][1] = 40;
                charPositions[1][0] = charPositions[0][0] - 37;
                charPositions[1][1] = charPositions[0][1] + 63;
                charPositions[2][0] = charPositions[0][0] + 37;
                charPositions[2][1] = charPositions[0][1] + 63;
                for(int i = 0; i < charPositions.length; i++)
                {
                    charPositions[i][2] = charPositions[i][0];
                    charPositions[i][3] = charPositions[i][1];
                }

                return;

            // unlockedCount is read each time this screen opens, so stages saved since launch
            // become selectable.
            case 2:
                state = 18;
                stageSelection = 0;
                pageSelection = 0;
                unlockedCount = getSaveCount();
                return;

            case 3:
                // The music is stopped while HighScoreCanvas is shown and restarted with the same
                // track.
                stopMusic();
                openHighScoreTable();
                playMusic(currentMusic);
                return;

            case 4:
                state = 11;
                showMessage(0, 1, null, screenWidthConst - 40, screenHeightConst - 60);
                return;

            case 5:
                state = 12;
                return;

            case 6:
                state = 22;
                showMessage(1, 1, null, screenWidthConst - 40, screenHeightConst - 60);
                return;

            // With running cleared, run leaves its loop and calls notifyDestroyed.
            case 7:
                stopMusic();
                running = false;
                break;
            }
        }
    }

    /**
     * clearKeys runs first so the press that opened the table is not seen again when this canvas
     * returns.
     */
    public final void openHighScoreTable()
    {
        clearKeys();
        HighScoreCanvas screen = new HighScoreCanvas(Display.getDisplay(midlet), this);
        screen.openScreen(pendingValue);
        skipHide = true;
    }

    /**
     * Like openHighScoreTable, but it also passes score. It is called after a stage-play game over
     * and at the end of the ending.
     */
    public final void openScoreScreen()
    {
        clearKeys();
        HighScoreCanvas screen = new HighScoreCanvas(Display.getDisplay(midlet), this);
        screen.openWithScore(pendingValue, score);
        skipHide = true;
    }

    /**
     * Draws the three pause rows over the centred background, then takes one input per frame. Up
     * (4) and down (256) wrap the selection, left or right on the sound row toggles it, the right
     * soft key resumes, and fire or the left soft key act on the selected row.
     */
    public final void updatePauseMenu()
    {
        GameUtil.drawImageAt(graphics, uiBackground, screenWidthConst - uiBackground.getWidth() >> 1, screenHeightConst - uiBackground.getHeight() >> 1);
        // The first row's y is the centre less half a row, a 4 px gap and one more row, so the
        // middle row sits centred; rows then step by row height + 4.
        int y = (screenHeightConst >> 1) - (fontFrames[0][3] >> 1) - 4 - fontFrames[0][3];
        for(int i = 0; i < titleIds.length; i++)
        {
            switch(titleIds[i])
            {
            case 10:
                int x = screenWidthConst - fontFrames[0][2] >> 1;
                GameUtil.drawImageRect(graphics, fontSheet, x - 15, y - 3, fontFrames[menuSelection == i ? 7 : 1]);
                break;

            case 11:
                int leftX = (screenWidthConst >> 1) - 3;
                int rightX = (screenWidthConst >> 1) + 11;
                if(menuSelection == i)
                {
                    GameUtil.drawImageRect(graphics, fontSheet, leftX - fontFrames[0][2], y, fontFrames[8]);
                    if(soundOn)
                        GameUtil.drawImageRect(graphics, fontSheet, rightX, y, fontFrames[9]);
                    else
                        GameUtil.drawImageRect(graphics, fontSheet, rightX, y, fontFrames[10]);
                } else
                {
                    GameUtil.drawImageRect(graphics, fontSheet, leftX - fontFrames[0][2], y, fontFrames[2]);
                    if(soundOn)
                        GameUtil.drawImageRect(graphics, fontSheet, rightX, y, fontFrames[3]);
                    else
                        GameUtil.drawImageRect(graphics, fontSheet, rightX, y, fontFrames[4]);
                }
                break;

            case 12:
                int textLeft = screenWidthConst - textFrames[0][2] >> 1;
                GameUtil.drawImageRect(graphics, textSheet, textLeft, y, textFrames[menuSelection == i ? 0 : 1]);
                break;
            }
            y += 4 + fontFrames[0][3];
        }

        if(isActionPressed(4))
        {
            menuSelection = menuSelection == 0 ? titleIds.length - 1 : menuSelection - 1;
            return;
        }
        if(isActionPressed(256))
        {
            menuSelection = menuSelection == titleIds.length - 1 ? 0 : menuSelection + 1;
            return;
        }
        if((isActionPressed(16) || isActionPressed(64)) && titleIds[menuSelection] == 11)
        {
            soundOn = !soundOn;
            updateMusicForState();
            return;
        }
        if(!isActionPressed(32) && !isActionPressed(4096))
        {
            if(isActionPressed(8192))
                state = prevState;
            return;
        }
        switch(titleIds[menuSelection])
        {
        case 10:
            state = prevState;
            return;

        case 11:
            soundOn = !soundOn;
            updateMusicForState();
            return;

        // Quitting mode 15 stores its count first. Quitting stage play keeps only what saveSlot
        // wrote when the stage loaded. State 20 then reloads the menu.
        case 12:
            if(prevState == 15)
            {
                recordHighScore(charSelection, bonusCounter);
                saveHighScores();
            }
            resetStage();
            onStateEnter((byte)7);
            state = 20;
            break;
        }
    }

    /**
     * Left, right, fire or the left soft key toggle sound and apply it through
     * updateMusicForState; the right soft key returns to the main menu.
     */
    public final void updateSoundMenu()
    {
        drawMenuFrame();
        GameUtil.drawImageRect(graphics, titleSheet, screenWidthConst - menuFrames[10][2] >> 1, 3, menuFrames[10]);
        int y = screenHeightConst - fontFrames[0][3] >> 1;
        int leftX = (screenWidthConst >> 1) - 3;
        int rightX = (screenWidthConst >> 1) + 9;
        GameUtil.drawImageRect(graphics, fontSheet, leftX - fontFrames[0][2], y, fontFrames[8]);
        if(soundOn)
            GameUtil.drawImageRect(graphics, fontSheet, rightX, y, fontFrames[9]);
        else
            GameUtil.drawImageRect(graphics, fontSheet, rightX, y, fontFrames[10]);
        if(isActionPressed(8192))
        {
            state = 9;
            return;
        }
        if(isActionPressed(16) || isActionPressed(64) || isActionPressed(4096) || isActionPressed(32))
        {
            soundOn = !soundOn;
            updateMusicForState();
        }
    }

    /**
     * Shows the text from main-menu entry 6 under heading frame 12; handleTextInput turns pages
     * and the right soft key returns.
     */
    public final void updateAboutScreen()
    {
        drawMenuFrame();
        GameUtil.drawImageRect(graphics, titleSheet, screenWidthConst - menuFrames[12][2] >> 1, 3, menuFrames[12]);
        drawMessage(screenWidthConst - textWidth >> 1, 35, 3, 0xffffff);
        handleTextInput();
        if(isActionPressed(8192))
            state = 9;
    }

    /**
     * Same as updateAboutScreen, but with main-menu entry 4's text and heading frame 8.
     */
    public final void updateHelpScreen()
    {
        drawMenuFrame();
        GameUtil.drawImageRect(graphics, titleSheet, screenWidthConst - menuFrames[8][2] >> 1, 3, menuFrames[8]);
        drawMessage(screenWidthConst - textWidth >> 1, 35, 3, 0xffffff);
        handleTextInput();
        if(isActionPressed(8192))
            state = 9;
    }

    /**
     * Draws the menu background and the two soft-key labels in the bottom corners. The left label
     * comes from textSheet on the two text screens (11 and 22) and from the font sheet elsewhere.
     */
    private void drawMenuFrame()
    {
        GameUtil.drawImageAt(graphics, menuSheet, 0, 0);
        if(state != 11 && state != 22)
            GameUtil.drawImageRect(graphics, fontSheet, 0, screenHeightConst - fontFrames[11][3] - 2, fontFrames[11]);
        else
            GameUtil.drawImageRect(graphics, textSheet, 0, screenHeightConst - textFrames[2][3] - 2, textFrames[2]);
        GameUtil.drawImageRect(graphics, fontSheet, screenWidthConst - fontFrames[6][2], screenHeightConst - fontFrames[6][3] - 2, fontFrames[6]);
    }

    /**
     * Lists one page of four stage names, unlocked ones in the first colour, with side arrows on
     * the selected row and a page arrow toward the other page.
     */
    public final void updateStageSelect()
    {
        drawMenuFrame();
        GameUtil.drawImageRect(graphics, titleBackground, screenWidthConst - titleFrames[1][2] >> 1, 3, titleFrames[1]);
        int perPage = stageNames.length / 2;
        Font defaultFont = Font.getDefaultFont();
        int height = defaultFont.getHeight();
        int top = screenHeightConst - (perPage * height + (perPage - 1) * 5) >> 1;
        graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
        int y = top;
        for(int i = 0; i < perPage; i++)
        {
            int index = i + pageSelection * perPage;
            int x = screenWidthConst - defaultFont.stringWidth(stageNames[index]) >> 1;
            if(index < unlockedCount)
                graphics.setColor(16532805);
            else
                graphics.setColor(8922405);
            graphics.drawString(stageNames[index], x, y, 20);
            y += height + 5;
        }

        // The arrow's y is the selected row on this page, centred on the text height. The side
        // arrows sit outside the widest name, so they don't move between rows.
        int arrowY = top + (stageSelection - pageSelection * perPage) * (height + 5) + (height >> 1);
        int maxWidth = 0;
        for(int i = 0; i < stageNames.length; i++)
        {
            int stringWidth;
            if((stringWidth = defaultFont.stringWidth(stageNames[i])) > maxWidth)
                maxWidth = stringWidth;
        }

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int leftX = (screenWidthConst - maxWidth >> 1) - 3 - 10;
        directGraphics.fillTriangle(leftX, arrowY, leftX + 5, arrowY - 5, leftX + 5, arrowY + 5, -244411);
        int rightX = (screenWidthConst - maxWidth >> 1) + maxWidth + 3 + 10;
        directGraphics.fillTriangle(rightX, arrowY, rightX - 5, arrowY - 5, rightX - 5, arrowY + 5, -244411);
        if(frameCount % 4L == 0L)
            blinkOn = !blinkOn;
        if(pageSelection == 0)
        {
            int centerX = screenWidthConst >> 1;
            int tipY;
            if(blinkOn)
                tipY = y - 5 + 3 + 10 + 3;
            else
                tipY = y - 5 + 3 + 10;
            directGraphics.fillTriangle(centerX, tipY, centerX - 5, tipY - 5, centerX + 5, tipY - 5, -244411);
        } else
        if(pageSelection == 1)
        {
            int centerX = screenWidthConst >> 1;
            int tipY;
            if(blinkOn)
                tipY = top - 3 - 10 - 3;
            else
                tipY = top - 3 - 10;
            directGraphics.fillTriangle(centerX, tipY, centerX - 5, tipY + 5, centerX + 5, tipY + 5, -244411);
        }
        // Down turns to page 1 when the index reaches 4, and up from 4 to 3 turns back to page 0.
        // The index stays within 0 to 7.
        if(isActionPressed(256))
        {
            if(++stageSelection > stageNames.length - 1)
                stageSelection = stageNames.length - 1;
            if(stageSelection % perPage == 0 && stageSelection != stageNames.length - 1)
                pageSelection++;
        }
        if(isActionPressed(4))
        {
            if(--stageSelection < 0)
                stageSelection = 0;
            if((stageSelection + 1) % perPage == 0 && stageSelection != 0)
                pageSelection--;
        }
        if(isActionPressed(8192))
            state = 9;
        int chosen;
        // chosen is the stage number and must be within unlockedCount: with two records, only
        // Hell-1 and Hell-2 start. loadSlot restores the stats saved when that stage last loaded.
        if((isActionPressed(32) || isActionPressed(4096)) && (chosen = stageSelection + 1) <= unlockedCount)
        {
            resetStage();
            stageIndex = chosen;
            loadSlot(chosen);
            onStateEnter((byte)7);
            state = 3;
        }
    }

    /**
     * Portraits glide toward their slots on every frame. Input is taken only once all three have
     * arrived, apart from the right soft key, which always returns.
     */
    public final void updateCharacterSelect()
    {
        drawMenuFrame();
        GameUtil.drawImageRect(graphics, titleBackground, screenWidthConst - titleFrames[0][2] >> 1, 3, titleFrames[0]);
        GameUtil.drawImageAt(graphics, menuItemImage1, charPositions[0][0] - (menuItemImage1.getWidth() >> 1), charPositions[0][1]);
        GameUtil.drawImageAt(graphics, menuItemImage2, charPositions[1][0] - (menuItemImage2.getWidth() >> 1), charPositions[1][1]);
        GameUtil.drawImageAt(graphics, menuItemImage3, charPositions[2][0] - (menuItemImage3.getWidth() >> 1), charPositions[2][1]);
        boolean arrived = true;
        for(int i = 0; i < charPositions.length; i++)
            if(!moveToward(charPositions[i]))
                arrived = false;

        if(arrived)
        {
            int y = screenHeightConst - 30;
            graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(0xffffff);
            graphics.drawString((new StringBuffer("MaxSocre : ")).append(Integer.toString(highScores[charSelection])).toString(), screenWidthConst >> 1, y, 65);
            graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(0xffffff);
            graphics.drawRect(charPositions[charSelection][0] - (menuItemImage1.getWidth() >> 1), charPositions[charSelection][1], menuItemImage1.getWidth(), menuItemImage1.getHeight());
            graphics.setColor(16532805);
            graphics.drawRect(charPositions[charSelection][0] - (menuItemImage1.getWidth() >> 1) - 1, charPositions[charSelection][1] - 1, menuItemImage1.getWidth() + 2, menuItemImage1.getHeight() + 2);
            int savedX = 0;
            int savedY = 0;
            // rotate the target positions of the three portraits
            if(isActionPressed(16))
            {
                // Each slot takes the next slot's target and the last takes the saved first one,
                // so every portrait moves one place. The portrait heading for the top slot is the
                // new selection.
                for(int i = 0; i < charPositions.length; i++)
                {
                    int next = i == charPositions.length - 1 ? 0 : i + 1;
                    if(i == 0)
                    {
                        savedX = charPositions[i][2];
                        savedY = charPositions[i][3];
                        charPositions[i][2] = charPositions[next][2];
                        charPositions[i][3] = charPositions[next][3];
                    } else
                    if(i == charPositions.length - 1)
                    {
                        charPositions[i][2] = savedX;
                        charPositions[i][3] = savedY;
                    } else
                    {
                        charPositions[i][2] = charPositions[next][2];
                        charPositions[i][3] = charPositions[next][3];
                    }
                }

                charSelection = charSelection == 0 ? charPositions.length - 1 : charSelection - 1;
            } else
            if(isActionPressed(64))
            {
                // Mirror of the loop above: targets shift the other way and charSelection goes up,
                // wrapping from 2 to 0.
                for(int i = charPositions.length - 1; i >= 0; i--)
                {
                    int previous = i == 0 ? charPositions.length - 1 : i - 1;
                    if(i == charPositions.length - 1)
                    {
                        savedX = charPositions[i][2];
                        savedY = charPositions[i][3];
                        charPositions[i][2] = charPositions[previous][2];
                        charPositions[i][3] = charPositions[previous][3];
                    } else
                    if(i == 0)
                    {
                        charPositions[i][2] = savedX;
                        charPositions[i][3] = savedY;
                    } else
                    {
                        charPositions[i][2] = charPositions[previous][2];
                        charPositions[i][3] = charPositions[previous][3];
                    }
                }

                charSelection = charSelection == charPositions.length - 1 ? 0 : charSelection + 1;
            } else
            if(isActionPressed(32) || isActionPressed(4096))
            {
                bonusCounter = 0;
                resetStage();
                onStateEnter((byte)7);
                state = 14;
            }
        }
        if(isActionPressed(8192))
            state = 9;
    }

    /**
     * position is {x, y, targetX, targetY}. Each call moves up to 25 px along the line to the
     * target, using the two 10-bit fixed-point ratios from GameUtil.calcRatio; a ratio of 512 gives 25
     * * 512 >> 10 = 12 px. A non-zero step under one pixel is raised to 1 so shallow angles still
     * converge. An overshoot is clamped to the target one axis per call. Returns true once both
     * coordinates match.
     */
    private boolean moveToward(int[] position)
    {
        int sine = GameUtil.calcRatio(position[0], position[1], position[2], position[3], 1);
        int cosine = GameUtil.calcRatio(position[0], position[1], position[2], position[3], 2);
        byte direction = GameUtil.directionCode(position[0], position[1], position[2], position[3]);
        int scaledX = 25 * cosine;
        int scaledY = 25 * sine;
        int stepX;
        if(scaledX != 0 && scaledX < 1024)
            stepX = 1;
        else
            stepX = scaledX >> 10;
        int stepY;
        if(scaledY != 0 && scaledY < 1024)
            stepY = 1;
        else
            stepY = scaledY >> 10;
        // The direction code sets the signs: 20 moves x+ y-, 21 x- y-, 22 x- y+ and 23 x+ y+; any
        // other code moves nothing.
        switch(direction)
        {
        case 20:
            position[0] += stepX;
            position[1] -= stepY;
            if(position[0] > position[2])
            {
                position[0] = position[2];
                break;
            }
            if(position[1] < position[3])
                position[1] = position[3];
            break;

        case 21:
            position[0] -= stepX;
            position[1] -= stepY;
            if(position[0] < position[2])
            {
                position[0] = position[2];
                break;
            }
            if(position[1] < position[3])
                position[1] = position[3];
            break;

        case 22:
            position[0] -= stepX;
            position[1] += stepY;
            if(position[0] < position[2])
            {
                position[0] = position[2];
                break;
            }
            if(position[1] > position[3])
                position[1] = position[3];
            break;

        case 23:
            position[0] += stepX;
            position[1] += stepY;
            if(position[0] > position[2])
            {
                position[0] = position[2];
                break;
            }
            if(position[1] > position[3])
                position[1] = position[3];
            break;
        }
        return position[0] == position[2] && position[1] == position[3];
    }

    /**
     * Every 122 frames (respawnTimer 120 counted down past -1) two random enemies are added,
     * before the exit check and the battle frame.
     */
    public final void updateSurvival()
    {
        if(respawnTimer-- < 0)
        {
            respawnTimer = 120;
            spawnRandomEnemy();
            spawnRandomEnemy();
        }
        if(exitRequested)
        {
            prevState = state;
            recordHighScore(charSelection, bonusCounter);
            saveHighScores();
            resetStage();
            onStateEnter((byte)17);
            state = 17;
            phase = 0;
            return;
        }
        updateBattle();
    }

    private void updateBattle()
    {
        fillScreen(0xffffff);
        if(overlayActive)
            drawParticles(graphics);
        else
            drawBackground();
        // Actors in action 40 draw their lasers before the sorted sprites, so the beams lie under
        // every sprite.
        for(int i = 0; i < actors.size(); i++)
        {
            Enemy actor;
            if((actor = (Enemy)actors.elementAt(i)).action == 40)
                actor.drawLasers(graphics);
        }

        // drawList holds actors, then effects, then the player, so the sort below sees all of
        // them.
        drawList.removeAllElements();
        for(int i = 0; i < actors.size(); i++)
            drawList.addElement(actors.elementAt(i));

        for(int i = 0; i < effects.size(); i++)
            drawList.addElement(effects.elementAt(i));

        drawList.addElement(player);
        // order by y so lower sprites are drawn on top
        for(int i = 0; i < drawList.size(); i++)
        {
            for(int j = i + 1; j < drawList.size(); j++)
            {
                SpriteAnimator later = (SpriteAnimator)drawList.elementAt(j);
                SpriteAnimator earlier = (SpriteAnimator)drawList.elementAt(i);
                if(later.y < earlier.y)
                {
                    drawList.setElementAt(earlier, j);
                    drawList.setElementAt(later, i);
                }
            }

        }

        // Objects of kind 0 to 4 are Enemy and higher kinds are Shot; kinds 54 and 55 are held
        // back here.
        for(int i = 0; i < drawList.size(); i++)
        {
            SpriteAnimator sprite;
            if(!(sprite = (SpriteAnimator)drawList.elementAt(i)).hidden)
                if(sprite.kind <= 4)
                {
                    ((Enemy)sprite).draw(graphics);
                } else
                {
                    switch(sprite.kind)
                    {
                    case 54:
                    case 55:
                        break;

                    default:
                        ((Shot)sprite).draw(graphics);
                        break;
                    }
                }
        }

        // Kinds 54 and 55 are drawn after all sorted sprites, so they sit above them but still
        // under the foreground layer.
        for(int i = 0; i < effects.size(); i++)
        {
            Shot shot;
            switch((shot = (Shot)effects.elementAt(i)).kind)
            {
            case 54:
            case 55:
                shot.draw(graphics);
                break;
            }
        }

        drawForeground();
        // Removing a hidden actor pays its reward: one removal count in mode 15, otherwise 20000
        // points, plus 5 energy in both. i-- keeps the loop from skipping the actor that shifts
        // into the freed index.
        for(int i = 0; i < actors.size(); i++)
        {
            Enemy actor;
            if((actor = (Enemy)actors.elementAt(i)).hidden)
            {
                if(state == 15)
                    addKillBonus();
                else
                    score += 20000;
                addEnergy(5);
                actors.removeElementAt(i--);
            } else
            {
                actor.think();
                actor.animate();
            }
        }

        for(int i = 0; i < effects.size(); i++)
        {
            Shot shot;
            if((shot = (Shot)effects.elementAt(i)).hidden)
            {
                effects.removeElementAt(i);
            } else
            {
                shot.update();
                shot.animate();
            }
        }

        // Held directions are checked first and only one branch runs, so no attack starts while a
        // direction is held. Fire (32) gives attack 1, 5 or 8 for kinds 0, 3 and 4. Bit 2 gives
        // attack 2 for kind 0, and 6 or 9 at gauge 20 for the others. Bit 8 gives kind 0 attack 3
        // at gauge 20. Bit 1 gives 11, 7 or 10 at gauge 80.
        if(isActionHeld(16))
            player.walk((byte)0);
        else
        if(isActionHeld(64))
            player.walk((byte)1);
        else
        if(isActionHeld(4))
            player.walk((byte)2);
        else
        if(isActionHeld(256))
            player.walk((byte)3);
        else
        if(isActionPressed(32))
            switch(player.kind)
            {
            case 0:
                player.attack((byte)1);
                break;

            case 3:
                player.attack((byte)5);
                break;

            case 4:
                player.attack((byte)8);
                break;
            }
        else
        if(isActionPressed(2))
            switch(player.kind)
            {
            case 0:
                player.attack((byte)2);
                break;

            case 3:
                if(gauge >= 20)
                    player.attack((byte)6);
                break;

            case 4:
                if(gauge >= 20)
                    player.attack((byte)9);
                break;
            }
        else
        if(isActionPressed(8))
            switch(player.kind)
            {
            case 0:
                if(gauge >= 20)
                    player.attack((byte)3);
                break;
            }
        else
        if(isActionPressed(1))
            switch(player.kind)
            {
            case 0:
                if(gauge >= 80)
                    player.attack((byte)11);
                break;

            case 3:
                if(gauge >= 80)
                    player.attack((byte)7);
                break;

            case 4:
                if(gauge >= 80)
                    player.attack((byte)10);
                break;
            }
        else
        if(player.isWalking())
            player.setState((byte)1);
        // Releasing key code 51 adds attack 4 here, after pressing it may already have started
        // attack 3 through bit 8.
        if(pendingAction == 51)
        {
            pendingAction = -1;
            player.attack((byte)4);
        }
        player.update();
        player.animate();
        autoScroll();
        followPlayer();
        drawSideBars();
        // Stage play shows the combo and the score, and mode 15 shows its removal count.
        if(state == 1)
        {
            drawKillCounter(screenWidthConst - 55, 30);
            drawScore(screenWidthConst - 2, 2);
        } else
        if(state == 15)
        {
            drawBonusCounter(screenWidthConst - 70, 30);
        }
        // The left soft key opens the pause menu after this frame is drawn, remembering the play
        // state.
        if(isActionPressed(4096))
        {
            menuSelection = 0;
            prevState = state;
            state = 10;
        }
    }

    public final void updateGameOver()
    {
        int y = screenHeightConst - gameOverImage.getHeight() >> 1;
        switch(phase)
        {
        case 0:
            if(updateRowAnim())
            {
                phase = 1;
                introTimer = 7;
                return;
            }
            break;

        case 1:
            // Seven frames of the image shaking 3 px on even frames; the return keeps the later
            // phases from running.
            if(introTimer-- > 0)
            {
                if(frameCount % 2L == 0L)
                    y += 3;
                GameUtil.drawImageAt(graphics, gameOverImage, screenWidthConst - gameOverImage.getWidth() >> 1, y);
                return;
            }
            phase = 2;
            return;

        case 2:
            GameUtil.drawImageAt(graphics, gameOverImage, screenWidthConst - gameOverImage.getWidth() >> 1, y);
            if(!isActionPressed(32) && !isActionPressed(4096) && !isActionPressed(8192))
                break;
            // Only stage play opens the score screen; mode 15 saved its count when it ended.
            if(prevState == 1)
                openScoreScreen();
            resetStage();
            onStateEnter((byte)7);
            state = 21;
            break;
        }
    }

    /**
     * Ending: after a one-frame setup, two lines appear one after the other, then the ending text
     * shows until a key or its end leads to the score screen and the title.
     */
    public final void updateEnding()
    {
        fillScreen(0);
        int firstLineY = (screenHeightConst >> 1) - 5;
        int secondLineY = firstLineY + Font.getDefaultFont().getHeight() + 5;
        switch(phase)
        {
        case 0:
            introTimer = 10;
            phase = 1;
            return;

        case 1:
            graphics.setColor(0xffffff);
            graphics.drawString("what is......", screenWidthConst >> 1, firstLineY, 17);
            // introTimer 10 counted down to 0 keeps the first line alone for 11 frames; the next
            // phase shows both lines for 21.
            if(introTimer-- <= 0)
            {
                phase = 2;
                introTimer = 20;
                return;
            }
            break;

        case 2:
            graphics.setColor(0xffffff);
            graphics.drawString("what is......", screenWidthConst >> 1, firstLineY, 17);
            graphics.drawString("justice ?", screenWidthConst >> 1, secondLineY, 17);
            if(introTimer-- <= 0)
            {
                phase = 3;
                return;
            }
            break;

        case 3:
            drawMessage(screenWidthConst - textWidth >> 1, screenHeightConst - textHeight >> 1, 4, 0xffffff);
            if(!isActionPressed(32) && !isActionPressed(4096) && !isActionPressed(8192) && !textBox.atEnd())
                break;
            openScoreScreen();
            resetStage();
            onStateEnter((byte)7);
            state = 21;
            break;
        }
    }

    /**
     * Bonus tally: a black band opens, then the time bonus digits settle from random glyphs. Fire
     * or a soft key adds the bonus to the score and moves to the next cutscene.
     */
    public final void updateBonus()
    {
        switch(phase)
        {
        case 0:
            graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(0);
            graphics.fillRect(0, (screenHeightConst >> 1) - bonusBarHeight, screenWidthConst, bonusBarHeight << 1);
            bonusBarHeight += 5;
            // The band grows 5 px per side per frame and is full after six frames.
            if(bonusBarHeight >= 30)
            {
                phase = 1;
                String s = Long.toString(timeBonus);
                String s1 = Long.toString(200000L + timeBonus);
                char[] digits = s.toCharArray();
                // right-aligned digits, each revealed a few frames after its right neighbour
                bonusDigits = new int[s1.length()][2];
                // The slot count is the length of 200000 + timeBonus, which is 6 for any bonus
                // from 0 to 200000, so a short bonus gets leading zeros: 5000 shows as 005000.
                int i = bonusDigits.length - 1;
                for(int j = digits.length - 1; i >= 0; j--)
                {
                    if(j < 0)
                        bonusDigits[i][0] = 0;
                    else
                        bonusDigits[i][0] = digits[j] - 48;
                    // Reveal delays grow by 5 frames per slot from the right: 0 for the last digit
                    // and 25 for the first, so the digits settle from right to left.
                    bonusDigits[i][1] = 5 * (bonusDigits.length - 1 - i);
                    i--;
                }

                return;
            }
            break;

        case 1:
            graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(0);
            graphics.fillRect(0, (screenHeightConst >> 1) - bonusBarHeight, screenWidthConst, bonusBarHeight << 1);
            graphics.setColor(0xffffff);
            graphics.drawString("Bonus Score", screenWidthConst >> 1, (screenHeightConst >> 1) - Font.getDefaultFont().getHeight() - 2, 17);
            // Centred using digit 0's width for every slot.
            int x = screenWidthConst - bonusDigits.length * hudFrames[17][2] >> 1;
            int y = (screenHeightConst >> 1) + 2;
            for(int i = 0; i < bonusDigits.length; i++)
            {
                int frame;
                // Until its delay runs out, a slot shows a random digit each frame.
                if(--bonusDigits[i][1] <= 0)
                {
                    frame = 17 + bonusDigits[i][0];
                    GameUtil.drawImageRect(graphics, hudSheet, x, y, hudFrames[frame]);
                } else
                {
                    frame = GameUtil.randomInt(0, 9) + 17;
                    GameUtil.drawImageRect(graphics, hudSheet, x, y, hudFrames[frame]);
                }
                x += 2 + hudFrames[frame][2];
            }

            if(!isActionPressed(32) && !isActionPressed(4096) && !isActionPressed(8192))
                break;
            score = (int)(score + timeBonus);
            startNextScene();
            break;
        }
    }

    public final void paint(Graphics screenGraphics)
    {
        if(!ready)
            return;
        if(useBackBuffer)
            graphics = backBuffer.getGraphics();
        else
            graphics = screenGraphics;
        switch(state)
        {
        case 1:
            updateGameplay();
            break;

        // Stage loading takes 50 ticks, one onStateEnter tick per frame. At tick 50 the stats are
        // saved under the stage number, track 2 starts, play begins and the clock for endStage
        // starts.
        case 3:
            drawLoading(50);
            onStateEnter((byte)3);
            graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
            graphics.setColor(16711680);
            graphics.drawString(stageNames[stageIndex - 1], screenWidthConst >> 1, (screenHeightConst >> 1) - 10, 65);
            if(stateTimer == 50)
            {
                saveSlot(stageIndex);
                playMusic(2);
                state = 1;
                startTime = System.currentTimeMillis();
            }
            break;

        case 4:
            updateStartScreen();
            break;

        case 5:
            updateScene();
            break;

        // Cutscene loading takes 50 ticks, then updateScene takes over.
        case 6:
            drawLoading(50);
            onStateEnter((byte)6);
            if(stateTimer == 50)
                state = 5;
            break;

        case 8:
            updateTitle();
            break;

        case 9:
            updateMainMenu();
            break;

        case 10:
            updatePauseMenu();
            break;

        case 11:
            updateHelpScreen();
            break;

        case 12:
            updateSoundMenu();
            break;

        case 13:
            updateCharacterSelect();
            break;

        case 14:
            drawLoading(50);
            onStateEnter((byte)14);
            if(stateTimer == 50)
            {
                playMusic(3);
                state = 15;
            }
            break;

        case 15:
            updateSurvival();
            break;

        case 16:
            updateEnding();
            break;

        case 17:
            updateGameOver();
            break;

        case 18:
            updateStageSelect();
            break;

        case 19:
            updateBonus();
            break;

        // States 20 and 21 load the menu assets in 20 ticks, start track 1 and go to the main menu
        // or the title.
        case 20:
            drawLoading(20);
            onStateEnter((byte)8);
            if(stateTimer == 20)
            {
                playMusic(1);
                resumePending = true;
                state = 9;
            }
            break;

        case 21:
            drawLoading(20);
            onStateEnter((byte)8);
            if(stateTimer == 20)
            {
                playMusic(1);
                resumePending = true;
                state = 8;
            }
            break;

        case 22:
            updateAboutScreen();
            break;

        // The first call draws the logo and increments logoTimer. The next call blocks the game
        // thread for 2 s while the logo stays shown, then heads for the title through state 21.
        case 23:
            if(logoTimer > 0)
            {
                try
                {
                    Thread.sleep(2000L);
                }
                catch(InterruptedException ignored) { }
                if(logoTimer > 0)
                {
                    onStateEnter((byte)7);
                    state = 21;
                    return;
                }
            }
            fillScreen(0xffffff);
            graphics.drawImage(logoImages[2], screenWidthConst >> 1, screenHeightConst >> 1, 3);
            logoTimer++;
            break;

        // Resume screen after a hide: fire restarts the music and returns to pausedState.
        case 24:
            fillScreen(0);
            graphics.setColor(0xffffff);
            graphics.drawString("press \"5\" key to back", screenWidthConst >> 1, screenHeightConst >> 1, 65);
            if(isActionPressed(32))
            {
                fillScreen(0);
                playMusic(currentMusic);
                state = pausedState;
            }
            break;
        }
        // The buffer is blitted through DirectGraphics with manipulation 270, a 270-degree
        // rotation.
        if(useBackBuffer)
        {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
            directGraphics.drawImage(backBuffer, 0, 0, 20, 270);
        }
    }

    /**
     * Game loop: each pass counts the frame, polls one key snapshot, and repaints and waits for
     * paint, until running is cleared; then the MIDlet is destroyed.
     */
    public final void run()
    {
        while(running)
        {
            frameStartTime = System.currentTimeMillis();
            frameCount++;
            pollKeys();
            redraw();
            frameElapsed = System.currentTimeMillis() - frameStartTime;
            // A frame shorter than frameDelay sleeps out the rest, so 30 ms of work sleeps 40. A
            // longer frame starts the next one at once, with no catch-up.
            if(frameElapsed < frameDelay)
                try
                {
                    Thread.sleep(frameDelay - frameElapsed);
                    nextFrameTime += frameDelay - frameElapsed;
                }
                catch(InterruptedException ignored) { }
        }
        midlet.notifyDestroyed();
    }

    /**
     * serviceRepaints blocks until the pending paint is done, so a frame's logic finishes before
     * the loop measures time and polls keys again.
     */
    public final void redraw()
    {
        repaint();
        serviceRepaints();
        nextFrameTime = System.currentTimeMillis();
    }

    /**
     * Key code -11 is ignored; any other key adds its action bit through mapKey.
     */
    public final void keyPressed(int keyCode)
    {
        if(keyCode == -11)
            return;
        pressKey(mapKey(keyCode));
    }

    /**
     * Releasing a key clears its bit; releasing key code 51 also leaves pendingAction for
     * updateBattle.
     */
    public final void keyReleased(int keyCode)
    {
        releaseKey(mapKey(keyCode));
        if(keyCode == 51)
            pendingAction = 51;
    }

    /**
     * A hide stopped the music. It restarts here once menu music has played (resumePending),
     * except on the resume screen, where fire restarts it.
     */
    public final void showNotify()
    {
        if(resumePending && state != 24)
            playMusic(currentMusic);
    }

    /**
     * Any hide stops the music. During play (state 1 or 15) the state first moves to the pause
     * menu and the play state goes into prevState. After the resume screen (24), the player
     * therefore lands in the pause menu, not straight back in play. skipHide lets one hide caused
     * by opening HighScoreCanvas pass without pausing, and it is consumed here.
     */
    public final void hideNotify()
    {
        stopMusic();
        if(!skipHide)
        {
            if(state == 1 || state == 15)
            {
                prevState = state;
                state = 10;
            }
            // A second hide while the resume screen shows keeps the state it resumes to.
            if(state != 24)
                pausedState = state;
            state = 24;
            return;
        }
        skipHide = false;
    }

    /**
     * Resets the clip to the whole screen before filling, so it also covers areas outside an
     * earlier, narrower clip.
     */
    public final void fillScreen(int i)
    {
        graphics.setClip(0, 0, screenWidthConst, screenHeightConst);
        graphics.setColor(i);
        graphics.fillRect(0, 0, screenWidthConst, screenHeightConst);
    }

    /**
     * Takes the action bits from mapKey, for example 16 for left or 64 for right.
     */
    public final boolean isActionHeld(int i)
    {
        return (keysHeld & i) != 0;
    }

    public final boolean isActionPressed(int i)
    {
        return (keysPressed & i) != 0;
    }

    public final boolean anyKeyPressed()
    {
        return keysPressed != 0;
    }

    /**
     * Empties the queue and all masks, so keys held across a screen switch count as up and the
     * next press is new.
     */
    public final void clearKeys()
    {
        keysHeld = 0;
        keysPressed = 0;
        doubleTapKeys = 0;
        firstTapKeys = 0;
        framesSinceTap = 0;
        keyMask = 0;
        for(int i = 0; i < keyQueue.length; i++)
            keyQueue[i] = 0;

        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Runs once per frame on the game thread. keysPressed holds only the bits that are down now
     * but were not down last frame, and keysHeld holds every bit down now. isActionPressed reads
     * keysPressed and isActionHeld reads keysHeld. So menus and attacks react once per press,
     * while walking repeats every frame.
     */
    private void pollKeys()
    {
        int keys = dequeueKeys();
        // keys that went down since the previous frame
        keysPressed = ~keysHeld & keys;
        keysHeld = keys;
        framesSinceTap++;
        if(keysPressed != 0)
        {
            // A second press of exactly the same bits within 3 frames of the first sets
            // doubleTapKeys for that frame. It also clears firstTapKeys, so a third press
            // starts a new pair instead of matching again.
            if(firstTapKeys != 0 && framesSinceTap < 4 && firstTapKeys == keysPressed)
            {
                doubleTapKeys = keysPressed;
                firstTapKeys = 0;
                return;
            }
            framesSinceTap = 0;
            doubleTapKeys = 0;
            firstTapKeys = keysPressed;
            return;
        }
        // doubleTapKeys lasts only until the first following frame with no new press.
        if(doubleTapKeys != 0)
            doubleTapKeys = 0;
    }

    /**
     * The press is added to the live mask, and a copy is queued. So a press and release between
     * two frames still gives one frame with the bit set, followed by one without.
     */
    private void pressKey(int i)
    {
        keyMask |= i;
        enqueueKeys(keyMask);
    }

    private void releaseKey(int i)
    {
        keyMask &= ~i;
        enqueueKeys(keyMask);
    }

    /**
     * Holds at most three copies, since one slot stays empty to tell full from empty. When the
     * queue is full the copy is dropped, but keyMask is still current and is read once the queue
     * drains.
     */
    private final boolean enqueueKeys(int i)
    {
        if((queueTail + 1) % keyQueue.length == queueHead)
            return false;
        keyQueue[queueTail] = i;
        queueTail = (queueTail + 1) % keyQueue.length;
        return true;
    }

    /**
     * Gives one queued copy per frame. With the queue empty it returns the live mask, so a held
     * key keeps being reported.
     */
    private int dequeueKeys()
    {
        if(queueTail == queueHead)
            return keyMask;
        int i = keyQueue[queueHead];
        queueHead = (queueHead + 1) % keyQueue.length;
        return i;
    }

    // maps a key code to an action bit; directions are rotated when the screen is rotated
    private short mapKey(int keyCode)
    {
        // Each key maps to a single action bit. The keypad digits 0 to 9 (codes 48 to 57) give 1,
        // 2, 4, 8, 16, 32, 64, 128, 256 and 512. The direction bits 4, 16, 64 and 256 are also
        // reached through the UP, LEFT, RIGHT and DOWN game actions, and 32 through FIRE. '*'
        // gives 1024, '#' gives 2048, leftKeys give 4096 and rightKeys give 8192. Any other key
        // gives none.
        int gameAction = getGameAction(keyCode);
        if(keyCode == 48)
            return 1;
        if(keyCode == 49)
            return 2;
        if(keyCode == 50 || gameAction == 1)
        {
            if(useBackBuffer)
                return 16;
            return 4;
        }
        if(keyCode == 51)
            return 8;
        if(keyCode == 52 || gameAction == 2)
        {
            if(useBackBuffer)
                return 256;
            return 16;
        }
        if(keyCode == 53 || gameAction == 8)
            return 32;
        if(keyCode == 54 || gameAction == 5)
        {
            if(useBackBuffer)
                return 4;
            return 64;
        }
        if(keyCode == 55)
            return 128;
        if(keyCode == 56 || gameAction == 6)
        {
            if(useBackBuffer)
                return 64;
            return 256;
        }
        if(keyCode == 57)
            return 512;
        if(keyCode == 42)
            return 1024;
        if(keyCode == 35)
            return 2048;
        for(int i = 0; i < leftKeys.length; i++)
            if(keyCode == leftKeys[i])
                return 4096;

        for(int i = 0; i < rightKeys.length; i++)
            if(keyCode == rightKeys[i])
                return 8192;

        return 0;
    }
}
