import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * One test a job, each played from the menu with keys. They run in name order in one emulator, and
 * some go on from where an earlier one left the game (progress, a game under way).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Emulator {
    @BeforeClass
    public static void startEmulator() throws Exception {
        start();
    }

    private static byte[] record(final String name) throws Exception {
        final RecordStore store = RecordStore.openRecordStore(name, false);
        final byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void job01StartShowsMenuAndSeedsScores() throws Exception {
        assertEquals(2, state());
        final HighScores stored = new HighScores();
        assertEquals(10, stored.count);
        for (int i = 1; i < 10; ++i) {
            assertTrue(stored.values[i - 1] >= stored.values[i]);
        }
    }

    @Test
    public void job02ThrowSticksThenPops() throws Exception {
        startRound(1);
        // round 1 has rows 0 and 1; straight up sticks under cells 11 and 12, in cell 19
        colour(5, 11, 12);
        colour(6, -1);
        shoot();
        assertEquals(0, num("score"));
        assertEquals(6, ball(grid()[19]).colour);
        // the next lands in cell 26 under 19: 26, 19 and 11 make three
        colour(6, -1, 11);
        shoot();
        assertEquals(60, num("score"));
        assertEquals(-1, grid()[11]);
        assertEquals(-1, grid()[19]);
        assertEquals(-1, grid()[26]);
    }

    @Test
    public void job03RoundWonGoesOnAndSavesProgress() throws Exception {
        toMenu();
        startRound(1);
        win();
        assertEquals(num("levelCompletedSoundId"), playing());
        key(SELECT);
        waitFor(() -> num("roundScreen") == 1, 2000);
        assertEquals(1, num("currentLevel"));
        // 16 popped, and the bonus of a quick clear is the cap, counted once
        assertEquals(16 * 20 + 50000, num("score"));
        assertArrayEquals(new byte[] { 0, 1, 0, 1 }, record("progress"));
    }

    @Test
    public void job04LossShowsScoreAndKeepsName() throws Exception {
        // round 2 from job03 goes on, its score far above the seeded table
        toMenu();
        menu(0);
        waitFor(() -> state() == 1, 2000);
        key(SELECT);
        waitFor(() -> num("roundScreen") == 0, 2000);
        lose();
        assertEquals(num("gameOverSoundId"), playing());
        final int score = num("score");
        key(SELECT);
        waitFor(() -> state() == 3, 2000);
        assertEquals(score, ((Number)midlet("newScore")).intValue());
        key(UP, SELECT, SELECT, SELECT);
        waitFor(() -> state() == 4, 2000);
        final HighScores stored = new HighScores();
        assertEquals("BAA", stored.names[0]);
        assertEquals(score, stored.values[0]);
        key(SELECT);
        waitFor(() -> state() == 2, 2000);
        // the game is over: the menu starts on Rounds, with no Continue
        assertEquals(1, ((Number)midlet("menuPos")).intValue());
    }

    @Test
    public void job05SelectorWrapsAndStartsChosenRound() throws Exception {
        // best round 1 from job03: the selector lists 1 and 2, on 2 (the last played + 1)
        menu(1);
        waitFor(() -> num("levelSelectMode") == 1, 2000);
        assertEquals(2, num("selectorCurrent"));
        key(UP);
        waitFor(() -> num("selectorCurrent") == 1, 2000);
        key(UP);
        waitFor(() -> num("selectorCurrent") == 2, 2000);
        key(DOWN);
        waitFor(() -> num("selectorCurrent") == 1, 2000);
        key(SELECT);
        waitFor(() -> num("roundScreen") == 1, 2000);
        assertEquals(0, num("currentLevel"));
    }

    @Test
    public void job06RandomPushesNewRow() throws Exception {
        toMenu();
        menu(2);
        waitFor(() -> state() == 1 && num("framePainted") == 1, 2000);
        assertEquals(38, num("ballTotal"));
        // the first throw pops all but the top row, which shortens the shots to the next row
        colourAll(0);
        colour(1, 0, 1, 2, 3, 4, 5, 6, 7);
        shoot();
        assertEquals(8, num("ballTotal"));
        int total;
        do {
            total = num("ballTotal");
            colour(6 + total % 2, -1);
            shoot();
            waitFor(() -> num("dropPending") == 0, 5000);
        } while (num("rowOffsetFlag") == 1);
        // seven new balls on top, above the shifted old top row
        assertEquals(total + 1 + 7, num("ballTotal"));
        for (int cell = 0; cell < 15; ++cell) {
            assertTrue(grid()[cell] != -1);
        }
    }

    @Test
    public void job07CreditsAfterRound30() throws Exception {
        toMenu();
        startRound(1);
        // best round 1 until the cheat opens all 30
        assertEquals(1, num("bestLevel"));
        key(57, 51, 55, 50, 51, 55, 55, 56, 51, 55);
        waitFor(() -> num("bestLevel") == 29, 2000);
        assertEquals(29, new DataInputStream(new ByteArrayInputStream(record("progress"))).readShort());
        toMenu();
        startRound(30);
        win();
        key(SELECT);
        waitFor(() -> num("creditsFlag") == 1, 2000);
        assertEquals(num("creditsSoundId"), playing());
        waitFor(() -> num("creditsY") < num("screenHeight") - 10, 5000);
        waitFor(() -> num("inputLocked") == 0, 10000);
        key(SELECT);
        // a real clear of round 30 makes the table
        waitFor(() -> state() == 3, 2000);
    }

    @Test
    public void job08HighScoresFromMenu() throws Exception {
        toMenu();
        menu(3);
        waitFor(() -> state() == 4, 2000);
        key(SELECT);
        waitFor(() -> state() == 2, 2000);
    }

    @Test
    public void job09PauseHighScoresAndContinue() throws Exception {
        toMenu();
        startRound(1);
        colour(6, -1);
        shoot();
        final short[] board = grid().clone();
        key(SOFT);
        waitFor(() -> state() == 2, 2000);
        assertEquals(-1, playing());
        assertEquals(0, ((Number)midlet("menuPos")).intValue());
        // the table on the way leaves the game under way: back on Continue
        menu(3);
        waitFor(() -> state() == 4, 2000);
        key(SELECT);
        waitFor(() -> state() == 2, 2000);
        assertEquals(0, ((Number)midlet("menuPos")).intValue());
        key(SELECT);
        waitFor(() -> state() == 1 && num("framePainted") == 1, 2000);
        assertArrayEquals(board, grid());
        assertEquals(num("spbThemeSoundId"), playing());
        // another screen over the game stops the sound; back on the game it plays again
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        final Object canvas = display.getCurrent();
        display.setCurrent(new Form(""));
        waitFor(() -> playing() == -1, 2000);
        display.setCurrent((javax.microedition.lcdui.Displayable)canvas);
        waitFor(() -> playing() == num("spbThemeSoundId"), 2000);
        assertNotNull(get("background"));
    }

    @Test
    public void job10FinishCheatScoresNothing() throws Exception {
        toMenu();
        startRound(1);
        key(50, 51, 54, 54, 57);
        waitFor(() -> num("wonFlag") == 1, 2000);
        waitFor(() -> num("inputLocked") == 0, 20000);
        key(SELECT);
        waitFor(() -> num("roundScreen") == 1, 2000);
        key(SELECT);
        waitFor(() -> num("roundScreen") == 0, 2000);
        lose();
        key(SELECT);
        // the bonus counts in the game, but the score screen gets 0: no name entry
        waitFor(() -> state() == 4, 2000);
        assertTrue(num("score") >= 50000);
    }

    @Test
    public void job12SoundFollowsPlay() throws Exception {
        toMenu();
        startRound(1);
        assertEquals(num("startLevelSoundId"), playing());
        waitFor(() -> playing() == num("spbThemeSoundId"), 4000);
        key(SOFT);
        waitFor(() -> playing() == -1, 2000);
    }
}
