import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts. One full-screen canvas shows, by state, the loading screen, the
 * game (level selector and play, drawn by BubbleGame), the menu, the name entry and the high-score
 * table. One thread loads everything and then runs the game at about 16 frames a second.
 */
public final class GameMidlet extends MIDlet implements Runnable {
    public static HighScores scores;
    public static SoundPlayer sound;
    public static TextLookup texts;
    public static ResourceLoader resources;
    public static TextBox textBox;
    /** The soft-key panel paintIntro draws bottom right: the label, panelPad / 2 each side. */
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelPad = 8;
    public static Font panelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /** The label of the soft key that opens the menu, drawn in panelFont. */
    public static String menuLabel;
    private static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // the right soft key, under the panel
    private static final int MENU_KEY = -7;
    private static final byte LOADING = 0;
    static final byte GAME = 1;
    private static final byte MENU = 2;
    private static final byte NAME = 3;
    private static final byte TABLE = 4;
    private static final String[] menuKeys = { "cont", "rounds", "random", "high", "exit" };
    // Key events, paints and game steps come from different threads; each holds this lock.
    private static final Object lock = new Object();
    private static Screen canvas;
    private static byte state;
    private static boolean fullRedraw;
    private static boolean running = true;
    // a game is under way, so the menu offers Continue
    private static boolean gameOn;
    private static int progress;
    private static String progressLabel = "";
    private static byte menuPos;
    private static int newScore;
    private static char[] name = { 'A', 'A', 'A' };
    private static byte namePos;

