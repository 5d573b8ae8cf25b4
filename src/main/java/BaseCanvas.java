import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The frame loop and the keys. A thread runs update() and then paintFrame(Graphics) into an
 * offscreen 176x208 buffer that paint() only copies to the screen. Keys are kept as bit masks of
 * the game's byte codes: 1/6/2/5 up/down/left/right, 8 fire, 16..25 the digits 0..9, 27 left
 * soft key, 29 right soft key, 3 '#', 10 '*'.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    public static final int WIDTH = 176;
    public static final int HEIGHT = 208;
    public static byte[] record;
    public MIDlet midlet;
    public Graphics graphics;
    public Image buffer;
    public int framePeriod = 50;
    public int frameTime;
    public long lastFrame;
    public boolean running;
    public boolean paused;
    public Thread thread;
    /** Keys down now, keys pressed since the last poll, and the keys pressed this frame. */
    public int held;
    public int latched;
    public int hit;

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        buffer = Image.createImage(WIDTH, HEIGHT);
        graphics = buffer.getGraphics();
    }

    public abstract void update();

    public abstract void paintFrame(Graphics g);

    public abstract void drawSprite(Graphics g, Sprite[] sheet, int resId, int frame, int x, int y, int flags);

    public abstract void loadLayer(int resId);

    public abstract void fillLayer(int slot, int resId, int anim);

    /** 0 starts the loop, 1 pauses it, 2 resumes it, 3 stops it. */
    public void onCommand(int cmd) {
        if (cmd == 0 && thread == null) {
            running = true;
            lastFrame = System.currentTimeMillis();
            thread = new Thread(this);
            thread.start();
        } else if (cmd == 1) {
            paused = true;
        } else if (cmd == 2) {
            paused = false;
        } else if (cmd == 3) {
            running = false;
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                frameTime = (int) Math.min(200, start - lastFrame);
                lastFrame = start;
                update();
                graphics = buffer.getGraphics();
                paintFrame(graphics);
                commitFrame();
            } else {
                lastFrame = start;
            }
            long wait = framePeriod - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        onCommand(1);
    }

    protected void showNotify() {
        onCommand(2);
    }

    public void setFrameRate(int period) {
        framePeriod = period;
    }

    public int getFrameTime() {
        return frameTime;
    }

    public void commitFrame() {
        repaint();
        serviceRepaints();
    }

    public void platformRequest(String url) throws Exception {
        midlet.platformRequest(url);
    }

    /** 3 leaves the game: the loop stops and the MIDlet ends. */
    public void requestScreen(int screen) {
        if (screen == 3) {
            running = false;
            midlet.notifyDestroyed();
        }
    }

    /** The record persist writes for slot id (record id + 1 of the "data" store), or null when there is none. */
    public byte[] loadRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("data", true);
            byte[] data = store.getNumRecords() > id ? store.getRecord(id + 1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** The game's code for a device key, or -1 for a key it doesn't use. */
    public int keyCode(int key) {
        if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            return 16 + key - KEY_NUM0;
        }
        if (key == KEY_POUND) {
            return 3;
        }
        if (key == KEY_STAR) {
            return 10;
        }
        if (key == -6 || key == -21) {
            return 27;
        }
        if (key == -7 || key == -22) {
            return 29;
        }
        switch (getGameAction(key)) {
            case UP:
                return 1;
            case DOWN:
                return 6;
            case LEFT:
                return 2;
            case RIGHT:
                return 5;
            case FIRE:
                return 8;
        }
        return -1;
    }

    protected void keyPressed(int key) {
        int code = keyCode(key);
        if (code >= 0) {
            held |= 1 << code;
            latched |= 1 << code;
        }
    }

    protected void keyReleased(int key) {
        int code = keyCode(key);
        if (code >= 0) {
            held &= ~(1 << code);
        }
    }

    /** Takes the keys pressed since the last frame as this frame's presses. */
    public void pollInput() {
        hit = latched;
        latched = 0;
    }

    public void resetInput() {
        held = 0;
        latched = 0;
        hit = 0;
    }

    /** Held now or pressed this frame. */
    public boolean isHeld(byte code) {
        return ((held | hit) & (1 << code)) != 0;
    }

    /** Pressed this frame, and taken: one press acts once, on the screen that reads it first. */
    public boolean takePress(byte code) {
        boolean pressed = isKeyPressed(code);
        hit &= ~(1 << code);
        return pressed;
    }

    /** Pressed this frame. */
    public boolean isKeyPressed(byte code) {
        return (hit & (1 << code)) != 0;
    }

    public int readKeyCode() {
        return hit;
    }
}
