import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in an emulator of its own. */
public class ExitTest extends Emulator {
    @Test
    public void exitFromMenuEndsTheMidlet() throws Exception {
        start();
        menu(4);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 2000);
        assertFalse((Boolean)midlet("running"));
    }
}
