/*
 * Splits a character stream into lines at each line feed, closing the reader at the end and
 * optionally dropping lines that start with '#'.
 */
import java.io.InputStreamReader;
import java.util.Vector;

public final class LineReader {

    static {
        new LineReader();
    }

    private LineReader() {
    }

    public static String[] readLines(InputStreamReader reader, boolean skipComments) {
        try {
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();

            int ch;
            while ((ch = reader.read()) != -1) {
                // Carriage returns are dropped, so CRLF and LF endings give the same lines.
                if (ch != 13) {
                    if (ch == 10) {
                        if (skipComments && line.length() > 0 && line.charAt(0) == '#') {
                            line.setLength(0);
                        } else {
                            addLine(line, lines);
                        }
                    } else {
                        line.append((char) ch);
                    }
                }
            }

            // The text after the last line feed is always added. Empty input therefore yields one
            // empty string, and input ending in a line feed yields a trailing empty string.
            addLine(line, lines);
            reader.close();
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void addLine(StringBuffer line, Vector lines) {
        lines.addElement(line.toString());
        line.setLength(0);
    }
}
