import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class GameScreen extends BaseScreen implements Updatable, Drawable, Listener, Tickable, Selectable, Assets {
    public byte initialState = screenState;
    public boolean debugMode = false;
    private byte[] stringBytes;
    private char[] stringChars;
    public static int[] chunkOffsets;
    public static byte[] payloadData;
    public static int currentChunk = -1;
    public static byte[] chunkData;

    public static boolean load(DataInputStream dis) {
        // Fields are cleared first so a failed or partial load never leaves tables from an earlier
        // load.
        chunkOffsets = null;
        chunkData = null;
        payloadData = null;
        if (dis == null) {
            currentChunk = -1;
            return false;
        }
        currentChunk = 0;
        try {
            // each table entry is 2 or 4 bytes wide, chosen by the low bit of the first byte
            int i = 1 + (dis.read() & 1);
            // Width is now 2 or 4 bytes per offset entry.
            i <<= 1;
            char c = dis.readChar();
            byte[] abyte0 = new byte[i * c];
            dis.readFully(abyte0);
            chunkOffsets = new int[c];
            int totalSize = 0;
            int j = 0;
            for (int k = 0; k < c; k++) {
                // Entries are big-endian: with width 2, bytes 01 02 give 0x0102 = 258.
                for (int l = i - 1; l >= 0; l--)
                    chunkOffsets[k] |= (0xff & abyte0[j++]) << (l << 3);
                totalSize += chunkOffsets[k];
            }

            // One byte follows per table entry, so this array matches chunkOffsets in length.
            chunkData = new byte[c];
            dis.readFully(chunkData);
            int size = dis.readInt();
            payloadData = readBytes(dis, size);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static byte[] readBytes(DataInputStream dis, int size) throws IOException {
        if (size < 0)
            throw new IOException("negative size");
        // Reading in 8 KB pieces means a large declared size allocates only as data arrives; a
        // short stream throws EOFException.
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, buf.length));
        int remaining = size;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0)
                throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }


    public final String getString(int index) {
        char offset = stringChars[index];
        // A string's byte length is the next entry's offset minus its own, so index + 1 must be
        // valid.
        int length = stringChars[index + 1] - offset;
        if (stringChars[0] != 0)
            length -= 2;
        return decodeUtf8(stringBytes, offset, length);
    }

    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        // Each char takes at least one byte, so length chars is always enough.
        char[] chars = new char[length];
        int i = 0, j = 0;
        while (j < length) {
            int char0 = bytes[offset + j] & 0xff;
            if (char0 > 127)
                break;
            j++;
            chars[i++] = (char) char0;
        }
        while (j < length) {
            int char1 = bytes[offset + j] & 0xff;
            switch (char1 >> 4) {
                case 0, 1, 2, 3, 4, 5, 6, 7:
                    j++;
                    chars[i++] = (char) char1;
                    break;
                case 12, 13:
                    j += 2;
                    int char2 = bytes[offset + j - 1];
                    // Example: bytes C3 A9 give (3 << 6) | 0x29 = 0xE9.
                    chars[i++] = (char) ((char1 & 0x1f) << 6 | char2 & 0x3f);
                    break;
                case 14:
                    j += 3;
                    char2 = bytes[offset + j - 2];
                    int char3 = bytes[offset + j - 1];
                    chars[i++] = (char) ((char1 & 0xf) << 12 | (char2 & 0x3f) << 6 | (char3 & 0x3f) << 0);
                    break;
            }
        }
        return new String(chars, 0, i);
    }

}
