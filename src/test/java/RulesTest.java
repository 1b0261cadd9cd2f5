import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, in the running game where they need it. */
public class RulesTest extends Emulator {
    @BeforeClass
    public static void startEmulator() throws Exception {
        start();
    }

    @Test
    public void twoOfAColourStay() throws Exception {
        toMenu();
        startRound(1);
        colourAll(1);
        // the throw lands in cell 19 beside cell 11 alone of its colour
        colour(2, -1, 11);
        shoot();
        assertEquals(0, num("score"));
        assertEquals(16, num("ballTotal"));
        assertTrue(grid()[11] != -1 && grid()[19] != -1);
    }

    @Test
    public void cutOffBallsFallForTenTimesPowerOfTwo() throws Exception {
        toMenu();
        menu(2);
        waitFor(() -> state() == 1 && num("framePainted") == 1, 2000);
        // random board: rows 0-2 in 0-22, shifted row 3 in 23-29, row 4 in 30-37. The throw
        // lands under 33 and 34 and pops them with all of row 3, which row 4 hangs from.
        colourAll(1);
        colour(3, -1, 23, 24, 25, 26, 27, 28, 29, 33, 34);
        colour(2, 30, 31, 32, 35, 36, 37);
        shoot();
        assertEquals(10 * 20 + 10 * (1 << 6), num("score"));
        waitFor(() -> grid()[30] == -1 && grid()[37] == -1, 2000);
        for (int cell = 0; cell < 23; ++cell) {
            assertTrue(grid()[cell] != -1);
        }
    }

    @Test
    public void bonusFallsWithTimeBetweenItsCaps() throws Exception {
        toMenu();
        startRound(1);
        // a quick clear is worth more than 50000 by the formula, and gets the cap
        clear(-1);
        assertTrue(num("bonusValue") < 5);
        assertEquals(50000, num("bonusPoints"));
        waitFor(() -> num("inputLocked") == 0, 20000);
        key(SELECT);
        waitFor(() -> num("roundScreen") == 1, 2000);
        key(SELECT);
        // 840 less for each 14 ticks past 5 units; the throw itself takes under 14 ticks
        clear(14 * 30);
        assertEquals(30, num("bonusValue"));
        assertEquals(50000 - 25 * 840, num("bonusPoints"));
        waitFor(() -> num("inputLocked") == 0, 20000);
        key(SELECT);
        waitFor(() -> num("roundScreen") == 1, 2000);
        key(SELECT);
        // the timer stops at 910, 65 units, where the formula goes below 0: no bonus
        clear(910);
        assertEquals(65, num("bonusValue"));
        assertEquals(0, num("bonusPoints"));
        assertEquals(0, num("bonusActive"));
        assertEquals(0, num("inputLocked"));
    }

    @Test
    public void ceilingComesDownThenBallAtLastRowLoses() throws Exception {
        toMenu();
        startRound(1);
        final int shots = num("colorCount") + 4;
        final int gridY = num("gridY");
        for (int shot = 1; shot <= shots; ++shot) {
            assertEquals(11, num("rowCount"));
            if (shot == shots - 1) {
                // two shots left: the grid sways
                waitFor(() -> num("swayOffset") != 0, 2000);
            }
            colour(6 + num("lowestRow") % 2, -1);
            shoot();
        }
        waitFor(() -> num("dropPending") == 0, 2000);
        assertEquals(10, num("rowCount"));
        assertEquals(gridY + 16, num("gridY"));
        // each throw sticks one row lower (colours alternate by row); the one that reaches row
        // rowCount loses
        do {
            assertEquals(0, num("lostFlag"));
            colour(6 + num("lowestRow") % 2, -1);
            shoot();
        } while (num("lowestRow") < num("rowCount"));
        assertEquals(1, num("lostFlag"));
    }

    @Test
    public void highScoresKeepTheBestTenInOrder() throws Exception {
        final HighScores scores = new HighScores();
        final int tie = scores.values[4];
        final String last = scores.names[9];
        scores.add("Top", 100000);
        scores.add("Tie", tie);
        scores.add("Low", -1);
        assertEquals(10, scores.count);
        assertEquals("Top", scores.names[0]);
        // an equal score goes below the one already there
        assertEquals("Tie", scores.names[6]);
        for (int i = 0; i < 10; ++i) {
            assertTrue(!"Low".equals(scores.names[i]) && !last.equals(scores.names[i]));
            assertTrue(i == 0 || scores.values[i - 1] >= scores.values[i]);
        }
        scores.save();
        final HighScores stored = new HighScores();
        assertArrayEquals(scores.names, stored.names);
        assertArrayEquals(scores.values, stored.values);
    }

    @Test
    public void paletteSwapDecodesWithNewColours() throws Exception {
        // the PNG decoder checks the chunk CRC, so a stale one fails here
        final Image image = ResourceLoader.loadRecoloredImage("/numbers.png", (short[])get("numbersPalette"));
        final int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x0F76B8, pixel[0] & 0xFFFFFF);
        ResourceLoader.loadImage("/numbers.png").getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void textBoxWrapsBreaksAndScrolls() throws Exception {
        final TextBox box = new TextBox();
        box.setText("%bTitle%b\n\none two three four five six seven eight nine ten");
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        box.setRect(10, 0, 10 + font.stringWidth("three four"), 3 * font.getHeight() + 1, Font.SIZE_SMALL);
        final String[] lines = (String[])field(TextBox.class, "lines").get(box);
        assertEquals("Title", lines[0]);
        assertEquals("", lines[1]);
        assertEquals("one two", lines[2]);
        assertEquals("three four", lines[3]);
        String words = "";
        for (int i = 2; i < box.lineTotal; ++i) {
            assertTrue(font.stringWidth(lines[i]) <= font.stringWidth("three four"));
            words += " " + lines[i];
        }
        assertEquals(" one two three four five six seven eight nine ten", words);
        assertEquals(3, box.visibleLines);
        box.scrollLines(2);
        assertEquals(2, box.scrollLine);
        box.rewind();
        assertEquals(0, box.scrollLine);
    }

    @Test
    public void progressRoundTripsAndShortReadKeepsTheRest() throws Exception {
        BubbleGame.readState(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 5, 0, 3 })));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BubbleGame.writeState(new DataOutputStream(bytes));
        assertArrayEquals(new byte[] { 0, 5, 0, 3 }, bytes.toByteArray());
        BubbleGame.readState(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 7 })));
        assertEquals(7, num("bestLevel"));
        assertEquals(3, num("lastLevel"));
    }
}
