import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 *  The Search command, through the canvas's commands and its text box.
 */
public class SearchTest {

    /**
     * searches Text from the first page and returns where the book holds Match.
     */
    static int Search(String Text, String Match) throws Exception {
        Displayable1 c = Host.Start();
        c.ShowPage(0);
        Host.Settle();
        c.commandAction(c.SearchCommand, c);
        c.SearchBox.setString(Text);
        c.commandAction(c.OkCommand, c.SearchBox);
        Host.Settle();
        byte[] Book = new byte[Displayable1.TextFile.Length];
        Displayable1.TextFile.Seek(0);
        Displayable1.TextFile.Read(Book, 0, Book.length);
        return new String(Book, "ISO-8859-1").indexOf(Match);
    }

    @Test
    public void FoundInAnotherCase() throws Exception {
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
        Search("zebra", "");
        Displayable1 c = MIDlet1.Canvas;
        assertTrue(c.NotFound);
        assertEquals(-1, c.Loader.SearchPos);
        Host.Press(Canvas.DOWN);
        assertFalse(c.NotFound);
        assertEquals(0, c.OffsetStart);
    }
}
