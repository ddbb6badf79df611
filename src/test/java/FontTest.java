/*
 * Checks that a new font or screen size keeps the page start and refits the page end, comparing
 * offsets once Host.Settle lets the canvas take the new page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 *  The Font command and a change of the screen size lay the shown page out again from its start.
 */
public class FontTest {

    @Test
    public void FontCommandStepsThroughTheSizes() throws Exception {
        Displayable1 c = Host.Start();
        // Leaves the first page, so that a kept start is not simply offset 0.
        Host.Press(Canvas.DOWN);
        int Start = c.OffsetStart;
        int End = c.OffsetEnd;
        c.commandAction(c.FontCommand, c);//large
        Host.Settle();
        assertEquals(Start, c.OffsetStart);
        assertTrue(c.OffsetEnd < End);
        c.commandAction(c.FontCommand, c);//small
        Host.Settle();
        assertTrue(c.OffsetEnd > End);
        c.commandAction(c.FontCommand, c);//medium again
        Host.Settle();
        // Back at the shipped medium size, the layout must give the same end as before.
        assertEquals(End, c.OffsetEnd);
    }

    @Test
    public void NarrowerScreenPutsFewerBytesOnThePage() throws Exception {
        Displayable1 c = Host.Start();
        int Start = c.OffsetStart;
        int End = c.OffsetEnd;
        c.sizeChanged(120, Displayable1.ScreenHeight);
        Host.Settle();
        // The cached page image is rebuilt at the new width.
        assertEquals(120, c.Loader.Cache_Image[c.Loader.Cache_Pointer].getWidth());
        assertEquals(Start, c.OffsetStart);
        assertTrue(c.OffsetEnd < End);
    }
}
