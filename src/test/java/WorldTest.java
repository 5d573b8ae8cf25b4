import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {
    static GameScreen s;

    @BeforeClass
    public static void play() throws Exception {
        s = Host.start();
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.SOFT_RIGHT);
        Host.press('5');
        Thread.sleep(7000);
        System.out.println("state " + s.state);
        Host.press(Host.SOFT_LEFT);
        System.out.println("waited " + Host.waitFor(50) + " " + s.state);
    }

    @Test
    public void x() throws Exception {
        Thread.sleep(2000);
        System.out.println("state " + s.state);
    }
}
