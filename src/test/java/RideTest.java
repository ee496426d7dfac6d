/*
 * Drives an arcade run through the first theme, then pauses and resumes a ride, then quits and
 * restarts to check what the game keeps. The tests run in name order and each one starts where the
 * last stopped. job04 ends on the final result screen 33. job08 goes on from there into the next
 * theme and leaves the ride paused on screen 29. job09 goes from that pause to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4, 8 and 9: an arcade run through a theme, the pause, and the progress kept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RideTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Screen 33 is the final result and screen 34 the result between stages; the extra frames let
     * the result panel build its text before it is read.
     */
    static void waitForResult() throws InterruptedException {
        Phone.waitFor("a result", new Phone.Condition() {
            public boolean met() { return RecordStorage.getMode() == 33 || RecordStorage.getMode() == 34; }
        });
        Phone.frames(3);
    }

    @Test
    public void job04ArcadeRunThroughTheMeadow() throws Exception {
        Phone.openMeadowStage();
        assertTrue(Phone.text().startsWith("Meadow"));
        Phone.press(Phone.FIRE);
        int rides = 0;
        // The loop stops after eight rides at most, so a run that never reaches the final result
        // fails the assertion below instead of hanging.
        while (RecordStorage.getMode() != 33 && rides++ < 8) {
            int stage = Phone.game().stageIndex;
            // ride returns the highest Fleet.state it saw; 6 or more counts as stopped at the
            // station, and a failed ride is exempt.
            assertTrue("the ride ends at the station, stopped", Phone.ride(1.2) >= 6 || !Phone.game().success);
            waitForResult();
            if (RecordStorage.getMode() == 34) {
                // A success moves to the next stage (stage 2 becomes 3), and a failure repeats the
                // same stage.
                assertEquals(Phone.game().success ? stage + 1 : stage, Phone.game().stageIndex);
                Phone.press(Phone.FIRE);
            }
        }
        assertEquals("the final result", 33, RecordStorage.getMode());
        assertTrue("run score " + DCLoop.runScore, DCLoop.runScore >= TrackUtil.getTargetScore(0));
        assertEquals("the desert is unlocked", 0, RecordStorage.getCounter(15));
        // Five more levels open with the desert, taking the count from 5 to 10, as StartTest
        // checks.
        assertEquals(10, Phone.game().unlockedLevels);
        assertTrue(Phone.text().indexOf(String.valueOf(DCLoop.bestScores[0])) >= 0);
        java.lang.reflect.Field scores = ScoreController.class.getDeclaredField("scores");
        scores.setAccessible(true);
        // The private static score table is read by reflection; its first cell is the top total of
        // the first table.
        assertEquals("the run's total is in the score table", DCLoop.bestScores[0], ((int[][][]) scores.get(null))[0][0][0]);
    }

    @Test
    public void job08PauseFadesToTheMenuAndResumesWhereItStopped() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(12);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(30);
        // The first result screen leads to screen 12 and then to the ride, which starts at level
        // 5.
        assertEquals("the next theme's first level", 5, DCLoop.currentLevel);
        // Positions and spans pack two ints into a long; shifting right by 32 takes the high int.
        assertEquals("the first segment's span", (int) (SegmentTable.positions[1] >> 32) - (int) (SegmentTable.positions[0] >> 32),
            (int) (SegmentTable.getSpan(0) >> 32));
        // The last segment has nothing after it, so its span is a fixed 4096 in the high half and
        // 0 in the low half.
        assertEquals("no span after the last segment", 4096L << 32, SegmentTable.getSpan(SegmentTable.count - 1));
        Phone.hold(Phone.RIGHT);
        // Holding RIGHT until the train is past segment 20 makes sure it is well under way before
        // the pause.
        Phone.waitFor("the train to move", new Phone.Condition() {
            public boolean met() { return Fleet.state == 4 && Fleet.segments[0] > 20; }
        });
        Phone.release(Phone.RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(29);
        long stopped = Fleet.positions[0];
        Phone.frames(10);
        // Over ten frames paused, the position must not change at all.
        assertEquals("the ride waits", stopped, Fleet.positions[0]);
        Phone.choose(0);
        Phone.waitForScreen(30);
        Phone.waitFor("the ride to go on", new Phone.Condition() {
            public boolean met() { return Fleet.state == 4; }
        });
        // After resuming, the train must be within 20 << 12 = 81920 of where it stopped, measured
        // in the high halves.
        assertTrue(Math.abs((int) (Fleet.positions[0] >> 32) - (int) (stopped >> 32)) < (20 << 12));
        // Pausing through the emulator, as the phone does on an interruption, must also bring up
        // pause screen 29, where job09 starts.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitForScreen(29);
    }

    @Test
    public void job09ProgressIsKeptForTheNextStart() throws Exception {
        Phone.choose(1);
        Phone.waitForScreen(5);
        // Counter 11 at 0 means a saved run can be continued.
        assertEquals("the run can be continued", 0, RecordStorage.getCounter(11));
        Phone.choose("Exit");
        Phone.waitForEnd();
        // The stored values are overwritten in memory with wrong ones, so the checks after restart
        // pass only if the saved record store is read back.
        RecordStorage.setCounter(11, 1);
        RecordStorage.setCounter(15, 2);
        int best = DCLoop.bestScores[0];
        DCLoop.bestScores[0] = 0;
        Phone.restart();
        DCLoop game = Phone.game();
        assertEquals(10, game.unlockedLevels);
        assertEquals(0, RecordStorage.getCounter(15));
        assertEquals(0, RecordStorage.getCounter(11));
        assertEquals(5, game.stageIndex);
        assertEquals(best, DCLoop.bestScores[0]);
    }
}
