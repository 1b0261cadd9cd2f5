import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the constructor and setScreenSize only store the midlet and screen
 * size; all other methods read and write these shared fields directly, which means only one game
 * can run at a time.
 */
public final class BubbleGame {
    private static GameMidlet midlet;
    private static HighScores scores;
    private static TextLookup texts;
    public static SoundPlayer sound;
    private static ResourceLoader resources;
    private static TextBox textBox;
    private static Random random = new Random();
    /**
     * Screen size in pixels; the board is centred in it, and the selector, credits and round
     * screens lay out against it directly.
     */
    private static int screenWidth;
    private static int screenHeight;
    public static int loadProgress = 70;
    /**
     * Top-left corner of the background image, centred on the screen by resetBoard; almost every
     * board position below is an offset from it.
     */
    private static short boardX;
    private static short boardY;
    /**
     * Walls for the flying ball: it bounces when its left edge passes leftLimit or its right edge
     * (x + 18) passes rightLimit. resetBoard sets them to the grid's own left and right columns.
     */
    private static short leftLimit;
    private static short rightLimit;
    /**
     * Left edge of the grid, 48 px into the board; gridRight is gridX + 143, the last pixel of
     * eight 18-px columns.
     */
    private static short gridX;
    private static short gridRight;
    /**
     * Reference line for row 0: a ball in row r is drawn at y = gridY + 16 * r - 2. Each ceiling
     * drop in level mode adds 16, moving the whole grid down by one row.
     */
    private static short gridY;
    private static Image background;
    private static Image creditsImage;
    /**
     * wallIndex picks the /bwN background and /wallN ceiling image; wallCount is how many /bw
     * images exist. The -1 set after loading makes the first resetBoard see a change of wall and
     * load both images.
     */
    private static int wallIndex;
    private static int wallCount;
    private static Image mspbImage;
    private static Image mtaitoImage;
    private static Image ballsImage;
    private static Image explosionsImage;
    private static Image creaturesImage;
    private static Image bubImage;
    private static Image bobImage;
    /**
     * Set when the whole screen must be cleared and drawn again on the next paintFrame instead of
     * only the dirty parts; each screen clears it once it has done the full draw.
     */
    private static boolean redrawAll;
    /**
     * Aim tables read from /gradientsX.dat and /gradientsY.dat and indexed by gradientPos: entry i
     * gives the horizontal and vertical components used for the arrow, the shot's path and the
     * creatures' flight.
     */
    private static byte[] gradientsX;
    private static byte[] gradientsY;
    /**
     * gradientDir 1 aims to the side of positive x and 0 to the other side; gradientPos 0 is where
     * the two sides meet and the position may rise to gradientsX.length - 7. A move that would
     * take gradientPos below 0 flips gradientDir and uses the overshoot as the new position
     * instead.
     */
    private static byte gradientDir;
    private static short gradientPos;
    /**
     * Bounding box of the current aim arrow, recomputed by computeAim; overlapsAimBox tests
     * sprites against it, and the arrow is only ever redrawn inside it.
     */
    private static short clipX;
    private static short clipY;
    private static short clipW;
    private static short clipH;
    /**
     * Aim box from before the last computeAim; paintFrame paints background over it when
     * dirtyFlags bit 0x2 is set, erasing the old arrow.
     */
    private static short savedClipX;
    private static short savedClipY;
    private static short savedClipW;
    private static short savedClipH;
    /**
     * End points of the four arrow lines: the shaft runs from the launch point to the tip and to
     * the tail, and two head lines run from the tip to headA and headB.
     */
    private static short tipX;
    private static short tipY;
    private static short tailX;
    private static short tailY;
    private static short headAX;
    private static short headAY;
    private static short headBX;
    private static short headBY;
    /**
     * Part of the aim box in which the arrow lines must be redrawn this frame; saveDirty and
     * addDirty keep it inside the aim box.
     */
    private static short dirtyX;
    private static short dirtyY;
    private static short dirtyW;
    private static short dirtyH;
    /**
     * Pivot of the aim arrow, 120 px right and 218 px down from the board corner; a resting
     * shooter is centred on it at (launchX - 9, launchY - 9).
     */
    private static short launchX;
    private static short launchY;
    /**
     * Bit 0x1: draw the arrow lines clipped to the dirty box. Bit 0x2: erase the previous aim box.
     * paintFrame clears each bit once it has acted on it.
     */
    private static byte dirtyFlags;
    /**
     * dragDir records which aim key bit was held on the last frame (1 for 0x8, 2 for 0x4, 0 for
     * neither); dragCount speeds the turn up, so a held key moves 1 position, then 4, then 9 per
     * frame.
     */
    private static byte dragDir;
    private static byte dragCount;
    /**
     * Shared sprite pool. resetBoard gives index 0 to the shooter, 1 to the next ball and 2 onward
     * to the starting grid balls; later next balls and new rows take any sprite whose state is 2
     * (free). A popped ball's sprite turns into an explosion and then a creature in place.
     */
    private static Sprite[] balls = new Sprite[86];
    /**
     * Grid cells holding a balls index or -1. Rows alternate 8 and 7 cells, so each pair of rows
     * spans 15 cells and 12 rows fill all 90; cell c belongs to row c / 15 * 2 or the row after
     * it, depending on c % 15 and rowOffsetFlag.
     */
    private static short[] gridIds = new short[90];
    /**
     * Scratch marks for the recursive grid searches; the range a search needs is zeroed before it
     * starts.
     */
    private static byte[] gridMark = new byte[90];
    /**
     * Cells reported by findNeighbours under a sprite's box. loadGameAssets sizes it for the
     * largest sprite, the 45 x 44 explosion: 4 columns by 4 rows, 16 entries.
     */
    private static short[] neighbourIndex;
    /**
     * 1 means even rows are full (8 cells at x = gridX + 18 * col) and odd rows are half (7 cells
     * shifted right 9 px); 0 swaps the two. Random mode flips it each time a new top row is pushed
     * in.
     */
    private static byte rowOffsetFlag;
    /**
     * Index of the last usable row: once the lowest ball rests in row rowCount or below, the game
     * is lost. Starts at 11 and, in level mode, drops by one with each ceiling drop.
     */
    private static short rowCount;
    /**
     * Lowest row holding a ball that is not about to drop; used for the loss test and bubbleBob's
     * idle frame choice, kept current by placeShooter and the row drops, and counted down by the
     * loss animation.
     */
    private static short lowestRow;
    /**
     * Ball being aimed or in flight; it remains a pool entry and becomes a grid ball where it
     * lands.
     */
    private static Sprite shooter;
    /**
     * 1 from bubbleBob's throw frame until placeShooter lands the ball.
     */
    private static byte shooterFlying;
    /**
     * Copies of gradientPos and gradientDir taken at the throw, so the flight ignores later
     * aiming; shotDir is flipped at each wall bounce.
     */
    private static short shotPos;
    private static byte shotDir;
    /**
     * Ball waiting to become the shooter; placeShooter promotes it and gives the role to a free
     * pool sprite.
     */
    private static Sprite nextBall;
    /**
     * Board offsets of the two intermediate positions the next ball takes while bubbleBob carries
     * it (states 8 and 9), before it snaps onto the launcher.
     */
    private static short[] bubbleOffsetX = { 72, 101 };
    private static short[] bubbleOffsetY = { 220, 206 };
    /**
     * 1 while the next ball slides in from x = boardX + 35 to boardX + 62, showing only the part
     * right of boardX + 52.
     */
    private static byte nextBallActive;
    /**
     * pendingDrops counts balls marked 0x40 that are waiting out their delay before falling;
     * fallingCount counts sprites animating as a fall, explosion or creature. Their sum bounds the
     * pool scan in updateGame.
     */
    private static short pendingDrops;
    private static short fallingCount;
    /**
     * Up to six balls currently playing the random short animation (state bit 0x8). -1 marks a
     * free slot, and animCount counts the used ones.
     */
    private static short[] animSlots = new short[6];
    /**
     * Number of sprites eligible for the random animation (any of state bits 0xCC4 set); the pick
     * in updateGame walks the pool relying on this matching the real number.
     */
    private static short animPool;
    /**
     * Ball-strip frames played over a freshly landed ball that did not pop; landingActive says it
     * is running and the overlay's index names the ball's pool slot.
     */
    private static Sprite landingOverlay;
    private static byte landingActive;
    /**
     * Set by markAttached when a group reaches row 0.
     */
    private static byte topRowSeen;
    /**
     * Size of the same-colour group counted by markConnected; 3 or more pops.
     */
    private static short poppedCount;
    /**
     * Set when shotsUntilDrop runs out or a random board is emptied; updateGame performs the row
     * drop once no ball is still waiting to fall.
     */
    private static byte dropPending;
    /**
     * Shots left before the next row drop, reset to colorCount + 4 (5 colours give 9). At 2 the
     * grid sways every second frame and at 1 every frame.
     */
    private static short shotsUntilDrop;
    /**
     * Current sway displacement of the grid, -1, 0 or 1 px; the collision code subtracts it from
     * ball x to get rest positions, and placeShooter adds it so a landed ball matches the swayed
     * grid.
     */
    private static short swayOffset;
    /**
     * swayStep counts frames while shotsUntilDrop is 2 so the grid moves every second frame;
     * swayDir 1 moves it right, 0 left.
     */
    private static short swayStep;
    private static byte swayDir;
    /**
     * Number of distinct colours on the board, counted from a colour mask.
     */
    private static short colorCount;
    private static short animCount;
    /**
     * One bit per colour 0-7. While resetBoard builds a board it collects the placed colours;
     * afterwards floodSearch refills it with the colours bordering the empty space open to the
     * bottom, and new shooter and next colours are drawn only from it.
     */
    private static byte colorMask;
    /**
     * Balls on the grid; in level mode reaching 0 wins the level.
     */
    private static short ballTotal;
    /**
     * 1 for the numbered levels from levels.dat with a lowering ceiling, 0 for random boards that
     * gain new rows at the top.
     */
    private static byte levelMode;
    /**
     * Decorative character sprites that are repainted whenever something crosses them: bubbleBob
     * (32 x 30, 15 frames) also hands the next ball to the launcher, bobSprite (36 x 32) reacts to
     * aiming, and bubbleSmall and tinyBall are small pieces near the launcher.
     */
    private static Sprite bubbleBob;
    private static Sprite bubbleSmall;
    private static Sprite bobSprite;
    private static Sprite tinyBall;
    /**
     * Six board offsets that tinyBall cycles through while the aim moves, forward for key bit 0x8
     * and backward for 0x4.
     */
    private static short[] tinyOffsetX = { 149, 150, 148, 144, 142, 144 };
    private static short[] tinyOffsetY = { 222, 226, 229, 228, 226, 223 };
    /**
     * Ceiling pieces used in level mode: after the first drop, strip 0 (the wall image's first
     * 16-px slice) sits just above row 0, and each further drop activates another strip (second
     * slice) in the space strip 0 left.
     */
    private static Sprite[] ceilingStrips = new Sprite[11];
    private static Image wallImage;
    private static int score;
    /**
     * Like the other dirty bytes here, bit 0x2 erases the old digits with background and bit 0x1
     * draws the current ones.
     */
    private static byte scoreDirty;
    /**
     * Digit strip: glyph d is the 7 x 14 area at x = 7 * d, drawn by shifting the image left and
     * clipping to one glyph; further regions hold label pieces. numbersImageAlt is a recoloured
     * copy for the highlighted selector entry, loaded only while the selector is used.
     */
    private static Image numbersImage;
    private static Image numbersImageAlt;
    /**
     * Colour table handed to loadRecoloredImage for numbersImageAlt.
     */
    private static final short[] numbersPalette = { 255, 255, 255, 15, 118, 184, 181, 181, 181, 0, 87, 187, 225, 225, 225, 58, 112, 216, 0, 17, 53, 255, 255, 255 };
    /**
     * Once lostFlag or wonFlag is set, updateGame runs only the loss or win sequence, and a select
     * press moves on.
     */
    private static byte lostFlag;
    private static byte wonFlag;
    /**
     * Credits: creditsFlag is on after the last level, creditsScrolled says the text has reached
     * its last page, creditsY is the scroll offset in pixels.
     */
    private static byte creditsFlag;
    private static byte creditsScrolled;
    private static int creditsY;
    /**
     * Height of the large system font, used to lay out the selector and the round screen.
     */
    private static int fontHeight;
    /**
     * While 1, select presses are ignored outside the selector and round screen; it covers the
     * start of the bonus count and the first 70 credit frames.
     */
    private static byte inputLocked;
    /**
     * Zero-based level index; the selector and the round screen show it plus one.
     */
    private static short currentLevel;
    /**
     * 61 bytes per level: a colour mask followed by 60 cells.
     */
    private static byte[] levelData;
    /**
     * Highest level reached and last level started, stored by writeState; the selector offers
     * levels 1 to bestLevel + 1.
     */
    private static short bestLevel = 0;
    private static short lastLevel = 0;
    /**
     * Selector: levelSelectMode is 1 while it is shown; selectorTop to selectorBottom is the
     * visible window of level numbers, selectorCurrent the highlighted one, visibleRows how many
     * fit; selectorDirty bit 0x2 erases and 0x1 redraws the number column.
     */
    private static byte levelSelectMode;
    private static byte selectorDirty;
    private static short selectorTop;
    private static short selectorBottom;
    private static short selectorCurrent;
    private static short visibleRows;
    /**
     * 1 while the round number screen is up, before play starts.
     */
    private static byte roundScreen;
    /**
     * Frame counter reused by every screen: the bonus timer during play, the win display timeline,
     * the round screen timeout and the input delay on the credits.
     */
    private static int tick;
    /**
     * Win bonus: bonusValue is tick / 14 at the moment of the win and bonusPoints what it is
     * worth, moved into the score in steps. bonusActive 0 means no points and a blinking label
     * instead; the three dirty bytes drive the painting of each part.
     */
    private static short bonusValue;
    private static int bonusPoints;
    private static byte bonusActive;
    private static byte bonusLabelDirty;
    private static byte bonusPointsDirty;
    private static byte bonusTextDirty;
    /**
     * Handshake with paintFrame, which sets it after painting; updateGame clears it and does
     * nothing while it is 0.
     */
    private static byte framePainted;
    private static int spbThemeSoundId;
    private static int levelCompletedSoundId;
    private static int gameOverSoundId;
    private static int creditsSoundId;
    private static int startLevelSoundId;
    /**
     * Time the start jingle began; while musicStarted is 0, updateGame starts the theme once 2 s
     * have passed.
     */
    private static long jingleStartTime;
    private static byte musicStarted;
    /**
     * Names for the generated default high scores.
     */
    private static final String[] highScoreNames = { "Ace", "Bee", "Cat", "Dot", "Elk", "Fox", "Gnu", "Hen", "Ivy", "Jay" };
    /**
     * Key code sequences watched by pushKey; they are compared with the low byte of each key code.
     */
    private static final byte[][] cheatSequences = { { 50, 51, 54, 54, 57 }, { 57, 51, 55, 50, 51, 55, 55, 56, 51, 55 } };
    /**
     * Last 11 key codes, oldest first, one longer than the longest sequence.
     */
    private static byte[] keyHistory = new byte[11];
    /**
     * Set when sequence 0 ended a level; showScore then reports 0 instead of the score.
     */
    private static byte showScoreOnly;
    /**
     * Start of the timer for the bottom panel in paintIntro, and whether the panel was drawn on
     * the last call.
     */
    private static long introStartTime;
    private static byte introDrawn;

