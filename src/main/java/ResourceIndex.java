/**
 * Reads one named entry out of a resource package such as /package.lclll. The package is plain:
 * entries one after another, each a big-endian short name length, the name's ASCII bytes (the
 * path the game asks for, e.g. "/1.m10"), a big-endian int data length, then the data bytes.
 */
public final class ResourceIndex {

    private byte[] data;

    public ResourceIndex(String packagePath) {
        data = GameUtil.readResource(packagePath);
    }

    // Returns a copy of the entry's bytes, or null when the package or the entry is missing
    public final byte[] readEntry(String path) {
        int offset = 0;
        // A missing package leaves data null, so every lookup returns null. Entries are scanned in
        // order and the first one whose name matches wins.
        while (data != null && offset < data.length) {
            int nameLength = GameUtil.readShortBE(data, offset);
            String name = new String(data, offset + 2, nameLength);
            offset += 2 + nameLength;
            int length = GameUtil.readIntBE(data, offset);
            offset += 4;
            if (name.equals(path)) {
                byte[] entry = new byte[length];
                System.arraycopy(data, offset, entry, 0, length);
                return entry;
            }
            // Skips the data of an entry that did not match, leaving offset on the next entry's
            // name length.
            offset += length;
        }
        return null;
    }
}
