import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Utility class for game-wide helper methods
public final class GameUtil {

    public static final Random random = new Random(System.currentTimeMillis());

    // Read a 32-bit big-endian integer from an array
    public static final int readIntBE(byte[] data, int offset) {
        // Each byte is masked with 0xFF before shifting because Java bytes are signed; without the
        // mask a byte such as 0x80 would sign-extend and set every higher bit.
        return ((data[offset + 0] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    // Read a 16-bit big-endian integer from an array
    public static final short readShortBE(byte[] data, int offset) {
        // The cast back to short makes values from 0x8000 upward negative, e.g. bytes FF FE give
        // -2.
        return (short) (((data[offset + 0] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    // Read a resource file into a byte array
    public static final byte[] readResource(String path) {
        byte[] result = null;
        try {
            // Any class works as the lookup anchor here; with a leading "/" the path is resolved
            // from the root of the jar.
            InputStream input = path.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int value = input.read();
            while (value >= 0) {
                out.write(value);
                value = input.read();
            }
            input.close();
            result = out.toByteArray();
        } catch (Exception ex) {
        }
        // Returns null when the resource is missing or a read fails, because every exception is
        // swallowed.
        return result;
    }

    // Read a packed resource using package index
    public static final byte[] loadPackedResource(String path) {
        ResourceIndex resourceIndex = new ResourceIndex("/package.lclll");
        return resourceIndex.readEntry(path);
    }

    // Create an image from a resource file
    public static final Image createImage(String path) {
        Image img = null;

        try {
            img = Image.createImage(path);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return img;
    }

    // Create an image from a packed resource
    public static final Image createPackedImage(String path) {
        Image img = null;
        ResourceIndex resourceIndex = new ResourceIndex("/package.lclll");

        try {
            byte[] data = resourceIndex.readEntry(path);
            // When the entry cannot be read, data is null and the length access throws; the catch
            // turns that into a null image.
            img = Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            System.out.println(path);
            exception.printStackTrace();
        }

        return img;

    }

    // Calculate a scaled ratio between two points (returns value x1024-based fixed-point)
    public static final int calcRatio(int x1, int y1, int x2, int y2, int axis) {
        // The distance is computed once and used as the denominator for both axes.
        int dist = distance(x1, y1, x2, y2);
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int result = 0;

        // Coincident points have no direction, so -1 signals "undefined" just as an unknown axis
        // does.
        if (dist == 0) {
            return -1;
        }

        switch (axis) {
            case 1: {
                if (dx == 0) {
                    result = 1024;
                } else if (dy == 0) {
                    result = 0;
                } else {
                    // Axis 1 gives dy/dist in 1024ths, the sine of the angle; e.g. dx=3, dy=4,
                    // dist=5 gives (4<<10)/5 = 819.
                    result = (dy << 10) / dist;
                }
                break;
            }

            case 2: {
                if (dx == 0) {
                    result = 0;
                } else if (dy == 0) {
                    result = 1024;
                } else {
                    // Axis 2 gives dx/dist in 1024ths, the cosine; with the same 3-4-5 points,
                    // (3<<10)/5 = 614.
                    result = (dx << 10) / dist;
                }
                break;
            }

            default: {
                result = -1;
                break;
            }
        }

        return result;
    }

    // Compute an approximate Euclidean distance between two points
    public static final int distance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int result = 0;

        if ((dx == 0) && (dy == 0)) {
            return 0;
        }

        if (dx == 0) {
            result = dy;
        } else if (dy == 0) {
            result = dx;
        } else {
            // The sum is scaled by 100 so the root carries one extra decimal digit before dividing
            // by 10; e.g. 3,4 gives floorSqrt(2500)=50, then 5.
            result = floorSqrt((power(dx, 2) + power(dy, 2)) * 100) / 10;
        }

        return result;
    }

    // Return a direction code based on point positions
    public static final byte directionCode(int x1, int y1, int x2, int y2) {
        byte result = -1;
        // The four tests split the plane into quadrants around the first point, using screen
        // coordinates where y grows downward. Each boundary belongs to exactly one code, so only
        // equal points fall through to -1.
        if ((x2 >= x1) && (y2 < y1)) {
            result = 20;
        } else if ((x2 < x1) && (y2 <= y1)) {
            result = 21;
        } else if ((x2 <= x1) && (y2 > y1)) {
            result = 22;
        } else if ((x2 > x1) && (y2 >= y1)) {
            result = 23;
        }

        return result;
    }

    // Draw a progress bar represented by colored rectangles
    public static final void drawBar(Graphics graphics,
            int borderColor,
            int backgroundColor,
            int fillColor,
            int x, int y, int width, int height,
            int maxValue, int currentValue) {
        int fillWidth = 0;
        // The clip is left set to the bar's rectangle after the call.
        graphics.setClip(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(backgroundColor);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);

        // A negative current value draws the empty bar only, with no fill.
        if (currentValue >= 0) {
            if (currentValue > maxValue) {
                currentValue = maxValue;
            }

            // The ratio is taken in 1024ths before scaling to pixels; e.g. 30 of 100 over width
            // 102 gives 307*100>>10 = 29. A maxValue of 0 would throw.
            fillWidth = (currentValue << 10) / maxValue * (width - 2) >> 10;
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 1, fillWidth, height - 2);
        }
    }

    // Test whether two rectangles overlap
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        boolean result = false;
        // Edges are treated as exclusive, so rectangles that only touch do not overlap.
        if (y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2) {
            result = true;
        }
        return result;
    }

    // Integer power with small optimization for base 2
    public static final int power(int base, int exp) {
        if (base == 2) {
            // The shortcut assumes a non-negative exponent below 31.
            return 1 << exp;
        }

        int result = base;
        if (exp == 0) {
            return 1;
        }

        // This loop runs exp-1 times after starting from base. Overflow wraps silently.
        for (int i = 0; i < exp - 1; i++) {
            result *= base;
        }

        return result;
    }

    // Integer square root, rounded down, using adaptive integer search
    public static final int floorSqrt(int value) {
        int upper = 1;
        // The upper bound grows by powers of three until its square passes the value. The binary
        // search then runs inside [upper/3, upper].
        while (upper * upper <= value) {
            upper *= 3;
        }

        int lower = upper / 3;
        while (upper - lower > 1) {
            int middle = (upper + lower) / 2;
            if (middle * middle > value) {
                upper = middle;
            } else {
                lower = middle;
            }
        }

        // upper is the smallest number whose square passes the value, so upper-1 is the floor of
        // the root: 9 gives 3, 2500 gives 50 and 0 gives 0.
        return upper - 1;
    }

    // Read a two-dimensional short array from a file
    public static final short[][] readShortGrid(String path) {
        short[][] result = null;
        DataInputStream input = null;

        try {
            // The file holds two little-endian shorts for rows and cols, then rows*cols
            // little-endian cells.
            input = new DataInputStream("v".getClass().getResourceAsStream(path));
            short rows = readShortLE(input);
            short cols = readShortLE(input);
            // The layout is fixed: result[0] holds {rows, cols} and result[1] holds the cells
            // flattened row by row.
            result = new short[2][];
            result[0] = new short[2];
            result[1] = new short[rows * cols];
            result[0][0] = rows;
            result[0][1] = cols;
            for (int i = 0; i < result[1].length; i++) {
                result[1][i] = readShortLE(input);
            }
            input.close();
        } catch (Exception exception) {
            return null;
        }

        System.gc();
        return result;
    }

    // Parse CSV-formatted resource into 2D short array
    public static final short[][] readCsvShortGrid(String path) {
        short[][] result = null;
        DataInputStream input = null;
        StringBuffer buffer = new StringBuffer();

        try {
            input = new DataInputStream(
                    "v".getClass().getResourceAsStream(path));
            // The first two bytes are skipped before the text begins; after that, each character
            // is a 16-bit little-endian unit.
            input.skip(2L);
            short rows = readCsvShort(buffer, input);
            short cols = readCsvShort(buffer, input);
            // Fields are consumed strictly in order: rows, cols, then cells. Any reordering would
            // misalign the parse.
            result = new short[rows][cols];

            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    result[r][c] = readCsvShort(buffer, input);
                }
            }
            input.close();
        } catch (IOException exception) {
            System.out.println(path);
            exception.printStackTrace();
        }

        return result;
    }

    // Read packed CSV file into 2D short array
    public static final short[][] readPackedCsvGrid(String path) {
        short[][] result = null;
        DataInputStream input = null;
        ResourceIndex resourceIndex = null;
        byte[] data = null;
        StringBuffer buffer = new StringBuffer();

        try {
            resourceIndex = new ResourceIndex("/package.lclll");
            data = resourceIndex.readEntry(path);
            input = new DataInputStream(new ByteArrayInputStream(data));
            // This uses the same text layout as readCsvShortGrid, but reads from the package entry
            // instead of a loose resource.
            input.skip(2L);
            short rows = readCsvShort(buffer, input);
            short cols = readCsvShort(buffer, input);
            result = new short[rows][cols];

            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    result[r][c] = readCsvShort(buffer, input);
                }
            }
        } catch (IOException exception) {
            System.out.println(path);
            exception.printStackTrace();
        }

        return result;
    }

    // Helper to parse a short value from CSV text stream
    private static short readCsvShort(StringBuffer buffer,
            DataInputStream input) {
        // The buffer is shared across calls, so it is cleared before each field.
        buffer.delete(0, buffer.length());

        try {
            char tok = (char) readShortLE(input);
            // A field ends at ',' or '\r'. After '\r', the two bytes of the following line-break
            // unit are skipped.
            while (tok != '\r' && tok != ',') {
                buffer.append(tok);
                tok = (char) readShortLE(input);
            }

            if (tok == '\r') {
                input.skip(2L);
            }
        } catch (Exception exception) {
        }

        // An empty or non-numeric field, which includes a field cut short at the end of the
        // stream, makes parseShort throw NumberFormatException to the caller.
        return Short.parseShort(buffer.toString());
    }

    // Read rectangle definitions from a packed resource
    public static final short[][] readRectangles(String path) {
        short[][] frames = null;
        ResourceIndex resourceIndex = null;
        byte[] data = null;
        DataInputStream input = null;

        try {
            resourceIndex = new ResourceIndex("/package.lclll");
            data = resourceIndex.readEntry(path);
            input = new DataInputStream(new ByteArrayInputStream(data));

            // The count is a signed byte, so at most 127 frames. Each frame is one skipped byte
            // followed by four little-endian shorts, passed as x, y, w, h to drawImageRect.
            byte frameCount = input.readByte();
            frames = new short[frameCount][4];

            for (int f = 0; f < frameCount; f++) {
                input.readByte();
                for (int i = 0; i < 4; i++) {
                    frames[f][i] = readShortLE(input);
                }
            }

            input.close();
            return frames;
        } catch (Exception exception) {
            System.out.println(path + " create rectangle error.");
        }

        return frames;
    }

    // Return a random integer between min and max (inclusive)
    public static final int randomInt(int min, int max) {
        // The unsigned shift removes the sign so the modulo is never negative. max must be at
        // least min.
        int raw = (random.nextInt() >>> 1) % (max - min + 1);
        return raw + min;
    }

    // Read an unsigned byte as a 16-bit short
    public static final short readByteAsShort(DataInputStream input)
            throws IOException {
        return (short) input.readUnsignedByte();
    }

    // Read a 16-bit little-endian integer from stream
    public static final short readShortLE(DataInputStream input)
            throws IOException {
        int low = input.read();
        int high = input.read();
        if (low == -1 || high == -1) {
            throw new EOFException();
        }

        // Low byte first. Only the high byte sets the sign once the result is cast to short.
        return (short) ((low & 0xFF) | (high << 8));
    }

    // Draws a portion of this image to the given graphics.
    // x, y: the location to draw to
    // imageX, imageY: the location in the image to draw from
    // width, height: the size of the rectangle to draw
    public static final void drawImageRegion(Graphics graphics,
            Image image, int x, int y,
            int imageX, int imageY,
            int regionWidth, int regionHeight) {
        // draw image in clip field
        graphics.setClip(x, y, regionWidth, regionHeight);
        // Offsetting the image by the source position and clipping to the target rectangle shows
        // just that region, without creating a sub-image.
        graphics.drawImage(image, x - imageX, y - imageY,
                Graphics.TOP | Graphics.LEFT);
    }

    // Draws the whole image to the given graphics.
    // x, y: the location to draw to
    public static final void drawImageAt(Graphics graphics,
            Image image, int x, int y) {
        drawImageRegion(graphics,
                image, x, y, 0, 0,
                image.getWidth(), image.getHeight());
    }

    // Draws a portion of this image to the given graphics.
    // x, y: the location to draw to
    public static final void drawImageRect(Graphics graphics,
            Image image, int x, int y,
            short[] rect) {
        drawImageRegion(graphics,
                image, x, y,
                rect[0], rect[1], rect[2], rect[3]);
    }
}
