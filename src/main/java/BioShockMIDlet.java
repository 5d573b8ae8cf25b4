import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game screen, shows it and sets it going; hands the host's pause and end on to it. */
public class BioShockMIDlet extends MIDlet {
    public GameScreen screen;

    public void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.onCommand(0);
        } else {
            screen.onCommand(2);
        }
    }

    public void pauseApp() {
        screen.onCommand(1);
    }

    public void destroyApp(boolean unconditional) {
        screen.onCommand(3);
    }
}
