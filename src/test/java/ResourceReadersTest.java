/*
 * Calls the game's resource readers reflectively through one GameDriver held for the whole class,
 * and checks what they return: CSV grids and rectangle lists, entries and images read from the
 * package, map layers, sprite sheets with their cache and palette swaps, and paged dialogue.
 * Drawing checks paint into an off-screen image through pixelAfter and compare one pixel's RGB.
 * The game starts in @BeforeClass and stops in @AfterClass, so every test shares its state,
 * including the SpriteSheet cache that one test clears.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The readers of the game's files: GameUtil's tables and rectangles, ResourceIndex, SpritePack,
 * SpriteSheet and TextPager. They find their files only inside MicroEmulator, so one game is
 * started for all of them.
 */
public class ResourceReadersTest {

    private static GameDriver game;
    /**
     * The GameUtil class, passed to game.call as the target for its static methods.
     */
    private static Class util;

    @BeforeClass
    public static void startGame() {
        game = GameDriver.toMainMenu();
        util = game.type("GameUtil");
    }

    @AfterClass
    public static void stopGame() {
        game.stop();
    }

    /**
     * Reflective calls return Object, and the readers return various numeric types, so results are
     * unboxed through Number.
     */
    private static int num(Object value) {
        return ((Number) value).intValue();
    }

    /** The colour of one pixel after painter drew on a white 176x208 image. */
    private static int pixelAfter(java.util.function.Consumer<Graphics> painter, int x, int y) {
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        // The white fill makes any pixel left undrawn read back as 0xFFFFFF.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 208);
        painter.accept(g);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; masking off the alpha byte lets results compare with plain 0xRRGGBB
        // constants.
        return pixel[0] & 0xFFFFFF;
    }

