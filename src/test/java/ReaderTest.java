/*
 * Drives the shipped book through the canvas's keys and checks that pages meet, end between words
 * and stop at both ends of the book. Tests run in name order, so ReadErrorLeavesTheLoaderPaging,
 * which swaps in and deletes a test book, comes after the tests that read the shipped one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 *  Start, next page and previous page, through MIDlet1 as MicroEmulator starts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTest {

    @Test
    public void AfterStartTheFirstPageIsWordWrapped() throws Exception {
        Displayable1 c = Host.Start();
        Host.Settle();
        assertEquals(0, c.OffsetStart);
        // More than 100 bytes fit on the first page, and the book is longer than one page.
        assertTrue(c.OffsetEnd > 100 && c.OffsetEnd < Displayable1.TextFile.Length);
        //the page ends between words
        byte[] b = new byte[1];
        Displayable1.TextFile.Seek(c.OffsetEnd - 1);
        Displayable1.TextFile.ReadSingleByte(b, 0);
        assertTrue(b[0] == ' ' || b[0] == '\n' || b[0] == '.' || b[0] == ',');
    }

    @Test
    public void NextPagesMeetUpToTheEofPage() throws Exception {
        Displayable1 c = Host.Start();
        c.ShowPage(0);
        Host.Settle();
        int Pages = 0;
        while (c.OffsetStart < Displayable1.TextFile.Length) {
            int End = c.OffsetEnd;
            Host.Press(Pages % 2 == 0 ? Canvas.DOWN : Canvas.FIRE);
            // DOWN and FIRE both turn the page, and each page must start exactly where the one
            // before it ended.
            assertEquals(End, c.OffsetStart);
            Pages++;
        }
        assertTrue(Pages > 4);
        //past the last page the EOF page stays
        Host.Press(Canvas.RIGHT);
        assertEquals(Displayable1.TextFile.Length, c.OffsetStart);
        assertEquals(Displayable1.TextFile.Length, c.OffsetEnd);
    }

    @Test
    public void PreviousPageEndsWhereTheShownOneStarts() throws Exception {
        Displayable1 c = Host.Start();
        c.ShowPage(0);
        Host.Settle();
        int FirstEnd = c.OffsetEnd;
        Host.Press(Canvas.DOWN);
        Host.Press(Canvas.DOWN);
        int Start = c.OffsetStart;
        // With the cache emptied, the previous page is laid out backwards from Start, so its end
        // must meet Start.
        c.Loader.ClearCache();//lay the previous page out backwards
        Host.Press(Canvas.LEFT);
        assertEquals(Start, c.OffsetEnd);
        assertTrue(c.OffsetStart > 0 && c.OffsetStart < Start);
        //at the start of the book: the first page
        Host.Press(Canvas.UP);
        Host.Press(Canvas.UP);
        Host.Press(Canvas.UP);
        assertEquals(0, c.OffsetStart);
        assertEquals(FirstEnd, c.OffsetEnd);
    }

    @Test(timeout = 10000)
    public void ReadErrorLeavesTheLoaderPaging() throws Exception {
        String Text = "";
        for (int i = 0; i < 200; i++) Text += "word ";
        LayoutTest.Layout(Text);
        Displayable1 c = MIDlet1.Canvas;
        c.ShowPage(900);
        Host.Settle();
        //the book is gone when it is read again from its start
        new File("target/test-classes/page.txt").delete();
        c.Loader.ClearCache();
        c.ShowPage(0);
        Host.Settle();
        assertEquals(900, c.OffsetStart);
        LayoutTest.Layout("a b");
        // The loader still lays out a new book: the 3-byte text fits on one page.
        assertEquals(3, c.OffsetEnd);
    }
}
