/*
 * Keeps a raw string and, once setRect runs, its wrapped lines with a bold flag each, of which
 * paint draws a window. setRect splits on '\n', strips each %b while flipping a bold flag that
 * carries across words and paragraphs, and packs words greedily into lines no wider than right
 * minus left. addLine stores the lines, growing both arrays together. scrollLines and rewind only
 * move scrollLine; paint stops at lineTotal, so scrolling past the end draws fewer lines or none.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text for the game's screens: "\n" breaks a line and "%b" turns bold on or off.
 * setRect wraps the text set before it to the rectangle's width.
 */
public final class TextBox {
    /**
     * Added to top for every line paint draws.
     */
    public int offsetY;
    /** 1 draws the shadow pass, one pixel right. */
    public int shadow;
    public int lineHeight;
    public int lineTotal;
    public int visibleLines;
    public int scrollLine;
    private String text = "";
    private String[] lines = new String[16];
    private boolean[] boldLines = new boolean[16];
    private int left;
    private int top;
    private int right;
    private Font plainFont;
    private Font boldFont;

    public void clear() {
        text = "";
        lineTotal = 0;
        scrollLine = 0;
    }

    public void setText(final String text) {
        this.text = text;
    }

    // fontSize is one of Font.SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE
    public void setRect(final int left, final int top, final int right, final int bottom, final int fontSize) {
        this.left = left;
        this.top = top;
        this.right = right;
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
        lineHeight = plainFont.getHeight();
        // A remainder under one line is dropped: 100 px at a 15 px font gives 6 lines.
        visibleLines = (bottom - top) / lineHeight;
        lineTotal = 0;
        scrollLine = 0;
        boolean bold = false;
        int start = 0;
        // The <= lets empty text, or text ending in '\n', still add one last empty line; "" yields
        // a single empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // each paragraph wraps on its own; a line is bold when its first word starts bold
            String line = "";
            boolean lineBold = bold;
            for (int w = start; w < end;) {
                int wordEnd = text.indexOf(' ', w);
                // A space past end lies in a later paragraph, so the word stops at the newline.
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = text.substring(w, wordEnd);
                // Leading markers set this word's bold; markers inside it only affect later words,
                // so "%bhi%b there" gives "hi" bold and "there" plain.
                while (word.startsWith("%b")) {
                    bold = !bold;
                    word = word.substring(2);
                }
                final boolean wordBold = bold;
                for (int b; (b = word.indexOf("%b")) >= 0;) {
                    bold = !bold;
                    word = word.substring(0, b) + word.substring(b + 2);
                }
                w = wordEnd + 1;
                // Double spaces or a bare marker give empty words, skipped so they add no extra
                // space.
                if (word.length() == 0) {
                    continue;
                }
                if (line.length() == 0) {
                    line = word;
                    lineBold = wordBold;
                }
                else if ((lineBold ? boldFont : plainFont).stringWidth(line + " " + word) > right - left) {
                    addLine(line, lineBold);
                    line = word;
                    lineBold = wordBold;
                }
                else {
                    line = line + " " + word;
                }
            }
            addLine(line, lineBold);
            start = end + 1;
        }
    }

    private void addLine(final String line, final boolean bold) {
        // Arrays start at 16 and double, kept the same length so a line's index finds its bold
        // flag.
        if (lineTotal == lines.length) {
            final String[] moreLines = new String[lineTotal * 2];
            final boolean[] moreBold = new boolean[lineTotal * 2];
            System.arraycopy(lines, 0, moreLines, 0, lineTotal);
            System.arraycopy(boldLines, 0, moreBold, 0, lineTotal);
            lines = moreLines;
            boldLines = moreBold;
        }
        lines[lineTotal] = line;
        boldLines[lineTotal++] = bold;
    }

    public void scrollLines(final int n) {
        scrollLine += n;
    }

    public void rewind() {
        scrollLine = 0;
    }

    /**
     * Draws visibleLines lines from scrollLine on, in the current colour, offsetY down. Every
     * caller passes false for the last flag, which changes nothing.
     */
    public void paint(final Graphics graphics, final boolean centre, final boolean unused) {
        for (int i = 0; i < visibleLines && scrollLine + i < lineTotal; ++i) {
            graphics.setFont(boldLines[scrollLine + i] ? boldFont : plainFont);
            final int y = top + offsetY + i * lineHeight;
            if (centre) {
                // shadow, 0 or 1, shifts the whole line one pixel right.
                graphics.drawString(lines[scrollLine + i], (left + right) / 2 + shadow, y, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                graphics.drawString(lines[scrollLine + i], left + shadow, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
