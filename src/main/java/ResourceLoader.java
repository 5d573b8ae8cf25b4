import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads sheets and images out of the packs through the screen's pack reader. A missing chunk
 * gives null. Sheet chunks start with a tag byte: 0 = u16 n, then n x (u16 w, u16 h, s32 rgb)
 * flat rectangles; 1 = font: u8 height, u16 first char, u16 count, count x u8 glyph width, then a
 * PNG holding the glyphs side by side. Image chunks are PNG files.
 */
public class ResourceLoader {
    public static GameScreen screen;

    /** The bytes of chunk resId, or null when it is missing. */
    public static byte[] readChunk(int resId) {
        try {
            DataInputStream in = screen.openResource(resId);
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Sprite[] loadSprites(int resId) {
        byte[] data = readChunk(resId);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = screen.openStream(data, 0, data.length);
            Sprite[] sheet;
            if (in.read() == 0) {
                sheet = new Sprite[in.readUnsignedShort()];
                for (int i = 0; i < sheet.length; i++) {
                    sheet[i] = new Sprite(in.readUnsignedShort(), in.readUnsignedShort(), in.readInt(), null, 0);
                }
            } else {
                int height = in.read();
                int first = in.readUnsignedShort();
                int count = in.readUnsignedShort();
                // glyphs below the first char stay null and are drawn as blanks
                sheet = new Sprite[first + count];
                int[] widths = new int[count];
                for (int i = 0; i < count; i++) {
                    widths[i] = in.read();
                }
                int offset = 6 + count;
                Image image = Image.createImage(data, offset, data.length - offset);
                int x = 0;
                for (int i = 0; i < count; i++) {
                    sheet[first + i] = new Sprite(widths[i], height, 0xffffff, image, x);
                    x += widths[i];
                }
            }
            return sheet;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Image getImage(int resId) {
        byte[] data = readChunk(resId);
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Drops the loaded pack (the argument is always null). */
    public static void clearCache(Object unused) {
        screen.loadPack(-1);
    }
}
