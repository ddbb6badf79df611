import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 *  The Search command, through the canvas's commands and its text box.
 */
public class SearchTest {

    /**
     * starts a search for Text from the first page.
     */
    static void Search(String Text) throws Exception {
        Displayable1 c = Host.Start();
        c.ShowPage(0);
        Host.Settle();
        // The search box is driven through commandAction, as the platform would drive it.
        c.commandAction(c.SearchCommand, c);
        c.SearchBox.setString(Text);
        // OK with the box as the source starts the search one byte after the shown page.
        c.commandAction(c.OkCommand, c.SearchBox);
    }

    /**
     * searches Text from the first page and returns where the book holds Match.
     */
    static int Search(String Text, String Match) throws Exception {
        Search(Text);
        Host.Settle();
        byte[] Book = new byte[Displayable1.TextFile.Length];
        Displayable1.TextFile.Seek(0);
        // Each ISO-8859-1 byte is one char, so the String index is the byte offset.
        Displayable1.TextFile.Read(Book, 0, Book.length);
        return new String(Book, "ISO-8859-1").indexOf(Match);
    }

    @Test
    public void FoundInAnotherCase() throws Exception {
        // Search ignores case: "ada VOSS" finds "Ada Voss", and the page shown then starts at the
        // match.
        assertEquals(Search("ada VOSS", "Ada Voss"), MIDlet1.Canvas.OffsetStart);
    }

    @Test
    public void FoundAcrossABlockBorder() throws Exception {
        int Match = Search("wound the clock", "wound the clock");
        //the search reads 4096-byte blocks from one byte after the page start
        assertTrue(Match < 4097 && Match + 15 > 4097);
        assertEquals(Match, MIDlet1.Canvas.OffsetStart);
    }

    @Test
    public void NotFoundThenAnyKeyReturnsToThePage() throws Exception {
        // With the strip at the top, the message must be drawn below it. The setting stays for
        // later tests.
        Displayable1.g_StatusBar = 1;
        // The empty Match is ignored; only the search's result is checked.
        Search("zebra", "");
        Displayable1 c = MIDlet1.Canvas;
        assertTrue(c.NotFound);
        assertEquals(-1, c.Loader.SearchPos);
        //the message stands below the status bar at the top, lower than the strip covers it
        Image Screen = Image.createImage(Displayable1.ScreenWidth, Displayable1.ScreenHeight);
        c.paint(Screen.getGraphics());
        int[] Pixels = new int[Displayable1.ScreenWidth * (TStatusBar.StatusBarHeight + 1)];
        Screen.getRGB(Pixels, 0, Displayable1.ScreenWidth, 0, c.font.height, Displayable1.ScreenWidth, TStatusBar.StatusBarHeight + 1);
        int Dark = 0;
        // Any pixel unlike the background counts as text of the message.
        for (int i = 0; i < Pixels.length; i++) if ((Pixels[i] & 0xFFFFFF) != c.font.backgroundColor) Dark++;
        assertTrue(Dark > 10);
        // Any key clears the message and brings back the first page.
        Host.Press(Canvas.DOWN);
        assertFalse(c.NotFound);
        assertEquals(0, c.OffsetStart);
    }

    @Test
    public void AKeyStopsARunningSearch() throws Exception {
        Displayable1 c = Host.Start();
        TFile Book = Displayable1.TextFile;
        //a book too large to be read in a moment: 48 MB of five-letter words
        byte[] Block = new byte[1 << 20];
        for (int i = 0; i < Block.length; i++) Block[i] = (byte) (i % 6 == 5 ? ' ' : 'a');
        OutputStream Out = new FileOutputStream("target/test-classes/large.txt");
        for (int i = 0; i < 48; i++) Out.write(Block);
        Out.close();
        Displayable1.TextFile = new TFile("/large.txt");
        // The loader is told of the new book before the search starts.
        c.Loader.SetNewParameters(null);
        Search("zebra");
        // The key comes while the search is still running, and stops it.
        Host.Press(Canvas.DOWN);
        assertTrue(c.NotFound);
        // Stopped early: less than a tenth of the book was read.
        assertTrue(Displayable1.TextFile.FilePos() < Displayable1.TextFile.Length / 10);
        Host.Press(Canvas.DOWN);
        assertFalse(c.NotFound);
        assertEquals(0, c.OffsetStart);
        // The shipped book is put back for the tests that come after.
        Displayable1.TextFile = Book;
        c.Loader.SetNewParameters(null);
    }
}
