import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless device (RMS in memory), as the emulator itself
 * does, and drives it with key events. Game state is read by reflection; arranging a board sets
 * ball colours under GameMidlet's lock, between frames. Test classes extend it for its helpers.
 */
abstract class Emulator {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int SELECT = -5;
    static final int SOFT = -7;

    /** Seeds BubbleGame's Random first, so the seeded high scores are always the same. */
    static void start() throws Exception {
        ((java.util.Random)get("random")).setSeed(7);
        Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
        waitFor(() -> state() == 2, 20000);
    }

    static Field field(final Class<?> c, final String name) throws Exception {
        final Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(final String name) throws Exception {
        return field(BubbleGame.class, name).get(null);
    }

    /** Sets a field of BubbleGame between frames, as a test's clock or seed. */
    static void set(final String name, final int value) throws Exception {
        synchronized (midlet("lock")) {
            field(BubbleGame.class, name).setInt(null, value);
        }
    }

    static int num(final String name) throws Exception {
        return ((Number)get(name)).intValue();
    }

    static Object midlet(final String name) throws Exception {
        return field(GameMidlet.class, name).get(null);
    }

    /** 0 loading, 1 game, 2 menu, 3 name entry, 4 table */
    static int state() throws Exception {
        return ((Number)midlet("state")).intValue();
    }

    static Sprite ball(final int index) throws Exception {
        return ((Sprite[])get("balls"))[index];
    }

    static short[] grid() throws Exception {
        return (short[])get("gridIds");
    }

    /** Gives these cells (or, for -1, the shooter) the colour, between two frames. */
    static void colour(final int colour, final int... cells) throws Exception {
        synchronized (midlet("lock")) {
            for (int cell : cells) {
                ((cell < 0) ? (Sprite)get("shooter") : ball(grid()[cell])).colour = (byte)colour;
            }
        }
    }

    /** Gives every ball on the board and the shooter the colour. */
    static void colourAll(final int colour) throws Exception {
        for (int cell = -1; cell < grid().length; ++cell) {
            if (cell < 0 || grid()[cell] != -1) {
                colour(colour, cell);
            }
        }
    }

    static int playing() throws Exception {
        return ((SoundPlayer)get("sound")).playing;
    }

    /** Presses select (or, in the game, the soft key) until the menu shows. */
    static void toMenu() throws Exception {
        while (state() != 2) {
            key((state() == 1) ? SOFT : SELECT);
        }
    }

    static void key(final int... codes) throws Exception {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int code : codes) {
            display.keyPressed(code);
            display.keyReleased(code);
            Thread.sleep(40);
        }
    }

    static void waitFor(final Callable<Boolean> condition, final long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        // read under GameMidlet's lock: between frames, after the key that is being handled
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    private static boolean holds(final Callable<Boolean> condition) throws Exception {
        synchronized (midlet("lock")) {
            return condition.call();
        }
    }

    /** From the menu: the item at pos (0 Continue, 1 Rounds, 2 Random, 3 High scores, 4 Exit). */
    static void menu(final int pos) throws Exception {
        waitFor(() -> state() == 2, 2000);
        while (((Number)midlet("menuPos")).intValue() != pos) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** From the menu: Rounds, then round (1-based) in the selector when it shows, to play. */
    static void startRound(final int round) throws Exception {
        menu(1);
        waitFor(() -> state() == 1, 2000);
        if (num("levelSelectMode") == 1) {
            while (num("selectorCurrent") != round) {
                key(DOWN);
            }
            key(SELECT);
        }
        waitFor(() -> num("roundScreen") == 1, 2000);
        key(SELECT);
        waitFor(() -> num("roundScreen") == 0 && num("framePainted") == 1, 2000);
    }

    /** Throws straight up once the launcher is ready, and waits until the ball has settled. */
    static void shoot() throws Exception {
        final Object shooter = get("shooter");
        waitFor(() -> num("shooterFlying") == 0 && num("dropPending") == 0 && ((Sprite)get("bubbleBob")).state < 4, 5000);
        key(SELECT);
        waitFor(() -> get("shooter") != shooter, 10000);
    }

    // every ball and the shooter one colour: the first throw clears the round (once the theme has
    // begun, 2 s into the round, so that it does not cut off the jingle). A tick of 0 or more
    // sets the round's timer first.
    static void clear(final int tick) throws Exception {
        waitFor(() -> num("musicStarted") == 1, 4000);
        colourAll(3);
        if (tick >= 0) {
            set("tick", tick);
        }
        shoot();
        waitFor(() -> num("wonFlag") == 1, 2000);
    }

    // clears the round and waits until select goes on
    static void win() throws Exception {
        clear(-1);
        waitFor(() -> num("inputLocked") == 0, 20000);
    }

    // throws two colours that are on no board in turn, so nothing pops, until the round is lost
    static void lose() throws Exception {
        for (int shot = 0; num("lostFlag") == 0; ++shot) {
            if (shot == 30) {
                throw new AssertionError("no loss");
            }
            colour(6 + shot % 2, -1);
            shoot();
        }
    }
}
