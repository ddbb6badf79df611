/**
 *  The program's strings and the grey levels of text and background.
 */
public class Common {

    /**
     *  string table; entry 98 holds the ISO-8859-1 vowels after which words may be cut.
     */
    static public String[] resstr = new String[99];

    static {
        resstr[98] = "aeiouyAEIOUY\u00E0\u00E1\u00E2\u00E3\u00E4\u00E5\u00E6\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF"
                + "\u00F2\u00F3\u00F4\u00F5\u00F6\u00F8\u00F9\u00FA\u00FB\u00FC\u00FD\u00FF\u00C0\u00C1\u00C2\u00C3\u00C4"
                + "\u00C5\u00C6\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D2\u00D3\u00D4\u00D5\u00D6\u00D8\u00D9"
                + "\u00DA\u00DB\u00DC\u00DD";
    }

    /**
     * grey level of the text: light on black when g_Negative is set.
     */
    static public int BlackColor() {
        return Displayable1.g_Negative ? 255 : 0;
    }

    /**
     * Background grey of the status bar, the reverse of BlackColor: 0 when g_Negative is set, 255
     * otherwise.
     */
    static public int WhiteColor() {
        return Displayable1.g_Negative ? 0 : 255;
    }
}