    protected void startApp() {
        // Called again after pauseApp: the canvas and its thread go on.
        if (canvas != null) {
            return;
        }
        canvas = new Screen();
        // paintLoading already reads the screen size, before BubbleGame exists
        BubbleGame.setScreenSize(canvas.getWidth(), canvas.getHeight());
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    protected void pauseApp() {
        BubbleGame.stopSound();
    }

    protected void destroyApp(final boolean unconditional) {
        running = false;
        BubbleGame.stopSound();
    }

    public void run() {
        texts = new TextLookup();
        setLoadProgress(10, "[init Texts]");
        resources = new ResourceLoader();
        textBox = new TextBox();
        menuLabel = TextLookup.lookup("menu");
        setPanel(canvas.getWidth(), canvas.getHeight());
        sound = new SoundPlayer();
        setLoadProgress(30, "[init Sound]");
        scores = new HighScores();
        if (scores.count == 0) {
            BubbleGame.initHighScores();
        }
        setLoadProgress(50, "[init Scores]");
        final byte[] saved = readRecord("progress");
        if (saved != null) {
            BubbleGame.readState(new DataInputStream(new ByteArrayInputStream(saved)));
        }
        new BubbleGame(this, canvas.getWidth(), canvas.getHeight());
        BubbleGame.loadGameAssets();
        showMenu();
        while (running) {
            final long start = System.currentTimeMillis();
            boolean step = false;
            synchronized (lock) {
                // checked under the lock: a key may just have left the game for the menu
                if (state == GAME) {
                    BubbleGame.updateGame();
                    step = true;
                }
            }
            if (step) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try {
                Thread.sleep(Math.max(10L, 60L - (System.currentTimeMillis() - start)));
            }
            catch (InterruptedException ex) {}
        }
    }

    public void setLoadProgress(final int percent, final String label) {
        progress = percent;
        progressLabel = label;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * After a game (afterGame true) the game is over, and a score that makes the table asks for a
     * name first; the menu's High scores only shows the table, and a paused game stays.
     */
    public void showScoreScreen(final boolean afterGame, final int score) {
        gameOn &= !afterGame;
        if (afterGame && scores.rank(score) < scores.names.length) {
            newScore = score;
            name[0] = name[1] = name[2] = 'A';
            namePos = 0;
            showState(NAME);
        }
        else {
            showState(TABLE);
        }
    }

    public static void showState(final byte newState) {
        state = newState;
        refresh();
    }

    // the next paint draws the whole screen
    public static void refresh() {
        fullRedraw = true;
        canvas.repaint();
    }

    public static void saveProgress() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BubbleGame.writeState(new DataOutputStream(bytes));
        writeRecord("progress", bytes.toByteArray());
    }

    // each store of the game holds one record, or none yet (null)
    static byte[] readRecord(final String storeName) {
        try {
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            final byte[] record = (store.getNumRecords() > 0) ? store.getRecord(1) : null;
            store.closeRecordStore();
            return record;
        }
        catch (Exception ex) {
            return null;
        }
    }

    static void writeRecord(final String storeName, final byte[] record) {
        try {
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            }
            else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    // the menu and the level selector stand on this, inside the current clip
    public static void paintBackdrop(final Graphics graphics) {
        graphics.setColor(0x101840);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    // bottom right, as wide as the label and a pad
    private static void setPanel(final int w, final int h) {
        if (menuLabel != null) {
            panelWidth = panelFont.stringWidth(menuLabel);
            panelHeight = panelFont.getHeight() + 4;
            panelX = w - panelWidth - panelPad;
            panelY = h - panelHeight;
        }
    }

    private static void showMenu() {
        menuPos = (byte)(gameOn ? 0 : 1);
        showState(MENU);
    }

    private void choose() {
        switch (menuPos) {
            case 0:
                showState(GAME);
                BubbleGame.resumeGame();
                break;
            case 1:
            case 2:
                gameOn = true;
                showState(GAME);
                BubbleGame.startLevel(2 - menuPos);
                break;
            case 3:
                showScoreScreen(false, 0);
                break;
            default:
                destroyApp(true);
                notifyDestroyed();
                break;
        }
    }

    private void onKey(final int keyCode) {
        if (state == GAME) {
            if (keyCode == MENU_KEY) {
                BubbleGame.stopSound();
                showMenu();
                return;
            }
            KeyInput.keyState |= KeyInput.bit(keyCode);
            BubbleGame.handleKey(keyCode);
        }
        else if (state == MENU) {
            final int first = gameOn ? 0 : 1;
            if (KeyInput.isUp(keyCode)) {
                menuPos = (byte)((menuPos == first) ? menuKeys.length - 1 : menuPos - 1);
            }
            else if (KeyInput.isDown(keyCode)) {
                menuPos = (byte)((menuPos == menuKeys.length - 1) ? first : menuPos + 1);
            }
            else if (KeyInput.isSelect(keyCode)) {
                choose();
                return;
            }
            canvas.repaint();
        }
        else if (state == NAME) {
            // up and down turn the letter, select takes it and moves on
            if (KeyInput.isUp(keyCode)) {
                name[namePos] = (name[namePos] == 'Z') ? 'A' : (char)(name[namePos] + 1);
            }
            else if (KeyInput.isDown(keyCode)) {
                name[namePos] = (name[namePos] == 'A') ? 'Z' : (char)(name[namePos] - 1);
            }
            else if (KeyInput.isSelect(keyCode) && ++namePos == name.length) {
                scores.add(new String(name), newScore);
                scores.save();
                showState(TABLE);
                return;
            }
            canvas.repaint();
        }
        else if (state == TABLE && KeyInput.isSelect(keyCode)) {
            showMenu();
        }
    }

    private static void paint(final Graphics graphics, final Screen screen) {
        final int w = screen.getWidth();
        final int h = screen.getHeight();
        if (state == GAME) {
            if (screen.buffer == null) {
                screen.buffer = Image.createImage(w, h);
                fullRedraw = true;
            }
            // paintFrame draws only what changed, so the image keeps the rest between frames
            final boolean full = fullRedraw;
            fullRedraw = false;
            BubbleGame.paintFrame(screen.buffer.getGraphics(), full);
            graphics.setClip(0, 0, w, h);
            graphics.drawImage(screen.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        fullRedraw = false;
        if (state == LOADING || state == MENU) {
            // the logos fill the upper half
            BubbleGame.paintLoading(graphics, true, h / 2);
        }
        else {
            graphics.setClip(0, 0, w, h);
            paintBackdrop(graphics);
        }
        graphics.setFont(menuFont);
        final int lineHeight = menuFont.getHeight() + 2;
        int y = h / 2;
        if (state == LOADING) {
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(w / 6, y, w * 2 / 3, 8);
            graphics.fillRect(w / 6, y, w * 2 / 3 * progress / 100, 8);
            graphics.drawString(progressLabel, w / 2, y + 12, Graphics.TOP | Graphics.HCENTER);
        }
        else if (state == MENU) {
            for (int i = gameOn ? 0 : 1; i < menuKeys.length; ++i, y += lineHeight) {
                graphics.setColor((i == menuPos) ? 0xFFFF00 : 0xFFFFFF);
                graphics.drawString(TextLookup.lookup(menuKeys[i]), w / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (state == NAME) {
            y = h / 3;
            graphics.setColor(0xFFFFFF);
            graphics.drawString(TextLookup.lookup("name"), w / 2, y, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(String.valueOf(newScore), w / 2, y + lineHeight, Graphics.TOP | Graphics.HCENTER);
            final int cell = menuFont.charWidth('W') + 4;
            for (int i = 0; i < name.length; ++i) {
                graphics.setColor((i == namePos) ? 0xFFFF00 : 0xFFFFFF);
                graphics.drawChar(name[i], w / 2 + (i - 1) * cell, y + 3 * lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else {
            y = 4;
            graphics.setColor(0xFFFF00);
            graphics.drawString(TextLookup.lookup("high"), w / 2, y, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xFFFFFF);
            for (int i = 0; i < scores.count; ++i) {
                y += lineHeight;
                graphics.drawString((i + 1) + ". " + scores.names[i], w / 8, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(String.valueOf(scores.values[i]), w * 7 / 8, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /** The one full-screen canvas; it hands its events to the MIDlet under the lock. */
    private final class Screen extends Canvas {
        private Image buffer;

        Screen() {
            setFullScreenMode(true);
        }

        protected void paint(final Graphics graphics) {
            synchronized (lock) {
                GameMidlet.paint(graphics, this);
            }
        }

        protected void keyPressed(final int keyCode) {
            synchronized (lock) {
                onKey(keyCode);
            }
        }

        protected void keyReleased(final int keyCode) {
            KeyInput.keyState &= ~KeyInput.bit(keyCode);
        }

        protected void hideNotify() {
            BubbleGame.stopSound();
        }

        // back into a game after an interruption
        protected void showNotify() {
            synchronized (lock) {
                if (state == GAME) {
                    BubbleGame.resumeGame();
                }
            }
        }

        protected void sizeChanged(final int w, final int h) {
            synchronized (lock) {
                BubbleGame.setScreenSize(w, h);
                buffer = null;
                setPanel(w, h);
            }
        }
    }
}
