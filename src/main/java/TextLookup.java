import java.util.Hashtable;

/**
 * The game's texts, one "key=value" line each in /texts.txt; "\n" in a value is a line break.
 * GameMidlet creates the one instance, which reads the table.
 */
public final class TextLookup {
    private static Hashtable table = new Hashtable();

    public TextLookup() {
        String text;
        try {
            text = new String(ResourceLoader.readBytes("/texts.txt"), "UTF-8");
        }
        catch (Exception ex) {
            return;
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            final String line = text.substring(start, end);
            final int eq = line.indexOf('=');
            if (eq > 0) {
                table.put(line.substring(0, eq), replace(line.substring(eq + 1).trim(), "\\n", "\n"));
            }
            start = end + 1;
        }
    }

    // CLDC's String has no replace for strings
    private static String replace(String s, final String from, final String to) {
        for (int i; (i = s.indexOf(from)) >= 0;) {
            s = s.substring(0, i) + to + s.substring(i + from.length());
        }
        return s;
    }

    // a missing key shows as itself, so the gap is seen on screen
    public static String lookup(final String key) {
        final String value = (String)table.get(key);
        return (value == null) ? key : value;
    }
}
