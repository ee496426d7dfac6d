/*
 * Drives the running MIDlet through the emulated phone with the Phone helper, in name order, so
 * each test starts where the previous one stopped. The SMS tests choose menu entry 5, open the
 * number form with the left soft key, fill its first field and fire the SMS screen's private send
 * command through reflection, then check the page text and the last message sent. The last test
 * leaves the form by the back command, opens entry 6 and checks the request the link made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 12 and 13: tell a friend by SMS, and the more-games link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {

    /**
     * Starts the emulated phone once for the whole class.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Types the number into the SMS form and sends it. */
    static void send(String number) throws Exception {
        Phone.waitFor("the phone number form", new Phone.Condition() {
            public boolean met() { return Display.getDisplay(GameMIDlet.getInstance()).getCurrent() instanceof Form; }
        });
        Form form = (Form) Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
        ((TextField) form.get(0)).setString(number);
        // sendCommand is private, so it is read by reflection and handed to commandAction as a
        // soft key press would be.
        Field send = SmsScreen.class.getDeclaredField("sendCommand");
        send.setAccessible(true);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) send.get(GameMIDlet.getInstance().smsScreen), form);
        // A few frames let the loop take the queued command.
        Phone.frames(5);
    }

    @Test
    public void job12TellAFriend() throws Exception {
        Phone.choose(5);
        Phone.waitFor("the SMS screen", new Phone.Condition() {
            public boolean met() { return RecordStorage.getLevel() == 3; }
        });
        Phone.frames(3);
        // Wrapping breaks are turned into spaces before comparing with string 151.
        assertEquals(ResourceLoader.getString(151), Phone.text().replace('\n', ' ').trim());
        Phone.press(Phone.SOFT_LEFT);
        send("5551234");
        // The emulated connection records the last message as number, colon and text.
        assertEquals("5551234: " + ResourceLoader.getString(148), org.microemu.cldc.sms.Connection.lastSent);
        assertEquals(ResourceLoader.getString(153), Phone.text().replace('\n', ' ').trim());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(5);
    }

    @Test
    public void job12aEmptyNumberAndFailedSendGiveTheErrorPage() throws Exception {
        Phone.choose(5);
        Phone.frames(5);
        Phone.press(Phone.SOFT_LEFT);
        // An empty number gives a page ending with string 160.
        send("");
        assertTrue(Phone.text(), Phone.text().replace('\n', ' ').trim().endsWith(ResourceLoader.getString(160)));
        Phone.press(Phone.SOFT_RIGHT);
        // A number holding '#' gives a page starting with string 155; the right soft key leads
        // back to the form.
        send("12#4");
        assertTrue(Phone.text(), Phone.text().replace('\n', ' ').startsWith(ResourceLoader.getString(155)));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the phone number form", new Phone.Condition() {
            public boolean met() { return Display.getDisplay(GameMIDlet.getInstance()).getCurrent() instanceof Form; }
        });
    }

    @Test
    public void job13MoreGamesOpensTheLinkAndQuits() throws Exception {
        // Relies on the previous test having left the number form on screen.
        Form form = (Form) Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
        Field back = SmsScreen.class.getDeclaredField("backCommand");
        back.setAccessible(true);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) back.get(GameMIDlet.getInstance().smsScreen), form);
        Phone.waitForScreen(5);
        Phone.choose(6);
        Phone.waitForScreen(23);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForEnd();
        assertEquals("http://127.0.0.1:8765/games?aid=75&clk=0&car=none&lng=en", Phone.requests.get(0));
    }
}
