import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Builds the resource packs: java src/build/PackTool.java <packs dir> <output dir>.
 * Every folder RP<n> becomes <output>/RP<n>.rp; its files <chunk>.<ext> are the chunks (resource
 * id = n * 1024 + chunk; missing chunks are empty). Pack: u8 flags (1 = u32 lengths), u16 count,
 * the chunk lengths, one zero byte per chunk, s32 payload size, the chunks. Sources ('#' starts a
 * comment; a line starting with "<k>*" counts k times):
 *   .txt  text table: lines "<id> <text>", written as s16 N, then N times s16 byte length and UTF-8 text
 *   .same the path (below the packs dir) of another source, built again under this chunk
 *   .def  frames and animations: "F sprite x y w h type bx by bw bh" and "A loop frame ms ...",
 *         written as u16 F, F x 10 s16, u16 A, A x (u8 loop, u8 n, n x (u16 frame, u16 ms))
 *   .rect flat sprites: "w h rrggbb", written as u8 0, u16 n, n x (u16 w, u16 h, s32 rgb)
 *   .font "family size height first last": glyphs drawn with an AWT font, written as u8 1,
 *         u8 height, u16 first, u16 count, count x u8 width, a PNG of the glyphs side by side
 *   .img  PNG: first line "w h rrggbb", then filled rectangles "x y w h rrggbb"
 *   .hex  raw bytes in hex
 *   .bits tokens "width:value" written MSB first as one bit stream padded to a whole byte
 */
