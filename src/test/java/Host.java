import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;

/** Starts the game in MicroEmulator's headless host, in this JVM, and presses its keys. */
public class Host {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static BioShockMIDlet midlet;

    public static GameScreen start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                    "src/main/jad/game.jad", "BioShockMIDlet"});
            for (int i = 0; i < 200 && (midlet == null || midlet.screen == null); i++) {
                midlet = (BioShockMIDlet) MIDletBridge.getCurrentMIDlet();
                Thread.sleep(50);
            }
        }
        return midlet.screen;
    }

    /** Presses and releases a device key, leaving the game a few frames to see it. */
    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(120);
    }

    public static void press(char key) throws Exception {
        press((int) key);
    }

    /**
     * Waits up to ten seconds for the game to reach a screen state (play, 50, once its reset has
     * run; the main menu, 0, once its entries have slid in).
     */
    public static boolean waitFor(int state) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (midlet.screen.state == state && (state != 50 || midlet.screen.previousState == 50)
                    && (state != 0 || !midlet.screen.firstRun)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
