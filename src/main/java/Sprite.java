import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of a sheet: a flat coloured rectangle, or a region of a shared image (font glyphs).
 * Flags: 1 flips vertically, 2 mirrors; x, y is the top-left corner.
 */
public class Sprite {
    public int width;
    public int height;
    public int color;
    public Image image;
    public int imageX;

    public Sprite(int width, int height, int color, Image image, int imageX) {
        this.width = width;
        this.height = height;
        this.color = color;
        this.image = image;
        this.imageX = imageX;
    }

    public void draw(Graphics g, int x, int y, int flags) {
        if (image == null) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        } else if (width > 0) {
            // 1 and 2 are the MIDP transforms TRANS_MIRROR_ROT180 and TRANS_MIRROR.
            g.drawRegion(image, imageX, 0, width, height, flags & 3, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
