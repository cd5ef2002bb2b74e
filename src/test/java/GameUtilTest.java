/*
 * Calls GameUtil's static helpers directly, with no emulator, and pins each result with small
 * inputs whose answers can be worked by hand. The checks cover the integer geometry that movement
 * and hit tests use, the number reading that resource loading uses, and the range of the random
 * numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import org.junit.Test;

/** GameUtil's arithmetic, which movement, aiming and hit tests rest on (a plain JVM is enough). */
public class GameUtilTest {

    @Test
    public void distanceIsTheRoundedDownLengthAndExactOnAnAxis() {
        // distance is the length rounded down, so the 3-4 triangle gives exactly 5. floorSqrt(10)
        // is 3 because 9 <= 10 < 16.
        assertEquals(5, GameUtil.distance(0, 0, 3, 4));
        assertEquals(7, GameUtil.distance(2, 9, 2, 2));
        assertEquals(0, GameUtil.distance(5, 5, 5, 5));
        assertEquals(50, GameUtil.floorSqrt(2500));
        assertEquals(3, GameUtil.floorSqrt(10));
    }

    @Test
    public void ratiosAreSineAndCosineIn1024thsOrMinusOneWithoutADirection() {
        // For a move of (3, 4), whose length is 5, mode 1 gives 4/5 of 1024 = 819.2, rounded down
        // to 819, and mode 2 gives 3/5 of 1024 = 614.4, rounded down to 614. A zero-length move or
        // any other mode gives -1.
        assertEquals(819, GameUtil.calcRatio(0, 0, 3, 4, 1));
        assertEquals(614, GameUtil.calcRatio(0, 0, 3, 4, 2));
        assertEquals(1024, GameUtil.calcRatio(0, 0, 0, 8, 1));
        assertEquals(0, GameUtil.calcRatio(0, 0, 0, 8, 2));
        assertEquals(-1, GameUtil.calcRatio(1, 1, 1, 1, 1));
        assertEquals(-1, GameUtil.calcRatio(0, 0, 3, 4, 3));
    }

    @Test
    public void directionCodesSplitThePlaneIntoQuadrants() {
        // With dx > 0 and dy < 0 the code is 20, then 21, 22 and 23 around the quadrants. A move
        // with dx 0 and dy < 0 falls into 20, and no move at all gives -1.
        assertEquals(20, GameUtil.directionCode(0, 0, 5, -5));
        assertEquals(21, GameUtil.directionCode(0, 0, -5, -5));
        assertEquals(22, GameUtil.directionCode(0, 0, -5, 5));
        assertEquals(23, GameUtil.directionCode(0, 0, 5, 5));
        assertEquals(20, GameUtil.directionCode(0, 0, 0, -5));
        assertEquals(-1, GameUtil.directionCode(3, 3, 3, 3));
    }

    @Test
    public void rectanglesThatOnlyTouchDoNotOverlap() {
        // Rectangles are given as x, y, width and height, with the far edge excluded. The spans
        // 0..9 and 9..18 share pixel 9, while a rectangle starting at 10 only touches the first.
        assertTrue(GameUtil.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
        assertFalse(GameUtil.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(GameUtil.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 10));
    }

    @Test
    public void powersAndRandomNumbersStayInRange() {
        assertEquals(1024, GameUtil.power(2, 10));
        assertEquals(27, GameUtil.power(3, 3));
        assertEquals(1, GameUtil.power(7, 0));
        boolean low = false;
        boolean high = false;
        // randomInt includes both bounds, so 1000 draws from -2 to 2 are expected to reach each
        // end.
        for (int i = 0; i < 1000; i++) {
            int r = GameUtil.randomInt(-2, 2);
            assertTrue(r >= -2 && r <= 2);
            low |= r == -2;
            high |= r == 2;
        }
        assertTrue(low && high);
    }

    @Test
    public void numbersAreReadInTheirByteOrderWithTheirSign() throws Exception {
        // Big-endian, the bytes FF FE are the signed short -2, and all four bytes read as the int
        // 0xFFFE1234. Little-endian, the same pairs give the negative short 0xFEFF and 0x3412, and
        // a third read past the four bytes throws EOFException.
        byte[] data = {(byte) 0xFF, (byte) 0xFE, 0x12, 0x34};
        assertEquals(-2, GameUtil.readShortBE(data, 0));
        assertEquals(0xFFFE1234, GameUtil.readIntBE(data, 0));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        assertEquals((short) 0xFEFF, GameUtil.readShortLE(in));
        assertEquals(0x3412, GameUtil.readShortLE(in));
        try {
            GameUtil.readShortLE(in);
            throw new AssertionError("read past the end");
        } catch (EOFException expected) {
            // the stream is spent
        }
    }
}
