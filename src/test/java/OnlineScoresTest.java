import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11: the online score service, here the stand-in from stubs/ on the configured port.
 * The copy built with -Ddcloop.online=true has "3 b true" in its config; this test sets the same
 * switch before the MIDlet starts, as reading that config does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest {

    static ScoreService service;

    @BeforeClass
    public static void start() throws Exception {
        // Set before Phone.start, since the MIDlet reads this switch when it starts.
        RecordStorage.onlineMode = true;
        service = new ScoreService();
        // The port must match the one the MIDlet's requests go to.
        service.start(8765);
        Phone.start();
    }

    /** Types on the keypad into the text input on screen and confirms it with the OK soft key. */
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            Phone.press(keys.charAt(i));
        }
        Phone.press(Phone.SOFT_LEFT);
    }

    static void waitForPage(int title) throws Exception {
        final String text = ResourceLoader.getString(title);
        Phone.waitFor(text, new Phone.Condition() {
            public boolean met() {
                try {
                    // title() may throw while no panel is open; that counts as not yet shown.
                    return Phone.title().equals(text);
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // A few more frames so that the page's text is painted before it is read.
        Phone.frames(3);
    }

    /** From the online menu without a login: report scores, which asks for an account. */
    static void askForAccount() throws Exception {
        Phone.choose(1);
        waitForPage(178);
        Phone.press(Phone.SOFT_LEFT);
        waitForPage(162);
    }

    /** From the online menu: report scores and log in with the account. */
    static void logIn(String password) throws Exception {
        askForAccount();
        Phone.choose(1);
        waitForPage(178);
        Phone.press(Phone.SOFT_LEFT);
        waitForPage(173);
        // Confirms the name without pressing any keys.
        type("");
        waitForPage(175);
        type(password);
    }

    @Test
    public void job11AccountLoginReportLeaderboardLogout() throws Exception {
        // A score of 1234 in slot 0 gives the report something to send.
        GameMIDlet.getInstance().scoreService.submitScore(0, new int[] {1234}, null);
        Phone.choose(1);
        waitForPage(162);
        askForAccount();
        Phone.choose(0);
        waitForPage(178);
        Phone.press(Phone.SOFT_LEFT);
        waitForPage(174);
        Phone.press('2');
        Phone.press(Phone.SOFT_RIGHT);
        // Each key pressed once gives its first letter, so "234" enters "adg".
        type("234");
        waitForPage(196);
        type("5551234");
        waitForPage(178);
        assertTrue(Phone.text(), Phone.text().indexOf("adg") > 0);
        Phone.press(Phone.SOFT_LEFT);
        waitForPage(162);
        logIn("445551234");
        waitForPage(162);
        Phone.choose(0);
        waitForPage(55);
        // The leaderboard lists the account just made with the reported score.
        assertTrue(Phone.text(), Phone.text().startsWith("1. adg: 1234"));
        Phone.press(Phone.SOFT_LEFT);
        waitForPage(189);
        Phone.press(Phone.SOFT_LEFT);
        waitForPage(190);
        assertTrue(Phone.text(), Phone.text().startsWith(ResourceLoader.getString(193) + ": adg"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(5);
        Phone.press(Phone.SOFT_RIGHT);
        waitForPage(162);
        // Entry 2 leads to page 187 and back to the menu; after it the same account logs in again.
        Phone.choose(2);
        waitForPage(187);
        Phone.press(Phone.SOFT_LEFT);
        waitForPage(162);
        logIn("445551234");
        waitForPage(162);
        Phone.choose(0);
        waitForPage(55);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(5);
        Phone.press(Phone.SOFT_RIGHT);
        waitForPage(162);
    }

    @Test
    public void job11aErrorAnswerAndNoAnswerGiveTheErrorPage() throws Exception {
        // Starts from the state job11 left, so it goes through entry 2 before logging in.
        Phone.choose(2);
        waitForPage(187);
        Phone.press(Phone.SOFT_LEFT);
        waitForPage(162);
        // A wrong password brings the service's error text on page 171.
        logIn("999");
        waitForPage(171);
        assertTrue(Phone.text(), Phone.text().replace('\n', ' ').indexOf("Wrong name or password.") > 0);
        Phone.press(Phone.SOFT_RIGHT);
        waitForPage(162);
        // With the service stopped, the login gets no answer, and page 171 opens with string 172.
        service.stop();
        logIn("445551234");
        waitForPage(171);
        assertTrue(Phone.text(), Phone.text().replace('\n', ' ').startsWith(ResourceLoader.getString(172)));
    }
}
