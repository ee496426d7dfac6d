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
        // Later calls return at once, so every test class in one JVM shares this one running
        // MIDlet and begins on whatever screen the class before it left.
        if (common != null) {
            return;
        }
        // Set before any AWT class is used; the headless flag is read when the toolkit starts, so
        // setting it later has no effect.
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
            // URLs are only recorded for the tests to check; nothing is opened.
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        common = new Common(context);
        List<String> params = new ArrayList<String>();
        // With record stores kept in memory, nothing survives the JVM, but restart() in the same
        // JVM reads back what the ended MIDlet saved.
        params.add("--rms");
        params.add("memory");
        params.add("--usesystemclassloader");
        params.add("--propertiesjad");
        params.add("src/data/DCLoop.jad");
        // The MIDlet class name comes after all the options.
        params.add("DCLoop");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Keys are pressed only once the script screen exists, so the two FIRE presses reach the
        // splash.
        waitFor("the splash", new Condition() {
            public boolean met() { return GameMIDlet.getInstance() != null && GameMIDlet.getInstance().scriptScreen != null; }
        });
        press(FIRE);
        press(FIRE);
        waitForScreen(5);
    }

    /** Starts the MIDlet again after it ended, as the player starts it the next time. */
    static void restart() throws Exception {
        // The ended instance is kept so that the wait below cannot pass at once on the old MIDlet.
        final GameMIDlet ended = GameMIDlet.getInstance();
        common.initMIDlet(true);
        waitFor("the splash", new Condition() {
            public boolean met() { return GameMIDlet.getInstance() != ended && GameMIDlet.getInstance().scriptScreen != null; }
        });
        press(FIRE);
        press(FIRE);
        waitForScreen(5);
    }

    static DCLoop game() {
        return (DCLoop) GameMIDlet.getInstance();
    }

    /** The title of the panel on screen. */
    static String title() throws Exception {
        java.lang.reflect.Field field = TextPanel.class.getDeclaredField("title");
        field.setAccessible(true);
        // The field is static, hence get(null); a missing title gives the string "null".
        return String.valueOf(field.get(null));
    }

    /** The text of the page or box on screen, its lines joined by newlines. */
    static String text() throws Exception {
        java.lang.reflect.Field field = TextPanel.class.getDeclaredField("lines");
        field.setAccessible(true);
        StringBuffer text = new StringBuffer();
        // A null lines array makes this throw. Every line, the last one too, ends in a newline.
        String[] lines = (String[]) field.get(null);
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append('\n');
        }
        return text.toString();
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 s; the failure message gives the mode and level to show
        // where it stuck.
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

    /** Waits until the MIDlet has quit (level 4). */
    static void waitForEnd() throws InterruptedException {
        waitFor("the MIDlet to end", new Condition() {
            public boolean met() { return RecordStorage.getLevel() == 4; }
        });
    }

    /** Lets the frame loop run for n frames. */
    static void frames(int n) throws InterruptedException {
        // Time-based, not tied to the loop, so the count is approximate: frames(3) sleeps 180 ms.
        // The long factor keeps n * 60 from overflowing int.
        Thread.sleep(n * 60L);
    }

    static void press(int keyCode) throws InterruptedException {
        // Press and release, then three frames, so the loop sees the key before the next press.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(3);
    }

    /**
     * The key stays down until release(); a caller that skips it leaves the key held for later
     * steps.
     */
    static void hold(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** From the main menu: Play, Arcade, the first theme, up to its stage dialog. */
    static void openMeadowStage() throws InterruptedException {
        choose(0);
        waitForScreen(7);
        choose(0);
        waitForScreen(21);
        choose(0);
        waitForScreen(11);
    }

    /** Selects the list entry with this label. */
    static void choose(String label) throws Exception {
        java.lang.reflect.Field field = TextPanel.class.getDeclaredField("labels");
        field.setAccessible(true);
        String[] labels = (String[]) field.get(null);
        int entry = 0;
        // Labels must match exactly; a label that is not listed runs past the array and throws
        // ArrayIndexOutOfBoundsException.
        while (!label.equals(labels[entry])) {
            entry++;
        }
        choose(entry);
    }

    /** Moves the menu cursor to the entry and selects it. */
    static void choose(int entry) throws InterruptedException {
        // At most 20 steps; if the cursor never reaches the entry, FIRE still selects wherever it
        // stopped.
        for (int i = 0; i < 20 && RecordStorage.value != entry; i++) {
            press(RecordStorage.value < entry ? DOWN : UP);
        }
        press(FIRE);
    }

    /**
     * Rides the level on screen 30 as a player does: speeds up (6) below the target speed and brakes (4)
     * well above it, in pixels per step, then presses 5 through the awards and the count until the
     * ride screen is left. Returns the highest ride state seen.
     */
    static int ride(double target) throws InterruptedException {
        waitForScreen(30);
        // Gives up after two minutes without failing; the caller's next wait catches a ride that
        // did not finish.
        long end = System.currentTimeMillis() + 120000;
        int held = 0;
        int highest = 0;
        while (RecordStorage.getMode() == 30 && System.currentTimeMillis() < end) {
            int state = Fleet.state;
            highest = Math.max(highest, state);
            int key = 0;
            if (state == 4) {
                // The high 32 bits hold x and the low 32 bits hold y. The cast to int keeps the
                // low half's sign, and the long squares cannot overflow. With 4096 units per
                // pixel, vx = 4915 and vy = 0 give about 1.2.
                long vx = (int) (Fleet.velocities[0] >> 32);
                long vy = (int) Fleet.velocities[0];
                double speed = Math.sqrt(vx * vx + vy * vy) / 4096;
                // No key in the band from target to target + 0.3, so with a target of 1.2 the
                // train coasts between 1.2 and 1.5.
                key = speed < target ? RIGHT : speed > target + 0.3 ? LEFT : 0;
            }
            // Keys are sent only when the choice changes, so a held key is not pressed again every
            // 40 ms.
            if (key != held) {
                if (held != 0) {
                    release(held);
                }
                if (key != 0) {
                    hold(key);
                }
                held = key;
            }
            if (DCLoop.messageShown || state == 10 || state == 17) {
                press(FIRE);
            }
            Thread.sleep(40);
        }
        // Released on the way out so a held key does not carry into the next screen.
        if (held != 0) {
            release(held);
        }
        return highest;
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
        // Row-major index; the mask drops the alpha byte so that colours compare as plain RGB.
        return screen[y * GameMIDlet.screenWidth + x] & 0xffffff;
    }
}
