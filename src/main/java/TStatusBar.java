import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *  The strip that the page leaves free at the top or the bottom: how far into the book the shown page starts.
 */
public class TStatusBar {

    static private Font SmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static public int StatusBarHeight = SmallFont.getHeight();

    /**
     * draws the strip for the page that starts at Offset.
     */
    static public void Draw(Graphics g, int Offset) {
        // 1 puts the strip at the top; any other value puts it at the bottom.
        int y = Displayable1.g_StatusBar == 1 ? 0 : Displayable1.ScreenHeight - StatusBarHeight;
        // The clip stays set to the strip on g after the call.
        g.setClip(0, y, Displayable1.ScreenWidth, StatusBarHeight);
        g.setGrayScale(Common.WhiteColor());
        g.fillRect(0, y, Displayable1.ScreenWidth, StatusBarHeight);
        g.setGrayScale(Common.BlackColor());
        g.setFont(SmallFont);
        // An empty book shows 100%. With 2000 bytes, offset 500 shows 25%. Offset * 100 fits an
        // int only up to offset 21474836.
        int Percent = Displayable1.TextFile.Length > 0 ? (Offset * 100) / Displayable1.TextFile.Length : 100;
        g.drawString(Percent + "%", Displayable1.ScreenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    }
}
