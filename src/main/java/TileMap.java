import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map view: a grid of tiles cut from one tile set image, plus the decorations stamped on it
 * while the map is read, seen through a viewW x viewH window whose top left is at world
 * (originX, originY) and on screen at (offsetX, offsetY). Tile t is cell t of the tile set,
 * counted left to right, top to bottom; the game keeps the tile in the low 12 bits.
 */
public class TileMap {
    public int viewW, viewH;
    public int cols, rows, tileW, tileH;
    public int originX, originY, offsetX, offsetY;
    public boolean visible = true;
    public Image tileSet;
    public int[] cells;
    public Sprite[] stamps = new Sprite[32];
    public int[] stampData = new int[96];
    public int stampCount;

    public static TileMap create(int w, int h) {
        TileMap map = new TileMap();
        map.viewW = w;
        map.viewH = h;
        return map;
    }

    public void setup(int cols, int rows, Image tileSet, int tileW, int tileH) {
        this.cols = cols;
        this.rows = rows;
        this.tileSet = tileSet;
        this.tileW = tileW;
        this.tileH = tileH;
        cells = new int[cols * rows];
        stampCount = 0;
    }

    public void setTile(int col, int row, int tile) {
        cells[row * cols + col] = tile;
    }

    public int getTile(int col, int row) {
        return cells[row * cols + col];
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /** Called with 120 on a new map and 0 before dropping it; the view has no scroll state of its own. */
    public void setScroll(int value, boolean flag) {
    }

    public void setLayerVisible(int layer, boolean visible) {
        this.visible = visible;
    }

    /** Stamps a decoration at world (x, y); flags as in Sprite.draw (2 mirrors). */
    public void drawSprite(Sprite sprite, int x, int y, int flags) {
        stamps[stampCount] = sprite;
        stampData[3 * stampCount] = x;
        stampData[3 * stampCount + 1] = y;
        stampData[3 * stampCount + 2] = flags;
        stampCount++;
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int perRow = tileSet.getWidth() / tileW;
        int lastCol = Math.min(cols - 1, (originX + viewW - 1) / tileW);
        int lastRow = Math.min(rows - 1, (originY + viewH - 1) / tileH);
        for (int r = Math.max(0, originY / tileH); r <= lastRow; r++) {
            for (int c = Math.max(0, originX / tileW); c <= lastCol; c++) {
                int t = cells[r * cols + c] & 0xfff;
                g.drawRegion(tileSet, t % perRow * tileW, t / perRow * tileH, tileW, tileH, 0,
                        offsetX + c * tileW - originX, offsetY + r * tileH - originY, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < stampCount; i++) {
            stamps[i].draw(g, offsetX + stampData[3 * i] - originX, offsetY + stampData[3 * i + 1] - originY, stampData[3 * i + 2]);
        }
    }
}
