/*
 * Submits totals straight to the MIDlet's score service, then reads the table on screen 26 to
 * check the ranking, the five-row limit, and reading the table back after a restart. The tests run
 * in name order and build on each other: job10a adds to job10's entries, and job10b expects both
 * sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10: the local score table ("ml"), filled as DCLoop submits a finished run's total. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Returns the rank the total gets: after 300 is ranked 1, 500 also gets 1 and 100 gets 3.
     */
    static int submit(int total) {
        return GameMIDlet.getInstance().scoreService.submitScore(0, new int[] {total}, null);
    }

    static String table() throws Exception {
        // From the main menu, entry 1 opens the table; the right soft key returns, so the next
        // test starts from the menu again.
        Phone.choose(1);
        Phone.waitForScreen(26);
        Phone.frames(3);
        String text = Phone.text();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5);
        return text;
    }

    @Test
    public void job10TotalsStandAtTheirRank() throws Exception {
        assertEquals(1, submit(300));
        assertEquals(1, submit(500));
        assertEquals(3, submit(100));
        String text = table();
        assertTrue(text, text.indexOf("1.  500\n2.  300\n3.  100\n4.  0") >= 0);
    }

    @Test
    public void job10aTotalBelowTheFifthRowIsLeftOut() throws Exception {
        assertEquals(3, submit(200));
        assertEquals(5, submit(50));
        // A total of 40 would rank sixth, below the fifth row, so it does not appear in the table.
        assertEquals(6, submit(40));
        String text = table();
        assertTrue(text, text.indexOf("1.  500\n2.  300\n3.  200\n4.  100\n5.  50") >= 0);
    }

    @Test
    public void job10bTableIsReadBackAtTheNextStart() throws Exception {
        // Entry 7 of the main menu is Exit; the restart must read the table from storage.
        Phone.choose(7);
        Phone.waitForEnd();
        Phone.restart();
        String text = table();
        assertTrue(text, text.indexOf("1.  500\n2.  300\n3.  200\n4.  100\n5.  50") >= 0);
    }
}
