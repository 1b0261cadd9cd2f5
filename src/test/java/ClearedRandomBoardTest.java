import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Where an empty Random board hangs the game thread, it holds GameMidlet's lock and every later
 * test would wait on it: so this runs in an emulator of its own, with a timeout.
 */
public class ClearedRandomBoardTest extends Emulator {
    @Test(timeout = 60000)
    public void clearedRandomBoardGetsNewRow() throws Exception {
        start();
        menu(2);
        waitFor(() -> state() == 1 && num("framePainted") == 1, 2000);
        // one throw pops all 38 and leaves no colour for the next ball; a row of 7 comes in
        colourAll(4);
        shoot();
        waitFor(() -> num("dropPending") == 0 && num("ballTotal") == 7, 5000);
        for (int cell = 0; cell < 7; ++cell) {
            assertTrue(grid()[cell] != -1);
        }
    }
}
