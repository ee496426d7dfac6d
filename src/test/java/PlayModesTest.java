/*
 * Drives the running MIDlet through Phone to check continuing a saved run, picking levels from the
 * list with time trials, and bonus rides in a row. JUnit runs the tests in name order, and each
 * one ends back on screen 5, the main menu Phone.start waits for, because the next test starts its
 * choices from there. Phone.start returns at once if the emulator already runs in this JVM, so
 * state left by other test classes carries over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6 and 7: continuing a saved run, the level list with time trials, and bonus rides. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayModesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void job05ContinueTheSavedRun() throws Exception {
        Phone.openMeadowStage();
        Phone.press(Phone.FIRE);
        // A target of 1.2 pixels per step is slow enough for the ride to end at the station.
        Phone.ride(1.2);
        Phone.waitForScreen(34);
        // Leaving the result screen with the right soft key stops mid-run, which leaves a run to
        // continue.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5);
        Phone.choose(0);
        Phone.waitForScreen(18);
        String text = Phone.text();
        // The score must come after the theme name, so its index has to be above zero.
        assertTrue(text, text.startsWith("Daisy Hills") && text.indexOf("Score: " + DCLoop.runScore) > 0);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(30);
        assertEquals("the run goes on at its next level", 1, DCLoop.currentLevel);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(29);
        // On the pause screen, entry 1 goes back to the main menu.
        Phone.choose(1);
        Phone.waitForScreen(5);
    }

    @Test
    public void job06LevelListAndTimeTrial() throws Exception {
        Phone.choose("Play");
        Phone.waitForScreen(7);
        Phone.choose(1);
        Phone.waitForScreen(20);
        // Entry 7 is locked, so after five frames the list must still be on screen.
        Phone.choose(7);
        Phone.frames(5);
        assertEquals("a locked level is refused", 20, RecordStorage.getMode());
        Phone.choose(2);
        // A target of 9 pixels per step is too fast for the track and ends in a crash.
        Phone.ride(9);
        Phone.waitForScreen(31);
        assertEquals("a crash gives the failure text", ResourceLoader.getString(67), Phone.text().replace('\n', ' ').trim());
        Phone.press(Phone.FIRE);
        Phone.ride(1.2);
        Phone.waitForScreen(31);
        // The retry plays the chosen level 2 again instead of moving on to level 3.
        assertEquals(2, DCLoop.currentLevel);
        assertTrue(Phone.text(), Phone.text().indexOf("You scored " + Phone.game().actionScore) >= 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5);
    }

    @Test
    public void job07BonusRidesInARow() throws Exception {
        Phone.choose("Play");
        Phone.waitForScreen(7);
        Phone.choose(2);
        Phone.waitForScreen(24);
        Phone.choose(0);
        Phone.waitForScreen(20);
        Phone.choose(0);
        Phone.ride(1.2);
        // The first ride's count is read now, before the second ride runs.
        int first = DCLoop.bonusCounts[0];
        Phone.ride(1.2);
        Phone.waitForScreen(32);
        String text = Phone.text();
        assertTrue(text, text.startsWith("Ride 1 : " + first + " points"));
        assertTrue(text, text.indexOf("Ride 2 : " + DCLoop.bonusCounts[1] + " points") > 0);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5);
    }
}