    /**
     * Stores the midlet and screen size in the static fields; nothing else is prepared until
     * loadGameAssets runs.
     */
    public BubbleGame(final GameMidlet game, final int width, final int height) {
        midlet = game;
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Asks the VM to collect garbage and then sleeps 50 ms, ignoring any exception from the sleep.
     * Called right after image fields are set to null and before new images load.
     */
    private static void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(50L);
        }
        catch (Exception ex) {}
    }

    /**
     * Only stores the new size; board positions are recomputed at the next resetBoard.
     */
    public static void setScreenSize(final int width, final int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Fills the table with ten default entries, each a random score from 0 to 7400 rounded down to
     * hundreds (4389 becomes 4300), then saves it.
     */
    public static void initHighScores() {
        scores = GameMidlet.scores;
        for (int i = 0; i < highScoreNames.length; ++i) {
            scores.add(highScoreNames[i], Math.abs(random.nextInt() % 7500) / 100 * 100);
        }
        scores.save();
    }

    /**
     * Loads everything the game needs, reporting progress 70 to 100 to the midlet: shared helpers
     * from GameMidlet, the level and aim tables, the sprite pool, images, sounds and the large
     * font height. startLevel and resetBoard assume the sprites and images created here exist.
     */
    public static void loadGameAssets() {
        scores = GameMidlet.scores;
        sound = GameMidlet.sound;
        texts = GameMidlet.texts;
        resources = GameMidlet.resources;
        textBox = GameMidlet.textBox;
        midlet.setLoadProgress(70, "[init Game]");
        levelData = ResourceLoader.readBytes("/levels.dat");
        gradientsX = ResourceLoader.readBytes("/gradientsX.dat");
        gradientsY = ResourceLoader.readBytes("/gradientsY.dat");
        // widest and tallest are the largest sprite sizes used (ball 18, explosion 45 x 44,
        // creature 20). A box that wide can touch size / cell + 1 cells, plus one more when it
        // does not divide evenly: 45 gives 45 / 18 + 1 + 1 = 4 columns and 44 gives 44 / 16 + 1 +
        // 1 = 4 rows.
        final int widest = Math.max(Math.max(18, 45), 20);
        final int tallest = Math.max(Math.max(18, 44), 20);
        int cols = widest / 18 + 1;
        if (widest % 18 != 0) {
            ++cols;
        }
        int rows = tallest / 16 + 1;
        if (tallest % 16 != 0) {
            ++rows;
        }
        neighbourIndex = new short[cols * rows];
        // frames always comes out as 4, the same count passed to setImage for ball strips.
        final byte frames = (byte)Math.max(Math.max(4, 3), 4);
        // All pool sprites are created here once and reused for the whole session.
        for (int i = 0; i < balls.length; ++i) {
            balls[i] = new Sprite(frames);
        }
        ballsImage = ResourceLoader.loadImage("/ballsas");
        midlet.setLoadProgress(75, "[init Game]");
        (landingOverlay = new Sprite((byte)4)).setImage(ballsImage, 90, 54, (short)18, (short)18, (byte)4);
        // The landing overlay (ball strip region at 90, 54, 4 frames) is kept out of the dirty
        // passes; paintFrame draws it every frame while landingActive is 1.
        landingOverlay.dirty = 0;
        explosionsImage = ResourceLoader.loadImage("/explosions");
        creaturesImage = ResourceLoader.loadImage("/creatures");
        midlet.setLoadProgress(80, "[init Game]");
        // The strip sprites get their images in resetBoard, once the wall for the level is known.
        ceilingStrips[0] = new Sprite((byte)1);
        for (int j = 1; j < ceilingStrips.length; ++j) {
            ceilingStrips[j] = new Sprite((byte)1);
        }
        bubImage = ResourceLoader.loadImage("/bub");
        (bubbleBob = new Sprite((byte)15)).setImage(bubImage, 0, 0, (short)32, (short)30, (byte)15);
        (bubbleSmall = new Sprite((byte)2)).setImage(bubImage, 96, 60, (short)17, (short)13, (byte)2);
        bobImage = ResourceLoader.loadImage("/bob");
        (bobSprite = new Sprite((byte)16)).setImage(bobImage, 0, 0, (short)36, (short)32, (byte)16);
        (tinyBall = new Sprite((byte)1)).setImage(bubImage, 130, 60, (short)5, (short)5, (byte)1);
        midlet.setLoadProgress(85, "[init Game]");
        numbersImage = ResourceLoader.loadImage("/numbers.png");
        // Counts the /bwN backgrounds for resetBoard to choose among.
        wallCount = ResourceLoader.countImages("/bw");
        wallIndex = -1;
        midlet.setLoadProgress(90, "[init Game]");
        spbThemeSoundId = sound.load("/spbThemeSound.mid");
        levelCompletedSoundId = sound.load("/levelCompletedSound.mid");
        gameOverSoundId = sound.load("/gameOverSound.mid");
        creditsSoundId = sound.load("/creditsSound.mid");
        startLevelSoundId = sound.load("/startLevelSound.wav");
        creditsFlag = 0;
        fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        collectGarbage();
        midlet.setLoadProgress(100, "");
    }

    /**
     * Starts a new run in the given mode (1 numbered levels, 0 random) at level 0 with score 0.
     * Logo and credit images are released, and the character images are reloaded if the credits
     * dropped them. In level mode with bestLevel above 0 the selector is shown instead of a board;
     * otherwise the board is built at once.
     */
    public static void startLevel(final int mode) {
        showScoreOnly = 0;
        levelMode = (byte)mode;
        currentLevel = 0;
        score = 0;
        mspbImage = null;
        mtaitoImage = null;
        creditsImage = null;
        collectGarbage();
        if (bubImage == null) {
            bubImage = ResourceLoader.loadImage("/bub");
            bubbleBob.setImage(bubImage, 0, 0, (short)32, (short)30, (byte)15);
            bubbleSmall.setImage(bubImage, 96, 60, (short)17, (short)13, (byte)2);
            tinyBall.setImage(bubImage, 130, 60, (short)5, (short)5, (byte)1);
        }
        if (bobImage == null) {
            bobImage = ResourceLoader.loadImage("/bob");
            bobSprite.setImage(bobImage, 0, 0, (short)36, (short)32, (byte)16);
        }
        inputLocked = 0;
        creditsFlag = 0;
        lostFlag = 0;
        if (levelMode == 1 && bestLevel > 0) {
            levelSelectMode = 1;
            numbersImageAlt = ResourceLoader.loadRecoloredImage("/numbers.png", numbersPalette);
            // Each selector row takes 21 px (14-px digits plus a 7-px gap) below the title; height
            // 208 with fontHeight 20 gives (208 - 20 - 28) / 21 = 7 rows.
            visibleRows = (short)((screenHeight - fontHeight - 28) / 21);
            // The window opens with the last level played highlighted and one entry above it, then
            // shifts up if it would pass bestLevel + 1. With bestLevel 5, lastLevel 5 and 7 rows:
            // top 5, bottom 11 > 6, so top becomes 5 - 7 + 2 = 0, raised to 1, and bottom becomes
            // 6.
            selectorCurrent = (short)(lastLevel + 1);
            selectorTop = lastLevel;
            if (selectorTop <= 0) {
                selectorTop = 1;
            }
            selectorBottom = (short)(selectorTop + visibleRows - 1);
            if (selectorBottom > bestLevel + 1) {
                selectorTop = (short)(bestLevel - visibleRows + 2);
                if (selectorTop <= 0) {
                    selectorTop = 1;
                }
                selectorBottom = (short)(bestLevel + 1);
            }
            GameMidlet.showState(GameMidlet.GAME);
        }
        else {
            levelSelectMode = 0;
            numbersImageAlt = null;
            resetBoard();
            GameMidlet.refresh();
            // Restarts the bottom panel timer used by paintIntro.
            introStartTime = System.currentTimeMillis();
        }
    }

    public static void stopSound() {
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Restores the current screen after the game was hidden: reloads images that were dropped,
     * marks every visible part for repainting, re-flags whichever bonus parts were on screen for
     * the current tick, and restarts the matching music.
     */
    public static void resumeGame() {
        mspbImage = null;
        mtaitoImage = null;
        collectGarbage();
        if (levelSelectMode == 1) {
            numbersImageAlt = ResourceLoader.loadRecoloredImage("/numbers.png", numbersPalette);
            GameMidlet.showState(GameMidlet.GAME);
            return;
        }
        if (creditsFlag == 1) {
            bubbleBob.dirty = 1;
            bobSprite.dirty = 1;
            sound.play(creditsSoundId, 0);
            return;
        }
        framePainted = 0;
        // paintLoading drops the background while the logos are shown, so it is loaded again here.
        background = ResourceLoader.loadImage("/bw" + wallIndex);
        // Makes the whole aim box the area in which the arrow is redrawn.
        saveDirty();
        dirtyFlags = 1;
        scoreDirty = 1;
        bubbleBob.clipWhole();
        bubbleBob.dirty = 1;
        bubbleSmall.clipWhole();
        bubbleSmall.dirty = 1;
        bobSprite.clipWhole();
        bobSprite.dirty = 1;
        tinyBall.clipWhole();
        tinyBall.dirty = 1;
        // The loop below clips nextBall whole too, so its partial clip while sliding in is saved
        // here and put back afterwards.
        short nextClipX = 0;
        short nextClipW = 0;
        if (nextBallActive == 1) {
            nextClipX = nextBall.clipX;
            nextClipW = nextBall.clipW;
        }
        for (int i = 0; i < balls.length; ++i) {
            // Free (2) and finished (1) sprites are skipped. Explosions (32) and flying creatures
            // (512) are marked for repainting with their clip kept.
            if (balls[i].state != 2 && balls[i].state != 1) {
                if (balls[i].state != 512 && balls[i].state != 32) {
                    balls[i].clipWhole();
                }
                balls[i].dirty = 1;
            }
        }
        if (nextBallActive == 1) {
            nextBall.clipX = nextClipX;
            nextBall.clipW = nextClipW;
        }
        if (levelMode == 1) {
            for (int j = 0; j < ceilingStrips.length && ceilingStrips[j].state == 4; ++j) {
                ceilingStrips[j].clipWhole();
                ceilingStrips[j].dirty = 1;
            }
        }
        // Uses the same tick timeline as updateGame: with a bonus the label shows from tick 0 to
        // 26 and the points from tick 9; without one the label blinks, visible while tick % 10 is
        // 0 to 6 up to tick 36.
        if (wonFlag == 1 && fallingCount <= 0) {
            if (bonusActive == 1) {
                if (tick < 27) {
                    bonusLabelDirty = 1;
                    if (tick >= 9) {
                        bonusPointsDirty = 1;
                    }
                }
            }
            else if (tick < 37 && tick % 10 < 7) {
                bonusTextDirty = 1;
            }
        }
        // Clears the key bits that updateGame's aiming code reads.
        KeyInput.keyState = 0;
        if (lostFlag == 1) {
            sound.play(gameOverSoundId, 0);
        }
        else if (roundScreen == 0 && wonFlag == 0) {
            sound.play(spbThemeSoundId, 0);
            musicStarted = 1;
        }
        introStartTime = System.currentTimeMillis();
    }

    /**
     * Builds the board for currentLevel (level mode) or a random board, then sets up the shooter,
     * next ball, characters and aim. Level mode also records progress and shows the round screen
     * first (roundScreen 1).
     */
    private static void resetBoard() {
        final int oldIndex = wallIndex;
        // Level mode uses one wall per equal block of the 30 levels: with 5 walls each serves 30 /
        // 5 = 6 levels, so level 13 uses wall 2. Random mode picks any wall.
        wallIndex = ((levelMode == 1) ? (currentLevel / (30 / wallCount)) : Math.abs(random.nextInt() % wallCount));
        // Images of another wall are dropped before collectGarbage so it can reclaim them before
        // the new pair loads.
        if (oldIndex != wallIndex) {
            background = null;
            wallImage = null;
        }
        collectGarbage();
        if (background == null) {
            background = ResourceLoader.loadImage("/bw" + wallIndex);
        }
        if (wallImage == null) {
            wallImage = ResourceLoader.loadImage("/wall" + wallIndex);
            // Strip 0 takes the first 16-px slice of the wall image and every other strip the
            // second.
            ceilingStrips[0].setImage(wallImage, 0, 0, (short)144, (short)16, (byte)1);
            for (int i = 1; i < ceilingStrips.length; ++i) {
                ceilingStrips[i].setImage(wallImage, 0, 16, (short)144, (short)16, (byte)1);
            }
        }
        // Centres the background on the screen; every board coordinate below derives from it.
        boardX = (short)((screenWidth - background.getWidth()) / 2);
        boardY = (short)((screenHeight - background.getHeight()) / 2);
        launchX = (short)(boardX + 120);
        launchY = (short)(boardY + 218);
        gridX = (short)(boardX + 48);
        gridRight = (short)(gridX + 144 - 1);
        leftLimit = gridX;
        rightLimit = gridRight;
        gridY = (short)(boardY + 26 + 2);
        // Empties all animation slots and frees every pool sprite (state 2) before the new board
        // claims some.
        for (int j = 0; j < animSlots.length; ++j) {
            animSlots[j] = -1;
        }
        animCount = 0;
        for (int k = 0; k < balls.length; ++k) {
            balls[k].state = 2;
            balls[k].dirty = 0;
        }
        if (levelMode == 1) {
            for (int l = 0; l < ceilingStrips.length; ++l) {
                ceilingStrips[l].state = 2;
                ceilingStrips[l].dirty = 0;
            }
        }
        for (int cell = 0; cell < gridIds.length; ++cell) {
            gridIds[cell] = -1;
        }
        // Every new board starts with even rows full.
        rowOffsetFlag = 1;
        colorMask = 0;
        if (levelMode == 1) {
            if (sound != null) {
                sound.stop();
            }
            // Progress is saved whenever a level board is built, so bestLevel and lastLevel are
            // stored before the level is played.
            if (currentLevel > bestLevel) {
                bestLevel = currentLevel;
            }
            lastLevel = currentLevel;
            GameMidlet.saveProgress();
            // Play waits behind the round screen; tick counts its painted frames until updateGame
            // leaves it at 40.
            roundScreen = 1;
            tick = 0;
            // each level is 61 bytes: a colour mask followed by 60 cells
            final int base = currentLevel * 61;
            ballTotal = 0;
            // Level byte pos maps to grid cell pos - 1 and pool sprite pos + 1, so the 60 cells (8
            // rows) use sprites 2 to 61 and sprites 0 and 1 stay for the shooter and next ball.
            for (int pos = 1; pos < 61; ++pos) {
                if (levelData[base + pos] != -1) {
                    ++ballTotal;
                    final Sprite sprite = balls[pos + 1];
                    gridIds[pos - 1] = (short)(pos + 1);
                    sprite.state = 4;
                    // Value 8 means any colour allowed by the level's mask byte; a random colour
                    // 0-7 is drawn again until its bit is set.
                    if (levelData[base + pos] == 8) {
                        do {
                            sprite.colour = (byte)(Math.abs(random.nextInt()) % 8);
                        } while ((1 << sprite.colour & levelData[base]) == 0x0);
                    }
                    else {
                        sprite.colour = levelData[base + pos];
                    }
                    colorMask |= 1 << sprite.colour;
                    short srcX = 0;
                    short srcY = 0;
                    // Each colour owns a 72-px run of the ball image (4 frames of 18 px), wrapping
                    // into 18-px rows. For an image 144 px wide, colour 3 would start at x = 216 %
                    // 144 = 72 and y = 216 / 144 * 18 = 18.
                    if (sprite.colour != 0) {
                        srcX = (short)(72 * sprite.colour % ballsImage.getWidth());
                        srcY = (short)(72 * sprite.colour / ballsImage.getWidth() * 18);
                    }
                    sprite.setImage(ballsImage, srcX, srcY, (short)18, (short)18, (byte)4);
                    // Converts the cell index to row and column: each 15-cell pair of rows stores
                    // the 8-cell row first when rowOffsetFlag is 1 and the 7-cell row first when
                    // it is 0. Cell 20 with rowOffsetFlag 1: col 5 < 8, so row 2, column 5, a full
                    // row, at x = gridX + 90.
                    short row = (short)((pos - 1) / 15 * 2);
                    short col = (short)((pos - 1) % 15);
                    boolean full = true;
                    if (rowOffsetFlag == 1) {
                        if (col >= 8) {
                            ++row;
                            col -= 8;
                            full = false;
                        }
                    }
                    else if (col >= 7) {
                        ++row;
                        col -= 7;
                    }
                    else {
                        full = false;
                    }
                    if (full) {
                        sprite.setPos((short)(gridX + col * 18), (short)(gridY + row * 16 - 2));
                    }
                    else {
                        // Half rows are shifted right by half a ball.
                        sprite.setPos((short)(gridX + 9 + col * 18), (short)(gridY + row * 16 - 2));
                    }
                    sprite.dirty = 1;
                }
            }
        }
        else {
            // Random boards skip the round screen: the start jingle plays now and updateGame
            // starts the theme 2 s later.
            sound.play(startLevelSoundId, 1);
            musicStarted = 0;
            jingleStartTime = System.currentTimeMillis();
            roundScreen = 0;
            // 38 balls fill rows 0 to 4 (15 + 15 + 8 cells) using sprites 2 to 39.
            ballTotal = 38;
            for (int cell = 0; cell < 38; ++cell) {
                final Sprite sprite = balls[cell + 2];
                gridIds[cell] = (short)(cell + 2);
                sprite.state = 4;
                sprite.colour = (byte)(Math.abs(random.nextInt()) % 8);
                colorMask |= 1 << sprite.colour;
                short srcX = 0;
                short srcY = 0;
                if (sprite.colour != 0) {
                    srcX = (short)(72 * sprite.colour % ballsImage.getWidth());
                    srcY = (short)(72 * sprite.colour / ballsImage.getWidth() * 18);
                }
                sprite.setImage(ballsImage, srcX, srcY, (short)18, (short)18, (byte)4);
                short row = (short)(cell / 15 * 2);
                short col = (short)(cell % 15);
                boolean full = true;
                if (rowOffsetFlag == 1) {
                    if (col >= 8) {
                        ++row;
                        col -= 8;
                        full = false;
                    }
                }
                else if (col >= 7) {
                    ++row;
                    col -= 7;
                }
                else {
                    full = false;
                }
                if (full) {
                    sprite.setPos((short)(gridX + col * 18), (short)(gridY + row * 16 - 2));
                }
                else {
                    sprite.setPos((short)(gridX + 9 + col * 18), (short)(gridY + row * 16 - 2));
                }
                sprite.dirty = 1;
            }
        }
        colorCount = 0;
        for (int colour = 0; colour < 8; ++colour) {
            if ((colorMask & 1 << colour) != 0x0) {
                ++colorCount;
            }
        }
        // Every grid ball plus the shooter and the next ball may run the random animation.
        animPool = (short)(ballTotal + 2);
        shotsUntilDrop = (short)(colorCount + 4);
        dropPending = 0;
        // Rows 0 to 11 are in play, all 90 cells.
        rowCount = 11;
        // Scans back from the last cell to the first occupied one; its row is cell / 15 * 2, plus
        // one when the cell lies in the second row of its pair.
        for (int cell = gridIds.length - 1; cell >= 0; --cell) {
            if (gridIds[cell] != -1) {
                lowestRow = (short)(cell / 15 * 2);
                if (cell % 15 >= 8 - (rowOffsetFlag ^ 0x1)) {
                    ++lowestRow;
                }
                break;
            }
        }
        // Cells in rows 0 to rowCount: 8r - r/2 when even rows are full, 7r + r/2 otherwise, with
        // r = rowCount + 1 = 12 giving all 90.
        final short cells = (rowOffsetFlag == 1) ? ((short)(8 * (rowCount + 1) - (rowCount + 1) / 2)) : ((short)(7 * (rowCount + 1) + (rowCount + 1) / 2));
        for (int cell = 0; cell < cells; ++cell) {
            gridMark[cell] = 0;
        }
        // colorMask is rebuilt by floodSearch from the last cell, so the shooter and next colours
        // come only from balls bordering the empty space open to the bottom.
        colorMask = 0;
        // The last cell ends row rowCount; with 90 cells it is 89, and 89 % 15 = 14 >= 8 makes it
        // column 6 of a half row.
        final short lastCell = (short)(cells - 1);
        short col = (short)(lastCell % 15);
        int full = 1;
        if (col >= 8) {
            col -= 8;
            full = 0;
        }
        floodSearch(lastCell, (byte)full, rowCount, col);
        (shooter = balls[0]).index = 0;
        // The shooter and next ball are marked 2048 and 1024, bits inside the animation mask
        // 0xCC4.
        shooter.state = 2048;
        do {
            shooter.colour = (byte)(Math.abs(random.nextInt()) % 8);
        } while ((1 << shooter.colour & colorMask) == 0x0);
        short shooterSrcX = 0;
        short shooterSrcY = 0;
        if (shooter.colour != 0) {
            shooterSrcX = (short)(72 * shooter.colour % ballsImage.getWidth());
            shooterSrcY = (short)(72 * shooter.colour / ballsImage.getWidth() * 18);
        }
        shooter.setImage(ballsImage, shooterSrcX, shooterSrcY, (short)18, (short)18, (byte)4);
        shooter.setPos((short)(launchX - 9), (short)(launchY - 9));
        shooter.dirty = 1;
        shooterFlying = 0;
        (nextBall = balls[1]).index = 1;
        nextBall.state = 1024;
        do {
            nextBall.colour = (byte)(Math.abs(random.nextInt()) % 8);
        } while ((1 << nextBall.colour & colorMask) == 0x0);
        short nextSrcX = 0;
        short nextSrcY = 0;
        if (nextBall.colour != 0) {
            nextSrcX = (short)(72 * nextBall.colour % ballsImage.getWidth());
            nextSrcY = (short)(72 * nextBall.colour / ballsImage.getWidth() * 18);
        }
        nextBall.setImage(ballsImage, nextSrcX, nextSrcY, (short)18, (short)18, (byte)4);
        // The next ball starts 17 px left of the reveal edge at boardX + 52 with a 1-px clip, so
        // only 1 px shows, and slides in during updateGame.
        nextBall.setPos((short)(boardX + 52 - 18 + 1), (short)(boardY + 224));
        nextBall.prevY = nextBall.y;
        nextBall.clipX = (short)(boardX + 52);
        nextBall.clipW = 1;
        nextBallActive = 1;
        nextBall.dirty = 1;
        landingActive = 0;
        swayOffset = 0;
        swayStep = 1;
        swayDir = 1;
        pendingDrops = 0;
        fallingCount = 0;
        // The aim goes back to position 0 with no drag in progress.
        gradientDir = 1;
        gradientPos = 0;
        dragDir = 0;
        dragCount = 0;
        dirtyFlags = 1;
        // computeAim sets the aim box that overlapsAimBox and addDirty test against. It needs
        // launchX and launchY, which are set above.
        computeAim();
        // Characters go to their start poses; the prev copies match the position so a later erase
        // (bit 0x2) starts from here.
        bubbleBob.setPos((short)(boardX + 79), (short)(boardY + 212));
        bubbleBob.prevX = bubbleBob.x;
        bubbleBob.prevY = bubbleBob.y;
        bubbleBob.frame = 0;
        bubbleBob.state = 1;
        bubbleBob.dirty = 1;
        bubbleSmall.setPos((short)(boardX + 109), (short)(boardY + 225));
        bubbleSmall.prevX = bubbleSmall.x;
        bubbleSmall.prevY = bubbleSmall.y;
        bubbleSmall.dirty = 1;
        bobSprite.setPos((short)(boardX + 147), (short)(boardY + 210));
        bobSprite.prevX = bobSprite.x;
        bobSprite.prevY = bobSprite.y;
        bobSprite.frame = 0;
        bobSprite.state = 1;
        bobSprite.dirty = 1;
        // tinyBall starts at the first of its six offsets.
        tinyBall.index = 0;
        tinyBall.setPos((short)(boardX + tinyOffsetX[0]), (short)(boardY + tinyOffsetY[0]));
        tinyBall.dirty = 1;
        wonFlag = 0;
        scoreDirty = 1;
        bonusLabelDirty = 0;
        bonusPointsDirty = 0;
        bonusTextDirty = 0;
        KeyInput.keyState = 0;
        inputLocked = 0;
        redrawAll = true;
        framePainted = 0;
    }

    /**
     * When drawLogos is true, releases the game images and draws the two logos centred, with equal
     * gaps above, between and below. For example, height 200 with logos of 60 and 40 px gives gap
     * 33 and tops at 33 and 126. Always returns 0.
     */
    public static int paintLoading(final Graphics graphics, final boolean drawLogos, final int height) {
        if (drawLogos) {
            // The game images are dropped first, making room for the two logos.
            if (numbersImageAlt != null) {
                numbersImageAlt = null;
                collectGarbage();
            }
            if (background != null) {
                background = null;
                collectGarbage();
            }
            if (mspbImage == null) {
                mspbImage = ResourceLoader.loadImage("/mspb");
            }
            if (mtaitoImage == null) {
                mtaitoImage = ResourceLoader.loadImage("/mtaito");
            }
            GameMidlet.paintBackdrop(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            final int gap = (height - mtaitoImage.getHeight() - mspbImage.getHeight()) / 3;
            graphics.drawImage(mspbImage, (screenWidth - mspbImage.getWidth()) / 2, gap, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(mtaitoImage, (screenWidth - mtaitoImage.getWidth()) / 2, 2 * gap + mspbImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        return 0;
    }

    // records the key and checks the recent keys against the cheat sequences
    private static void pushKey(final int key) {
        int i;
        // Shifts the history left one place and stores the new key last.
        for (i = 0; i < keyHistory.length - 1; ++i) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[i] = (byte)key;
        for (int j = 0; j < cheatSequences.length; ++j) {
            int k;
            // k counts how many codes of sequence j match the newest keys in order; k equal to the
            // sequence length means it was just completed.
            for (k = 0; k < cheatSequences[j].length && cheatSequences[j][k] == keyHistory[keyHistory.length - cheatSequences[j].length + k]; ++k) {}
            if (k == cheatSequences[j].length) {
                switch (j) {
                    case 0: {
                        // Only applies during level play: not on the round screen and not once
                        // the level is won or lost.
                        if (levelMode == 1 && wonFlag == 0 && roundScreen == 0 && lostFlag == 0) {
                            wonFlag = 1;
                            // Same bonus rule as a normal win in placeShooter: tick 280 gives
                            // bonusValue 20 and 50000 - 15 * 840 = 37400 points; below 5 it is
                            // capped at 50000, and from 65 on it falls to 0.
                            bonusValue = (short)(tick / 14);
                            bonusPoints = 50000 - (bonusValue - 5) * 840;
                            if (bonusPoints > 50000) {
                                bonusPoints = 50000;
                            }
                            if (bonusPoints > 0) {
                                bonusActive = 1;
                                inputLocked = 1;
                            }
                            else {
                                bonusPoints = 0;
                                bonusActive = 0;
                            }
                            tick = 0;
                            // Every remaining ball is set to drop (0x40) with delays 1, 2, 3 …
                            // from the last cell up, so they fall one after another; a flying
                            // shooter goes first with delay 1.
                            short order = 1;
                            pendingDrops = 0;
                            if (shooterFlying == 1) {
                                shooter.state |= 0x40;
                                shooter.speed = 1;
                                order = 2;
                                ++pendingDrops;
                                // Its index names the last cell, so the drop step's gridIds[index]
                                // = -1 has a valid slot to clear.
                                shooter.index = (short)(gridIds.length - 1);
                            }
                            for (int pos = gridIds.length - 1; pos >= 0; --pos) {
                                if (gridIds[pos] != -1) {
                                    balls[gridIds[pos]].state |= 0x40;
                                    balls[gridIds[pos]].speed = order;
                                    ++order;
                                    ++pendingDrops;
                                    balls[gridIds[pos]].index = (short)pos;
                                }
                            }
                            // A running landing overlay is stopped and its ball repainted whole.
                            if (landingActive == 1) {
                                balls[landingOverlay.index].clipWhole();
                                balls[landingOverlay.index].dirty |= 0x1;
                                landingActive = 0;
                            }
                            bubbleBob.frame = 12;
                            bubbleBob.clipWhole();
                            bubbleBob.dirty = 3;
                            bobSprite.frame = 4;
                            bobSprite.clipWhole();
                            bobSprite.prevX = bobSprite.x;
                            bobSprite.prevY = bobSprite.y;
                            bobSprite.dirty = 3;
                            bobSprite.index = 0;
                            // bobSprite's new frame may cover the arrow or tinyBall, so both are
                            // marked for repainting inside its box.
                            if (overlapsAimBox(bobSprite)) {
                                addDirty(bobSprite.x, bobSprite.y, (short)36, (short)32);
                                dirtyFlags |= 0x1;
                            }
                            if (tinyBall.overlaps(bobSprite)) {
                                tinyBall.clipTo(bobSprite.x, bobSprite.y, (short)36, (short)32);
                                tinyBall.dirty |= 0x1;
                            }
                            sound.play(levelCompletedSoundId, 1);
                            // Makes the score screen report 0 for this run.
                            showScoreOnly = 1;
                        }
                        break;
                    }
                    // Opens the selector up to level 30 (bestLevel 29) and saves; ignored while
                    // the selector itself is open.
                    case 1: {
                        if (levelSelectMode == 0) {
                            bestLevel = 29;
                            GameMidlet.saveProgress();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Key presses work the selector, leave the round screen, continue after credits, a loss or a
     * win, or request a throw.
     */
    public static void handleKey(final int key) {
        pushKey(key);
        if (levelSelectMode == 1) {
            if (KeyInput.isSelect(key)) {
                levelSelectMode = 0;
                numbersImageAlt = null;
                // The selector shows level numbers from 1, while currentLevel counts from 0.
                currentLevel = (short)(selectorCurrent - 1);
                textBox.clear();
                GameMidlet.refresh();
                resetBoard();
            }
            else if (KeyInput.isUp(key)) {
                --selectorCurrent;
                // Moving above the window scrolls it up, or at level 1 wraps to the last open
                // level with the window at the bottom.
                if (selectorCurrent < selectorTop) {
                    if (selectorTop <= 1) {
                        selectorCurrent = (short)(bestLevel + 1);
                        selectorBottom = selectorCurrent;
                        selectorTop = (short)(selectorBottom - visibleRows + 1);
                        if (selectorTop < 1) {
                            selectorTop = 1;
                        }
                    }
                    else {
                        --selectorTop;
                        --selectorBottom;
                    }
                }
                // Both bits: erase the number column and redraw it.
                selectorDirty = 3;
            }
            else if (KeyInput.isDown(key)) {
                ++selectorCurrent;
                // Moving below the window scrolls it down, or wraps to level 1 once the window
                // already ends at bestLevel + 1.
                if (selectorCurrent > selectorBottom) {
                    if (selectorBottom > bestLevel) {
                        selectorCurrent = 1;
                        selectorTop = 1;
                        selectorBottom = (short)(selectorTop + visibleRows - 1);
                        if (selectorBottom > bestLevel + 1) {
                            selectorBottom = (short)(bestLevel + 1);
                        }
                    }
                    else {
                        ++selectorTop;
                        ++selectorBottom;
                    }
                }
                selectorDirty = 3;
            }
        }
        else if (roundScreen == 1) {
            // Any key leaves the round screen early.
            leaveRoundScreen();
        }
        else if (inputLocked == 0 && KeyInput.isSelect(key)) {
            // A select press leaves the credits or a lost game for the score screen.
            if (creditsFlag == 1) {
                creditsFlag = 0;
                textBox.clear();
                creditsImage = null;
                showScore();
            }
            else if (lostFlag == 1) {
                showScore();
            }
            else if (wonFlag == 1) {
                // After a win any bonus not yet counted is added at once, then the next level
                // starts, or after the 30th the credits.
                score += bonusPoints;
                ++currentLevel;
                if (currentLevel >= 30) {
                    creditsFlag = 1;
                    // Board images are dropped to make room for the credits picture, and both
                    // characters are pointed at it with new sizes and positions.
                    background = null;
                    bubImage = null;
                    bobImage = null;
                    collectGarbage();
                    if (creditsImage == null) {
                        creditsImage = ResourceLoader.loadImage("/creditsbubbob");
                    }
                    bubbleBob.setImage(creditsImage, 0, 0, (short)58, (short)74, (byte)3);
                    bobSprite.setImage(creditsImage, 0, 74, (short)58, (short)57, (byte)3);
                    bobSprite.setPos((short)(screenWidth - 26 - 58), (short)142);
                    bobSprite.index = 0;
                    bubbleBob.setPos((short)26, (short)125);
                    bubbleBob.frame = 0;
                    bubbleBob.index = 0;
                    inputLocked = 1;
                    tick = 0;
                    wonFlag = 0;
                    redrawAll = true;
                    creditsScrolled = 0;
                    creditsY = screenHeight;
                    sound.play(creditsSoundId, 0);
                }
                else {
                    resetBoard();
                }
                GameMidlet.refresh();
            }
            else if (shooterFlying == 0 && dropPending == 0) {
                bubbleBob.state = 6;
            }
        }
    }

    /**
     * Erasing sprite's old box paints background over whatever lay there, so everything under the
     * box is marked for repainting clipped to it: grid balls near it, the resting shooter, the
     * resting next ball, the aim arrow, the characters, ceiling strips near the top in level mode,
     * and the score when the box reaches its digits. Used for falling balls, explosions and
     * creatures.
     */
    private static void refreshOverlaps(final Sprite sprite) {
        final int count = findNeighbours(sprite);
        for (int j = 0; j <= count; ++j) {
            if (gridIds[neighbourIndex[j]] != -1) {
                balls[gridIds[neighbourIndex[j]]].clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
                balls[gridIds[neighbourIndex[j]]].dirty |= 0x1;
            }
        }
        // A flying shooter gets its own repaint in the flight code, so only a resting one is
        // clipped here.
        if (shooterFlying == 0 && shooter.overlaps(sprite)) {
            shooter.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            shooter.dirty |= 0x1;
        }
        // A sliding next ball and one being carried (bubbleBob state 9) are repainted by their own
        // updates.
        if (nextBallActive == 0 && bubbleBob.state != 9 && nextBall.overlaps(sprite)) {
            nextBall.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            nextBall.dirty |= 0x1;
        }
        if (overlapsAimBox(sprite)) {
            addDirty(sprite.x, sprite.y, sprite.width, sprite.height);
            dirtyFlags |= 0x1;
        }
        if (bubbleBob.overlaps(sprite)) {
            bubbleBob.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            bubbleBob.dirty |= 0x1;
        }
        if (bubbleSmall.overlaps(sprite)) {
            bubbleSmall.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            bubbleSmall.dirty |= 0x1;
        }
        if (bobSprite.overlaps(sprite)) {
            bobSprite.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            bobSprite.dirty |= 0x1;
        }
        if (tinyBall.overlaps(sprite)) {
            tinyBall.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            tinyBall.dirty |= 0x1;
        }
        if (levelMode == 1 && sprite.y < gridY - 2) {
            for (int k = 0; k < ceilingStrips.length && ceilingStrips[k].state != 2; ++k) {
                if (ceilingStrips[k].overlaps(sprite)) {
                    ceilingStrips[k].clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
                    ceilingStrips[k].dirty |= 0x1;
                }
            }
        }
        // The score sits right-aligned at boardX + 233, 14 px tall from boardY + 10, at least 2
        // digits of 7 px; score 12345 starts at boardX + 198.
        if (sprite.y < boardY + 10 + 14) {
            int digits = 0;
            for (int divisor = 1; score / divisor != 0; divisor *= 10) {
                ++digits;
            }
            if (digits < 2) {
                digits = 2;
            }
            if (sprite.x + sprite.width >= boardX + 233 - digits * 7) {
                scoreDirty = 1;
            }
        }
    }

    /**
     * Frees the slot holding the pool index and lowers animCount; callers call it only for sprites
     * with bit 0x8 set.
     */
    private static void removeAnimSlot(final short index) {
        for (int i = 0; i < animSlots.length; ++i) {
            if (animSlots[i] == index) {
                animSlots[i] = -1;
                break;
            }
        }
        --animCount;
    }

    /**
     * Leaves the round screen: plays the start jingle, holds the theme for 2 s (musicStarted 0)
     * and restarts the panel timer.
     */
    private static void leaveRoundScreen() {
        textBox.clear();
        GameMidlet.refresh();
        // tick is not reset here, so the frames spent on the round screen count toward the bonus
        // timer.
        roundScreen = 0;
        sound.play(startLevelSoundId, 1);
        musicStarted = 0;
        jingleStartTime = System.currentTimeMillis();
        introStartTime = System.currentTimeMillis();
        redrawAll = true;
    }

    /**
     * Advances one frame of whichever screen is active: credits animation, round screen timeout,
     * or play. Play logic runs only after a painted frame, in this order: next ball slide, the
     * characters' loss or idle and throw animation, random ball flashes, delayed, falling,
     * exploding and flying sprites, the landing overlay, grid sway, the win sequence (which ends
     * the frame), a pending row drop with the loss test, the shot's flight and landing, and
     * finally aim input.
     */
    public static void updateGame() {
        if (levelSelectMode == 1) {
            return;
        }
        if (creditsFlag == 1) {
            // Select presses are accepted again 70 painted frames into the credits; paintFrame
            // keeps counting tick there.
            if (tick == 70) {
                inputLocked = 0;
            }
            // bubbleBob.frame doubles as the jump phase (0 waiting, 2 rising, 1 falling) and speed
            // as vertical velocity. From y 125 the jump starts at -17 and gains 2 per frame: 108,
            // 93, 80 … 45, 44, then down again 45, 48 … 108, 125, landing exactly where it began.
            switch (bubbleBob.frame) {
                case 0: {
                    if (++bubbleBob.index >= 5) {
                        bubbleBob.frame = 2;
                        bubbleBob.speed = -17;
                        bubbleBob.y += bubbleBob.speed;
                        bubbleBob.clipY = bubbleBob.y;
                    }
                    break;
                }
                case 1: {
                    bubbleBob.speed += 2;
                    bubbleBob.y += bubbleBob.speed;
                    bubbleBob.clipY = bubbleBob.y;
                    if (bubbleBob.y == 125) {
                        bubbleBob.frame = 0;
                        bubbleBob.index = 0;
                    }
                    break;
                }
                case 2: {
                    bubbleBob.speed += 2;
                    bubbleBob.y += bubbleBob.speed;
                    bubbleBob.clipY = bubbleBob.y;
                    if (bubbleBob.speed > 0) {
                        bubbleBob.frame = 1;
                    }
                    break;
                }
                default:
                    break;
            }
            // bobSprite steps to its next frame every third update.
            if (++bobSprite.index >= 3) {
                bobSprite.index = 0;
                bobSprite.nextFrame();
            }
            return;
        }
        if (roundScreen == 1) {
            // The round screen closes by itself 40 painted frames after it opened.
            if (tick >= 40) {
                leaveRoundScreen();
            }
            return;
        }
        // Nothing advances until paintFrame has drawn the last frame, keeping one update per
        // painted frame.
        if (framePainted == 0) {
            return;
        }
        framePainted = 0;
        // Slides 2 px per frame from boardX + 35 and stops at boardX + 62 after 14 frames; the
        // clip shows only what has passed boardX + 52, so at boardX + 45 the visible width is 45 +
        // 18 - 52 = 11.
        if (nextBallActive == 1) {
            nextBall.prevX = nextBall.x;
            nextBall.x += 2;
            if (nextBall.x >= boardX + 62) {
                nextBall.x = (short)(boardX + 62);
                nextBallActive = 0;
            }
            nextBall.clipX = (short)Math.max(boardX + 52, nextBall.x);
            nextBall.clipW = (short)Math.min(18, nextBall.x + 18 - (boardX + 52));
            nextBall.dirty = 3;
        }
        // Loss animation: the two characters alternate between two frames each, and one more row
        // of balls turns dead per frame, from the lowest row up.
        if (lostFlag == 1) {
            bubbleBob.frame++;
            if (bubbleBob.frame > 6) {
                bubbleBob.frame = 5;
            }
            bubbleBob.clipWhole();
            bubbleBob.dirty = 3;
            if (overlapsAimBox(bubbleBob)) {
                addDirty(bubbleBob.x, bubbleBob.y, bubbleBob.width, bubbleBob.height);
                dirtyFlags |= 0x1;
            }
            if (nextBallActive == 0 && nextBall.overlaps(bubbleBob)) {
                nextBall.clipTo(bubbleBob.x, bubbleBob.y, bubbleBob.width, bubbleBob.height);
                nextBall.dirty |= 0x1;
            }
            bobSprite.frame++;
            if (bobSprite.frame > 9) {
                bobSprite.frame = 8;
            }
            bobSprite.clipWhole();
            bobSprite.dirty = 3;
            if (tinyBall.overlaps(bobSprite)) {
                tinyBall.clipTo(bobSprite.x, bobSprite.y, (short)36, (short)32);
                tinyBall.dirty |= 0x1;
            }
            if (overlapsAimBox(bobSprite)) {
                addDirty(bobSprite.x, bobSprite.y, bobSprite.width, bobSprite.height);
                dirtyFlags |= 0x1;
            }
            // Range of row rowCount, the last row: its last cell and its width (8 when that row is
            // full) bound the scan; balls there that overlap a character are repainted under it.
            final int lastCell = ((rowOffsetFlag == 1) ? (8 * (rowCount + 1) - (rowCount + 1) / 2) : (7 * (rowCount + 1) + (rowCount + 1) / 2)) - 1;
            final int rowWidth = ((rowCount % 2 == 0 && rowOffsetFlag == 1) || (rowCount % 2 == 1 && rowOffsetFlag == 0)) ? 8 : 7;
            final short firstCell = (short)(lastCell - rowWidth);
            for (int i = lastCell; i > firstCell; --i) {
                if (gridIds[i] != -1) {
                    final Sprite ball = balls[gridIds[i]];
                    if (ball.overlaps(bubbleBob)) {
                        ball.clipTo(bubbleBob.x, bubbleBob.y, bubbleBob.width, bubbleBob.height);
                    }
                    else {
                        if (!ball.overlaps(bobSprite)) {
                            continue;
                        }
                        ball.clipTo(bobSprite.x, bobSprite.y, bobSprite.width, bobSprite.height);
                    }
                    ball.dirty |= 0x1;
                }
            }
            if (lowestRow >= 0) {
                // turns the lowest remaining row into dead balls, one row per frame
                final int rowLast = ((rowOffsetFlag == 1) ? (8 * (lowestRow + 1) - (lowestRow + 1) / 2) : (7 * (lowestRow + 1) + (lowestRow + 1) / 2)) - 1;
                final int lowWidth = ((lowestRow % 2 == 0 && rowOffsetFlag == 1) || (lowestRow % 2 == 1 && rowOffsetFlag == 0)) ? 8 : 7;
                final short rowFirst = (short)(rowLast - lowWidth);
                for (int j = rowLast; j > rowFirst; --j) {
                    if (gridIds[j] != -1) {
                        final Sprite ball = balls[gridIds[j]];
                        ball.clipWhole();
                        // frame + 2 shows the dead look, and bit 0x1000 makes the flash code use
                        // frames 2-3 for it.
                        ball.frame += 2;
                        ball.state |= 0x1000;
                        ball.dirty = 1;
                        if (overlapsAimBox(ball)) {
                            addDirty(ball.x, ball.y, ball.width, ball.height);
                            dirtyFlags |= 0x1;
                        }
                        if (shooter.overlaps(ball)) {
                            shooter.clipTo(ball.x, ball.y, ball.width, ball.height);
                            shooter.dirty |= 0x1;
                        }
                    }
                }
                --lowestRow;
            }
        }
        else {
            // The theme starts 2 s after the start jingle.
            if (musicStarted == 0 && System.currentTimeMillis() - jingleStartTime >= 2000L) {
                musicStarted = 1;
                sound.play(spbThemeSoundId, 0);
            }
            // Idle bubbleBob changes pose at random: when fewer than 4 rows separate the lowest
            // row from the last, frames 3-4 (state 3) appear about one frame in ten, otherwise
            // frames 1-3 (state 2) about one in twenty; both return to frame 0 later.
            if (bubbleBob.state == 1) {
                if (rowCount - lowestRow < 4 && random.nextInt() % 10 == 0) {
                    bubbleBob.frame = (short)(3 + Math.abs(random.nextInt() % 2));
                    bubbleBob.state = 3;
                    bubbleBob.clipWhole();
                    bubbleBob.dirty = 3;
                }
                else if (random.nextInt() % 20 == 0) {
                    bubbleBob.frame = (short)(1 + Math.abs(random.nextInt() % 3));
                    bubbleBob.state = 2;
                    bubbleBob.clipWhole();
                    bubbleBob.dirty = 3;
                }
            }
            else if (bubbleBob.state == 2 && random.nextInt() % 3 == 0) {
                bubbleBob.frame = 0;
                bubbleBob.state = 1;
                bubbleBob.clipWhole();
                bubbleBob.dirty = 3;
            }
            else if (bubbleBob.state == 3 && random.nextInt() % 4 == 0) {
                if (random.nextInt() % 2 == 0) {
                    ++bubbleBob.frame;
                    if (bubbleBob.frame > 4) {
                        bubbleBob.frame = 3;
                    }
                }
                else {
                    bubbleBob.frame = 0;
                    bubbleBob.state = 1;
                }
                bubbleBob.clipWhole();
                bubbleBob.dirty = 3;
            }
            else {
                bubbleBob.clipWhole();
                bubbleBob.dirty = 3;
                // State 4 only repaints. State 6 is the throw request; 7 plays frames 7-8, and at
                // frame 8 the shot leaves with the current aim copied into shotPos and shotDir, so
                // later aiming does not bend it. States 8 and 9 carry the next ball to the
                // launcher.
                if (bubbleBob.state != 4) {
                    if (bubbleBob.state == 6) {
                        bubbleBob.frame = 7;
                        bubbleBob.state = 7;
                    }
                    else if (bubbleBob.state == 7) {
                        ++bubbleBob.frame;
                        if (bubbleBob.frame == 8) {
                            shooterFlying = 1;
                            shotPos = gradientPos;
                            shotDir = gradientDir;
                            bubbleSmall.frame = 1;
                            bubbleSmall.clipWhole();
                            bubbleSmall.dirty = 3;
                            addDirty(bubbleSmall.x, bubbleSmall.y, (short)17, (short)13);
                            dirtyFlags |= 0x1;
                        }
                        else if (bubbleBob.frame > 8) {
                            // After the throw pose the next ball ends its slide at once (boardX +
                            // 62, shown whole) before state 8 moves it.
                            bubbleBob.frame = 0;
                            bubbleBob.state = 8;
                            if (nextBallActive == 1) {
                                nextBall.x = (short)(boardX + 62);
                                nextBall.clipX = nextBall.x;
                                nextBall.clipW = 18;
                                nextBallActive = 0;
                            }
                            bubbleSmall.frame = 0;
                            bubbleSmall.clipWhole();
                            bubbleSmall.dirty = 3;
                            addDirty(bubbleSmall.x, bubbleSmall.y, (short)17, (short)13);
                            dirtyFlags |= 0x1;
                        }
                    }
                    else if (bubbleBob.state == 8) {
                        nextBall.prevX = nextBall.x;
                        nextBall.prevY = nextBall.y;
                        // The next ball jumps to the first carry position, then the second (frame
                        // 10), then onto the launcher (frame 11).
                        nextBall.setPos((short)(boardX + bubbleOffsetX[0]), (short)(boardY + bubbleOffsetY[0]));
                        nextBall.dirty = 3;
                        bubbleBob.frame = 9;
                        bubbleBob.state = 9;
                    }
                    else if (bubbleBob.state == 9) {
                        ++bubbleBob.frame;
                        nextBall.prevX = nextBall.x;
                        nextBall.prevY = nextBall.y;
                        nextBall.dirty = 3;
                        if (overlapsAimBox(nextBall)) {
                            addDirty(nextBall.x, nextBall.y, nextBall.width, nextBall.height);
                            dirtyFlags |= 0x1;
                        }
                        if (bubbleBob.frame > 10) {
                            nextBall.setPos((short)(launchX - 9), (short)(launchY - 9));
                            bubbleSmall.clipTo(nextBall.x, nextBall.y, (short)18, (short)18);
                            bubbleSmall.dirty |= 0x1;
                            bubbleBob.frame = 0;
                            bubbleBob.state = 1;
                        }
                        else {
                            nextBall.setPos((short)(boardX + bubbleOffsetX[bubbleBob.frame - 9]), (short)(boardY + bubbleOffsetY[bubbleBob.frame - 9]));
                        }
                    }
                }
            }
            // A moved or changed bubbleBob erases its old box, which may cut the arrow or the
            // resting next ball, so both are marked for repainting.
            if ((bubbleBob.dirty & 0x2) != 0x0) {
                if (overlapsAimBoxPrev(bubbleBob)) {
                    addDirty(bubbleBob.prevX, bubbleBob.prevY, (short)32, (short)30);
                    dirtyFlags |= 0x1;
                }
                if (nextBallActive == 0 && bubbleBob.state != 9 && nextBall.overlaps(bubbleBob)) {
                    nextBall.clipTo(bubbleBob.x, bubbleBob.y, bubbleBob.width, bubbleBob.height);
                    nextBall.dirty |= 0x1;
                }
            }
        }
        // Random flashes: up to 6 - animCount tries per frame, each succeeding about one time in
        // twenty. A success gives its try back (--attempts) but raises animCount, so the bound
        // still shrinks by one; from animCount 0 at most 6 balls can start in one frame, and never
        // more than animPool.
        short attempts = 0;
        while (animCount < animPool && attempts < 6 - animCount) {
            if (random.nextInt() % 20 == 0) {
                // pick is 1 to the number of eligible balls: bits 0x4, 0x40, 0x80, 0x400 or 0x800
                // set (0xCC4) and 0x8 clear. animPool minus the animating count must equal that
                // number, or the scan would run past the array.
                final short pick = (short)(Math.abs(random.nextInt()) % (animPool - animCount) + 1);
                int found = 0;
                int idx = -1;
                do {
                    ++idx;
                    if ((balls[idx].state & 0x8) == 0x0 && (balls[idx].state & 0xCC4) != 0x0) {
                        ++found;
                    }
                } while (found < pick);
                // Flagged sprites start at frame 0, or at 2 for dead balls whose images are frames
                // 2-3.
                balls[idx].state |= 0x8;
                if ((balls[idx].state & 0x1000) != 0x0) {
                    balls[idx].frame = 2;
                }
                else {
                    balls[idx].frame = 0;
                }
                for (int slot = 0; slot < animSlots.length; ++slot) {
                    if (animSlots[slot] == -1) {
                        animSlots[slot] = (short)idx;
                        break;
                    }
                }
                ++animCount;
                --attempts;
            }
            ++attempts;
        }
        // Each flashing sprite gets nextFrame until it sits on frame 1 (or 3); the following
        // update ends the flash: bit 0x8 is cleared, the frame steps back and the slot is freed.
        if (animCount > 0) {
            int remaining = animCount;
            for (int k = 0; k < animSlots.length && remaining > 0; ++k) {
                if (animSlots[k] != -1) {
                    final Sprite ball = balls[animSlots[k]];
                    if (ball.frame != 1 && ball.frame != 3) {
                        ball.nextFrame();
                    }
                    else {
                        animSlots[k] = -1;
                        ball.state ^= 0x8;
                        --ball.frame;
                        --animCount;
                    }
                    // A grid ball (bit 0x4) under the arrow needs the arrow redrawn over it.
                    if ((ball.state & 0x4) != 0x0 && overlapsAimBox(ball)) {
                        addDirty(ball.x, ball.y, (short)18, (short)18);
                        dirtyFlags |= 0x1;
                    }
                    // The shooter and next ball are painted before bubbleSmall, so bubbleSmall is
                    // repainted over them where they overlap.
                    if ((ball == shooter || ball == nextBall) && ball.overlaps(bubbleSmall)) {
                        bubbleSmall.clipTo(ball.x, ball.y, (short)18, (short)18);
                        bubbleSmall.dirty |= 0x1;
                    }
                    // nextBall keeps its partial clip while it is still sliding in.
                    if (ball != nextBall || nextBallActive != 1) {
                        ball.clipWhole();
                    }
                    ball.dirty |= 0x1;
                    --remaining;
                }
            }
        }
        // Walks the pool until every delayed or falling sprite has been handled: state 1 sprites
        // are freed, 0x40 delays tick down, and falling, exploding and creature sprites advance.
        // Sprites in other states are skipped without counting.
        final short active = (short)(pendingDrops + fallingCount);
        int handled = 0;
        for (int l = 0; l < balls.length && handled < active; ++l) {
            final Sprite ball = balls[l];
            // State 1 marks a sprite that finished last frame; one frame later it returns to the
            // free pool.
            if (ball.state == 1) {
                ball.state = 2;
                --fallingCount;
            }
            else {
                // The delay kept in speed counts down, so delay 1 falls on the next update. At 0
                // the ball leaves its cell and starts falling with speed -1, which becomes +1 in
                // the fall step right below: it moves 1, 3, 5 … px per frame.
                if ((ball.state & 0x40) != 0x0) {
                    if (--ball.speed != 0) {
                        ++handled;
                        continue;
                    }
                    ball.state ^= 0x40;
                    ball.state |= 0x80;
                    ball.speed = -1;
                    gridIds[ball.index] = -1;
                    --pendingDrops;
                    ++fallingCount;
                }
                if ((ball.state & 0x80) != 0x0) {
                    refreshOverlaps(ball);
                    ball.speed += 2;
                    ball.move((short)0, ball.speed);
                    ball.dirty = 2;
                    // Past the bottom of the board the ball is retired: it leaves the animation
                    // pool, frees its slot if flashing, and becomes state 1. Partly below, its
                    // clip is cut at the board's bottom edge.
                    final int bottom = boardY + background.getHeight();
                    if (ball.y >= bottom) {
                        if ((ball.state & 0x8) != 0x0) {
                            removeAnimSlot((short)l);
                        }
                        --animPool;
                        ball.state = 1;
                    }
                    else {
                        if (ball.y + 18 > bottom) {
                            ball.clipH = (short)(bottom - ball.y);
                        }
                        ball.dirty |= 0x1;
                    }
                    ++handled;
                    continue;
                }
                // Explosion: the box grows to 45 x 44 on the first update after the pop, then
                // frames 0-2 play; at frame 3 it turns into a 20 x 20 creature moved 12 px in,
                // near the centre ((45 - 20) / 2 = 12.5).
                if (ball.state == 32) {
                    // Width and height were left at 18 when the explosion began, so the first
                    // erase, which paintFrame sizes by width and height, covered only the ball's
                    // box; they widen here, with prev set to the explosion's position.
                    if (ball.width != 45 && ball.height != 44) {
                        ball.width = 45;
                        ball.height = 44;
                        ball.prevX = ball.x;
                        ball.prevY = ball.y;
                    }
                    ++handled;
                    ball.dirty = 1;
                    ++ball.frame;
                    if (ball.frame >= 3) {
                        ball.state = 256;
                        short srcX = 0;
                        short srcY = 0;
                        if (ball.colour != 0) {
                            // Creature images take 80 px per colour (4 frames of 20), wrapping
                            // into 20-px rows.
                            srcX = (short)(80 * ball.colour % creaturesImage.getWidth());
                            srcY = (short)(80 * ball.colour / creaturesImage.getWidth() * 20);
                        }
                        ball.setImage(creaturesImage, srcX, srcY, (short)20, (short)20, (byte)4);
                        ball.move((short)12, (short)12);
                        continue;
                    }
                    refreshOverlaps(ball);
                    // The part above the board top is clipped away.
                    if (ball.y < boardY) {
                        ball.clipY = boardY;
                        ball.clipH = (short)(44 - (boardY - ball.y));
                    }
                    ball.dirty |= 0x2;
                    continue;
                }
                // Creature flight: the first update shrinks the box to 20 x 20, the 45 x 44 box
                // having served the erase of the explosion. Then speed grows by 2 per frame and x
                // moves by |speed| times the gradient ratio at index, leftward with frames
                // stepping back when index is negative. It ends past the board bottom and is
                // clipped at the board's edges.
                if (ball.state == 512) {
                    if (ball.width != 20 && ball.height != 20) {
                        ball.width = 20;
                        ball.height = 20;
                        ball.reset();
                    }
                    refreshOverlaps(ball);
                    ball.speed += 2;
                    ball.dirty = 2;
                    int dx;
                    if (ball.index < 0) {
                        ball.prevFrame();
                        dx = -Math.abs(ball.speed) * gradientsX[-ball.index] / gradientsY[-ball.index];
                    }
                    else {
                        ball.nextFrame();
                        dx = Math.abs(ball.speed) * gradientsX[ball.index] / gradientsY[ball.index];
                    }
                    ball.move((short)dx, ball.speed);
                    final int bottom = boardY + background.getHeight();
                    if (ball.y >= bottom) {
                        ball.state = 1;
                    }
                    else {
                        if (ball.x < boardX) {
                            ball.clipX = boardX;
                            ball.clipW = (short)(20 - (boardX - ball.x));
                        }
                        else if (ball.x + 20 > boardX + background.getWidth()) {
                            ball.clipW = (short)(boardX + background.getWidth() - ball.x);
                        }
                        if (ball.y < boardY) {
                            ball.clipY = boardY;
                            ball.clipH = (short)(20 - (boardY - ball.y));
                        }
                        else if (ball.y + 20 > bottom) {
                            ball.clipH = (short)(bottom - ball.y);
                        }
                        ball.dirty |= 0x1;
                    }
                    ++handled;
                    continue;
                }
                // Creature launch: the 45 x 44 explosion box is put back at the explosion's
                // position for refreshOverlaps and the erase, then index gets a random direction
                // from -4 to 4 and speed an odd upward value from -1 to -9. Speed -7 with index 2
                // places it 7 * gradientsX[2] / gradientsY[2] px right and 7 px up.
                if (ball.state == 256) {
                    ball.width = 45;
                    ball.height = 44;
                    ball.reset();
                    final short oldX = ball.x;
                    final short oldY = ball.y;
                    ball.x = ball.prevX;
                    ball.y = ball.prevY;
                    refreshOverlaps(ball);
                    ball.index = (short)(random.nextInt() % 5);
                    ball.speed = (short)(-(Math.abs(random.nextInt()) % 5 * 2 + 1));
                    if (ball.index < 0) {
                        ball.prevFrame();
                        ball.setPos((short)(oldX - -ball.speed * gradientsX[-ball.index] / gradientsY[-ball.index]), (short)(oldY + ball.speed));
                        if (ball.x < boardX) {
                            ball.clipX = boardX;
                            ball.clipW = (short)(20 - (boardX - ball.x));
                        }
                        else {
                            ball.clipW = 20;
                        }
                    }
                    else {
                        ball.nextFrame();
                        ball.setPos((short)(oldX + -ball.speed * gradientsX[ball.index] / gradientsY[ball.index]), (short)(oldY + ball.speed));
                        if (ball.x + 20 > boardX + background.getWidth()) {
                            ball.clipW = (short)(boardX + background.getWidth() - ball.x);
                        }
                        else {
                            ball.clipW = 20;
                        }
                    }
                    if (ball.y < boardY) {
                        ball.clipY = boardY;
                        ball.clipH = (short)(20 - (boardY - ball.y));
                    }
                    else {
                        ball.clipH = 20;
                    }
                    ball.dirty = 3;
                    ball.state = 512;
                }
                else {
                    // Only state 16, a freshly popped ball, remains; any other state is skipped
                    // here.
                    if (ball.state != 16) {
                        continue;
                    }
                    // A popped ball becomes an explosion: the 45 x 44 image for its colour (135
                    // px, 3 frames, per colour) is placed 13 px up and left so it centres on the
                    // ball ((45 - 18) / 2 = 13.5).
                    refreshOverlaps(ball);
                    short srcX = 0;
                    short srcY = 0;
                    if (ball.colour != 0) {
                        srcX = (short)(135 * ball.colour % explosionsImage.getWidth());
                        srcY = (short)(135 * ball.colour / explosionsImage.getWidth() * 44);
                    }
                    ball.setImage(explosionsImage, srcX, srcY, (short)45, (short)44, (byte)3);
                    ball.move((short)(-13), (short)(-13));
                    ball.width = 18;
                    ball.height = 18;
                    ball.dirty = 3;
                    ball.state = 32;
                    if (ball.y < boardY) {
                        ball.clipY = boardY;
                        ball.clipH = (short)(44 - (boardY - ball.y));
                    }
                }
            }
            ++handled;
        }
        // landingOverlay plays frames 0-3 on a freshly placed ball.
        if (landingActive == 1) {
            final Sprite ball = balls[landingOverlay.index];
            ball.clipWhole();
            ball.dirty |= 0x1;
            ++landingOverlay.frame;
            if (overlapsAimBox(ball)) {
                addDirty(ball.x, ball.y, ball.width, ball.height);
                dirtyFlags |= 0x1;
            }
            // After frame 3 the overlay stops; the ball is already repainted whole.
            if (landingOverlay.frame > 3) {
                landingActive = 0;
            }
        }
        // The grid sways once two or fewer shots remain before a drop: every second frame at 2,
        // every frame at 1. Each sway shifts all grid balls 1 px, and swayOffset goes 0, 1, 0, -1,
        // 0, 1 …, so the grid rocks around its rest position.
        switch (shotsUntilDrop) {
            case 2:
                --swayStep;
                if (swayStep > 0) {
                    break;
                }
                swayStep = 2;
                // falls through: sways on every second frame
            case 1: {
                for (int cell = 0; cell < gridIds.length; ++cell) {
                    if (gridIds[cell] != -1) {
                        final Sprite ball = balls[gridIds[cell]];
                        ball.move((short)(-1 + 2 * swayDir), (short)0);
                        ball.dirty = 3;
                        if (overlapsAimBox(ball)) {
                            addDirty(ball.x, ball.y, (short)18, (short)18);
                            dirtyFlags |= 0x1;
                        }
                    }
                }
                if (landingActive == 1) {
                    landingOverlay.move((short)(-1 + 2 * swayDir), (short)0);
                    if (overlapsAimBox(landingOverlay)) {
                        addDirty(landingOverlay.x, landingOverlay.y, (short)18, (short)18);
                        dirtyFlags |= 0x1;
                    }
                }
                if (swayDir == 1) {
                    ++swayOffset;
                    if (swayOffset < 1) {
                        break;
                    }
                    swayDir = 0;
                }
                else {
                    --swayOffset;
                    if (swayOffset > -1) {
                        break;
                    }
                    swayDir = 1;
                }
                break;
            }
            default:
                break;
        }
        // Win sequence: bubbleBob alternates frames 11 and 12, bobSprite walks 3 px per frame
        // right to boardX + 199 and back to boardX + 132, and once nothing is falling the bonus
        // timeline runs on tick. The rest of the play logic is skipped.
        if (wonFlag == 1) {
            if (bubbleBob.frame == 12) {
                bubbleBob.frame = 11;
            }
            else {
                bubbleBob.frame = 12;
            }
            bubbleBob.clipWhole();
            bubbleBob.dirty = 3;
            if (overlapsAimBox(bubbleBob)) {
                addDirty(bubbleBob.x, bubbleBob.y, bubbleBob.width, bubbleBob.height);
                dirtyFlags |= 0x1;
            }
            if (nextBallActive == 0 && nextBall.overlaps(bubbleBob)) {
                nextBall.clipTo(bubbleBob.x, bubbleBob.y, bubbleBob.width, bubbleBob.height);
                nextBall.dirty |= 0x1;
            }
            if (overlapsAimBox(bobSprite)) {
                addDirty(bobSprite.x, bobSprite.y, (short)36, (short)32);
                dirtyFlags |= 0x1;
            }
            if (tinyBall.overlaps(bobSprite)) {
                tinyBall.clipTo(bobSprite.x, bobSprite.y, (short)36, (short)32);
                tinyBall.dirty |= 0x1;
            }
            if (nextBall.overlaps(bobSprite)) {
                nextBall.clipTo(bobSprite.x, bobSprite.y, (short)36, (short)32);
                nextBall.dirty |= 0x1;
            }
            if (shooter.overlaps(bobSprite)) {
                shooter.clipTo(bobSprite.x, bobSprite.y, (short)36, (short)32);
                shooter.dirty |= 0x1;
            }
            if (bobSprite.index == 0) {
                if (bobSprite.x >= boardX + 199) {
                    bobSprite.clipWhole();
                    bobSprite.frame = 6;
                    bobSprite.index = 1;
                }
                else {
                    bobSprite.move((short)3, (short)0);
                    if (bobSprite.frame == 4) {
                        bobSprite.frame = 5;
                    }
                    else {
                        bobSprite.frame = 4;
                    }
                }
            }
            else if (bobSprite.x <= boardX + 132) {
                bobSprite.clipWhole();
                bobSprite.frame = 4;
                bobSprite.index = 0;
            }
            else {
                bobSprite.move((short)(-3), (short)0);
                if (bobSprite.frame == 6) {
                    bobSprite.frame = 7;
                }
                else {
                    bobSprite.frame = 6;
                }
            }
            bobSprite.dirty = 3;
            // Bonus timeline: tick 0 shows the label, 9 the points, 18 moves the points into the
            // score and 27 erases both. While points remain tick is held at 18 and the part below
            // 1000 moves first, then 1000 per frame: 37400 gives 400, then 37 frames of 1000.
            if (fallingCount <= 0) {
                if (bonusActive == 1) {
                    if (tick == 0) {
                        bonusLabelDirty = 1;
                    }
                    else if (tick == 9) {
                        bonusPointsDirty = 1;
                    }
                    else if (tick == 18) {
                        if (bonusPoints > 0) {
                            int digits = 0;
                            for (int divisor = 1; bonusPoints / divisor != 0; divisor *= 10) {
                                ++digits;
                            }
                            if (digits < 1) {
                                digits = 1;
                            }
                            // Erasing and redrawing the digits paints background there, so ceiling
                            // strips covering that area are marked for repainting inside it.
                            final short areaX = (short)(gridX + (144 - digits * 7) / 2);
                            final short areaY = (short)(boardY + 78 + 15 + 14);
                            final short areaW = (short)(digits * 7);
                            for (int strip = 0; strip < ceilingStrips.length && ceilingStrips[strip].state != 2; ++strip) {
                                if (ceilingStrips[strip].y + ceilingStrips[strip].height >= areaY && ceilingStrips[strip].y < areaY + 14 && ceilingStrips[strip].x + ceilingStrips[strip].width >= areaX && ceilingStrips[strip].x < areaX + areaW) {
                                    ceilingStrips[strip].clipTo(areaX, areaY, areaW, (short)14);
                                    ceilingStrips[strip].dirty |= 0x1;
                                }
                            }
                            if (bonusPoints % 1000 != 0) {
                                score += bonusPoints % 1000;
                                bonusPoints -= bonusPoints % 1000;
                            }
                            else {
                                bonusPoints -= 1000;
                                score += 1000;
                            }
                            scoreDirty = 3;
                            bonusPointsDirty = 3;
                            // Keeps tick at 18; the ++tick below brings it back.
                            --tick;
                        }
                        // Select is accepted again once the count has started.
                        inputLocked = 0;
                    }
                    else if (tick == 27) {
                        bonusLabelDirty = 2;
                        bonusPointsDirty = 2;
                        int digits = 0;
                        for (int divisor = 1; bonusValue / divisor != 0; divisor *= 10) {
                            ++digits;
                        }
                        if (digits < 1) {
                            digits = 1;
                        }
                        final short areaX = (short)(gridX + (124 - (digits + 1) * 7) / 2);
                        final short areaY = (short)(boardY + 78);
                        final short areaW = (short)(20 + (digits + 1) * 7);
                        for (int strip = 0; strip < ceilingStrips.length && ceilingStrips[strip].state != 2; ++strip) {
                            if (ceilingStrips[strip].y + ceilingStrips[strip].height >= areaY && ceilingStrips[strip].y < areaY + 43 && ceilingStrips[strip].x + ceilingStrips[strip].width >= areaX && ceilingStrips[strip].x < areaX + areaW) {
                                ceilingStrips[strip].clipTo(areaX, areaY, areaW, (short)43);
                                ceilingStrips[strip].dirty |= 0x1;
                            }
                        }
                    }
                    if (tick > 27) {
                        return;
                    }
                }
                else {
                    // Without a bonus the label blinks: drawn at tick 0, 10, 20 and 30, erased 7
                    // ticks later each time, and the timeline stops after tick 37.
                    if (tick % 10 == 0) {
                        bonusTextDirty = 1;
                    }
                    else if ((tick + 3) % 10 == 0) {
                        final short areaX = (short)(gridX + 64);
                        final short areaY = (short)(boardY + 78);
                        for (int strip = 0; strip < ceilingStrips.length && ceilingStrips[strip].state != 2; ++strip) {
                            if (ceilingStrips[strip].y + ceilingStrips[strip].height >= areaY && ceilingStrips[strip].y < areaY + 15 && ceilingStrips[strip].x + ceilingStrips[strip].width >= areaX && ceilingStrips[strip].x < areaX + 15) {
                                ceilingStrips[strip].clipTo(areaX, areaY, (short)15, (short)15);
                                ceilingStrips[strip].dirty |= 0x1;
                            }
                        }
                        bonusTextDirty = 2;
                    }
                    if (tick > 37) {
                        return;
                    }
                }
                ++tick;
            }
            return;
        }
        // Row drop, once every delayed ball has started falling: the grid shifts down 16 px and
        // the sway is undone. Level mode lowers the ceiling and shrinks rowCount; random mode
        // pushes a new random top row in.
        if (dropPending == 1 && pendingDrops == 0) {
            final short lastCell = (short)(((rowOffsetFlag == 1) ? (8 * rowCount - rowCount / 2) : (7 * rowCount + rowCount / 2)) - 1);
            for (int cell = 0; cell <= lastCell; ++cell) {
                if (gridIds[cell] != -1) {
                    balls[gridIds[cell]].move((short)(-swayOffset), (short)16);
                    balls[gridIds[cell]].dirty = 3;
                }
            }
            if (levelMode == 1) {
                // A new strip (second slice) fills the gap at strip 0's place, then strip 0 moves
                // down to just above the new row 0; the first drop only switches strip 0 on.
                if (ceilingStrips[0].state == 4) {
                    for (int strip = 0; strip < ceilingStrips.length; ++strip) {
                        if (ceilingStrips[strip].state == 2) {
                            ceilingStrips[strip].state = 4;
                            ceilingStrips[strip].setPos(ceilingStrips[0].x, ceilingStrips[0].y);
                            ceilingStrips[strip].dirty = 1;
                            break;
                        }
                    }
                }
                else {
                    ceilingStrips[0].state = 4;
                }
                ceilingStrips[0].setPos(gridX, (short)(gridY - 2));
                ceilingStrips[0].dirty = 1;
                gridY += 16;
                --rowCount;
            }
            else {
                byte mask = 0;
                // The new row has the other width: 7 cells when row 0 is full (rowOffsetFlag 1), 8
                // otherwise. Every cell index moves up by that count and the flag flips, so each
                // old row keeps its layout under the new numbering.
                final short added = (short)(8 - rowOffsetFlag);
                ballTotal += added;
                // Copies from the back so no cell is overwritten before it has moved.
                for (int cell = lastCell; cell >= 0; --cell) {
                    gridIds[cell + added] = gridIds[cell];
                    if (gridIds[cell] != -1) {
                        mask |= 1 << balls[gridIds[cell]].colour;
                    }
                }
                rowOffsetFlag ^= 0x1;
                for (int col = 0; col < added; ++col) {
                    int free;
                    // Each new ball takes the first free pool sprite.
                    for (free = 0; free < balls.length && balls[free].state != 2; ++free) {}
                    final Sprite ball = balls[free];
                    gridIds[col] = (short)free;
                    ball.state = 4;
                    ball.colour = (byte)(Math.abs(random.nextInt()) % 8);
                    mask |= 1 << ball.colour;
                    short srcX = 0;
                    short srcY = 0;
                    if (ball.colour != 0) {
                        srcX = (short)(72 * ball.colour % ballsImage.getWidth());
                        srcY = (short)(72 * ball.colour / ballsImage.getWidth() * 18);
                    }
                    ball.setImage(ballsImage, srcX, srcY, (short)18, (short)18, (byte)4);
                    // After the flip, rowOffsetFlag 0 means row 0 is a half row, shifted 9 px.
                    ball.setPos((short)(gridX + (rowOffsetFlag ^ 0x1) * 9 + col * 18), (short)(gridY - 2));
                    ball.dirty = 1;
                }
                animPool += added;
                ++lowestRow;
                colorCount = 0;
                for (int colour = 0; colour < 8; ++colour) {
                    if ((mask & 1 << colour) != 0x0) {
                        ++colorCount;
                    }
                }
            }
            if (landingActive == 1) {
                landingOverlay.move((short)(-swayOffset), (short)16);
            }
            swayOffset = 0;
            dropPending = 0;
            // A ball now at or past the last row loses the game: the shooter and next ball turn
            // dead, the characters take their loss frames, and the loss animation runs from the
            // next update.
            if (lowestRow >= rowCount) {
                lostFlag = 1;
                sound.play(gameOverSoundId, 0);
                shooter.frame += 2;
                shooter.state |= 0x1000;
                shooter.clipWhole();
                shooter.dirty = 1;
                if (bubbleSmall.overlaps(shooter)) {
                    bubbleSmall.clipTo(shooter.x, shooter.y, (short)18, (short)18);
                    bubbleSmall.dirty |= 0x1;
                }
                nextBall.frame += 2;
                nextBall.state |= 0x1000;
                if (nextBallActive == 0) {
                    nextBall.clipWhole();
                }
                nextBall.dirty |= 0x1;
                bubbleBob.frame = 5;
                bubbleBob.clipWhole();
                bubbleBob.dirty = 3;
                bobSprite.frame = 8;
                bobSprite.clipWhole();
                bobSprite.prevX = bobSprite.x;
                bobSprite.prevY = bobSprite.y;
                bobSprite.dirty = 3;
                if (tinyBall.overlaps(bobSprite)) {
                    tinyBall.clipTo(bobSprite.x, bobSprite.y, (short)36, (short)32);
                    tinyBall.dirty |= 0x1;
                }
                return;
            }
            // A new countdown starts from the current colour count; swayStep 1 makes the first
            // sway at count 2 come on its first frame.
            shotsUntilDrop = (short)(colorCount + 4);
            swayStep = 1;
        }
        // Flight of the shot: it first marks everything it covers for repainting, then moves one
        // frame along the stored aim, checking for contact at every 1-px step.
        if (shooterFlying == 1) {
            if (overlapsAimBox(shooter)) {
                addDirty(shooter.x, shooter.y, (short)18, (short)18);
                dirtyFlags |= 0x1;
            }
            final int count = findNeighbours(shooter);
            for (int j = 0; j <= count; ++j) {
                if (gridIds[neighbourIndex[j]] != -1) {
                    balls[gridIds[neighbourIndex[j]]].clipTo(shooter.x, shooter.y, (short)18, (short)18);
                    balls[gridIds[neighbourIndex[j]]].dirty |= 0x1;
                }
            }
            if (bubbleBob.overlaps(shooter)) {
                bubbleBob.clipTo(shooter.x, shooter.y, (short)18, (short)18);
                bubbleBob.dirty |= 0x1;
            }
            if (bubbleSmall.overlaps(shooter)) {
                bubbleSmall.clipTo(shooter.x, shooter.y, (short)18, (short)18);
                bubbleSmall.dirty |= 0x1;
            }
            if (nextBall.overlaps(shooter)) {
                nextBall.clipTo(shooter.x, shooter.y, (short)18, (short)18);
                nextBall.dirty |= 0x1;
            }
            if (bobSprite.overlaps(shooter)) {
                bobSprite.clipTo(shooter.x, shooter.y, (short)18, (short)18);
                bobSprite.dirty |= 0x1;
            }
            if (tinyBall.overlaps(shooter)) {
                tinyBall.clipTo(shooter.x, shooter.y, (short)18, (short)18);
                tinyBall.dirty |= 0x1;
            }
            shooter.prevX = shooter.x;
            shooter.prevY = shooter.y;
            shooter.dirty = 3;
            // the ball travels 18/32 of the aim vector per frame, checked one pixel step at a time
            final short steps = (short)((gradientsY[shotPos] >= gradientsX[shotPos] ? gradientsY : gradientsX)[shotPos] * 18 / 32);
            int bounced = 0;
            int step = 1;
            stepLoop:
            while (step <= steps) {
                // A bounce flips shotDir, but each step is computed from the frame's start point,
                // so the direction is restored before the next step and the same wall fold is
                // applied again. The frame ends with shotDir reversed, ready for the next frame's
                // start point.
                if (bounced == 1) {
                    shotDir ^= 1;
                    bounced = 0;
                }
                // The larger component advances 1 px per step and the other in proportion: with
                // gradientsY 32 and gradientsX 16 at shotPos, steps = 18 and x drifts 16 * 18 / 32
                // = 9 px over the 18 one-pixel climbs.
                if (gradientsY[shotPos] >= gradientsX[shotPos]) {
                    shooter.x = (short)(shooter.prevX + (2 * shotDir - 1) * (step * gradientsX[shotPos] * 18 / 32) / steps);
                    shooter.y = (short)(shooter.prevY - step);
                }
                else {
                    shooter.x = (short)(shooter.prevX + (2 * shotDir - 1) * step);
                    shooter.y = (short)(shooter.prevY - step * gradientsY[shotPos] * 18 / 32 / steps);
                }
                // Mirrors the ball at a wall: a right edge x + 18 past rightLimit folds back to x
                // = 2 * rightLimit - x - 36, a left edge past leftLimit to x = 2 * leftLimit - x.
                if (shotDir == 1) {
                    if (shooter.x + 18 > rightLimit) {
                        shotDir = 0;
                        shooter.x = (short)(2 * rightLimit - shooter.x - 36);
                        shooter.clipX = shooter.x;
                        bounced = 1;
                    }
                }
                else if (shooter.x < leftLimit) {
                    shotDir = 1;
                    shooter.x = (short)(2 * leftLimit - shooter.x);
                    shooter.clipX = shooter.x;
                    bounced = 1;
                }
                // Checks the grid cells under the ball from the last one back; the first contact
                // that lets moveBall place the ball ends the flight.
                int cell = findNeighbours(shooter);
                while (true) {
                    search: {
                        if (cell >= 0) {
                            skip: {
                                if (gridIds[neighbourIndex[cell]] != -1) {
                                    final Sprite ball = balls[gridIds[neighbourIndex[cell]]];
                                    // A shot from position 0 lands below the ball it hits:
                                    // down-right when right of the ball's rest position, down-left
                                    // when left, and trying down-right then down-left when level
                                    // with it.
                                    if (shotPos == 0) {
                                        if (shooter.x == ball.x - swayOffset ? moveBall(neighbourIndex[cell], (byte)3) == 1 || moveBall(neighbourIndex[cell], (byte)2) == 1
                                                : shooter.x > ball.x - swayOffset ? moveBall(neighbourIndex[cell], (byte)3) == 1
                                                : moveBall(neighbourIndex[cell], (byte)2) == 1) {
                                            break search;
                                        }
                                    }
                                    else if (shooter.y + 18 > ball.y + 6) {
                                        int third = -1;
                                        int first;
                                        int second;
                                        if (shotDir == 1) {
                                            if (shooter.x >= ball.x - swayOffset) {
                                                if (shooter.x < ball.x - swayOffset + 9) {
                                                    if (shooter.y - (ball.x - swayOffset + 18 - shooter.x) * gradientsY[shotPos] / gradientsX[shotPos] >= ball.y) {
                                                        break skip;
                                                    }
                                                    first = 3;
                                                    second = 2;
                                                }
                                                else {
                                                    if (shooter.x + (shooter.y - ball.y) * gradientsX[shotPos] / gradientsY[shotPos] > ball.x - swayOffset + 9 + 5) {
                                                        break skip;
                                                    }
                                                    first = 4;
                                                    second = 3;
                                                    third = 2;
                                                }
                                            }
                                            else if (shooter.y < ball.y) {
                                                if (shooter.x + (shooter.y - (ball.y - 18)) * gradientsX[shotPos] / gradientsY[shotPos] <= ball.x - swayOffset - 9) {
                                                    break skip;
                                                }
                                                first = 1;
                                                second = 2;
                                            }
                                            else if (shooter.y < ball.y + 9) {
                                                if (shooter.y - (ball.x - swayOffset - shooter.x) * gradientsY[shotPos] / gradientsX[shotPos] >= ball.y) {
                                                    first = 2;
                                                    second = 1;
                                                }
                                                else {
                                                    first = 1;
                                                    second = 2;
                                                }
                                            }
                                            else {
                                                if (shooter.y - (ball.x - swayOffset + 18 - shooter.x) * gradientsY[shotPos] / gradientsX[shotPos] >= ball.y + 18 - 6) {
                                                    break skip;
                                                }
                                                if (shooter.x >= ball.x - swayOffset + 9) {
                                                    if (shooter.x + (shooter.y - ball.y) * gradientsX[shotPos] / gradientsY[shotPos] <= ball.x - swayOffset + 9) {
                                                        first = 2;
                                                        second = 3;
                                                    }
                                                    else {
                                                        first = 3;
                                                        second = 2;
                                                    }
                                                }
                                                else {
                                                    if (shooter.x + 18 > ball.x + 5 || shooter.x + (shooter.y - ball.y) * gradientsX[shotPos] / gradientsY[shotPos] > ball.x - swayOffset - 9) {
                                                        first = 2;
                                                        if (shooter.x + (shooter.y - ball.y) * gradientsX[shotPos] / gradientsY[shotPos] <= ball.x - swayOffset) {
                                                            second = 1;
                                                            third = 3;
                                                        }
                                                        else {
                                                            second = 3;
                                                            third = 1;
                                                        }
                                                    }
                                                    else {
                                                        first = 1;
                                                        second = 2;
                                                        third = 3;
                                                    }
                                                }
                                            }
                                        }
                                        else if (shooter.x > ball.x - swayOffset) {
                                            if (shooter.y < ball.y) {
                                                if (shooter.x - (shooter.y - (ball.y - 18)) * gradientsX[shotPos] / gradientsY[shotPos] >= ball.x - swayOffset + 9) {
                                                    break skip;
                                                }
                                                first = 4;
                                                second = 3;
                                            }
                                            else if (shooter.y < ball.y + 9) {
                                                if (shooter.y - (shooter.x - (ball.x - swayOffset)) * gradientsY[shotPos] / gradientsX[shotPos] >= ball.y) {
                                                    first = 3;
                                                    second = 4;
                                                }
                                                else {
                                                    first = 4;
                                                    second = 3;
                                                }
                                            }
                                            else {
                                                if (shooter.y - (shooter.x - (ball.x - swayOffset - 18)) * gradientsY[shotPos] / gradientsX[shotPos] >= ball.y + 18 - 6) {
                                                    break skip;
                                                }
                                                if (shooter.x >= ball.x - swayOffset + 9) {
                                                    if (shooter.x >= ball.x + 18 - 5 && shooter.x - (shooter.y - ball.y) * gradientsX[shotPos] / gradientsY[shotPos] >= ball.x - swayOffset + 9) {
                                                        first = 4;
                                                        second = 3;
                                                        third = 2;
                                                    }
                                                    else {
                                                        first = 3;
                                                        if (shooter.x - (shooter.y - ball.y) * gradientsX[shotPos] / gradientsY[shotPos] >= ball.x - swayOffset) {
                                                            second = 4;
                                                            third = 2;
                                                        }
                                                        else {
                                                            second = 2;
                                                            third = 4;
                                                        }
                                                    }
                                                }
                                                else if (shooter.x - (shooter.y - ball.y) * gradientsX[shotPos] / gradientsY[shotPos] >= ball.x - swayOffset - 9) {
                                                    first = 3;
                                                    second = 2;
                                                }
                                                else {
                                                    first = 2;
                                                    second = 3;
                                                }
                                            }
                                        }
                                        else if (shooter.x > ball.x - swayOffset - 9) {
                                            if (shooter.y - (shooter.x - (ball.x - swayOffset - 18)) * gradientsY[shotPos] / gradientsX[shotPos] >= ball.y) {
                                                break skip;
                                            }
                                            first = 2;
                                            second = 3;
                                        }
                                        else {
                                            if (shooter.x - (shooter.y - ball.y) * gradientsX[shotPos] / gradientsY[shotPos] < ball.x - swayOffset - 9 - 5) {
                                                break skip;
                                            }
                                            first = 1;
                                            second = 2;
                                            third = 3;
                                        }
                                        // third stays -1 when only two cells are candidates, and
                                        // moveBall returns 0 for it.
                                        if (moveBall(neighbourIndex[cell], (byte)first) == 1 || moveBall(neighbourIndex[cell], (byte)second) == 1
                                                || moveBall(neighbourIndex[cell], (byte)third) == 1) {
                                            break search;
                                        }
                                    }
                                }
                            }
                            --cell;
                            continue;
                        }
                    }
                    // A cell index still at 0 or more means the search ended with a placement.
                    if (cell >= 0) {
                        break;
                    }
                    // Above the grid top with no contact, the ball snaps into row 0 at the column
                    // nearest its x.
                    if (shooter.y < gridY - 2) {
                        short col;
                        if (rowOffsetFlag == 1) {
                            col = (short)((shooter.x - gridX) / 18);
                            if ((shooter.x - gridX) % 18 > 9 && step < 7) {
                                ++col;
                            }
                        }
                        else {
                            col = (short)((shooter.x - gridX - 9) / 18);
                            if ((shooter.x - gridX - 9) % 18 > 9 && step < 6) {
                                ++col;
                            }
                        }
                        // That cell is taken, so its free neighbours are tried instead, starting
                        // with left when the ball is left of the occupant's rest position and
                        // right otherwise.
                        if (gridIds[col] != -1) {
                            int first;
                            int second;
                            int third;
                            int fourth;
                            if (shooter.x < balls[gridIds[col]].x - swayOffset) {
                                first = 1;
                                second = 2;
                                third = 3;
                                fourth = 4;
                            }
                            else {
                                first = 4;
                                second = 3;
                                third = 2;
                                fourth = 1;
                            }
                            // tries the directions in turn until one of them takes the ball
                            if (moveBall(col, (byte)first) == 1 || moveBall(col, (byte)second) == 1 || moveBall(col, (byte)third) == 1
                                    || moveBall(col, (byte)fourth) != 1) {}
                            break;
                        }
                        // The cell is free: the ball is placed in it.
                        moveBall(col, (byte)5);
                        break;
                    }
                    ++step;
                    continue stepLoop;
                }
                break;
            }
            // No contact this frame; the flying ball is repainted whole.
            if (step > steps) {
                shooter.clipWhole();
            }
        }
        // Aim input while play goes on. Key bit 0x1 returns to position 0; bits 0x8 and 0x4 turn
        // the aim in opposite directions, passing through 0 to the other side. A held key moves 1,
        // then 4, then 9 positions per frame: from 0 that is 1, 5, 14, 23 … up to
        // gradientsX.length - 7.
        if (lostFlag != 1 && wonFlag != 1) {
            boolean moved = false;
            if ((KeyInput.keyState & 0x1) != 0x0) {
                if (gradientPos != 0) {
                    gradientPos = 0;
                    moved = true;
                    dragCount = 0;
                    dragDir = 0;
                }
            }
            else if ((KeyInput.keyState & 0x8) != 0x0) {
                if (gradientPos == 0) {
                    gradientDir = 1;
                }
                if (gradientDir == 1) {
                    if (gradientPos < gradientsX.length - 7) {
                        if (dragDir == 1) {
                            if (dragCount >= 2) {
                                gradientPos += 9;
                            }
                            else {
                                gradientPos += 4;
                                ++dragCount;
                            }
                            if (gradientPos > gradientsX.length - 7) {
                                gradientPos = (short)(gradientsX.length - 7);
                            }
                        }
                        else {
                            ++gradientPos;
                            dragDir = 1;
                            dragCount = 1;
                        }
                        moved = true;
                    }
                }
                else {
                    if (dragDir == 1) {
                        if (dragCount >= 2) {
                            gradientPos -= 9;
                        }
                        else {
                            gradientPos -= 4;
                            ++dragCount;
                        }
                        // Passing 0 flips to the other side with the overshoot as position: 2 - 4
                        // = -2 becomes 2 on the other side.
                        if (gradientPos < 0) {
                            gradientDir = 1;
                            gradientPos = (short)(-gradientPos);
                        }
                    }
                    else {
                        --gradientPos;
                        dragDir = 1;
                        dragCount = 1;
                    }
                    moved = true;
                }
            }
            else if ((KeyInput.keyState & 0x4) != 0x0) {
                if (gradientPos == 0) {
                    gradientDir = 0;
                }
                if (gradientDir == 1) {
                    if (dragDir == 2) {
                        if (dragCount >= 2) {
                            gradientPos -= 9;
                        }
                        else {
                            gradientPos -= 4;
                            ++dragCount;
                        }
                        if (gradientPos < 0) {
                            gradientDir = 0;
                            gradientPos = (short)(-gradientPos);
                        }
                    }
                    else {
                        --gradientPos;
                        dragDir = 2;
                        dragCount = 1;
                    }
                    moved = true;
                }
                else if (gradientPos < gradientsX.length - 7) {
                    if (dragDir == 2) {
                        if (dragCount >= 2) {
                            gradientPos += 9;
                        }
                        else {
                            gradientPos += 4;
                            ++dragCount;
                        }
                        if (gradientPos > gradientsX.length - 7) {
                            gradientPos = (short)(gradientsX.length - 7);
                        }
                    }
                    else {
                        ++gradientPos;
                        dragDir = 2;
                        dragCount = 1;
                    }
                    moved = true;
                }
            }
            else {
                dragCount = 0;
                dragDir = 0;
            }
            // A moved aim erases the old arrow (bit 0x2) and draws the new one (0x1). Everything
            // under the old box is first marked for repainting inside it, since the erase paints
            // background there; computeAim then builds the new box.
            if (moved) {
                dirtyFlags = 3;
                bubbleSmall.clipTo(clipX, clipY, clipW, clipH);
                bubbleSmall.dirty |= 0x1;
                if (shooterFlying == 0) {
                    shooter.clipTo(clipX, clipY, clipW, clipH);
                    shooter.dirty |= 0x1;
                }
                else if (overlapsAimBox(nextBall)) {
                    nextBall.clipTo(clipX, clipY, clipW, clipH);
                    nextBall.dirty |= 0x1;
                }
                // Only balls in rows rowCount - 2 and rowCount - 1 are checked, from the first
                // cell of the first to the last of the second. With rowCount below 2 the start is
                // negative, and in level mode the ceiling strips are checked against the box
                // instead.
                int firstCell = (8 - (rowOffsetFlag ^ 0x1)) * (rowCount - 2) + (-2 * rowOffsetFlag + 1) * ((rowCount - 2) / 2);
                if (firstCell < 0) {
                    if (levelMode == 1 && clipY < gridY - 2) {
                        for (int strip = 0; strip < ceilingStrips.length && ceilingStrips[strip].state != 2; ++strip) {
                            if (overlapsAimBox(ceilingStrips[strip])) {
                                ceilingStrips[strip].clipTo(clipX, clipY, clipW, clipH);
                                ceilingStrips[strip].dirty |= 0x1;
                            }
                        }
                    }
                    firstCell = 0;
                }
                final short endCell = (short)((8 - (rowOffsetFlag ^ 0x1)) * rowCount + (-2 * rowOffsetFlag + 1) * (rowCount / 2));
                for (; firstCell < endCell; ++firstCell) {
                    if (gridIds[firstCell] != -1) {
                        final Sprite ball = balls[gridIds[firstCell]];
                        if (overlapsAimBox(ball)) {
                            ball.clipTo(clipX, clipY, clipW, clipH);
                            ball.dirty |= 0x1;
                        }
                    }
                }
                if (overlapsAimBox(bubbleBob)) {
                    bubbleBob.clipTo(clipX, clipY, clipW, clipH);
                    bubbleBob.dirty |= 0x1;
                }
                computeAim();
                // tinyBall steps through its six positions with the aim, forward for key bit 0x8
                // and back for 0x4, wrapping at both ends; a return to position 0 puts it back at
                // the start.
                if (dragDir == 1) {
                    ++tinyBall.index;
                }
                else if (dragDir == 2) {
                    --tinyBall.index;
                }
                else {
                    tinyBall.index = 0;
                }
                if (tinyBall.index >= 6) {
                    tinyBall.index = 0;
                }
                else if (tinyBall.index < 0) {
                    tinyBall.index = 5;
                }
                tinyBall.prevX = tinyBall.x;
                tinyBall.prevY = tinyBall.y;
                tinyBall.setPos((short)(boardX + tinyOffsetX[tinyBall.index]), (short)(boardY + tinyOffsetY[tinyBall.index]));
                tinyBall.dirty = 3;
                bobSprite.prevX = bobSprite.x;
                bobSprite.prevY = bobSprite.y;
                // While the aim moves, bobSprite shows frame 10 plus tinyBall's position at boardX
                // + 143 (state 4); when the aim stops it goes back to idle at boardX + 147.
                if (bobSprite.state != 4) {
                    bobSprite.state = 4;
                    bobSprite.setPos((short)(boardX + 143), (short)(boardY + 210));
                }
                else {
                    bobSprite.clipWhole();
                }
                bobSprite.frame = (short)(10 + tinyBall.index);
                bobSprite.dirty = 3;
            }
            else if (bobSprite.state == 4) {
                bobSprite.state = 1;
                bobSprite.frame = 0;
                bobSprite.prevX = bobSprite.x;
                bobSprite.prevY = bobSprite.y;
                bobSprite.setPos((short)(boardX + 147), (short)(boardY + 210));
                bobSprite.dirty = 3;
            }
            else if (bobSprite.state == 1) {
                // Idle bobSprite changes pose about one frame in 17: a third of those times to
                // frames 2-3 (state 3, which flips between them or returns), otherwise to frame 1
                // (state 2, back to 0 about one frame in four).
                if (random.nextInt() % 17 == 0) {
                    if (random.nextInt() % 3 == 0) {
                        bobSprite.frame = (short)(2 + Math.abs(random.nextInt() % 2));
                        bobSprite.state = 3;
                    }
                    else {
                        bobSprite.frame = 1;
                        bobSprite.state = 2;
                    }
                    bobSprite.prevX = bobSprite.x;
                    bobSprite.prevY = bobSprite.y;
                    bobSprite.clipWhole();
                    bobSprite.dirty = 3;
                }
            }
            else if (bobSprite.state == 3) {
                if (random.nextInt() % 18 == 0) {
                    bobSprite.frame = 0;
                    bobSprite.state = 1;
                    bobSprite.clipWhole();
                    bobSprite.dirty = 3;
                }
                else if (random.nextInt() % 5 == 0) {
                    ++bobSprite.frame;
                    if (bobSprite.frame > 3) {
                        bobSprite.frame = 2;
                    }
                    bobSprite.clipWhole();
                    bobSprite.dirty = 3;
                }
            }
            else if (bobSprite.state == 2 && random.nextInt() % 4 == 0) {
                bobSprite.frame = 0;
                bobSprite.state = 1;
                bobSprite.clipWhole();
                bobSprite.dirty = 3;
            }
            // The erase of bobSprite's old box checks the arrow and tinyBall against its previous
            // position.
            if ((bobSprite.dirty & 0x2) != 0x0) {
                if (overlapsAimBoxPrev(bobSprite)) {
                    addDirty(bobSprite.prevX, bobSprite.prevY, (short)36, (short)32);
                    dirtyFlags |= 0x1;
                }
                if (bobSprite.prevY + 32 >= tinyBall.y && bobSprite.prevY < tinyBall.y + 5 && bobSprite.prevX + 36 >= tinyBall.x && bobSprite.prevX < tinyBall.x + 5) {
                    tinyBall.clipTo(bobSprite.prevX, bobSprite.prevY, (short)36, (short)32);
                    tinyBall.dirty |= 0x1;
                }
            }
        }
    }

    /**
     * Lands the shooter in cell (given also as row, column and whether the row is full) and
     * resolves the result. A same-colour group of 3 or more pops for 20 points each; groups no
     * longer hanging from row 0 drop for 10 * 2^count; level mode checks for the win; colours and
     * the lowest row are refreshed. Then come the loss test, the row-drop countdown and the
     * promotion of the next ball. Without a pop the ball simply settles under the landing overlay.
     */
    private static void placeShooter(final byte fullRow, final short row, final short col, final short cell) {
        shooterFlying = 0;
        if (fullRow == 1) {
            // Adds swayOffset so the landed ball lines up with the swayed grid.
            shooter.setPos((short)(swayOffset + gridX + col * 18), (short)(gridY + row * 16 - 2));
        }
        else {
            shooter.setPos((short)(swayOffset + gridX + 9 + col * 18), (short)(gridY + row * 16 - 2));
        }
        if (overlapsAimBox(shooter)) {
            addDirty(shooter.x, shooter.y, shooter.width, shooter.height);
            dirtyFlags |= 0x1;
        }
        if (bubbleBob.overlaps(shooter)) {
            bubbleBob.clipTo(shooter.x, shooter.y, shooter.width, shooter.height);
            bubbleBob.dirty |= 0x1;
        }
        if (bobSprite.overlaps(shooter)) {
            bobSprite.clipTo(shooter.x, shooter.y, shooter.width, shooter.height);
            bobSprite.dirty |= 0x1;
        }
        if (row > lowestRow) {
            lowestRow = row;
        }
        gridIds[cell] = shooter.index;
        ++ballTotal;
        // Cells in rows 0 to rowCount (all 90 at the start of a board).
        final short cells = (short)((rowOffsetFlag == 1) ? (8 * (rowCount + 1) - (rowCount + 1) / 2) : (7 * (rowCount + 1) + (rowCount + 1) / 2));
        for (int i = 0; i < cells; ++i) {
            gridMark[i] = 0;
        }
        poppedCount = 0;
        markConnected(cell, shooter.colour, fullRow, row, col);
        if (poppedCount >= 3) {
            score += 20 * poppedCount;
            ballTotal -= poppedCount;
            // Cells marked with bit 0x2 become explosions (state 16), leaving the grid and the
            // animation pool; each counts as a falling sprite until its creature is gone.
            for (int k = cells - 1; k >= 0; --k) {
                if ((gridMark[k] & 0x2) != 0x0) {
                    if ((balls[gridIds[k]].state & 0x8) != 0x0) {
                        removeAnimSlot(gridIds[k]);
                    }
                    --animPool;
                    balls[gridIds[k]].state = 16;
                    ++fallingCount;
                    gridIds[k] = -1;
                }
                gridMark[k] = 0;
            }
            // Every unmarked ball below row 0 starts a markAttached fill, and the whole group is
            // then stamped 4 if it reached row 0 or 8 if it hangs free, so each group is searched
            // once.
            final short gridEnd = (short)((rowOffsetFlag == 1) ? (8 * rowCount - rowCount / 2) : (7 * rowCount + rowCount / 2));
            boolean dropped = false;
            // 8 - (rowOffsetFlag ^ 1) is the width of row 0, that is, the first cell of row 1.
            for (short seed = (short)(gridEnd - 1); seed >= 8 - (rowOffsetFlag ^ 0x1); --seed) {
                if (gridMark[seed] == 0 && gridIds[seed] != -1) {
                    short ballRow = (short)(seed / 15 * 2);
                    short ballCol = (short)(seed % 15);
                    boolean full = true;
                    if (rowOffsetFlag == 1) {
                        if (ballCol >= 8) {
                            ++ballRow;
                            ballCol -= 8;
                            full = false;
                        }
                    }
                    else if (ballCol >= 7) {
                        ++ballRow;
                        ballCol -= 7;
                    }
                    else {
                        full = false;
                    }
                    topRowSeen = 0;
                    markAttached(seed, full ? ((byte)1) : ((byte)0), ballRow, ballCol);
                    byte markValue;
                    if (topRowSeen == 1) {
                        markValue = 4;
                    }
                    else {
                        markValue = 8;
                        dropped = true;
                    }
                    for (short pos = (short)(8 - (rowOffsetFlag ^ 0x1)); pos < gridEnd; ++pos) {
                        if (gridMark[pos] == 1) {
                            gridMark[pos] = markValue;
                        }
                    }
                }
            }
            // Free-hanging balls drop from the last cell up with delays 1, 2, 3 …; they leave
            // ballTotal now and the grid when their delay ends. They score 10 * 2^count: 3 balls
            // give 80, and the count is capped at 17.
            if (dropped) {
                short order = 1;
                for (short pos = (short)(gridEnd - 1); pos >= 8 - (rowOffsetFlag ^ 0x1); --pos) {
                    if (gridMark[pos] == 8) {
                        final Sprite sprite = balls[gridIds[pos]];
                        sprite.state |= 0x40;
                        sprite.speed = order;
                        ++order;
                        ++pendingDrops;
                        sprite.index = pos;
                        --ballTotal;
                    }
                }
                short freed = (short)(order - 1);
                if (freed > 17) {
                    freed = 17;
                }
                score += 10 * (1 << freed);
            }
            scoreDirty = 3;
            // A cleared level is won, with the same bonus rule as sequence 0; shooter is pointed
            // at the next ball before returning.
            if (levelMode == 1 && ballTotal <= 0) {
                wonFlag = 1;
                bonusValue = (short)(tick / 14);
                bonusPoints = 50000 - (bonusValue - 5) * 840;
                if (bonusPoints > 50000) {
                    bonusPoints = 50000;
                }
                if (bonusPoints > 0) {
                    bonusActive = 1;
                    inputLocked = 1;
                }
                else {
                    bonusPoints = 0;
                    bonusActive = 0;
                }
                tick = 0;
                shooter = nextBall;
                bubbleBob.frame = 12;
                bubbleBob.clipWhole();
                bubbleBob.dirty = 3;
                bobSprite.frame = 4;
                bobSprite.clipWhole();
                bobSprite.prevX = bobSprite.x;
                bobSprite.prevY = bobSprite.y;
                bobSprite.dirty = 3;
                bobSprite.index = 0;
                if (overlapsAimBox(bobSprite)) {
                    addDirty(bobSprite.x, bobSprite.y, (short)36, (short)32);
                    dirtyFlags |= 0x1;
                }
                if (tinyBall.overlaps(bobSprite)) {
                    tinyBall.clipTo(bobSprite.x, bobSprite.y, (short)36, (short)32);
                    tinyBall.dirty |= 0x1;
                }
                sound.play(levelCompletedSoundId, 1);
                return;
            }
            // Colours are counted only from balls not waiting to drop; losing colours shortens the
            // countdown by the number lost, not below 2. Countdown 7 with colours going from 5 to
            // 4 becomes 6.
            colorMask = 0;
            for (int l = 0; l < cells; ++l) {
                if (gridIds[l] != -1 && (balls[gridIds[l]].state & 0x40) == 0x0) {
                    colorMask |= 1 << balls[gridIds[l]].colour;
                }
            }
            final short oldColorCount = colorCount;
            colorCount = 0;
            for (int colour = 0; colour < 8; ++colour) {
                if ((1 << colour & colorMask) != 0x0) {
                    ++colorCount;
                }
            }
            if (shotsUntilDrop > 2 && oldColorCount != colorCount) {
                shotsUntilDrop -= oldColorCount - colorCount;
                if (shotsUntilDrop < 2) {
                    shotsUntilDrop = 2;
                }
            }
            // Rescans back from the end of the old lowest row for the last ball that stays, which
            // gives the new lowest row.
            short pos = (short)((8 - (rowOffsetFlag ^ 0x1)) * (lowestRow + 1) + (-2 * rowOffsetFlag + 1) * ((lowestRow + 1) / 2) - 1);
            lowestRow = 0;
            for (; pos >= 0; --pos) {
                if (gridIds[pos] != -1 && (balls[gridIds[pos]].state & 0x40) == 0x0) {
                    lowestRow = (short)(pos / 15 * 2);
                    if (pos % 15 >= 8 - (rowOffsetFlag ^ 0x1)) {
                        ++lowestRow;
                    }
                    break;
                }
            }
        }
        else {
            // No pop: the placed ball becomes a plain grid ball (0x800 off, 0x4 on) and the
            // landingOverlay plays on it.
            landingOverlay.frame = 0;
            landingOverlay.setPos(shooter.x, shooter.y);
            landingOverlay.index = shooter.index;
            landingActive = 1;
            shooter.state ^= 0x800;
            shooter.state |= 0x4;
        }
        // Landing at or past the last row loses: the next ball turns dead and, if bubbleBob was
        // carrying it, goes onto the launcher; shooter is pointed at it and the characters take
        // their loss frames.
        if (lowestRow >= rowCount) {
            lostFlag = 1;
            sound.play(gameOverSoundId, 0);
            nextBall.frame += 2;
            nextBall.state |= 0x1000;
            nextBall.dirty |= 0x1;
            if (bubbleBob.state == 9) {
                nextBall.setPos((short)(launchX - 9), (short)(launchY - 9));
                nextBall.dirty |= 0x2;
                if (overlapsAimBoxPrev(nextBall)) {
                    addDirty(nextBall.prevX, nextBall.prevY, (short)18, (short)18);
                    dirtyFlags |= 0x1;
                }
            }
            else if (nextBallActive == 0) {
                nextBall.clipWhole();
            }
            if (bubbleSmall.overlaps(nextBall)) {
                bubbleSmall.clipTo(nextBall.x, nextBall.y, nextBall.width, nextBall.height);
                bubbleSmall.dirty |= 0x1;
            }
            shooter = nextBall;
            bubbleBob.frame = 5;
            bubbleBob.clipWhole();
            bubbleBob.dirty = 3;
            bobSprite.frame = 8;
            bobSprite.clipWhole();
            bobSprite.prevX = bobSprite.x;
            bobSprite.prevY = bobSprite.y;
            bobSprite.dirty = 3;
            if (tinyBall.overlaps(bobSprite)) {
                tinyBall.clipTo(bobSprite.x, bobSprite.y, (short)36, (short)32);
                tinyBall.dirty |= 0x1;
            }
            return;
        }
        // The drop countdown falls by one per shot; in random mode an emptied board also triggers
        // a drop, which brings in a new row.
        if (--shotsUntilDrop <= 0 || (levelMode == 0 && ballTotal <= 0)) {
            dropPending = 1;
        }
        for (int i = 0; i < cells; ++i) {
            gridMark[i] = 0;
        }
        colorMask = 0;
        final short lastCell = (short)(cells - 1);
        short lastCol = (short)(lastCell % 15);
        int full = 1;
        if (rowOffsetFlag == 1) {
            if (lastCol >= 8) {
                lastCol -= 8;
                full = 0;
            }
        }
        else if (lastCol >= 7) {
            lastCol -= 7;
        }
        else {
            full = 0;
        }
        // Recomputes the reachable colours for choosing the next ball's colour.
        floodSearch(lastCell, (byte)full, rowCount, lastCol);
        // If bubbleBob is still carrying the next ball, the carry is cut short: the ball goes
        // straight onto the launcher and bubbleBob returns to idle.
        if (bubbleBob.state == 9 || bubbleBob.state == 8 || bubbleBob.state == 7) {
            nextBall.setPos((short)(launchX - 9), (short)(launchY - 9));
            nextBall.dirty = 3;
            if (overlapsAimBoxPrev(nextBall)) {
                addDirty(nextBall.prevX, nextBall.prevY, (short)18, (short)18);
                dirtyFlags |= 0x1;
            }
            bubbleSmall.frame = 0;
            bubbleSmall.clipWhole();
            bubbleSmall.dirty = 3;
            addDirty(bubbleSmall.x, bubbleSmall.y, (short)17, (short)13);
            dirtyFlags |= 0x1;
            bubbleBob.frame = 0;
            bubbleBob.state = 1;
            bubbleBob.clipWhole();
            bubbleBob.dirty = 3;
        }
        // The next ball becomes the shooter (state 1024 to 2048), and the first free pool sprite
        // becomes the new next ball, which starts sliding in; animPool grows by one for it.
        shooter = nextBall;
        shooter.state ^= 0x400;
        shooter.state |= 0x800;
        for (short m = 0; m < balls.length; ++m) {
            if (balls[m].state == 2) {
                nextBall = balls[m];
                nextBall.index = m;
                break;
            }
        }
        // Ends once a colour in colorMask comes up; an empty board (colorMask 0) takes any colour.
        do {
            nextBall.colour = (byte)(Math.abs(random.nextInt()) % 8);
        } while ((1 << nextBall.colour & colorMask) == 0x0 && colorMask != 0);
        short srcX = 0;
        short srcY = 0;
        if (nextBall.colour != 0) {
            srcX = (short)(72 * nextBall.colour % ballsImage.getWidth());
            srcY = (short)(72 * nextBall.colour / ballsImage.getWidth() * 18);
        }
        nextBall.setImage(ballsImage, srcX, srcY, (short)18, (short)18, (byte)4);
        nextBall.setPos((short)(boardX + 52 - 18 + 1), (short)(boardY + 224));
        nextBall.clipX = (short)(boardX + 52);
        nextBall.clipW = 1;
        nextBallActive = 1;
        nextBall.prevY = nextBall.y;
        nextBall.prevX = nextBall.x;
        nextBall.dirty = 1;
        nextBall.state = 1024;
        ++animPool;
    }

    // walks the empty cells reachable from the bottom row and collects the colours of the balls bordering them
    private static void floodSearch(final short cell, final byte fullRow, final short row, final short col) {
        // Recursive: each cell is marked once; an occupied cell that is not dropping adds its
        // colour and stops the walk there, an empty one spreads to its neighbours. Column 0 or 7
        // of a full row has no diagonal on that side, so there the walk jumps two rows (15 cells)
        // to the same column. Called on the last cell after clearing colorMask and gridMark.
        gridMark[cell] = 1;
        if (gridIds[cell] != -1 && (balls[gridIds[cell]].state & 0x40) == 0x0) {
            colorMask |= 1 << balls[gridIds[cell]].colour;
            return;
        }
        if (row > 0) {
            if (fullRow == 1 && col == 0) {
                if (row > 1 && gridMark[cell - 15] == 0) {
                    floodSearch((short)(cell - 15), fullRow, (short)(row - 2), (short)0);
                }
            }
            else if (gridMark[cell - 8] == 0) {
                floodSearch((short)(cell - 8), (byte)(fullRow ^ 0x1), (short)(row - 1), (short)(col - fullRow));
            }
            if (fullRow == 1 && col == 7) {
                if (row > 1 && gridMark[cell - 15] == 0) {
                    floodSearch((short)(cell - 15), fullRow, (short)(row - 2), col);
                }
            }
            else if (gridMark[cell - 8 + 1] == 0) {
                floodSearch((short)(cell - 8 + 1), (byte)(fullRow ^ 0x1), (short)(row - 1), (short)(col + (fullRow ^ 0x1)));
            }
        }
        if (col > 0 && gridMark[cell - 1] == 0) {
            floodSearch((short)(cell - 1), fullRow, row, (short)(col - 1));
        }
        if (col < 7 - (fullRow ^ 0x1) && gridMark[cell + 1] == 0) {
            floodSearch((short)(cell + 1), fullRow, row, (short)(col + 1));
        }
        // Downward moves stop at row rowCount, and two-row jumps need row below rowCount - 1.
        if (row < rowCount) {
            if (fullRow == 1 && col == 0) {
                if (row < rowCount - 1 && gridMark[cell + 15] == 0) {
                    floodSearch((short)(cell + 15), fullRow, (short)(row + 2), (short)0);
                }
            }
            else if (gridMark[cell + 8 - 1] == 0) {
                floodSearch((short)(cell + 8 - 1), (byte)(fullRow ^ 0x1), (short)(row + 1), (short)(col - fullRow));
            }
            if (fullRow == 1 && col == 7) {
                if (row >= rowCount - 1 || gridMark[cell + 15] != 0) {
                    return;
                }
                floodSearch((short)(cell + 15), fullRow, (short)(row + 2), col);
            }
            else {
                if (gridMark[cell + 8] != 0) {
                    return;
                }
                floodSearch((short)(cell + 8), (byte)(fullRow ^ 0x1), (short)(row + 1), (short)(col + (fullRow ^ 0x1)));
            }
        }
    }

    // marks the balls connected to the given one; topRowSeen is set when the group reaches the top row
    private static void markAttached(final short cell, final byte fullRow, final short row, final short col) {
        // Follows occupied neighbours only, regardless of colour, marking each with 1; edge
        // columns of full rows skip the missing diagonals, and the fill goes no lower than row
        // rowCount - 1.
        gridMark[cell] = 1;
        if (row == 0) {
            topRowSeen = 1;
        }
        if (row > 0) {
            if ((fullRow != 1 || col != 0) && gridIds[cell - 8] != -1 && gridMark[cell - 8] == 0) {
                markAttached((short)(cell - 8), (byte)(fullRow ^ 0x1), (short)(row - 1), (short)(col - fullRow));
            }
            if ((fullRow != 1 || col != 7) && gridIds[cell - 8 + 1] != -1 && gridMark[cell - 8 + 1] == 0) {
                markAttached((short)(cell - 8 + 1), (byte)(fullRow ^ 0x1), (short)(row - 1), (short)(col + (fullRow ^ 0x1)));
            }
        }
        if (col > 0 && gridIds[cell - 1] != -1 && gridMark[cell - 1] == 0) {
            markAttached((short)(cell - 1), fullRow, row, (short)(col - 1));
        }
        if (col < 7 - (fullRow ^ 0x1) && gridIds[cell + 1] != -1 && gridMark[cell + 1] == 0) {
            markAttached((short)(cell + 1), fullRow, row, (short)(col + 1));
        }
        if (row < rowCount - 1) {
            if ((fullRow != 1 || col != 0) && gridIds[cell + 8 - 1] != -1 && gridMark[cell + 8 - 1] == 0) {
                markAttached((short)(cell + 8 - 1), (byte)(fullRow ^ 0x1), (short)(row + 1), (short)(col - fullRow));
            }
            if ((fullRow != 1 || col != 7) && gridIds[cell + 8] != -1 && gridMark[cell + 8] == 0) {
                markAttached((short)(cell + 8), (byte)(fullRow ^ 0x1), (short)(row + 1), (short)(col + (fullRow ^ 0x1)));
            }
        }
    }

    /**
     * Marks cell visited (bit 0x1); if its ball has the given colour it also sets bit 0x2, counts
     * it in poppedCount and spreads to unvisited occupied neighbours. Neighbours of another colour
     * are marked visited but not spread from, so each cell is examined once. The first cell is the
     * freshly placed shooter, whose colour is the one passed in.
     */
    private static void markConnected(final short cell, final byte colour, final byte fullRow, final short row, final short col) {
        gridMark[cell] |= 0x1;
        if (balls[gridIds[cell]].colour == colour) {
            gridMark[cell] |= 0x2;
            ++poppedCount;
            if (row > 0) {
                if ((fullRow != 1 || col != 0) && gridIds[cell - 8] != -1 && (gridMark[cell - 8] & 0x1) == 0x0) {
                    markConnected((short)(cell - 8), colour, (byte)(fullRow ^ 0x1), (short)(row - 1), (short)(col - fullRow));
                }
                if ((fullRow != 1 || col != 7) && gridIds[cell - 8 + 1] != -1 && (gridMark[cell - 8 + 1] & 0x1) == 0x0) {
                    markConnected((short)(cell - 8 + 1), colour, (byte)(fullRow ^ 0x1), (short)(row - 1), (short)(col + (fullRow ^ 0x1)));
                }
            }
            if (col > 0 && gridIds[cell - 1] != -1 && (gridMark[cell - 1] & 0x1) == 0x0) {
                markConnected((short)(cell - 1), colour, fullRow, row, (short)(col - 1));
            }
            if (col < 7 - (fullRow ^ 0x1) && gridIds[cell + 1] != -1 && (gridMark[cell + 1] & 0x1) == 0x0) {
                markConnected((short)(cell + 1), colour, fullRow, row, (short)(col + 1));
            }
            if (row < rowCount - 1) {
                if ((fullRow != 1 || col != 0) && gridIds[cell + 8 - 1] != -1 && (gridMark[cell + 8 - 1] & 0x1) == 0x0) {
                    markConnected((short)(cell + 8 - 1), colour, (byte)(fullRow ^ 0x1), (short)(row + 1), (short)(col - fullRow));
                }
                if ((fullRow != 1 || col != 7) && gridIds[cell + 8] != -1 && (gridMark[cell + 8] & 0x1) == 0x0) {
                    markConnected((short)(cell + 8), colour, (byte)(fullRow ^ 0x1), (short)(row + 1), (short)(col + (fullRow ^ 0x1)));
                }
            }
        }
    }

    // direction: 1 left, 2 down-left, 3 down-right, 4 right, 5 the cell itself
    private static byte moveBall(short cell, final byte direction) {
        // Works out the row, column and row type of cell, moves to the neighbour in direction, and
        // if that neighbour exists in its row and is empty places the shooter there and returns 1;
        // otherwise returns 0. Down-left is cell + 7 and down-right cell + 8 because the next row
        // starts 8 cells on from a full row and 7 from a half one.
        short row = (short)(cell / 15 * 2);
        short col = (short)(cell % 15);
        boolean full = true;
        if (rowOffsetFlag == 1) {
            if (col >= 8) {
                ++row;
                col -= 8;
                full = false;
            }
        }
        else if (col >= 7) {
            ++row;
            col -= 7;
        }
        else {
            full = false;
        }
        switch (direction) {
            case 1: {
                if (col == 0) {
                    return 0;
                }
                --cell;
                --col;
                break;
            }
            case 2: {
                if (full) {
                    if (col == 0) {
                        return 0;
                    }
                    --col;
                    full = false;
                }
                else {
                    full = true;
                }
                cell += 7;
                ++row;
                break;
            }
            case 3: {
                if (full) {
                    if (col == 7) {
                        return 0;
                    }
                    full = false;
                }
                else {
                    ++col;
                    full = true;
                }
                cell += 8;
                ++row;
                break;
            }
            case 4: {
                if ((full && col == 7) || (!full && col == 6)) {
                    return 0;
                }
                ++cell;
                ++col;
                break;
            }
            case 5: {
                break;
            }
            default: {
                return 0;
            }
        }
        if (gridIds[cell] != -1) {
            return 0;
        }
        placeShooter(full ? ((byte)1) : ((byte)0), row, col, cell);
        return 1;
    }

    /**
     * Fills neighbourIndex with the grid cells the sprite's box may cover and returns the index of
     * the last entry, or -1 when the box lies wholly above the grid, left of it, right of column 7
     * or below row rowCount. The first row and column come from the box's offset to gridY and
     * gridX (x - 9 for half rows); rows and columns are added while they start inside the box, up
     * to sprite.rows and sprite.cols.
     */
    private static int findNeighbours(final Sprite sprite) {
        int count = -1;
        for (int i = 0; i < neighbourIndex.length; ++i) {
            neighbourIndex[i] = -1;
        }
        short row;
        if ((row = (short)((sprite.y - gridY) / 16)) < 0) {
            if (sprite.y + sprite.height < gridY - 2) {
                return -1;
            }
            row = 0;
        }
        if (row > rowCount) {
            return -1;
        }
        short col;
        if ((col = (short)((sprite.x - gridX) / 18)) < 0) {
            if (sprite.x + sprite.width <= gridX) {
                return -1;
            }
            col = 0;
        }
        if (col >= 8) {
            return -1;
        }
        short halfCol;
        if ((halfCol = (short)((sprite.x - gridX - 9) / 18)) < 0) {
            halfCol = 0;
        }
        // Whether the first listed row is full; the value flips for each row after it.
        byte full = ((row % 2 == 0 && rowOffsetFlag == 1) || (row % 2 == 1 && rowOffsetFlag == 0)) ? (byte)1 : (byte)0;
        for (int r = row; r * 16 - 2 + gridY < sprite.y + sprite.height && r < row + sprite.rows && r <= rowCount; ++r) {
            if (full == 1) {
                for (int k = col; sprite.x + sprite.width > k * 18 + gridX && k < col + sprite.cols && k < 8; ++k) {
                    ++count;
                    neighbourIndex[count] = (short)(((rowOffsetFlag == 1) ? (8 * r - r / 2) : (7 * r + r / 2)) + k);
                }
            }
            else {
                for (int l = halfCol; sprite.x + sprite.width > l * 18 + gridX + 9 && l < halfCol + sprite.cols && l < 7; ++l) {
                    ++count;
                    neighbourIndex[count] = (short)(((rowOffsetFlag == 1) ? (8 * r - r / 2) : (7 * r + r / 2)) + l);
                }
            }
            full ^= 1;
        }
        return count;
    }

    /**
     * Always returns false. Pending erases (0x2) come first, then paints (0x1) back to front:
     * ceiling strips, tinyBall, grid balls, landing overlay, aim lines, characters, shooter, next
     * ball, bubbleSmall, score, remaining balls, bonus.
     */
    public static boolean paintFrame(final Graphics graphics, final boolean forceRedraw) {
        // Selector screen: a full redraw paints the title twice (1 px lower first, as a shadow)
        // and then a down and an up triangle below the list; otherwise only the number column is
        // erased when asked. Each number is two 7-px glyphs, the highlighted one taken from
        // numbersImageAlt.
        if (levelSelectMode == 1) {
            if (!forceRedraw && !redrawAll) {
                if ((selectorDirty & 0x2) != 0x0) {
                    graphics.setClip((screenWidth - 14) / 2, 14 + fontHeight, 14, 14 * (selectorBottom - selectorTop + 1) + 7 * (selectorBottom - selectorTop));
                    GameMidlet.paintBackdrop(graphics);
                    selectorDirty ^= 0x2;
                }
            }
            else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                redrawAll = false;
                GameMidlet.paintBackdrop(graphics);
                textBox.clear();
                textBox.setText("%b" + TextLookup.lookup("gselr") + "%b");
                textBox.setRect(0, 0, screenWidth, 14 + fontHeight, Font.SIZE_LARGE);
                graphics.setColor(16777215);
                textBox.offsetY = 1;
                textBox.shadow = 1;
                textBox.paint(graphics, true, false);
                graphics.setColor(556226);
                textBox.offsetY = 0;
                textBox.shadow = 0;
                textBox.paint(graphics, true, false);
                selectorDirty = 1;
                final short downX = (short)((screenWidth - 28 - 7) / 2);
                final short downY = (short)(14 + fontHeight + (selectorBottom - selectorTop + 1) * 21);
                graphics.setColor(11247616);
                graphics.drawLine(downX, downY, downX + 14 - 1, downY);
                final short top = (short)(downY + 1);
                for (int i = 0; i < 6; ++i) {
                    graphics.drawLine(downX + i, top + i, downX + 14 - 1 - i, top + i);
                }
                graphics.setColor(16776960);
                final short downFillX = (short)(downX + 2);
                int j;
                for (j = 0; j < 5; ++j) {
                    graphics.drawLine(downFillX + j, top + j, downFillX + 14 - 5 - j, top + j);
                }
                final short upX = (short)(downFillX + 19);
                final short upY = (short)(top + j);
                graphics.setColor(11247616);
                graphics.drawLine(upX, upY, upX + 14 - 1, upY);
                final short upRowY = (short)(upY - 1);
                for (int k = 0; k < 6; ++k) {
                    graphics.drawLine(upX + k, upRowY - k, upX + 14 - 1 - k, upRowY - k);
                }
                graphics.setColor(16776960);
                final short upFillX = (short)(upX + 2);
                for (int l = 0; l < 5; ++l) {
                    graphics.drawLine(upFillX + l, upRowY - l, upFillX + 14 - 5 - l, upRowY - l);
                }
            }
            if ((selectorDirty & 0x1) != 0x0) {
                final short digitX = (short)((screenWidth - 14) / 2);
                short digitY = (short)(14 + fontHeight);
                for (int entry = 0; entry <= selectorBottom - selectorTop; ++entry) {
                    final int level = selectorTop + entry;
                    if (level == selectorCurrent) {
                        graphics.setClip(digitX, digitY, 7, 14);
                        // A glyph is chosen by clipping to 7 x 14 and shifting the strip left by 7
                        // px per digit value: level 27 draws glyph 2 at digitX and glyph 7 at
                        // digitX + 7.
                        graphics.drawImage(numbersImageAlt, digitX - 7 * (level / 10), digitY, 0);
                        graphics.setClip(digitX + 7, digitY, 7, 14);
                        graphics.drawImage(numbersImageAlt, digitX + 7 - 7 * (level % 10), digitY, 0);
                    }
                    else {
                        graphics.setClip(digitX, digitY, 7, 14);
                        graphics.drawImage(numbersImage, digitX - 7 * (level / 10), digitY, 0);
                        graphics.setClip(digitX + 7, digitY, 7, 14);
                        graphics.drawImage(numbersImage, digitX + 7 - 7 * (level % 10), digitY, 0);
                    }
                    digitY += 21;
                }
                selectorDirty ^= 0x1;
            }
            return false;
        }
        // tick counts painted frames in level mode until a win, capped at 910, where bonusValue is
        // 65 and the bonus is already 0.
        if (levelMode == 1 && wonFlag == 0 && tick < 910) {
            ++tick;
        }
        if (creditsFlag == 1) {
            if (forceRedraw || redrawAll) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                redrawAll = false;
                textBox.clear();
                textBox.setText(TextLookup.lookup("end"));
                if (screenHeight > 100 && screenWidth > 100) {
                    if (screenHeight > 120 && screenWidth > 120) {
                        if (screenHeight > 230 && screenWidth > 230) {
                            textBox.setRect(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_LARGE);
                        }
                        else {
                            textBox.setRect(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_MEDIUM);
                        }
                    }
                    else {
                        textBox.setRect(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_SMALL);
                    }
                }
                else {
                    textBox.setRect(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_SMALL);
                }
            }
            // The credits scroll 1 px per frame: each time a line height has passed, the text box
            // scrolls one line and the offset restarts; after the last page the text moves off the
            // top and then starts again from the bottom of the screen.
            if (creditsScrolled == 0) {
                if (--creditsY <= -textBox.lineHeight) {
                    creditsY = 0;
                    textBox.scrollLines(1);
                    if (textBox.scrollLine == textBox.lineTotal - textBox.visibleLines) {
                        ++creditsScrolled;
                    }
                }
            }
            else if (--creditsY <= -textBox.visibleLines * textBox.lineHeight) {
                creditsScrolled = 0;
                creditsY = screenHeight;
                textBox.rewind();
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            bubbleBob.paint(graphics);
            bobSprite.paint(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(556226);
            textBox.offsetY = creditsY + 1;
            textBox.shadow = 1;
            textBox.paint(graphics, true, false);
            textBox.shadow = 0;
            textBox.offsetY = creditsY;
            graphics.setColor(16777215);
            textBox.paint(graphics, true, false);
            return false;
        }
        if (roundScreen == 1) {
            if (forceRedraw || redrawAll) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                redrawAll = false;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                textBox.clear();
                textBox.setText(TextLookup.lookup("ground") + " " + (currentLevel + 1) + "\n\n" + TextLookup.lookup("gre"));
                textBox.setRect(0, (screenHeight - fontHeight * 3) / 2, screenWidth, (screenHeight - fontHeight * 3) / 2 + fontHeight * 3, Font.SIZE_SMALL);
                graphics.setColor(16777215);
                textBox.paint(graphics, true, false);
            }
            return false;
        }
        // Partial repaint: first every pending erase (bit 0x2) paints background over the old box,
        // using the previous position and size.
        if (!forceRedraw && !redrawAll) {
            if ((dirtyFlags & 0x2) != 0x0) {
                graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                dirtyFlags ^= 0x2;
            }
            if ((bubbleBob.dirty & 0x2) != 0x0) {
                graphics.setClip(bubbleBob.prevX, bubbleBob.prevY, 32, 30);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                bubbleBob.dirty ^= 0x2;
            }
            if ((bubbleSmall.dirty & 0x2) != 0x0) {
                graphics.setClip(bubbleSmall.prevX, bubbleSmall.prevY, 17, 13);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                bubbleSmall.dirty ^= 0x2;
            }
            if ((bobSprite.dirty & 0x2) != 0x0) {
                graphics.setClip(bobSprite.prevX, bobSprite.prevY, 36, 32);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                bobSprite.dirty ^= 0x2;
            }
            if ((tinyBall.dirty & 0x2) != 0x0) {
                graphics.setClip(tinyBall.prevX, tinyBall.prevY, 5, 5);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                tinyBall.dirty ^= 0x2;
            }
            if ((nextBall.dirty & 0x2) != 0x0) {
                if (nextBallActive == 1) {
                    // While sliding in, the erase covers only the part right of boardX + 52, as
                    // the ball itself does.
                    final int eraseW = Math.min(18, nextBall.prevX + 18 - (boardX + 52));
                    final int eraseX = Math.max(boardX + 52, nextBall.prevX);
                    graphics.setClip(eraseX, nextBall.prevY, eraseW, 18);
                }
                else {
                    graphics.setClip(nextBall.prevX, nextBall.prevY, 18, 18);
                }
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                nextBall.dirty ^= 0x2;
            }
            for (int i = 0; i < balls.length; ++i) {
                if ((balls[i].dirty & 0x2) != 0x0) {
                    graphics.setClip(balls[i].prevX, balls[i].prevY, balls[i].width, balls[i].height);
                    graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                    balls[i].dirty ^= 0x2;
                }
            }
            if ((scoreDirty & 0x2) != 0x0) {
                int digits = 0;
                for (int divisor = 1; score / divisor != 0; divisor *= 10) {
                    ++digits;
                }
                if (digits < 2) {
                    digits = 2;
                }
                graphics.setClip(boardX + 233 - digits * 7, boardY + 10, digits * 7, 14);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                scoreDirty ^= 0x2;
            }
            if ((bonusPointsDirty & 0x2) != 0x0) {
                int digits = 0;
                // Erases as many digits as bonusPoints + 1000 has, covering the value from before
                // this frame's step of at most 1000: 1000 falling to 0 still erases four digits.
                for (int divisor = 1; (bonusPoints + 1000) / divisor != 0; divisor *= 10) {
                    ++digits;
                }
                graphics.setClip(gridX + (144 - digits * 7) / 2, boardY + 78 + 15 + 14, digits * 7, 14);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                bonusPointsDirty ^= 0x2;
            }
            if ((bonusLabelDirty & 0x2) != 0x0) {
                int digits = 0;
                for (int divisor = 1; bonusValue / divisor != 0; divisor *= 10) {
                    ++digits;
                }
                if (digits < 1) {
                    digits = 1;
                }
                graphics.setClip(gridX + (124 - (digits + 1) * 7) / 2, boardY + 78, 20 + (digits + 1) * 7, 15);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                bonusLabelDirty ^= 0x2;
            }
            if ((bonusTextDirty & 0x2) != 0x0) {
                graphics.setClip(gridX + 64, boardY + 78, 15, 15);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                bonusTextDirty ^= 0x2;
            }
        }
        else {
            // Full repaint: the background covers everything, so pending erases are dropped and
            // only the paint bits are acted on.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            redrawAll = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            dirtyFlags &= ~0x2;
            bubbleBob.dirty &= ~0x2;
            bubbleSmall.dirty &= ~0x2;
            bobSprite.dirty &= ~0x2;
            tinyBall.dirty &= ~0x2;
            for (int i = 0; i < balls.length; ++i) {
                balls[i].dirty &= ~0x2;
            }
            scoreDirty &= ~0x2;
            bonusPointsDirty &= ~0x2;
            bonusLabelDirty &= ~0x2;
            bonusTextDirty &= ~0x2;
        }
        if (levelMode == 1) {
            for (int strip = 0; strip < ceilingStrips.length && ceilingStrips[strip].state != 2; ++strip) {
                if ((ceilingStrips[strip].dirty & 0x1) != 0x0) {
                    ceilingStrips[strip].paint(graphics);
                    ceilingStrips[strip].dirty ^= 0x1;
                }
            }
        }
        if ((tinyBall.dirty & 0x1) != 0x0) {
            tinyBall.paint(graphics);
            tinyBall.dirty ^= 0x1;
        }
        for (int cell = 0; cell < gridIds.length; ++cell) {
            if (gridIds[cell] != -1 && (balls[gridIds[cell]].dirty & 0x1) != 0x0) {
                balls[gridIds[cell]].paint(graphics);
                balls[gridIds[cell]].dirty ^= 0x1;
            }
        }
        // Drawn every frame while active, after the grid balls so it lies over its ball.
        if (landingActive == 1) {
            landingOverlay.paint(graphics);
        }
        // The arrow is redrawn only inside the dirty box, over the balls already painted and under
        // the characters and shooter painted after it.
        if ((dirtyFlags & 0x1) != 0x0) {
            graphics.setColor(16777043);
            graphics.setClip(dirtyX, dirtyY, dirtyW, dirtyH);
            graphics.drawLine(launchX, launchY, tipX, tipY);
            graphics.drawLine(launchX, launchY, tailX, tailY);
            graphics.drawLine(tipX, tipY, headAX, headAY);
            graphics.drawLine(tipX, tipY, headBX, headBY);
            dirtyFlags ^= 0x1;
        }
        if ((bubbleBob.dirty & 0x1) != 0x0) {
            bubbleBob.paint(graphics);
            bubbleBob.dirty ^= 0x1;
        }
        if ((bobSprite.dirty & 0x1) != 0x0) {
            bobSprite.paint(graphics);
            bobSprite.dirty ^= 0x1;
        }
        if ((shooter.dirty & 0x1) != 0x0) {
            shooter.paint(graphics);
            shooter.dirty ^= 0x1;
        }
        if ((nextBall.dirty & 0x1) != 0x0) {
            nextBall.paint(graphics);
            nextBall.dirty ^= 0x1;
            // While the next ball slides in, a 4 x 2 px piece of background at boardY + 224 beside
            // the reveal edge is painted back over it; with the ball at boardX + 53 the piece is 3
            // px wide.
            if (nextBallActive == 1) {
                final int stripW = Math.min(4, boardX + 52 + 4 - nextBall.x);
                if (stripW > 0) {
                    graphics.setClip(Math.max(boardX + 52, nextBall.x), boardY + 224, stripW, 2);
                    graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if ((bubbleSmall.dirty & 0x1) != 0x0) {
            bubbleSmall.paint(graphics);
            bubbleSmall.dirty ^= 0x1;
        }
        // Digits are drawn right to left, ending at boardX + 233, at least 2 of them: score 80
        // draws 0 then 8, and score 0 draws 00.
        if ((scoreDirty & 0x1) != 0x0) {
            int digits = 0;
            for (int divisor = 1; score / divisor != 0; divisor *= 10) {
                ++digits;
            }
            if (digits < 2) {
                digits = 2;
            }
            short digitX = (short)(boardX + 233);
            final short digitY = (short)(boardY + 10);
            for (int divisor = 1; digits > 0; --digits, divisor *= 10) {
                digitX -= 7;
                graphics.setClip(digitX, digitY, 7, 14);
                graphics.drawImage(numbersImage, digitX - 7 * (score / divisor % 10), digitY, 0);
            }
            scoreDirty ^= 0x1;
        }
        // Remaining pool sprites with a paint bit, such as explosions, creatures and falling
        // balls, go on top of the grid and characters.
        for (int i = 0; i < balls.length; ++i) {
            if ((balls[i].dirty & 0x1) != 0x0) {
                balls[i].paint(graphics);
                balls[i].dirty ^= 0x1;
            }
        }
        // Bonus label: a 20-px piece from x 70 of the numbers strip, then bonusValue's digits left
        // to right starting 27 px after it; for value 0 the divisor is set so that one 0 is drawn.
        if ((bonusLabelDirty & 0x1) != 0x0) {
            int divisor = 1;
            int digits = 0;
            for (; bonusValue / divisor != 0; divisor *= 10) {
                ++digits;
            }
            if (digits < 1) {
                digits = 1;
                divisor = 10;
            }
            final short labelX = (short)(gridX + (124 - (digits + 1) * 7) / 2);
            graphics.setClip(labelX, boardY + 78, 20, 15);
            graphics.drawImage(numbersImage, labelX - 70, boardY + 78, Graphics.TOP | Graphics.LEFT);
            short digitX = (short)(labelX + 27);
            final short digitY = (short)(boardY + 78 + 15 - 14);
            while ((divisor /= 10) >= 1) {
                graphics.setClip(digitX, digitY, 7, 14);
                graphics.drawImage(numbersImage, digitX - 7 * (bonusValue / divisor % 10), digitY, 0);
                digitX += 7;
            }
            bonusLabelDirty ^= 0x1;
        }
        if ((bonusPointsDirty & 0x1) != 0x0) {
            int divisor = 1;
            int digits = 0;
            for (; bonusPoints / divisor != 0; divisor *= 10) {
                ++digits;
            }
            if (digits < 1) {
                digits = 1;
                divisor = 10;
            }
            short digitX = (short)(gridX + (144 - digits * 7) / 2);
            final short digitY = (short)(boardY + 78 + 15 + 14);
            while ((divisor /= 10) >= 1) {
                graphics.setClip(digitX, digitY, 7, 14);
                graphics.drawImage(numbersImage, digitX - 7 * (bonusPoints / divisor % 10), digitY, 0);
                digitX += 7;
            }
            bonusPointsDirty ^= 0x1;
        }
        if ((bonusTextDirty & 0x1) != 0x0) {
            final short textX = (short)(gridX + 64);
            graphics.setClip(textX, boardY + 78, 15, 15);
            graphics.drawImage(numbersImage, textX - 90, boardY + 78, Graphics.TOP | Graphics.LEFT);
            bonusTextDirty ^= 0x1;
        }
        // Allows updateGame to run its next step; the bottom panel is drawn last.
        framePainted = 1;
        paintIntro(graphics);
        return false;
    }

    /**
     * Rectangle test against the aim box; a sprite whose bottom or right edge just reaches the box
     * counts as overlapping.
     */
    private static boolean overlapsAimBox(final Sprite sprite) {
        return sprite.y + sprite.height >= clipY && sprite.y < clipY + clipH && sprite.x + sprite.width >= clipX && sprite.x < clipX + clipW;
    }

    /**
     * Same test against the dirty box.
     */
    private static boolean overlapsDirty(final Sprite sprite) {
        return sprite.y + sprite.height >= dirtyY && sprite.y < dirtyY + dirtyH && sprite.x + sprite.width >= dirtyX && sprite.x < dirtyX + dirtyW;
    }

    /**
     * Same test as overlapsAimBox, using the sprite's previous position.
     */
    private static boolean overlapsAimBoxPrev(final Sprite sprite) {
        return sprite.prevY + sprite.height >= clipY && sprite.prevY < clipY + clipH && sprite.prevX + sprite.width >= clipX && sprite.prevX < clipX + clipW;
    }

    /**
     * Makes the whole aim box the area in which the arrow is redrawn.
     */
    private static void saveDirty() {
        dirtyX = clipX;
        dirtyY = clipY;
        dirtyW = clipW;
        dirtyH = clipH;
    }

    /**
     * Marks the shooter if resting, or else the next ball, and each character sprite for
     * repainting inside the dirty box, so sprites painted after the arrow cover it where they
     * overlap.
     */
    private static void repaintDirty() {
        if (shooterFlying == 0 && overlapsDirty(shooter)) {
            shooter.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
            shooter.dirty |= 0x1;
        }
        else if (overlapsDirty(nextBall)) {
            nextBall.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
            nextBall.dirty |= 0x1;
        }
        if (overlapsDirty(bubbleBob)) {
            bubbleBob.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
            bubbleBob.dirty |= 0x1;
        }
        if (overlapsDirty(bobSprite)) {
            bobSprite.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
            bobSprite.dirty |= 0x1;
        }
        if (overlapsDirty(tinyBall)) {
            tinyBall.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
            tinyBall.dirty |= 0x1;
        }
        if (overlapsDirty(bubbleSmall)) {
            bubbleSmall.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
            bubbleSmall.dirty |= 0x1;
        }
    }

    /**
     * Adds a rectangle to the area where the arrow must be redrawn, clipped to the aim box. With
     * no redraw pending (bit 0x1 clear) the dirty box becomes the overlap; callers then set the
     * bit, so later calls grow the box to cover both, unless it already spans the whole aim box,
     * and mark the sprites over it. Aim box (100, 50, 40, 60) and rectangle (90, 70, 18, 18) give
     * dirty box (100, 70, 8, 18).
     */
    private static void addDirty(final short x, final short y, final short width, final short height) {
        if ((dirtyFlags & 0x1) != 0x0) {
            if (dirtyW != clipW || dirtyH != clipH) {
                int newWidth;
                if (dirtyX <= x) {
                    newWidth = Math.max(dirtyW, Math.min(clipX + clipW, x + width) - dirtyX);
                }
                else {
                    final short right = (short)(dirtyX + dirtyW);
                    dirtyX = (short)Math.max(clipX, x);
                    newWidth = Math.max(Math.min(clipX + clipW, x + width), right) - dirtyX;
                }
                dirtyW = (short)newWidth;
                int newHeight;
                if (dirtyY <= y) {
                    newHeight = Math.max(dirtyH, Math.min(clipY + clipH, y + height) - dirtyY);
                }
                else {
                    final short bottom = (short)(dirtyY + dirtyH);
                    dirtyY = (short)Math.max(clipY, y);
                    newHeight = Math.max(Math.min(clipY + clipH, y + height), bottom) - dirtyY;
                }
                dirtyH = (short)newHeight;
                repaintDirty();
            }
        }
        else {
            if (clipX > x) {
                dirtyX = clipX;
                dirtyW = (short)Math.min(clipW, width - (clipX - x));
            }
            else {
                dirtyX = x;
                dirtyW = (short)Math.min(width, clipW - (x - clipX));
            }
            if (clipY > y) {
                dirtyY = clipY;
                dirtyH = (short)Math.min(clipH, height - (clipY - y));
            }
            else {
                dirtyY = y;
                dirtyH = (short)Math.min(height, clipH - (y - clipY));
            }
        }
    }

    // computes the aiming arrow for the current gradient and its bounding box
    private static void computeAim() {
        // The old box is saved for erasing first. The tip lies 5/4 of the gradient vector from the
        // launch point and the tail 11/16 behind it; the head lines use 5/8 of the vectors 14
        // positions to either side. A position past the last entry folds back to 2 * (length - 1)
        // - index with its y sign flipped, one below 0 is negated with its x sign flipped: at the
        // cap length - 7 with gradientDir 1, headA = length + 7 becomes length - 9.
        savedClipX = clipX;
        savedClipY = clipY;
        savedClipW = clipW;
        savedClipH = clipH;
        short dx = gradientsX[gradientPos];
        int headAYSign = 1;
        int headBYSign = 1;
        short headA;
        short headB;
        int headAXSign;
        int headBXSign;
        if (gradientPos == 0) {
            headA = 14;
            headB = 14;
            headAXSign = -1;
            headBXSign = 1;
        }
        else if (gradientDir == 1) {
            headA = (short)(gradientPos + 14);
            headAXSign = -1;
            headB = (short)(gradientPos - 14);
            headBXSign = -1;
            if (headA >= gradientsX.length) {
                headA = (short)(2 * (gradientsX.length - 1) - headA);
                headAYSign = -1;
            }
            else if (headB < 0) {
                headB = (short)(-headB);
                headBXSign = 1;
            }
        }
        else {
            dx = (short)(-dx);
            headA = (short)(gradientPos - 14);
            headAXSign = 1;
            headB = (short)(gradientPos + 14);
            headBXSign = 1;
            if (headB >= gradientsX.length) {
                headB = (short)(2 * (gradientsX.length - 1) - headB);
                headBYSign = -1;
            }
            else if (headA < 0) {
                headA = (short)(-headA);
                headAXSign = -1;
            }
        }
        tipX = (short)(launchX + dx * 5 / 4);
        tipY = (short)(launchY - gradientsY[gradientPos] * 5 / 4);
        tailX = (short)(launchX - dx * 11 / 16);
        tailY = (short)(launchY + gradientsY[gradientPos] * 11 / 16);
        headAX = (short)(tipX + headAXSign * gradientsX[headA] * 5 / 8);
        headAY = (short)(tipY + headAYSign * gradientsY[headA] * 5 / 8);
        headBX = (short)(tipX + headBXSign * gradientsX[headB] * 5 / 8);
        headBY = (short)(tipY + headBYSign * gradientsY[headB] * 5 / 8);
        clipX = (short)Math.min(Math.min(Math.min(tipX, tailX), headAX), headBX);
        clipY = (short)Math.min(Math.min(Math.min(tipY, tailY), headAY), headBY);
        clipW = (short)(Math.max(Math.max(Math.max(tipX, tailX), headAX), headBX) - clipX + 1);
        clipH = (short)(Math.max(Math.max(Math.max(tipY, tailY), headAY), headBY) - clipY + 1);
        saveDirty();
        repaintDirty();
    }

    // draws the bottom panel, sliding it out of view once 7.5 seconds have passed
    private static void paintIntro(final Graphics graphics) {
        // After 7.5 s the panel moves down 1 px per 125 ms, so offset 8 at 8.5 s. Before each
        // moved draw the panel area is restored from black, the background and bobSprite where it
        // reaches there; once offset passes panelHeight one final restore runs and drawing stops.
        int offset = 0;
        final long elapsed;
        if ((elapsed = System.currentTimeMillis() - introStartTime) > 7500L) {
            offset = (int)((elapsed - 7500L) / 125L);
        }
        if (offset != 0) {
            if (offset < GameMidlet.panelHeight || introDrawn == 1) {
                introDrawn = 0;
                graphics.setClip(GameMidlet.panelX, GameMidlet.panelY, GameMidlet.panelWidth + GameMidlet.panelPad, GameMidlet.panelHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                if (bobSprite.y + bobSprite.height >= GameMidlet.panelY && bobSprite.y < GameMidlet.panelY + GameMidlet.panelHeight && bobSprite.x + bobSprite.width >= GameMidlet.panelX && bobSprite.x < GameMidlet.panelX + GameMidlet.panelWidth + GameMidlet.panelPad) {
                    bobSprite.clipTo((short)GameMidlet.panelX, (short)GameMidlet.panelY, (short)(GameMidlet.panelWidth + GameMidlet.panelPad), (short)GameMidlet.panelHeight);
                    bobSprite.paint(graphics);
                }
            }
            if (offset > GameMidlet.panelHeight) {
                return;
            }
        }
        graphics.setClip(GameMidlet.panelX, GameMidlet.panelY + offset, GameMidlet.panelWidth + GameMidlet.panelPad, GameMidlet.panelHeight);
        ResourceLoader.useFont(graphics, GameMidlet.panelFont);
        graphics.setColor(777733);
        graphics.fillRoundRect(GameMidlet.panelX, GameMidlet.panelY + offset, GameMidlet.panelWidth + GameMidlet.panelPad, GameMidlet.panelHeight, 0, 0);
        graphics.setColor(16777215);
        ResourceLoader.drawText(graphics, GameMidlet.menuLabel, screenWidth - GameMidlet.panelWidth - GameMidlet.panelPad / 2, 2 + screenHeight - GameMidlet.panelHeight + offset, 0);
        introDrawn = 1;
    }

    /**
     * Stops sound and opens the score screen with this run's score, or 0 if sequence 0 ended a
     * level.
     */
    private static void showScore() {
        sound.stop();
        midlet.showScoreScreen(true, (showScoreOnly == 1) ? 0 : score);
    }

    /**
     * Reads bestLevel then lastLevel; if a read fails, the fields not yet read keep their values.
     */
    public static final void readState(final DataInputStream dataInputStream) {
        try {
            bestLevel = dataInputStream.readShort();
            lastLevel = dataInputStream.readShort();
        }
        catch (Exception ex) {}
    }

    /**
     * Writes bestLevel and lastLevel in the order readState expects; write errors are ignored.
     */
    public static final void writeState(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeShort(bestLevel);
            dataOutputStream.writeShort(lastLevel);
        }
        catch (Exception ex) {}
    }
}
