/**
 *  Code pages: turns the book's bytes into text.
 *  The font's own 8-bit set is ISO-8859-1; code page 1 is DOS code page 850.
 */
public class TCPMan {

    /**
     *  for each code page above 0: its bytes 128-255 as ISO-8859-1 bytes ('?' where it has none).
     */
    public byte[][] CodePageEx = new byte[1][128];

    /**
     * Each character here is below 256, so the byte cast keeps its ISO-8859-1 value. Only the
     * first 128 characters are used.
     */
    public TCPMan() {
        String CP850 = "\u00C7\u00FC\u00E9\u00E2\u00E4\u00E0\u00E5\u00E7\u00EA\u00EB\u00E8\u00EF\u00EE\u00EC\u00C4\u00C5"
                + "\u00C9\u00E6\u00C6\u00F4\u00F6\u00F2\u00FB\u00F9\u00FF\u00D6\u00DC\u00F8\u00A3\u00D8\u00D7?"
                + "\u00E1\u00ED\u00F3\u00FA\u00F1\u00D1\u00AA\u00BA\u00BF\u00AE\u00AC\u00BD\u00BC\u00A1\u00AB\u00BB"
                + "?????\u00C1\u00C2\u00C0\u00A9????\u00A2\u00A5?"
                + "??????\u00E3\u00C3???????\u00A4"
                + "\u00F0\u00D0\u00CA\u00CB\u00C8?\u00CD\u00CE\u00CF????\u00A6\u00CC?"
                + "\u00D3\u00DF\u00D4\u00D2\u00F5\u00D5\u00B5\u00FE\u00DE\u00DA\u00DB\u00D9\u00FD\u00DD\u00AF\u00B4"
                + "\u00AD\u00B1?\u00BE\u00B6\u00A7\u00F7\u00B8\u00B0\u00A8\u00B7\u00B9\u00B3\u00B2?\u00A0";
        for (int i = 0; i < 128; i++) {
            CodePageEx[0][i] = (byte) CP850.charAt(i);
        }
    }

    /**
     * upper-cases each character, keeping the length.
     */
    public String UnicodeUpperCase(String Text) {
        // Character.toUpperCase works one char at a time and so keeps the length, unlike
        // String.toUpperCase, which can turn one letter into two.
        char[] Chars = Text.toCharArray();
        for (int i = 0; i < Chars.length; i++) {
            Chars[i] = Character.toUpperCase(Chars[i]);
        }
        return new String(Chars);
    }

    /**
     * turns Length bytes of Data in the given code page into a String, one character a byte.
     * Mode 1 upper-cases, mode 0 keeps case; Reverse undoes bytes that were read backwards.
     * The second flag is not used by any caller.
     */
    public String Encode(int Mode, boolean Unused, byte CodePage, byte[] Data, int Offset, int Length, boolean Reverse) {
        char[] Chars = new char[Length];
        for (int i = 0; i < Length; i++) {
            // Reverse reads from the range's end: with Length 3, i 0 takes Data[Offset + 2]. The &
            // 255 keeps bytes 128-255 from turning negative.
            int c = Data[Offset + (Reverse ? Length - 1 - i : i)] & 255;
            // Code page 0 keeps bytes as ISO-8859-1. Code page n maps through row n-1, and only
            // row 0 exists here.
            if (c >= 128 && CodePage > 0) c = CodePageEx[CodePage - 1][c - 128] & 255;
            Chars[i] = Mode == 1 ? Character.toUpperCase((char) c) : (char) c;
        }
        return new String(Chars);
    }
}
