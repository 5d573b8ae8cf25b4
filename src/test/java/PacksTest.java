/*
 * Sets up a headless MicroEmulator J2SE device once, so the game's resource readers run with no
 * window. Against that device it checks that each listed text table, sprite sheet and image loads
 * through GameScreen and ResourceLoader, and that an animation slot plays a known number of steps
 * and reports its frame box. The static screen built in setUp is shared by all three tests, so the
 * table loaded last and the slots set stay in it between tests.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Reads the shipped packs (built into target/classes) through the game's own readers. */
public class PacksTest {
    static GameScreen screen;

    @BeforeClass
    public static void setUp() {
        // Set before the device and its AWT-based display are created.
        System.setProperty("java.awt.headless", "true");
        J2SEDevice device = new J2SEDevice();
        device.init(new EmulatorContext() {
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            InputMethod input = new J2SEInputMethod();
            // No window component: the tests never show the screen.
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources resolve from the test class path, which holds the built packs.
            public InputStream getResourceAsStream(String name) { return PacksTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        // Installed before the GameScreen is built, so the screen's device calls reach this
        // device.
        DeviceFactory.setDevice(device);
        screen = new GameScreen(null);
    }

    @Test
    public void everyTextTableHoldsEveryId() {
        int[] ids = {34816, 21504, 33792, 34817, 33793, 32768, 32769, 32770, 32771, 32772,
            22528, 22529, 22530, 22531, 22532};
        for (int i = 0; i < ids.length; i++) {
            screen.loadStrings(ids[i]);
            // Every table must answer ids 0 to 699 with a non-null string.
            for (int k = 0; k < 700; k++) {
                assertNotNull(screen.getString(k));
            }
        }
        // Loading replaces the current table, so each following getString reads the table just
        // loaded.
        screen.loadStrings(34816);
        assertEquals("Yes", screen.getString(37));
        screen.loadStrings(21504);
        assertTrue(screen.getString(670).startsWith("FRAN"));
    }

    @Test
    public void sheetsFontsAndImagesLoad() {
        int[] sheets = {1029, 1031, 3074, 4099, 4100, 4101, 4102, 5121, 6145, 7169, 8194, 9217,
            10241, 10242, 12289, 14337, 18433, 31745};
        for (int i = 0; i < sheets.length; i++) {
            assertNotNull("sheet " + sheets[i], ResourceLoader.loadSprites(sheets[i]));
        }
        // Indexing by the char 'A' (65) reaches that glyph's sprite, which must have a width.
        assertTrue(ResourceLoader.loadSprites(1029)['A'].width > 0);
        int[] images = {1032, 1035, 1036, 36864, 36865};
        for (int i = 0; i < images.length; i++) {
            assertNotNull("image " + images[i], ResourceLoader.getImage(images[i]));
        }
        // An id that is not a sheet yields null rather than throwing.
        assertNull(ResourceLoader.loadSprites(3073));
        ResourceLoader.clearCache(null);
    }

    @Test
    public void animationSlotRunsToItsEnd() {
        screen.loadResource(9216);
        screen.setAnimation(8, 9216, 0);
        int steps = 0;
        // Each call advances the slot by 50 and returns true while steps remain.
        while (screen.advanceAnimation(8, 50)) {
            steps++;
        }
        assertEquals(7, steps);
        assertEquals(3, screen.getAnimFrame(8));
        // A finished slot stays finished on further calls.
        assertFalse(screen.advanceAnimation(8, 50));
        int[] box = new int[4];
        // The box comes back as x, y, width, height: a 16 by 16 frame at (100, 50) is offset by 8
        // each way to (92, 42).
        screen.getFrameBounds(null, 8, 100, 50, 0, box);
        assertArrayEquals(new int[] {92, 42, 16, 16}, box);
    }
}
