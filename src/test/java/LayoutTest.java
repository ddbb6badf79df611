import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;

/**
 *  Settings and the layout rules, on the shipped settings (reader.jad).
 */
public class LayoutTest {

    /**
     * lays Text out from its start and returns the page's pixels.
     */
    static int[] Layout(String Text) throws Exception {
        Displayable1 c = Host.Start();
        OutputStream Out = new FileOutputStream("target/test-classes/page.txt");
        Out.write(Text.getBytes("ISO-8859-1"));
        Out.close();
        Displayable1.TextFile = new TFile("/page.txt");
        c.Loader.SetNewParameters(null);
        c.ShowPage(0);
        Host.Settle();
        int[] Pixels = new int[Displayable1.ScreenWidth * Displayable1.ScreenHeight];
        c.Loader.Cache_Image[c.Loader.Cache_Pointer].getRGB(Pixels, 0, Displayable1.ScreenWidth, 0, 0, Displayable1.ScreenWidth, Displayable1.ScreenHeight);
        return Pixels;
    }

    @Test
    public void JadSettingReachesThePage() throws Exception {
        int[] Pixels = Layout("x");
        //Background_ColorId2: 1 stripes the second line
        int y = MIDlet1.Canvas.font.height + Displayable1.g_YSpacing + 3;
        assertEquals(hxshared.STDCOLORSLIST[1], Pixels[y * Displayable1.ScreenWidth + 50] & 0xFFFFFF);
        assertEquals(hxshared.STDCOLORSLIST[0], Pixels[3 * Displayable1.ScreenWidth + 50] & 0xFFFFFF);
    }

    @Test
    public void RemoveCutsJoinsAHyphenatedWord() throws Exception {
        assertArrayEquals(Layout("a lighthouse on a rock"), Layout("a light-\r\nhouse on a rock"));
    }

    @Test
    public void IndentStartsALineAfterASentenceEnd() throws Exception {
        String Text = "";
        for (int i = 0; i < 40; i++) Text += "Go. ";
        Layout(Text);
        assertEquals(TPageLoader.LineCount * 4, MIDlet1.Canvas.OffsetEnd);
        //not after a number
        Layout(Text.replace('o', '2'));
        assertTrue(MIDlet1.Canvas.OffsetEnd > TPageLoader.LineCount * 8);
    }

    @Test
    public void TrimSpacesFoldsRunsOfSpaces() throws Exception {
        assertArrayEquals(Layout("a b"), Layout("a    b"));
    }

    @Test
    public void ImageThatDoesNotFitStartsTheNextPage() throws Exception {
        Layout("x");
        String Text = "";
        for (int i = 0; i < TPageLoader.LineCount - 2; i++) Text += "x\r\n\r\n";
        Text += "\u0001pic.png\u0002\r\n\r\nafter";
        Layout(Text);
        assertEquals(Text.indexOf('\u0001'), MIDlet1.Canvas.OffsetEnd);
        MIDlet1.Canvas.ShowPage(MIDlet1.Canvas.OffsetEnd);
        Host.Settle();
        assertEquals(Text.length(), MIDlet1.Canvas.OffsetEnd);
    }

    @Test
    public void CodePage850TableUpperCasesAndReverses() {
        TCPMan CPMan = new TCPMan();
        byte[] Data = {(byte) 0x82, 'a', (byte) 0x87, (byte) 0xB0};
        assertEquals("\u00C7A\u00C9", CPMan.Encode(1, false, (byte) 1, Data, 0, 3, true));
        assertEquals("\u00E9a\u00E7?", CPMan.Encode(0, false, (byte) 1, Data, 0, 4, false));
        assertEquals("\u0082", CPMan.Encode(0, false, (byte) 0, Data, 0, 1, false));
        assertEquals("\u00C9T\u00C9", CPMan.UnicodeUpperCase("\u00E9t\u00E9"));
    }
}
