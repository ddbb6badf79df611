import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *  The font the book is drawn in: the device's built-in font, reading the book's code page.
 */
public class TMyFont {

    public int height;
    public byte CodePage;//the book's code page, 0 none
    public int type = 0;//0: the device's built-in font
    public int backgroundColor;
    private Font SystemFont;

    /**
     * Size is one of Font.SIZE_SMALL, SIZE_MEDIUM, SIZE_LARGE.
     */
    public TMyFont(int Size, byte CodePage1) {
        SystemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Size);
        height = SystemFont.getHeight();
        CodePage = CodePage1;
        // In negative mode the background is black whatever the colour id. Otherwise the id
        // indexes STDCOLORSLIST.
        backgroundColor = Displayable1.g_Negative ? 0 : hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId];
    }

    public int CharWidth(byte Char) {
        // Widths go through the code page, so a byte is measured as the character that is drawn.
        return SystemFont.stringWidth(Text(new byte[]{Char}, 0, 1, false));
    }

    public int TextWidth(byte[] Data, int Count) {
        return SystemFont.stringWidth(Text(Data, 0, Count, false));
    }

    private String Text(byte[] Data, int Offset, int Length, boolean Reverse) {
        return MIDlet1.CPMan.Encode(0, false, CodePage, Data, Offset, Length, Reverse);
    }

    /**
     * draws the bytes in reading order: Reversed says they are held backwards, R2L draws right to left.
     */
    public void DrawText(Graphics g, int x, int y, byte[] Data, int Offset, int Length, boolean Reversed, boolean R2L) {
        // Reversed != R2L: backward bytes on a left-to-right page are turned round, and forward
        // bytes on a right-to-left page are reversed. When both flags are set, the bytes stay as
        // held.
        DrawText(g, x, y, Text(Data, Offset, Length, Reversed != R2L));
    }

    public void DrawText(Graphics g, int x, int y, String Text) {
        g.setFont(SystemFont);
        // The text's grey follows g_Negative at each draw.
        g.setGrayScale(Common.BlackColor());
        g.drawString(Text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