    /**
     * Arrays.asList on an int[] would give a one-element list holding the array, so indexOf could
     * never match a pixel; boxing each value avoids that.
     */
    private static Integer[] toObjects(int[] values) {
        Integer[] objects = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            objects[i] = values[i];
        }
        return objects;
    }

    @Test
    public void tablesAndRectanglesAreReadFromTheirFiles() {
        // /data.ini reads as 5 rows of 17 shorts.
        short[][] data = (short[][]) game.call(util, "readCsvShortGrid", "/data.ini");
        assertEquals(5, data.length);
        assertEquals(17, data[0].length);
        assertEquals(1000, data[0][0]);
        short[][] stage = (short[][]) game.call(util, "readPackedCsvGrid", "/3.ini");
        assertEquals(8, stage.length);
        assertArrayEquals(new short[] {5, 1, 680, 9, 1, 820, 0}, stage[6]);
        // Each rectangle is four shorts; a missing file gives null rather than an exception.
        short[][] hud = (short[][]) game.call(util, "readRectangles", "/0.sid");
        assertEquals(27, hud.length);
        assertArrayEquals(new short[] {0, 0, 7, 9}, hud[26]);
        assertNull(game.call(util, "readRectangles", "/none.sid"));
    }

    @Test
    public void thePackageGivesEachEntryOrNullForAMissingOne() {
        Object index = game.create("ResourceIndex", "/package.lclll");
        // An entry read through ResourceIndex holds the same bytes as loadPackedResource returns
        // for that name.
        byte[] table = (byte[]) game.call(index, "readEntry", "/1.ini");
        assertArrayEquals(table, (byte[]) game.call(util, "loadPackedResource", "/1.ini"));
        assertEquals((byte) 0xFF, table[0]);
        // The near-miss name /1.in finds nothing, so a lookup needs the whole name to match. A
        // missing package file gives null for every entry.
        assertNull(game.call(index, "readEntry", "/1.in"));
        assertNull(game.call(game.create("ResourceIndex", "/none.lclll"), "readEntry", "/1.ini"));
        // createPackedImage returns null for a missing file and a decoded Image otherwise.
        assertNull(game.call(util, "createPackedImage", "/none.png"));
        assertEquals(100, ((Image) game.call(util, "createPackedImage", "/logo_3.png")).getWidth());
    }

    @Test
    public void aMapHasFiveLayersSizedByTheStageAndDrawsThem() {
        Object map = game.create("SpritePack", (byte) 0);
        game.call(map, "load", "/1.m10", 5, 5, 1);
        // Loading with these arguments keeps 5 sprites; the refused load below, whose first
        // argument is 30 instead of 5, keeps none.
        assertEquals(5, game.num(map, "spriteCount"));
        // getWidth and getHeight take a layer index: layer 2 is 800 wide and layer 4 is 208 high.
        assertEquals(800, num(game.call(map, "getWidth", 2)));
        assertEquals(208, num(game.call(map, "getHeight", 4)));
        // The sky layer fills the top of the view, the floor layer its bottom.
        assertEquals(0xD08070, pixelAfter(g -> game.call(map, "paint", g, 0, true, 0, 0, 300, 0, 176, 208), 50, 50));
        assertEquals(0x603030, pixelAfter(g -> game.call(map, "paint", g, 2, true, 0, 0, 300, 0, 176, 208), 50, 150));
        // The same layer 2 leaves the top of the view white, so it covers only the lower part.
        assertEquals(0xFFFFFF, pixelAfter(g -> game.call(map, "paint", g, 2, true, 0, 0, 300, 0, 176, 208), 50, 50));
        Object refused = game.create("SpritePack", (byte) 0);
        game.call(refused, "load", "/1.m10", 30, 5, 1);
        assertEquals(0, game.num(refused, "spriteCount"));
    }

    @Test
    public void aSpriteSheetGivesFramesBoxesAndDrawsOnItsFootPoint() {
        Object sheet = game.create("SpriteSheet", "/ky.j10");
        // A sequence index with no frames returns -1 rather than throwing.
        assertEquals(6, num(game.call(sheet, "getFrameCount", 71)));
        assertEquals(-1, num(game.call(sheet, "getFrameCount", 72)));
        assertEquals(2, num(game.call(sheet, "getFrameAttr", 0, 0, (byte) 5)));
        assertEquals(1, num(game.call(sheet, "getBoxCount", 0, 3)));
        assertEquals(2, num(game.call(sheet, "getBoxCount", 20, 3)));
        assertEquals(0, num(game.call(sheet, "getBoxValue", 20, 3, 0, (byte) 1)));
        assertEquals(1, num(game.call(sheet, "getBoxValue", 20, 3, 1, (byte) 1)));
        // Even sequences face right and strike to the right; odd ones to the left.
        assertEquals(0, num(game.call(sheet, "getBoxValue", 20, 3, 1, (byte) 2)));
        // The same box read from sequence 21 gives -45 where sequence 20 gives 0.
        assertEquals(-45, num(game.call(sheet, "getBoxValue", 21, 3, 1, (byte) 2)));
        // The frame is coloured just above y 150 and white just below it, so its bottom edge sits
        // on the given y.
        assertEquals(0x3070E0, pixelAfter(g -> game.call(sheet, "drawFrame", g, 100, 150, 0, 0), 100, 149));
        assertEquals(0xFFFFFF, pixelAfter(g -> game.call(sheet, "drawFrame", g, 100, 150, 0, 0), 100, 151));
    }

    @Test
    public void sheetsAreSharedUntilTheCacheIsClearedAndRecolouredCopiesStayApart() {
        Object first = game.create("SpriteSheet", "/axl.j10");
        Object second = game.create("SpriteSheet", "/axl.j10");
        // Two sheets loaded from one path share a single frames array, so the cache is keyed by
        // path.
        assertSame(game.get(first, "frames"), game.get(second, "frames"));
        // Both enemy sheets recolour with the palette table spawnSprites gives them.
        String[][] recolours = {{"/axl.j10", "palettesD"}, {"/j.j10", "palettesA"}};
        for (String[] recolour : recolours) {
            // The palette tables are static fields of the canvas class, read through game.get on
            // the Class.
            int[][] palettes = (int[][]) game.get(game.canvas.getClass(), recolour[1]);
            Object base = game.create("SpriteSheet", recolour[0]);
            Object recoloured = game.create("SpriteSheet");
            game.call(recoloured, "loadBase", recolour[0]);
            game.call(recoloured, "applyPalette", palettes, 2);
            int before = pixelAfter(g -> game.call(base, "drawFrame", g, 100, 150, 0, 0), 100, 149);
            int after = pixelAfter(g -> game.call(recoloured, "drawFrame", g, 100, 150, 0, 0), 100, 149);
            // Row 0 of the palette holds the source colours and row 2 their replacements: if the
            // base pixel equals palettes[0][3], the recoloured one must equal palettes[2][3]. The
            // index must be above 0, so the sampled colour has to be found and must not be the
            // first entry.
            int index = java.util.Arrays.asList(toObjects(palettes[0])).indexOf(before);
            assertTrue(recolour[0], index > 0);
            assertEquals(palettes[2][index], after);
        }
        game.call(game.type("SpriteSheet"), "clearCache");
        // After clearCache a newly loaded sheet gets a new frames array, while sheets made earlier
        // keep the old one.
        assertNotSame(game.get(first, "frames"), game.get(game.create("SpriteSheet", "/axl.j10"), "frames"));
    }

    @Test
    public void aDialogueIsPagedAndTheSpeakersSwapOnlyAtItsPageMarks() {
        Font font = Font.getFont(32, 0, 0);
        Object pager = game.create("TextPager", font.getHeight(), 1);
        // The key "101" selects one dialogue in /word.txt. An unknown key such as "999" leaves an
        // empty text array.
        game.call(pager, "load", "/word.txt", 5, "101");
        // Each \\p in this Java source is a backslash followed by p, so the loaded text keeps
        // every page mark as two characters.
        assertEquals("Turn back.\\pNot tonight.\\pThen fall here.\\pWe will see.", new String((char[]) game.get(pager, "text")));
        // At the size of the game's dialogue box a page holds one row; the third line wraps
        // onto a second page, which keeps its speaker.
        game.call(pager, "layout", font, 1, 94, 24);
        // With a one-row page, the four marked parts become 5 pages because the third part fills
        // two.
        int pages = game.num(pager, "pageCount");
        assertEquals(5, pages);
        assertTrue((Boolean) game.call(pager, "isNewPageBreak", 2));
        // isNewPageBreak answers true only once per page, and asking again for page 2 gives false,
        // so the call changes state. Pages 2, 3 and 5 begin at marks; page 4 continues the wrapped
        // part.
        assertFalse((Boolean) game.call(pager, "isNewPageBreak", 2));
        assertTrue((Boolean) game.call(pager, "isNewPageBreak", 3));
        assertFalse((Boolean) game.call(pager, "isNewPageBreak", 4));
        assertTrue((Boolean) game.call(pager, "isNewPageBreak", 5));
        assertFalse((Boolean) game.call(pager, "isLastPage", 4));
        // Pages count from 1, so page 5 of 5 is the last.
        assertTrue((Boolean) game.call(pager, "isLastPage", 5));
        game.call(pager, "load", "/word.txt", 5, "999");
        assertEquals(0, ((char[]) game.get(pager, "text")).length);
    }

    @Test
    public void aLineMarkWrapsTheWordBeforeItAndStartsAnEmptyRow() {
        Font font = Font.getFont(32, 0, 0);
        Object pager = game.create("TextPager", font.getHeight(), 1);
        // As in the dialogue, \\n here is a backslash and n, the pager's line mark.
        char[] text = "aa bbbb\\ncc dd".toCharArray();
        // Setting text and textLength directly gives layout its input without going through load.
        game.set(pager, "text", text);
        game.set(pager, "textLength", text.length);
        // The width is just enough for "cc dd" plus 2, and the height of 200 leaves room for every
        // row on one page.
        game.call(pager, "layout", font, 1, font.stringWidth("cc dd") + 2, 200);
        int[] starts = (int[]) game.get(pager, "lineStart");
        int[] ends = (int[]) game.get(pager, "lineEnd");
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < starts.length; i++) {
            // Each row is the half-open slice from lineStart to lineEnd, so the marks and the
            // spaces that break lines are left out of every row.
            rows.append(new String(text, starts[i], ends[i] - starts[i])).append('|');
        }
        assertEquals("aa|bbbb|cc dd|", rows.toString());
    }
}
