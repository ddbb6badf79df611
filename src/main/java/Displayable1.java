import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 *  The reading canvas: shows the page images that the loader draws, pages on keys, changes the font and searches.
 */
public class Displayable1 extends Canvas implements CommandListener {

    /**
     * Screen size in pixels, read by the loader and the status bar; sizeChanged keeps it current.
     */
    static public int ScreenWidth;
    static public int ScreenHeight;
    static public TFile TextFile;

    //settings: the MIDlet's application properties, named without g_
    static public int g_YSpacing;
    static public int g_StatusBar;//0 none, 1 top, 2 bottom
    static public int g_Background_ColorId;
    static public int g_Background_ColorId2;
    static public boolean g_TopBorder, g_LeftBorder, g_ScroollBar, g_Negative, g_CutWords, g_RemoveCuts;
    static public boolean g_TrimCRLF, g_Indent, g_TrimSpaces, g_R2L, g_XSpacing;

    public TPageLoader Loader;
    public TMyFont font;
    public int FontSize;//Font.SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE
    public int OffsetStart;//the shown page
    public int OffsetEnd;
    private int Page;//cache slot shown
    private boolean Searching;
    boolean NotFound;
    private String LastSearch = "";
    private MIDlet1 Midlet;

    Command ExitCommand = new Command("Exit", Command.EXIT, 1);
    Command FontCommand = new Command("Font", Command.SCREEN, 2);
    Command SearchCommand = new Command("Search", Command.SCREEN, 3);
    Command OkCommand = new Command("OK", Command.OK, 1);
    Command BackCommand = new Command("Back", Command.BACK, 1);
    TextBox SearchBox = new TextBox("Search", "", 100, TextField.ANY);

    public Displayable1(MIDlet1 Midlet1) {
        Midlet = Midlet1;
        addCommand(ExitCommand);
        addCommand(FontCommand);
        addCommand(SearchCommand);
        setCommandListener(this);
        SearchBox.addCommand(OkCommand);
        SearchBox.addCommand(BackCommand);
        SearchBox.setCommandListener(this);
    }

    protected void paint(Graphics g) {
        if (Loader == null) return;
        if (Searching || NotFound) {
            // The message is drawn into the cached image of slot Page, which commandAction
            // borrowed for the search.
            Graphics b = Loader.Cache_Graphics[Page];
            hxshared.ClearImage(Loader.Cache_Image[Page], b, font.backgroundColor);
            // For example, a top border and a top strip 13 pixels high put the text at y 15.
            int TopIndent = (g_TopBorder ? 1 : 0) + (g_StatusBar == 1 ? TStatusBar.StatusBarHeight + 1 : 0);//where the page's text starts
            font.DrawText(b, 0, TopIndent, NotFound ? "Not found" : "Searching " + TPageLoader.Progress + "%");
            if (Searching) repaint();//renew the progress while the search runs
        }
        g.drawImage(Loader.Cache_Image[Page], 0, 0, Graphics.TOP | Graphics.LEFT);
        if (g_StatusBar != 0) TStatusBar.Draw(g, OffsetStart);
    }

    /**
     * Synchronized like NotifyTaskDone, which the loader thread calls, so that a key and a
     * finished job never change Searching, Page and the offsets at once.
     */
    protected synchronized void keyPressed(int KeyCode) {
        if (Searching) {//a key stops the search: the loader then reports it not found
            Loader.InformAbortCurrentJob();
            return;
        }
        if (NotFound) {//any key returns to the page that was shown
            NotFound = false;
            ShowPage(OffsetStart);
            return;
        }
        int Action = getGameAction(KeyCode);
        // Forward keys load the page that starts where the shown one ends. When LoadPrevPage
        // returns false for a back key, the result is taken at once.
        if (Action == DOWN || Action == RIGHT || Action == FIRE) ShowPage(OffsetEnd);
        else if ((Action == UP || Action == LEFT) && !Loader.LoadPrevPage(OffsetStart)) NotifyTaskDone();
    }

    /**
     * loads the page that starts at Offset, or shows it at once when it is cached.
     */
    void ShowPage(int Offset) {
        // False means no job was started for the loader thread, so the cached slot is taken here.
        if (!Loader.LoadNextPage(Offset)) NotifyTaskDone();
    }

    /**
     * called by the loader thread when it is free: shows a search's result, or takes the page of the current cache slot.
     */
    public synchronized void NotifyTaskDone() {
        // A busy loader calls again when it is free. Before startApp sets Loader, nothing is
        // taken.
        if (Loader == null || !Loader.isIdle()) return;
        if (Searching) {
            Searching = false;
            // A SearchPos below 0 means nothing was found, or a key stopped the search.
            if (Loader.SearchPos >= 0) ShowPage(Loader.SearchPos);
            else {
                NotFound = true;
                repaint();
            }
            return;
        }
        int i = Loader.Cache_Pointer;
        // A slot with a negative start holds no page yet, so the old page stays shown.
        if (Loader.Cache_OffsetStart[i] < 0) return;
        Page = i;
        OffsetStart = Loader.Cache_OffsetStart[i];
        OffsetEnd = Loader.Cache_OffsetEnd[i];
        repaint();
    }

    /**
     * The shown page is laid out again for the new size, from the same start offset.
     */
    protected synchronized void sizeChanged(int Width, int Height) {
        ScreenWidth = Width;
        ScreenHeight = Height;
        if (Loader == null) return;
        Loader.SetNewScreenSize();
        ShowPage(OffsetStart);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ExitCommand) {
            // destroyApp stops the loader thread before the platform is told the MIDlet is done.
            Midlet.destroyApp(true);
            Midlet.notifyDestroyed();
        }
        else if (c == FontCommand) {
            //small, medium, large, then small again
            FontSize = FontSize == Font.SIZE_SMALL ? Font.SIZE_MEDIUM : FontSize == Font.SIZE_MEDIUM ? Font.SIZE_LARGE : Font.SIZE_SMALL;
            Searching = NotFound = false;//the new font ends a search and its message
            // Order matters: the running job is stopped before the loader lets go of the old font
            // and is given the new one.
            Loader.AbortCurrentJob();
            Loader.ReleaseFont();
            // The code page carries over; only the size changes.
            font = new TMyFont(FontSize, font.CodePage);
            Loader.SetNewParameters(font);
            // The same start is laid out in the new size, so only the page's end moves.
            ShowPage(OffsetStart);
        }
        else if (c == SearchCommand) {
            // The box opens holding the last text searched.
            SearchBox.setString(LastSearch);
            Display.getDisplay(Midlet).setCurrent(SearchBox);
        }
        else {//OK or Back in the search box
            // The canvas comes back in every case. Back, or OK with empty text, starts no search.
            Display.getDisplay(Midlet).setCurrent(this);
            String Text = SearchBox.getString();
            if (c == OkCommand && Text.length() > 0) {
                LastSearch = Text;
                // Under the canvas lock, a NotifyTaskDone from a quick search waits until
                // Searching is true, and then shows the result instead of a page.
                synchronized (this) {
                    Page = Loader.BorrowGraphics(OffsetStart);
                    // Starting one byte after the shown page keeps a match at its start from being
                    // found again.
                    Loader.Search(Text, OffsetStart + 1);
                    Searching = true;
                }
                repaint();
            }
        }
    }
}