public class PackTool {
    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        File root = new File(args[0]);
        new File(args[1]).mkdirs();
        for (File dir : root.listFiles()) {
            if (!dir.isDirectory() || !dir.getName().startsWith("RP")) {
                continue;
            }
            TreeMap<Integer, byte[]> chunks = new TreeMap<>();
            for (File f : dir.listFiles()) {
                String name = f.getName();
                chunks.put(Integer.parseInt(name.substring(0, name.indexOf('.'))), build(root, f));
            }
            int count = chunks.isEmpty() ? 0 : chunks.lastKey() + 1;
            boolean wide = false;
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            int[] lengths = new int[count];
            for (int i = 0; i < count; i++) {
                byte[] data = chunks.getOrDefault(i, new byte[0]);
                lengths[i] = data.length;
                wide |= data.length > 0xffff;
                payload.write(data);
            }
            DataOutputStream out = new DataOutputStream(Files.newOutputStream(new File(args[1], dir.getName() + ".rp").toPath()));
            out.write(wide ? 1 : 0);
            out.writeChar(count);
            for (int length : lengths) {
                if (wide) {
                    out.writeInt(length);
                } else {
                    out.writeShort(length);
                }
            }
            out.write(new byte[count]);
            out.writeInt(payload.size());
            payload.writeTo(out);
            out.close();
        }
    }

    /** The lines of a source without comments and blank lines, with "<k>*" lines repeated. */
    static List<String[]> lines(File f) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            line = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (line.isEmpty()) {
                continue;
            }
            int times = 1;
            if (line.matches("\\d+\\*.*")) {
                times = Integer.parseInt(line.substring(0, line.indexOf('*')));
                line = line.substring(line.indexOf('*') + 1).trim();
            }
            for (int i = 0; i < times; i++) {
                result.add(line.split("\\s+"));
            }
        }
        return result;
    }

    static byte[] build(File root, File f) throws IOException {
        String name = f.getName();
        String ext = name.substring(name.indexOf('.') + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (ext) {
            case "same":
                return build(root, new File(root, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim()));
            case "txt": {
                // texts may hold '#', so only whole-line comments are skipped here
                TreeMap<Integer, byte[]> texts = new TreeMap<>();
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    int space = line.indexOf(' ');
                    texts.put(Integer.parseInt(space < 0 ? line : line.substring(0, space)),
                            (space < 0 ? "" : line.substring(space + 1)).getBytes(StandardCharsets.UTF_8));
                }
                int n = texts.lastKey() + 1;
                out.writeShort(n);
                for (int i = 0; i < n; i++) {
                    byte[] text = texts.getOrDefault(i, new byte[0]);
                    out.writeShort(text.length);
                    out.write(text);
                }
                break;
            }
            case "def": {
                List<String[]> frames = new ArrayList<>();
                List<String[]> anims = new ArrayList<>();
                for (String[] t : lines(f)) {
                    (t[0].equals("F") ? frames : anims).add(t);
                }
                out.writeShort(frames.size());
                for (String[] t : frames) {
                    for (int i = 1; i <= 10; i++) {
                        out.writeShort(Integer.parseInt(t[i]));
                    }
                }
                out.writeShort(anims.size());
                for (String[] t : anims) {
                    out.write(Integer.parseInt(t[1]));
                    out.write((t.length - 2) / 2);
                    for (int i = 2; i < t.length; i++) {
                        out.writeShort(Integer.parseInt(t[i]));
                    }
                }
                break;
            }
            case "rect": {
                List<String[]> rects = lines(f);
                out.write(0);
                out.writeShort(rects.size());
                for (String[] t : rects) {
                    out.writeShort(Integer.parseInt(t[0]));
                    out.writeShort(Integer.parseInt(t[1]));
                    out.writeInt(Integer.parseInt(t[2], 16));
                }
                break;
            }
            case "font": {
                String[] t = lines(f).get(0);
                int height = Integer.parseInt(t[2]);
                int first = Integer.parseInt(t[3]);
                int count = Integer.parseInt(t[4]) - first + 1;
                Font font = new Font(t[0], Font.PLAIN, Integer.parseInt(t[1]));
                FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics(font);
                int[] widths = new int[count];
                int total = 0;
                for (int i = 0; i < count; i++) {
                    widths[i] = Math.max(1, metrics.charWidth((char) (first + i)) + 1);
                    total += widths[i];
                }
                BufferedImage image = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g.setFont(font);
                g.setColor(Color.WHITE);
                int x = 0;
                for (int i = 0; i < count; i++) {
                    g.drawString(String.valueOf((char) (first + i)), x, metrics.getAscent());
                    x += widths[i];
                }
                out.write(1);
                out.write(height);
                out.writeShort(first);
                out.writeShort(count);
                for (int w : widths) {
                    out.write(w);
                }
                ImageIO.write(image, "png", out);
                break;
            }
            case "img": {
                List<String[]> rects = lines(f);
                String[] t = rects.get(0);
                BufferedImage image = new BufferedImage(Integer.parseInt(t[0]), Integer.parseInt(t[1]), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(Integer.parseInt(t[2], 16)));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                for (String[] r : rects.subList(1, rects.size())) {
                    g.setColor(new Color(Integer.parseInt(r[4], 16)));
                    g.fillRect(Integer.parseInt(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3]));
                }
                ImageIO.write(image, "png", out);
                break;
            }
            case "hex":
                for (String[] t : lines(f)) {
                    for (String b : t) {
                        out.write(Integer.parseInt(b, 16));
                    }
                }
                break;
            case "bits": {
                long acc = 0;
                int n = 0;
                for (String[] t : lines(f)) {
                    for (String token : t) {
                        int width = Integer.parseInt(token.substring(0, token.indexOf(':')));
                        long value = Long.parseLong(token.substring(token.indexOf(':') + 1));
                        for (int i = width - 1; i >= 0; i--) {
                            acc = acc << 1 | (value >> i & 1);
                            if (++n == 8) {
                                out.write((int) acc);
                                acc = 0;
                                n = 0;
                            }
                        }
                    }
                }
                if (n > 0) {
                    out.write((int) (acc << (8 - n)));
                }
                break;
            }
            default:
                throw new IOException("unknown source " + f);
        }
        out.flush();
        return bytes.toByteArray();
    }
}
