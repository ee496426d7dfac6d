/*
 * Checks the start, moving through the script menus, the options, hidden and locked entries,
 * unlocking the next theme, and the exit on the running MIDlet. The tests run in name order. job01
 * must run first, on the main menu Phone.start left. job14 must run last, since it ends the
 * MIDlet. Every test in between returns to screen 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 3 and 14: the start, the script menus, the options and the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Reads the private player of the MIDlet's MidiPlayer by reflection; it is null while sound is
     * off.
     */
    static Player song() throws Exception {
        Field field = MidiPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(GameMIDlet.getInstance().soundPlayer);
    }

    @Test
    public void job01MainMenuOverMovingTrackWithSong() throws Exception {
        // Level 0 is the running state; waitForEnd treats level 4 as quit.
        assertEquals(0, RecordStorage.getLevel());
        assertEquals(Player.STARTED, song().getState());
        int[] first = Phone.screen();
        Phone.frames(4);
        int[] second = Phone.screen();
        boolean moved = false;
        // Only the column at x = 2 is compared; a change in any pixel there over four frames shows
        // the background moving.
        for (int y = 0; y < GameMIDlet.screenHeight; y++) {
            moved |= Phone.pixel(first, 2, y) != Phone.pixel(second, 2, y);
        }
        assertTrue("the track background moves", moved);
        int centre = Phone.pixel(second, GameMIDlet.screenWidth / 2, 30);
        // The centre pixel at y = 30 must not change between the two frames, because the menu
        // panel covers the track there.
        assertEquals("the menu panel is drawn over it", Phone.pixel(first, GameMIDlet.screenWidth / 2, 30), centre);
    }

    @Test
    public void job02MenusMoveSelectStepAndGoBack() throws Exception {
        Phone.press(Phone.DOWN);
        // RecordStorage.value holds the menu cursor.
        assertEquals(1, RecordStorage.value);
        Phone.choose(2);
        Phone.waitForScreen(8);
        Phone.press(Phone.RIGHT);
        assertEquals(1, RecordStorage.getIntSlot(3));
        // Two presses of RIGHT bring option slot 3 from 0 back to 0, so that option takes two
        // values.
        Phone.press(Phone.RIGHT);
        assertEquals("option values wrap around", 0, RecordStorage.getIntSlot(3));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5);
        Phone.choose(3);
        Phone.waitForScreen(9);
        assertFalse(TextPanel.isAtEnd());
        // At most 30 DOWN presses are tried before the help page must be at its end.
        for (int i = 0; i < 30 && !TextPanel.isAtEnd(); i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue("the help page scrolls to its end", TextPanel.isAtEnd());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5);
    }

    @Test
    public void job02HiddenAndLockedEntries() throws Exception {
        Phone.choose(0);
        Phone.waitForScreen(7);
        Phone.choose(0);
        Phone.waitForScreen(21);
        // Entry 1 of the theme list, the second theme, is locked at the start.
        Phone.choose(1);
        Phone.frames(5);
        assertEquals("a locked theme is refused", 21, RecordStorage.getMode());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5);
    }

    @Test
    public void job03SoundFollowsTheOptionAndLanguagesAreListed() throws Exception {
        Phone.choose(2);
        Phone.waitForScreen(8);
        // LEFT on the sound option turns it off; a second LEFT turns it back on and starts a new
        // player.
        Phone.press(Phone.LEFT);
        Phone.frames(2);
        assertNull("sound off stops the song", song());
        Phone.press(Phone.LEFT);
        Phone.frames(2);
        assertNotNull("sound on plays it again", song());
        assertEquals(Player.STARTED, song().getState());
        Phone.choose(1);
        // Entry 1 of the options opens the language list on screen 41, and FIRE takes its first
        // language.
        Phone.waitForScreen(41);
        assertEquals("English", ResourceLoader.getLocaleNames()[0]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8);
        assertEquals(0, RecordStorage.getIntSlot(2));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5);
    }

    @Test
    public void job04aNextThemeOpensOnlyAtTheTargetScore() throws Exception {
        DCLoop game = Phone.game();
        // The game state is set directly so that checkTargetReached runs without a ride: arcade
        // mode 3, a success, and the theme's last level 4.
        game.gameMode = 3;
        game.success = true;
        DCLoop.currentLevel = 4;
        DCLoop.runScore = TrackUtil.getTargetScore(0) - 1;
        // One point below the target score keeps counter 15 at 2 and leaves the unlocked levels at
        // 5.
        game.checkTargetReached();
        assertEquals(2, RecordStorage.getCounter(15));
        assertEquals(5, game.unlockedLevels);
        DCLoop.runScore = TrackUtil.getTargetScore(0);
        game.checkTargetReached();
        assertEquals(0, RecordStorage.getCounter(15));
        assertEquals(10, game.unlockedLevels);
        // A third call at the target score must not add the theme's levels again.
        game.checkTargetReached();
        assertEquals("a theme opens once", 10, game.unlockedLevels);
        // Level and mode are put back so the exit test starts from the menu state.
        DCLoop.currentLevel = 0;
        game.gameMode = 0;
    }

    @Test
    public void job14ExitSavesAndEnds() throws Exception {
        Phone.choose(7);
        Phone.waitForEnd();
        // The extra frames give the MIDlet time to write its record store after it ends.
        Phone.frames(5);
        boolean saved = false;
        String[] stores = RecordStore.listRecordStores();
        // MIDP returns null when no record stores exist, so null is checked before the loop reads
        // the array.
        for (int i = 0; stores != null && i < stores.length; i++) {
            saved |= stores[i].equals("loopRMS");
        }
        assertTrue(saved);
    }
}
