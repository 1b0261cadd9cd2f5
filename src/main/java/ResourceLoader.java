import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the jar (names as BubbleGame writes them, some without an
 * ending), recolours PNG palettes and draws text. GameMidlet holds an instance.
 */
public final class ResourceLoader {
    private static int[] crcTable;

    // whole resource, or null when it is missing
    public static byte[] readBytes(final String name) {
        try {
            final InputStream in = ResourceLoader.class.getResourceAsStream(name);
            byte[] data = new byte[4096];
            int length = 0;
            for (int n; (n = in.read(data, length, data.length - length)) > 0;) {
                length += n;
                if (length == data.length) {
                    final byte[] more = new byte[length * 2];
                    System.arraycopy(data, 0, more, 0, length);
                    data = more;
                }
            }
            in.close();
            final byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static Image loadImage(final String name) {
        try {
            return Image.createImage(name);
        }
        catch (Exception ex) {
            throw new RuntimeException("image " + name + ": " + ex);
        }
    }

    // how many of prefix0, prefix1, ... exist, stopping at the first gap
    public static int countImages(final String prefix) {
        int count = 0;
        while (ResourceLoader.class.getResourceAsStream(prefix + count) != null) {
            ++count;
        }
        return count;
    }

    /**
     * pairs holds RGB triples two by two: each PLTE colour equal to a pair's first triple takes
     * its second. The chunk's CRC is written anew so the image still decodes.
     */
    public static Image loadRecoloredImage(final String png, final short[] pairs) {
        final byte[] data = readBytes(png);
        // chunks follow the 8-byte signature: length, type, data, CRC
        for (int pos = 8; pos + 8 <= data.length;) {
            final int length = readInt(data, pos);
            if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
                for (int i = pos + 8; i + 3 <= pos + 8 + length; i += 3) {
                    for (int p = 0; p + 6 <= pairs.length; p += 6) {
                        if ((data[i] & 0xFF) == pairs[p] && (data[i + 1] & 0xFF) == pairs[p + 1] && (data[i + 2] & 0xFF) == pairs[p + 2]) {
                            data[i] = (byte)pairs[p + 3];
                            data[i + 1] = (byte)pairs[p + 4];
                            data[i + 2] = (byte)pairs[p + 5];
                            break;
                        }
                    }
                }
                final int crc = crc(data, pos + 4, length + 4);
                for (int k = 0; k < 4; ++k) {
                    data[pos + 8 + length + k] = (byte)(crc >>> (24 - 8 * k));
                }
                break;
            }
            pos += length + 12;
        }
        return Image.createImage(data, 0, data.length);
    }

    private static int readInt(final byte[] data, final int pos) {
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
    }

    // the PNG chunk CRC (CRC-32, polynomial 0xEDB88320); CLDC has no java.util.zip
    private static int crc(final byte[] data, final int offset, final int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
                }
                crcTable[n] = c;
            }
        }
        int c = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; ++i) {
            c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    public static void useFont(final Graphics graphics, final Font font) {
        graphics.setFont(font);
    }

    // in the Graphics' current font and colour; anchor 0 is top left
    public static void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        graphics.drawString(text, x, y, anchor);
    }
}
