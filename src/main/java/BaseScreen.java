import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text, frame definitions and animation slots on top of the frame loop.
 * A definition chunk (resource id of the frames and animations of a sheet) holds u16 F, then F
 * frames of ten s16: sprite, x, y, w, h (the frame's box from the anchor), box type, and a second
 * box x, y, w, h (type 1: an attack box, 4: the box to touch instead); then u16 A animations of
 * u8 loop, u8 n and n pairs of u16 frame, u16 milliseconds. A frame is drawn as its box filled
 * with the colour of the sheet's sprite; flags 2 mirror it, 1 flip it upside down.
 */
public abstract class BaseScreen extends BaseCanvas {
    public Sprite[] font;
    public int spacing;
    public int textStyle;
    /** Loaded definitions: resource ids and, at the same index, {short[] frames, short[][] animations}. */
    public int[] definitionIds = new int[64];
    public Object[][] definitions = new Object[64][];
    public int definitionCount;
    public int[] slotResource = new int[256];
    public int[] slotAnimation = new int[256];
    public int[] slotStep = new int[256];
    public int[] slotTime = new int[256];
    public boolean[] slotEnded = new boolean[256];

    public BaseScreen(BioShockMIDlet m) {
        super(m);
        ResourceLoader.screen = (GameScreen) this;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setFont(Sprite[] font) {
        this.font = font;
    }

    public void setTextStyle(int style) {
        textStyle = style;
    }

    public void prepareText() {
    }

    public int charWidth(char c) {
        if (font == null) {
            return Font.getDefaultFont().charWidth(c);
        }
        if (c < font.length && font[c] != null) {
            return font[c].width;
        }
        return font[' '].width;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    public void drawString(Graphics g, StringBuffer s, int x, int y, int anchor) {
        drawString(g, s.toString(), x, y, anchor);
    }

    /** Anchors: 1 centre, 8 right, otherwise left; 2 middle, 32 bottom, otherwise top. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if (font == null) {
            g.setColor(0xffffff);
            g.setFont(Font.getDefaultFont());
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int height = font[' '].height;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < font.length && font[c] != null) {
                font[c].draw(g, x, y, 0);
            }
            x += charWidth(c);
        }
    }

    /** Reads the frames and animations of definition chunk resId; a missing chunk is skipped. */
    public void loadResource(int resId) {
        byte[] data = ResourceLoader.readChunk(resId);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            short[] frames = new short[in.readUnsignedShort() * 10];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = in.readShort();
            }
            short[][] animations = new short[in.readUnsignedShort()][];
            for (int i = 0; i < animations.length; i++) {
                int loop = in.read();
                short[] a = new short[1 + 2 * in.read()];
                a[0] = (short) loop;
                for (int j = 1; j < a.length; j++) {
                    a[j] = in.readShort();
                }
                animations[i] = a;
            }
            int i = 0;
            while (i < definitionCount && definitionIds[i] != resId) {
                i++;
            }
            definitionIds[i] = resId;
            definitions[i] = new Object[] {frames, animations};
            definitionCount += i == definitionCount ? 1 : 0;
        } catch (Exception e) {
        }
    }

    public void loadLayer(int resId) {
        loadResource(resId);
    }

    /** Definitions are kept until the game ends, so there is nothing to mark. */
    public void setResourceFlag(int resId, boolean resident) {
    }

    /** The loaded definition resId, or null. */
    public Object[] definition(int resId) {
        for (int i = 0; i < definitionCount; i++) {
            if (definitionIds[i] == resId) {
                return definitions[i];
            }
        }
        return null;
    }

    public short[] frames(int resId) {
        Object[] def = definition(resId);
        return def == null ? null : (short[]) def[0];
    }

    public short[] animation(int resId, int anim) {
        Object[] def = definition(resId);
        if (def == null || anim < 0 || anim >= ((short[][]) def[1]).length) {
            return null;
        }
        return ((short[][]) def[1])[anim];
    }

    /** Starts animation anim of definition resId in slot, unless it is already running there. */
    public void setAnimation(int slot, int resId, int anim) {
        if (slotResource[slot] == resId && slotAnimation[slot] == anim && !slotEnded[slot]) {
            return;
        }
        slotResource[slot] = resId;
        slotAnimation[slot] = anim;
        slotStep[slot] = 0;
        slotTime[slot] = 0;
        slotEnded[slot] = false;
    }

    public void fillLayer(int slot, int resId, int anim) {
        setAnimation(slot, resId, anim);
    }

    /** Moves the slot on by dt ms; false once an animation that does not loop has ended. */
    public boolean advanceAnimation(int slot, int dt) {
        short[] a = animation(slotResource[slot], slotAnimation[slot]);
        if (a == null || slotEnded[slot]) {
            return false;
        }
        slotTime[slot] += dt;
        while (a[2 + 2 * slotStep[slot]] > 0 && slotTime[slot] >= a[2 + 2 * slotStep[slot]]) {
            slotTime[slot] -= a[2 + 2 * slotStep[slot]];
            if (++slotStep[slot] * 2 + 1 >= a.length) {
                if (a[0] == 0) {
                    slotStep[slot]--;
                    slotEnded[slot] = true;
                    return false;
                }
                slotStep[slot] = 0;
            }
        }
        return true;
    }

    /** The position of the slot in its animation (0 = first frame). */
    public int getAnimFrame(int slot) {
        return slotStep[slot];
    }

    /** The frame the slot shows now, or -1. */
    public int slotFrame(int slot) {
        short[] a = animation(slotResource[slot], slotAnimation[slot]);
        return a == null ? -1 : a[1 + 2 * slotStep[slot]];
    }

    /** Draws frame of definition resId at x, y in the colour of its sprite in sheet. */
    public void drawSprite(Graphics g, Sprite[] sheet, int resId, int frame, int x, int y, int flags) {
        short[] f = frames(resId);
        if (sheet == null || f == null || frame < 0 || frame * 10 >= f.length) {
            return;
        }
        Sprite s = sheet[f[frame * 10] < sheet.length ? f[frame * 10] : 0];
        int[] box = new int[4];
        getFrameBounds(sheet, resId, frame, flags, box);
        g.setColor(s.color);
        g.fillRect(x + box[0], y + box[1], box[2], box[3]);
    }

    /** Draws the frame animation slot shows now. */
    public void drawFrame(Graphics g, Sprite[] sheet, int slot, int x, int y, int flags) {
        drawSprite(g, sheet, slotResource[slot], slotFrame(slot), x, y, flags);
    }

    /** The box x, y, w, h of frame of definition resId relative to its anchor; zeros if missing. */
    public void getFrameBounds(Sprite[] sheet, int resId, int frame, int flags, int[] out) {
        short[] f = frames(resId);
        out[0] = out[1] = out[2] = out[3] = 0;
        if (f != null && frame >= 0 && frame * 10 < f.length) {
            place(f, frame * 10 + 1, flags, out, 0);
        }
    }

    /** The box of the frame animation slot shows now, placed at x, y. */
    public void getFrameBounds(Sprite[] sheet, int slot, int x, int y, int flags, int[] out) {
        getFrameBounds(sheet, slotResource[slot], slotFrame(slot), flags, out);
        out[0] += x;
        out[1] += y;
    }

    /** Frame box, box type and second box of frame of definition resId, as far as out reaches. */
    public void getFrameBox(short[] out, int resId, int frame, int flags) {
        short[] f = frames(resId);
        int[] box = new int[9];
        if (f != null && frame >= 0 && frame * 10 < f.length) {
            place(f, frame * 10 + 1, flags, box, 0);
            box[4] = f[frame * 10 + 5];
            place(f, frame * 10 + 6, flags, box, 5);
        }
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) (i < 9 ? box[i] : 0);
        }
    }

    /** The second box and box type of the frame animation slot shows now (type 1: it hits). */
    public void getAttackBox(short[] out, int slot, int flags) {
        short[] box = new short[9];
        getFrameBox(box, slotResource[slot], slotFrame(slot), flags);
        System.arraycopy(box, 5, out, 0, 4);
        out[4] = box[4];
    }

    /** Copies the box at f[i..i+3] into out[o..o+3], mirrored or flipped by flags. */
    public void place(short[] f, int i, int flags, int[] out, int o) {
        out[o] = (flags & 2) != 0 ? -f[i] - f[i + 2] : f[i];
        out[o + 1] = (flags & 1) != 0 ? -f[i + 1] - f[i + 3] : f[i + 1];
        out[o + 2] = f[i + 2];
        out[o + 3] = f[i + 3];
    }
}
