import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet in MicroEmulator in this JVM, without a window, and presses its keys.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private static Common common;
    /** URLs the MIDlet asked the phone to open. */
    static final List<String> requests = new ArrayList<String>();

    private Phone() {
    }

    /** Starts the MIDlet once for this JVM (record stores in memory), skips the splash and waits for the main menu. */
    static void start() throws Exception {
        if (common != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        common = new Common(context);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add("--usesystemclassloader");
        params.add("--propertiesjad");
        params.add("src/data/DCLoop.jad");
        params.add("DCLoop");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        waitFor("the splash", new Condition() {
            public boolean met() { return GameMIDlet.getInstance() != null && GameMIDlet.getInstance().scriptScreen != null; }
        });
        press(FIRE);
        press(FIRE);
        waitForScreen(5);
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + RecordStorage.getMode()
                    + ", level " + RecordStorage.getLevel() + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the script screen is shown, its level active and its panel built. */
    static void waitForScreen(final int screen) throws InterruptedException {
        waitFor("screen " + screen, new Condition() {
            public boolean met() { return RecordStorage.getMode() == screen && RecordStorage.dirty; }
        });
        frames(3);
    }

    /** Lets the frame loop run for n frames. */
    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 60L);
    }

    static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(3);
    }

    static void hold(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Moves the menu cursor to the entry and selects it. */
    static void choose(int entry) throws InterruptedException {
        for (int i = 0; i < 20 && RecordStorage.value != entry; i++) {
            press(RecordStorage.value < entry ? DOWN : UP);
        }
        press(FIRE);
    }

    /** What the phone's screen shows now, as RGB pixels. */
    static int[] screen() {
        Image image = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * GameMIDlet.screenWidth + x] & 0xffffff;
    }
}
