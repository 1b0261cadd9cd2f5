/**
 * Held keys as bits for the aiming in BubbleGame.updateGame, and the raw key codes of the MIDP
 * host (arrows -1 to -4, select -5) that BubbleGame.handleKey reads.
 */
public final class KeyInput {
    /** 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 select: set on press, cleared on release. */
    public static int keyState;

    // the bit a raw key code holds while down, 0 for keys that are not held
    public static int bit(final int keyCode) {
        return (keyCode <= -1 && keyCode >= -5) ? 1 << (-keyCode - 1) : 0;
    }

    public static boolean isSelect(final int keyCode) {
        return keyCode == -5;
    }

    public static boolean isUp(final int keyCode) {
        return keyCode == -1;
    }

    public static boolean isDown(final int keyCode) {
        return keyCode == -2;
    }
}
