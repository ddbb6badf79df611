/*
 * Builds the reader once at start. Each application property is read into the canvas's static
 * settings. Then the book, the canvas, its font and the page loader are made in an order the later
 * steps depend on, and the first page is asked for before the canvas is shown. Any failure on the
 * way reaches the platform as a MIDletStateChangeException, and Exit reaches destroyApp, which
 * stops the loader.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 *  The program's start: reads the settings, opens the book and shows its first page.
 */
public class MIDlet1 extends MIDlet {

    static public TCPMan CPMan;
    static public Displayable1 Canvas;

    protected void startApp() throws MIDletStateChangeException {
        // A second call, after pauseApp, keeps the open book and the shown page.
        if (Canvas != null) return;//resumed after a pause
        try {
            CPMan = new TCPMan();
            Displayable1.g_YSpacing = Setting("YSpacing");
            Displayable1.g_StatusBar = Setting("StatusBar");
            Displayable1.g_Background_ColorId = Setting("Background_ColorId");
            Displayable1.g_Background_ColorId2 = Setting("Background_ColorId2");
            Displayable1.g_TopBorder = Setting("TopBorder") == 1;
            Displayable1.g_LeftBorder = Setting("LeftBorder") == 1;
            Displayable1.g_ScroollBar = Setting("ScroollBar") == 1;
            Displayable1.g_Negative = Setting("Negative") == 1;
            Displayable1.g_CutWords = Setting("CutWords") == 1;
            Displayable1.g_RemoveCuts = Setting("RemoveCuts") == 1;
            Displayable1.g_TrimCRLF = Setting("TrimCRLF") == 1;
            Displayable1.g_Indent = Setting("Indent") == 1;
            Displayable1.g_TrimSpaces = Setting("TrimSpaces") == 1;
            Displayable1.g_R2L = Setting("R2L") == 1;
            Displayable1.g_XSpacing = Setting("XSpacing") == 1;
            Displayable1.TextFile = new TFile("/res/book.txt");

            Canvas = new Displayable1(this);
            // A missing FontSize gives 0, which in MIDP is Font.SIZE_MEDIUM.
            Canvas.FontSize = Setting("FontSize");
            Displayable1.ScreenWidth = Canvas.getWidth();
            Displayable1.ScreenHeight = Canvas.getHeight();
            // The settings must already be set here, since the font takes its background colour
            // from g_Negative and g_Background_ColorId.
            Canvas.font = new TMyFont(Canvas.FontSize, (byte) Setting("CodePage"));
            // Needs the screen size stored just above.
            Canvas.Loader = new TPageLoader(Displayable1.ScreenWidth, Displayable1.ScreenHeight);
            Canvas.Loader.SetNewParameters(Canvas.font);
            Canvas.Loader.LoadNextPage(0);
            Display.getDisplay(this).setCurrent(Canvas);
        }
        catch (Exception e) {
            throw new MIDletStateChangeException(e.toString());
        }
    }

    /**
     * a whole number from the application properties; 0 when it is missing (1 sets a flag).
     */
    private int Setting(String Name) {
        String Value = getAppProperty(Name);
        // A value that is not a whole number makes parseInt throw, and startApp turns that into a
        // MIDletStateChangeException.
        return Value == null ? 0 : Integer.parseInt(Value.trim());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean Unconditional) {
        if (Canvas != null && Canvas.Loader != null) Canvas.Loader.Shutdown();//start may have failed
    }
}
