import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The animation data of one .j10 sprite sheet and its image, both read from the resource package.
 * A .j10 file is big-endian shorts: the sequence count; per sequence its frame count; per frame
 * six values (source x, source y, width, height, box count, duration in ticks) and then five per
 * box (type: 0 body, 1 hit; then x, y, width, height from the sprite's foot point). The image is
 * the package entry of the same name ending in .png; a frame's region of it is drawn with its
 * bottom centre on the foot point.
 */
public final class SpriteSheet {

    // Sheets loaded through load, by path, until clearCache
    private static Hashtable cache = new Hashtable();

    /**
     * Indexed [sequence][frame]. Each frame holds its six header values followed by five values
     * per box.
     */
    private short[][][] frames;
    private Image image;

    public SpriteSheet() {
    }

    public SpriteSheet(String path) {
        load(path);
    }

    public static final void clearCache() {
        cache.clear();
    }

    // Shares the cached sheet, so each path is read from the package only once
    public final void load(String path) {
        SpriteSheet shared = (SpriteSheet) cache.get(path);
        if (shared == null) {
            shared = new SpriteSheet();
            shared.loadBase(path);
            cache.put(path, shared);
        }
        // The arrays and the image are shared with the cached sheet. applyPalette assigns a new
        // image to this instance only, so the cached image keeps its colours, but the frame arrays
        // stay shared.
        frames = shared.frames;
        image = shared.image;
    }

    // Reads the sheet into this instance only, so applyPalette can recolour it
    public final void loadBase(String path) {
        byte[] data = GameUtil.loadPackedResource(path);
        int offset = 0;
        frames = new short[GameUtil.readShortBE(data, offset)][][];
        offset += 2;
        for (int seq = 0; seq < frames.length; seq++) {
            frames[seq] = new short[GameUtil.readShortBE(data, offset)][];
            offset += 2;
            for (int frame = 0; frame < frames[seq].length; frame++) {
                // The box count is the fifth value of the frame header.
                short[] values = new short[6 + 5 * GameUtil.readShortBE(data, offset + 8)];
                for (int i = 0; i < values.length; i++, offset += 2) {
                    values[i] = GameUtil.readShortBE(data, offset);
                }
                frames[seq][frame] = values;
            }
        }
        // Drops the four-character extension, so "/ky.j10" becomes "/ky.png".
        image = GameUtil.createPackedImage(path.substring(0, path.length() - 4) + ".png");
    }

    // Every pixel of a colour in palettes[0] takes the colour at the same index in palettes[row]
    public final void applyPalette(int[][] palettes, int row) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int p = 0; p < pixels.length; p++) {
            for (int i = 0; i < palettes[0].length; i++) {
                // Alpha is left out of the match and kept in the result. The first matching index
                // wins, and palettes[row] needs at least as many entries as palettes[0].
                if ((pixels[p] & 0xFFFFFF) == palettes[0][i]) {
                    pixels[p] = (pixels[p] & 0xFF000000) | palettes[row][i];
                    break;
                }
            }
        }
        // true keeps the per-pixel alpha that was carried over above.
        image = Image.createRGBImage(pixels, width, height, true);
    }

    // Frames in the sequence; -1 when the sheet has no such sequence
    public final short getFrameCount(int seq) {
        // Only this getter checks its range. The others index the arrays directly and throw on a
        // bad sequence or frame.
        if (seq < 0 || seq >= frames.length) {
            return -1;
        }
        return (short) frames[seq].length;
    }

    public final short getFrameAttr(int seq, int frame, byte attr) {
        return frames[seq][frame][attr];
    }

    public final short getBoxCount(int seq, int frame) {
        return frames[seq][frame][4];
    }

    public final short getBoxValue(int seq, int frame, int box, byte offset) {
        // Box values start after the six header values. For example, box 1 at offset 2 reads index
        // 5 + 5 + 2 = 12.
        return frames[seq][frame][5 + box * 5 + offset];
    }

    public final void drawFrame(Graphics g, int x, int y, int seq, int frame) {
        short[] f = frames[seq][frame];
        // The frame's bottom centre goes on (x, y). For example, a 30-wide, 40-high frame at (100,
        // 200) is drawn from (85, 160).
        GameUtil.drawImageRegion(g, image, x - (f[2] >> 1), y - f[3], f[0], f[1], f[2], f[3]);
    }
}
