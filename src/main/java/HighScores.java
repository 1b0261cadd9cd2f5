import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The ten best (name, score) entries, highest first, kept as the one record of the RecordStore
 * "scores". count stays 0 when nothing was stored yet.
 */
public final class HighScores {
    public String[] names = new String[10];
    public int[] values = new int[10];
    public int count;

    public HighScores() {
        final byte[] record = GameMidlet.readRecord("scores");
        if (record == null) {
            return;
        }
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            count = in.readByte();
            for (int i = 0; i < count; ++i) {
                names[i] = in.readUTF();
                values[i] = in.readInt();
            }
        }
        catch (Exception ex) {}
    }

    // where the score would stand, 10 when it does not make the table
    public int rank(final int score) {
        int i = 0;
        while (i < count && values[i] >= score) {
            ++i;
        }
        return i;
    }

    // inserts in order; the eleventh falls out
    public void add(final String name, final int score) {
        final int at = rank(score);
        if (at >= names.length) {
            return;
        }
        if (count < names.length) {
            ++count;
        }
        for (int i = count - 1; i > at; --i) {
            names[i] = names[i - 1];
            values[i] = values[i - 1];
        }
        names[at] = name;
        values[at] = score;
    }

    public void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(count);
            for (int i = 0; i < count; ++i) {
                out.writeUTF(names[i]);
                out.writeInt(values[i]);
            }
            GameMidlet.writeRecord("scores", bytes.toByteArray());
        }
        catch (Exception ex) {}
    }
}
