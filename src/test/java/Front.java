/** Drives the game from its start to the main menu or into play with the user's keys. */
public class Front {
    /** Language English, sound off, '5' on the title; the splash then runs into the main menu. */
    public static GameScreen toMenu() throws Exception {
        GameScreen screen = Host.start();
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(-1);
        Host.press('5');
        reach(0);
        return screen;
    }

    /** New game from a fresh main menu, through the loading screen, until the player can move. */
    public static GameScreen toPlay() throws Exception {
        GameScreen screen = toMenu();
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(49);
        Host.waitFor(50);
        for (int i = 0; i < 200 && !screen.canMove; i++) {
            Thread.sleep(50);
        }
        return screen;
    }

    /** Waits for a screen and for its first paint, which sets up its menu. */
    public static boolean reach(int state) throws Exception {
        boolean reached = Host.waitFor(state);
        Thread.sleep(300);
        return reached;
    }

    public static void menuEntry(int down) throws Exception {
        for (int i = 0; i < down; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.SOFT_LEFT);
    }
}
