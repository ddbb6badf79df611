/*
 * Renders pages of a text file into a small ring of cached off-screen images on a low-priority
 * worker thread, and runs full-text searches on that same thread. The UI thread calls
 * LoadNextPage, LoadPrevPage, Search, BorrowGraphics or SetNewScreenSize; each first calls
 * AbortCurrentJob, which waits until Task is back to TASK_BUSY, then sets the task fields and
 * wakes the worker through AssignTask. run reads the file byte by byte forwards or backwards, word
 * wraps, hyphenates and justifies lines into a 100-byte buffer, draws them and any embedded
 * images, then records the byte range the page covers. Cache_OffsetStart, Cache_OffsetEnd,
 * Cache_Pointer, Task and MustAbort are shared between the two threads without locking.
 * SetNewParameters must be called with a font before any page is loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Reads the text file, word wraps its lines and draws them into cached page images on its own thread.
 *  Also runs full text searches on the same thread.
 *  Creates own thread (LoaderThread)
 *  Creates image for drawing lines into. (1 per cached page)
 *  Creates Vowels array (boolean[256])
 */
public class TPageLoader implements Runnable {

    /**
     * Cached passes this on the side it should not match: a real offset is never negative and an
     * empty slot holds -1.
     */
    static final int NOOFFSET = -2;//an offset that no cache slot holds (an empty one holds -1)
    /**
     * Bytes read from the file per search step. The constructor sets it to 4096 when totalMemory
     * is above 300000 bytes and to 512 otherwise.
     */
    static private int SEARCHBUFFERSIZE;
    /**
     * The constructor may lower this when memory runs short. The arrays below keep four entries,
     * but only the first PAGECACHECOUNT are used.
     */
    public int PAGECACHECOUNT = 4;//page content cache number of pages..

    /**
     * Start and end are both -1 when the slot holds no valid page. Together with Cache_OffsetEnd
     * this gives a half-open byte range [start, end).
     */
    public int[] Cache_OffsetStart = new int[PAGECACHECOUNT];//first byte stored in cache.
    public int[] Cache_OffsetEnd = new int[PAGECACHECOUNT];//first byte NOT in cache.

    /**
     * Each cached page has its own image and the Graphics object used to draw into it.
     */
    public Image[] Cache_Image = new Image[PAGECACHECOUNT];
    public Graphics[] Cache_Graphics = new Graphics[PAGECACHECOUNT];
    /**
     * Index of the slot that the current or last render used. Forward loads advance it around the
     * ring and backward loads step it back, so neighbouring pages sit in neighbouring slots.
     */
    public int Cache_Pointer = 0;

    /**
     *  reference to current font.
     */
    public TMyFont font;

    /**
     * Search progress in percent. The search loop only ever sets it between 0 and 70.
     */
    static public int Progress;
    /**
     * Input to a search is the byte offset to start from. After the search it holds the offset of
     * the match, or -1 when nothing was found, the search was aborted or the job threw.
     */
    public int SearchPos;
    public String SearchString;

    /**
     * Task is TASK_BUSY whenever the worker is idle. AbortCurrentJob polls for this value.
     */
    static final public int TASK_BUSY = 0;
    static final public int TASK_LOADNEXT = 1;
    static final public int TASK_LOADBACK = 2;
    static final public int TASK_FULLSEARCH = 4;

    /**
     * Whole text lines that fit on a page. SetLineCount sets it and LineHeight together.
     */
    public static int LineCount;
    private static int LineHeight;
    /**
     * Set by the UI thread and checked by the render and search loops, so a job ends early and
     * leaves its slot empty.
     */
    private boolean MustAbort;
    private boolean MustExit;
    private int Task;//which task is handling..
    /**
     * For a forward load, the first byte of the page. For a backward load, the byte just after the
     * page's last byte.
     */
    public int CurTaskOffset;
    /**
     * Indexed by unsigned byte value. A byte marked true is a point where CutWords may split a
     * word after it.
     */
    private boolean[] Vowels = new boolean[256];//array of vowels in localised language..
    private int HyphenWidth;

    private Thread LoaderThread;
    private Image sbImage;
    /**
     * Index in the line buffer of the best break point found so far. It is a field so DoSpacing
     * can shift it when it inserts spaces before it.
     */
    private int LastValidBreak;
    private TEvent TaskAssignedEvent;//event assigned by main thread to pass task to loader thread..

    public TPageLoader(int ScreenWidth, int ScreenHeight) throws Exception {
        // Memory is collected before totalMemory and freeMemory are sampled, so the buffer and
        // cache sizes reflect what is actually free.
        hxshared.gc();

        long AvailableRAM = Runtime.getRuntime().totalMemory();
        if (AvailableRAM > 300000L) {
            SEARCHBUFFERSIZE = 4096;
        } else {
            SEARCHBUFFERSIZE = 512;
        }

        TaskAssignedEvent = new TEvent();
        MustAbort = false;
        MustExit = false;
        Task = TASK_BUSY;

        SearchPos = 0;
        SearchString = null;

        // The first image is always kept. After each later one, the check is repeated after a
        // System.gc(). If memory is still short, the count stops at the image just made. Example:
        // on a 240x320 screen the threshold is 409600 + 240*320*4*3 = 1331200 free bytes.
        for (int i = 0; i < PAGECACHECOUNT; i++) {
            Cache_Image[i] = Image.createImage(hxshared.ClampTo8(ScreenWidth), ScreenHeight);
            Cache_Graphics[i] = Cache_Image[i].getGraphics();
            //limit the page cache so that 400 Kbytes plus three more pages of rgb data stay free
            if (i >= 1 && Runtime.getRuntime().freeMemory() < 409600 + ((ScreenWidth * ScreenHeight * 4) * 3)) {
                System.gc();
                if (Runtime.getRuntime().freeMemory() < 409600 + ((ScreenWidth * ScreenHeight * 4) * 3)) {
                    PAGECACHECOUNT = i + 1;
                    break;
                }
            }
        }
        sbImage = hxshared.LoadResImage("resource:res/sb.png");
        // Marks every slot empty. Offsets of -1 cannot match a requested page.
        ClearCache();
        // The thread runs until Shutdown sets MustExit. Priority is lowered only after start.
        LoaderThread = new Thread(this);
        LoaderThread.start();//it is only started once.. stopped by Shutdown().
        LoaderThread.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Main task dispatcher.
     *
     * @param NewTask one of the TASK_ constants.
     */
    private void AssignTask(int NewTask) {
        // Task is written before the event fires, so the woken worker's switch sees the new task.
        Task = NewTask;
        TaskAssignedEvent.FireEvent();
    }

    /**
     * Sets all cache variables to clear state
     */
    public void ClearCache() {
        for (int i = 0; i < PAGECACHECOUNT; i++) {
            Cache_OffsetStart[i] = -1;
            Cache_OffsetEnd[i] = -1;
        }
    }

    /**
     * Number of lines of on canvas... update variables when font changes or canvas size changes
     */
    final private void SetLineCount() {
        // A page of n lines needs n*LineHeight - YSpacing pixels, so one YSpacing is added back
        // before dividing. Example: height 320, YSpacing 2, status bar 10, font height 14 gives t
        // = 320+1+2-11 = 312 and LineCount = 312/16 = 19.
        int t = Displayable1.ScreenHeight + 1 + Displayable1.g_YSpacing;
        if (Displayable1.g_StatusBar != 0) t -= (TStatusBar.StatusBarHeight + 1);
        if (Displayable1.g_TopBorder) t--;
        LineHeight = font.height + Displayable1.g_YSpacing;
        LineCount = t / LineHeight;
    }

    /**
     * on a font change.. forces a new page all values must be cleared here!!
     */
    public void SetNewParameters(TMyFont font1) {
        // A null argument keeps the current font, so font must already be set on the first call.
        if (font1 != null) font = font1;
        HyphenWidth = font.CharWidth((byte) '-');
        int i;
        for (i = 0; i < 256; i++) {
            Vowels[i] = false;
        }
        int c;
        byte[] codetable = null;
        // Code pages are numbered from 1 into CodePageEx, and 0 means no extra table.
        if (font.CodePage > 0) {
            codetable = MIDlet1.CPMan.CodePageEx[font.CodePage - 1];
        }
        int count = Common.resstr[98].length();
        // Characters below 128 mark their own byte. For a character of 128 or more, the 128 upper
        // entries of the code table are searched for a byte whose unsigned value equals the
        // character, and byte j+128 is marked.
        for (i = 0; i < count; i++) {
            c = Common.resstr[98].charAt(i);
            if (c >= 128 && codetable != null) {
                for (int j = 0; j < 128; j++) {
                    if ((codetable[j] & 255) == c) {
                        Vowels[j + 128] = true;
                        break;
                    }
                }
            } else Vowels[c] = true;
        }

        SetLineCount();

        // Pages drawn with the old font and line metrics would have different byte ranges, so they
        // must be dropped.
        ClearCache();//invalidate the cached pages..
    }

    /**
     * release font after use
     */
    public void ReleaseFont() {
        // Any later render needs SetNewParameters with a non-null font first.
        font = null;
        hxshared.gc();
    }


    /**
     * loads next available page.
     */

    public boolean LoadNextPage(int NewOffset) {

        //the same page is already being loaded: let it finish instead of cancelling it.
        if (Task == TASK_LOADNEXT && CurTaskOffset == NewOffset && !MustAbort) return true;//wait for completion.

        // From here on the worker is idle, so Cache_Pointer and the slot arrays can be changed
        // without racing run.
        AbortCurrentJob();//otherwise stop the current job.

        // Returns false with Cache_Pointer already moved to the cached page, so the caller can
        // show it at once.
        if (Cached(NewOffset, NOOFFSET)) return false;

        // A new page goes into the next slot around the ring. That slot's old page is overwritten.
        Cache_Pointer++;
        if (Cache_Pointer == PAGECACHECOUNT) {
            Cache_Pointer = 0;
        }
        CurTaskOffset = NewOffset;
        MustAbort = false;
        AssignTask(TASK_LOADNEXT);

        return true;

    }

    /**
     * loads previous page.
     */
    public boolean LoadPrevPage(int Offset) {
        // Backward pages are matched by their end offset, because the page's start is only known
        // after it is laid out.
        if (Task == TASK_LOADBACK && CurTaskOffset == Offset && !MustAbort) return true;//wait for completion.

        AbortCurrentJob();

        // The check skips empty slots and zero-length pages, so an EOF marker page is never
        // matched by its end.
        if (Cached(NOOFFSET, Offset)) return false;

        // Steps back around the ring, mirroring LoadNextPage, so the previous page lands in the
        // slot before the current one.
        Cache_Pointer--;
        if (Cache_Pointer < 0) Cache_Pointer = PAGECACHECOUNT - 1;

        CurTaskOffset = Offset;
        MustAbort = false;
        AssignTask(TASK_LOADBACK);
        return true;
    }

    /**
     * starts a full file search.
     **/
    public void Search(String SearchString1, int OffsetStart) {
        AbortCurrentJob();
        // Progress and SearchPos are reset on the UI thread before the worker starts, so a poller
        // never reads values left from an earlier search.
        Progress = 0;
        SearchPos = OffsetStart;
        SearchString = SearchString1;
        MustAbort = false;
        AssignTask(TASK_FULLSEARCH);
    }

    /**
     * abort all work in the thread and wait until the thread is idle
     */
    public void AbortCurrentJob() {
        // Set first so that render and search loops stop at their next check, even if the read
        // abort below throws.
        MustAbort = true;
        try {
            if (Displayable1.TextFile != null) Displayable1.TextFile.AbortReadOperation();
            // This loop ends only because every job path in run finishes with
            // AssignTask(TASK_BUSY), including the catch block.
            while (Task != TASK_BUSY) {
                Thread.sleep(50);//wait for thread to switch to TASK_BUSY..
            }
        } catch (Exception E) {
            //ignore error..
        }
        //the thread may be holding the lock of the TFile Object
        //if a synchronised wait occurs here then a deadlock will occur.
    }

    /**
     * informs current thread that abort must occur a.s.a.p.
     */
    public void InformAbortCurrentJob() {
        // Does not wait for the worker and, unlike AbortCurrentJob, assumes TextFile is not null.
        MustAbort = true;
        Displayable1.TextFile.AbortReadOperation();
    }

    private int GetProgress(int Offset) {
        synchronized (Displayable1.TextFile) {
            if (Displayable1.TextFile.Length > 0) {
                // Example: offset 5000 in a 20000-byte file gives 25. An empty file reports 100.
                return (Offset * 100) / Displayable1.TextFile.Length;
            }
        }
        return 100;
    }


    /**
     * justifies a line by inserting extra spaces after existing ones; returns the number of spaces inserted.
     */
    private int DoSpacing(byte[] Buffer, int LastValidBreak, int Length, int TextWidth, int SpaceWidth) {
        // The parameter LastValidBreak is the line's end and shadows the field. The field is
        // reached only as this.LastValidBreak.
        int TempLen = font.TextWidth(Buffer, LastValidBreak);
        int ReturnValue = 0;
        int Space;
        // Trailing spaces are left out of the width, so justification spreads the space only
        // between words.
        while (LastValidBreak > 0) {
            if (Buffer[LastValidBreak - 1] == ' ') {
                LastValidBreak--;//delete space from tail of string..
                TempLen -= SpaceWidth;
            } else break;
        }
        int SpaceSearch = 0;
        // Leading spaces, such as an indent, are skipped once. Every wrap-around restarts after
        // them, so indents are never widened.
        while (SpaceSearch < LastValidBreak) {
            if (Buffer[SpaceSearch] == ' ') SpaceSearch++;
            else break;
        }
        int SpaceErrorCount = 0;
        Space = SpaceSearch;
        // Each pass adds one space at the next word gap while one more space still fits. Example:
        // "a b c" with room for three spaces becomes "a  b  c" and then "a   b  c", because the
        // scan runs off the end and restarts at the first gap.
        while (TempLen + SpaceWidth <= TextWidth && Length < 95) {
            while (Space < LastValidBreak) {
                if (Buffer[Space] == ' ') break;
                Space++;
            }
            if (Space != LastValidBreak) {
                // The move includes Buffer[Length], the byte read but not yet counted, so the byte
                // carried to the next line moves too. The Length < 95 bound keeps the copy inside
                // the 100-byte buffer.
                int MoveCount = (Length - Space) + 1;
                if (MoveCount > 0)
                    System.arraycopy(Buffer, Space, Buffer, Space + 1, MoveCount);
                LastValidBreak++;
                Length++;
                ReturnValue++;
                // Keeps the field pointing at the same byte after the shift. run later uses it to
                // split the carried text.
                if (Space <= this.LastValidBreak)
                    this.LastValidBreak++;
                // Skips the whole run of spaces just widened, so the next insertion goes to the
                // following gap.
                while (Space < LastValidBreak) {
                    if (Buffer[Space] == ' ') Space++;
                    else break;
                }
                if (Space >= LastValidBreak) Space = SpaceSearch;
                TempLen += SpaceWidth;
            } else {
                // Counts scans that reached the line end without a space. Lines with no inner
                // gaps, and repeated passes, stop after three.
                SpaceErrorCount++;
                Space = SpaceSearch;
                if (SpaceErrorCount == 3) break;
            }
        }
        return ReturnValue;
    }

    /**
     * Paints stripes that alternate between the two background colours, one per text line. Each
     * stripe is one pixel taller than the line step, so there is no seam. A top border adds one
     * pixel after the first stripe to match the text's TopIndent.
     */
    private void ClearLines(Graphics Graphics) {
        Graphics.setClip(0, 0, Displayable1.ScreenWidth, Displayable1.ScreenHeight);
        int j = 0;
        int y = 0;
        // Only a status bar of type 1 sits above the text. Other types leave the top free.
        if (Displayable1.g_StatusBar == 1) y += TStatusBar.StatusBarHeight;
        while (y < Displayable1.ScreenHeight) {
            if ((j & 1) == 0)
                Graphics.setColor(hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId]);
            else Graphics.setColor(hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId2]);
            Graphics.fillRect(0, y, Displayable1.ScreenWidth, LineHeight + 1);
            y += LineHeight;
            if (j == 0 && Displayable1.g_TopBorder) y++;
            j++;
        }
    }

    /**
     * main loop of the loader thread: waits for a task, then renders a page or runs a search.
     */
    public void run() {
        // Holds one line. For backward loads the bytes arrive last-first. Bytes not drawn on a
        // line are moved to the front and carried over.
        byte[] Buffer = new byte[100];//line buffer
        // These hold whether the current and the previous break points are word cuts that need a
        // hyphen. They are declared outside the loop, so their values carry from job to job.
        boolean Cutting = false, PrevCutting = false;
        while (!MustExit) {
            try {
                // Called before every wait, including the first, so the canvas is told each time
                // the worker becomes idle.
                MIDlet1.Canvas.NotifyTaskDone();//let canvas agree on offsetStart..
                TaskAssignedEvent.WaitForEvent(Integer.MAX_VALUE);
                switch (Task) {
                    case TASK_FULLSEARCH: {
                        if (SearchString == null) continue;//do nothing
                        // The search string is uppercased once here. It is then matched against
                        // each block after decoding with MIDlet1.CPMan.Encode.
                        SearchString = MIDlet1.CPMan.UnicodeUpperCase(SearchString);
                        if (SearchPos < 0) SearchPos = 0;
                        // Clamps the start into the file. An empty file gives -1 and then 0.
                        if (SearchPos > Displayable1.TextFile.Length - 1) SearchPos = Displayable1.TextFile.Length - 1;


                        Displayable1.TextFile.Seek(SearchPos);
                        hxshared.gc();
                        byte[] SearchData = new byte[SEARCHBUFFERSIZE];
                        int BufferLen = 0;
                        int StartBufferOffset = 0;
                        String SearchBuffer = "";
                        boolean Found = false;
                        int SearchLength = SearchString.length();
                        while (!Displayable1.TextFile.EOF() && !MustAbort) {
                            if (BufferLen == 0) {
                                StartBufferOffset = Displayable1.TextFile.FilePos();
                                BufferLen = Displayable1.TextFile.Read(SearchData, 0, SEARCHBUFFERSIZE);
                                SearchBuffer = MIDlet1.CPMan.Encode(1, false, font.CodePage, SearchData, 0, BufferLen, false);
                            }
                            else {
                                //keep the tail of the previous block so matches across block borders are found
                                StartBufferOffset = Displayable1.TextFile.FilePos() - (SearchLength - 1);
                                BufferLen = Displayable1.TextFile.Read(SearchData, 0, SEARCHBUFFERSIZE);
                                SearchBuffer = SearchBuffer.substring(SearchBuffer.length() - (SearchLength - 1), SearchBuffer.length()) + MIDlet1.CPMan.Encode(1, false, font.CodePage, SearchData, 0, BufferLen, false);
                            }
                            int Offset = SearchBuffer.indexOf(SearchString);
                            if (Offset >= 0) {
                                Found = true;
                                SearchPos = StartBufferOffset + Offset;
                                break;
                            }
                            if (Displayable1.TextFile.Length > 0) {
                                // Scaled to at most 70 rather than 100.
                                Progress = (Displayable1.TextFile.FilePos() * 70) / Displayable1.TextFile.Length;
                            }
                            else {
                                Progress = 0;
                            }
                        }
                        if (!Found)
                            SearchPos = -1;
                        SearchString = null;

                        AssignTask(TASK_BUSY);
                        break;
                    }
                    case TASK_LOADNEXT:
                    case TASK_LOADBACK: {
                        // An offset past the end is clamped to the length, so a forward load there
                        // takes the EOF branch below.
                        if (CurTaskOffset >= Displayable1.TextFile.Length) CurTaskOffset = Displayable1.TextFile.Length;
                        Displayable1.TextFile.Seek(CurTaskOffset);

                        int LinesDrawn = 0;
                        int Length = 0;
                        LastValidBreak = 0;
                        int PrevLastValidBreak = 0;
                        int LineWidth = 0;
                        int SpaceWidth = font.CharWidth((byte) ' ');
                        // A negative width from the font would break the DoSpacing arithmetic, so
                        // it falls back to one pixel.
                        if (SpaceWidth < 0) SpaceWidth = 1;

                        int RightIndent;
                        // Three pixels are reserved on the right when the two-pixel scroll bar is
                        // shown.
                        if (Displayable1.g_ScroollBar) RightIndent = 3;
                        else RightIndent = 0;
                        int LeftIndent = Displayable1.g_LeftBorder ? 1 : 0;
                        int TopIndent = Displayable1.g_TopBorder ? 1 : 0;
                        if (Displayable1.g_StatusBar == 1) TopIndent += TStatusBar.StatusBarHeight + 1;
                        // Example: a 240-pixel screen with scroll bar and left border leaves 240 -
                        // 3 - 1 = 236 pixels for text.
                        int TextWidth = Displayable1.ScreenWidth - RightIndent - LeftIndent;

                        // Counts consecutive line ends, reset by any byte other than a space or a
                        // line feed. TrimCRLF uses it to tell a wrapped line from a paragraph
                        // break.
                        int CRCount = 0;//state of the line end trimming
                        boolean LastWasSpace = false;
                        boolean Finished = false;
                        boolean Ended = false;
                        boolean PrevWasCR = false;
                        // Backward loads fill the page from the bottom line upwards.
                        boolean Forward = Task == TASK_LOADNEXT;
                        boolean DoIndent = false;
                        Image FoundImage = null;
                        // Image size defaults to the size of the placeholder box drawn when an
                        // image cannot be loaded.
                        int ImageWidth = 64;
                        int ImageHeight = 24;
                        boolean ImageFailed = false;
                        int ImageOffset = 0;

                        //striped line background only for the built-in font in normal colours
                        if (!(font.type == 0 && !Displayable1.g_Negative && Displayable1.g_Background_ColorId != Displayable1.g_Background_ColorId2)) {
                            hxshared.ClearImage(Cache_Image[Cache_Pointer], Cache_Graphics[Cache_Pointer], font.backgroundColor);
                        }
                        else ClearLines(Cache_Graphics[Cache_Pointer]);

                        // Resets any clip left by an earlier scroll bar drawing on this slot.
                        Cache_Graphics[Cache_Pointer].setClip(0, 0, Displayable1.ScreenWidth, Displayable1.ScreenHeight);

                        // A forward load from exactly the end of the file draws a page showing
                        // only "EOF". Its start equals its end.
                        if (Displayable1.TextFile.Length == CurTaskOffset && Task == TASK_LOADNEXT) {
                            font.DrawText(Cache_Graphics[Cache_Pointer], 0, TopIndent, "EOF");
                        }
                        else {
                            while (LinesDrawn < LineCount && !MustAbort && !Finished && !Ended) {
                                if (Forward) {
                                    // DoIndent is set when the previous line ended a paragraph.
                                    // The new line gets one leading space before its first byte.
                                    if (DoIndent) {
                                        Buffer[Length] = 32;
                                        Length++;
                                        DoIndent = false;
                                        LineWidth += font.CharWidth((byte) 32);
                                    }
                                    Ended = !Displayable1.TextFile.ReadSingleByte(Buffer, Length);
                                }
                                else {
                                    Ended = !Displayable1.TextFile.ReadSingleByteReverse(Buffer, Length);
                                }
                                if (Ended) continue;

                                boolean Skip = false;
                                boolean RealCR = true;
                                //rejoin words hyphenated at the end of a line
                                if (Displayable1.g_RemoveCuts && Buffer[Length] == 13 && Length >= 1 && Buffer[Length - 1] == '-') {
                                    Length--;
                                    Buffer[Length] = 10;
                                    PrevWasCR = true;//the line feed of a CR LF goes with the CR
                                    if (!Displayable1.g_CutWords) {
                                        LastValidBreak = PrevLastValidBreak;
                                        Cutting = PrevCutting;
                                    }
                                    else {
                                        PrevLastValidBreak = LastValidBreak;
                                        PrevCutting = Cutting;
                                        LastValidBreak = Length;
                                        Cutting = true;
                                    }
                                }
                                else if (Buffer[Length] == 10 && !PrevWasCR) {
                                    //a lone line feed counts as a line end
                                    Buffer[Length] = 13;
                                    RealCR = false;
                                }

                                // Line feeds and zero bytes fall to the else branch and are
                                // skipped.
                                if (Buffer[Length] != 10 && Buffer[Length] != 0) {
                                    if (Buffer[Length] == 12) {//form feed ends the page
                                        Finished = true;
                                        Buffer[Length] = 13;
                                    }
                                    else if (Buffer[Length] == 9) {
                                        Buffer[Length] = 32;
                                        CRCount = 0;
                                    }
                                    else if (Buffer[Length] == 13) {
                                        PrevWasCR = RealCR;
                                        // A CR after a '.' ends a sentence. The byte before the
                                        // dot must be outside '.' to '9', so "3." and ".." do not
                                        // count.
                                        if (Displayable1.g_Indent && Length > 1 && Buffer[Length - 1] == '.' && (Buffer[Length - 2] < '.' || Buffer[Length - 2] > '9')) {
                                            DoIndent = true;
                                            Skip = false;
                                        }
                                        else if (Displayable1.g_TrimCRLF) {
                                            // With TrimCRLF, the first CR of a run becomes a space
                                            // that joins the lines, and the second is kept as a
                                            // paragraph break. Further ones are dropped. Example:
                                            // "end\r\n\r\n\r\nNext" gives a space, a break, then
                                            // nothing.
                                            if (CRCount == 0) {
                                                Buffer[Length] = 32;
                                                CRCount = 1;
                                            }
                                            else if (CRCount == 1) {
                                                CRCount = 2;
                                                if (Displayable1.g_Indent) DoIndent = true;
                                            }
                                            else Skip = true;
                                        }
                                        else if (Displayable1.g_Indent) DoIndent = true;
                                    }
                                    else {
                                        if (Buffer[Length] != 32) CRCount = 0;
                                        PrevWasCR = false;
                                    }
                                }
                                else Skip = true;

                                //a sentence end starts a new indented line
                                if (Displayable1.g_Indent && Buffer[Length] == 32 && Length > 1 && Buffer[Length - 1] == '.' && (Buffer[Length - 2] < '.' || Buffer[Length - 2] > '9')) {
                                    Buffer[Length] = 13;
                                    DoIndent = true;
                                    Skip = false;
                                }

                                if (!Skip) {
                                    // Drops a space at the start of a line and any space directly
                                    // after another.
                                    if (Displayable1.g_TrimSpaces && Buffer[Length] == 32) {
                                        if (Length == 0) Skip = true;
                                        else if (LastWasSpace) Skip = true;
                                        else LastWasSpace = true;
                                    }
                                    else LastWasSpace = false;
                                }

                                // Image names sit between byte 1 and byte 2. A reader going
                                // forward opens on 1 and a reader going backward opens on 2. A
                                // closing marker met here, instead of in the name loop below, is
                                // dropped.
                                if (Buffer[Length] == 1 && !Forward || Buffer[Length] == 2 && Forward) {
                                    Buffer[Length] = 10;
                                    Skip = true;
                                }

                                if (Buffer[Length] == 1 || Buffer[Length] == 2) {//image
                                    // Records the offset next to the opening marker, which is
                                    // FilePos()-1 going forward and FilePos()+1 going backward.
                                    // The page can be cut there when the image does not fit.
                                    ImageOffset = Forward ? Displayable1.TextFile.FilePos() - 1 : Displayable1.TextFile.FilePos() + 1;
                                    byte[] NameBuffer = new byte[100];
                                    int n = 0;
                                    while (true) {
                                        // Writes beyond the 100-byte name buffer all go into its
                                        // last slot. The whole name is still consumed up to the
                                        // closing marker or the end of the file.
                                        int p = n < NameBuffer.length ? n : NameBuffer.length - 1;
                                        boolean Got;
                                        if (Forward) Got = Displayable1.TextFile.ReadSingleByte(NameBuffer, p);
                                        else Got = Displayable1.TextFile.ReadSingleByteReverse(NameBuffer, p);
                                        if (!Got || NameBuffer[p] == 1 || NameBuffer[p] == 2) break;
                                        n++;
                                    }

                                    // A name of 100 or more bytes is not loaded. The 64x24
                                    // placeholder is drawn instead.
                                    if (n >= NameBuffer.length) {
                                        ImageFailed = true;
                                        ImageWidth = 64;
                                        ImageHeight = 24;
                                    }
                                    else {
                                        // The name is decoded with !Forward as Encode's last
                                        // argument, since a backward read collected its bytes
                                        // last-first.
                                        String ImageName = MIDlet1.CPMan.Encode(0, false, (byte) 0, NameBuffer, 0, n, !Forward);
                                        try {
                                            // Only an OutOfMemoryError falls back to the
                                            // placeholder. Any other exception from the load
                                            // reaches the outer catch and fails the whole page.
                                            FoundImage = hxshared.LoadResImage("resource:res/" + ImageName);
                                            ImageWidth = FoundImage.getWidth();
                                            ImageHeight = FoundImage.getHeight();
                                        }
                                        catch (OutOfMemoryError MemoryError) {
                                            ImageFailed = true;
                                            ImageWidth = 64;
                                            ImageHeight = 24;
                                        }
                                    }
                                    // The marker becomes a line end, so the text so far is drawn
                                    // as its own line and the image goes below it.
                                    LastValidBreak = Length;
                                    Buffer[Length] = 13;
                                    Skip = false;
                                }//end image

                                if (!Skip) {
                                    // A possible word cut falls right after a vowel that is not
                                    // the first letter of a word. It is allowed only while a
                                    // hyphen still fits on the line.
                                    if (Displayable1.g_CutWords && Length > 1 && Vowels[Buffer[Length - 1] & 255] && Buffer[Length - 2] != 32 && LineWidth < TextWidth - HyphenWidth) {
                                        PrevLastValidBreak = LastValidBreak;
                                        PrevCutting = Cutting;
                                        LastValidBreak = Length;
                                        Cutting = true;
                                    }

                                    // Spaces and line ends are break points at their own index and
                                    // are dropped when the line is split. Going backward the
                                    // buffer is reversed, so breaking at a punctuation mark's own
                                    // index keeps that mark at the end of the upper line.
                                    if (Buffer[Length] == 32 || Buffer[Length] == 13 || (!Forward && (Buffer[Length] == '.' || Buffer[Length] == ',' || Buffer[Length] == '-' || Buffer[Length] == '?'))) {
                                        PrevLastValidBreak = LastValidBreak;
                                        PrevCutting = Cutting;
                                        LastValidBreak = Length;
                                        Cutting = false;
                                    }

                                    // The current byte counts toward the width before the fit
                                    // test. A byte that overflows stays at Buffer[Length] and is
                                    // carried to the next line.
                                    LineWidth += font.CharWidth(Buffer[Length]);

                                    // Length is capped at 95 so DoSpacing, the hyphen and the
                                    // carried byte stay inside the 100-byte buffer.
                                    if (Length <= 95 && LineWidth <= TextWidth && Buffer[Length] != 13) {
                                        if (Forward && (Buffer[Length] == '.' || Buffer[Length] == ',' || Buffer[Length] == '-' || Buffer[Length] == '?')) {
                                            PrevLastValidBreak = LastValidBreak;
                                            PrevCutting = Cutting;
                                            // Going forward the break goes after the punctuation,
                                            // so the mark stays on the current line.
                                            LastValidBreak = Length + 1;
                                            Cutting = false;
                                        }
                                        Length++;
                                        continue;
                                    }

                                    //line is full: draw it
                                    int i;
                                    // With no break point the line is cut hard before the current
                                    // byte, and that byte starts the next line.
                                    if (LastValidBreak > 0) i = LastValidBreak;
                                    else {
                                        i = Length;
                                        LastValidBreak = i;
                                    }

                                    int Val = LeftIndent;
                                    if (Displayable1.g_R2L)
                                        Val = Displayable1.ScreenWidth - RightIndent - 1;

                                    if (Forward) {
                                        int CanvasY = LinesDrawn * LineHeight + TopIndent;
                                        // For a word cut, the byte at the break is swapped for '-'
                                        // while drawing the i+1 bytes, then restored so it starts
                                        // the next line. DoSpacing may move the break by w
                                        // positions, so both i and Length follow the shift.
                                        if (LastValidBreak > 0 && Cutting) {
                                            byte b = Buffer[i];
                                            Buffer[i] = '-';
                                            // Lines that end a paragraph (DoIndent set) are not
                                            // justified.
                                            if (Displayable1.g_XSpacing && !DoIndent) {
                                                int w = DoSpacing(Buffer, i + 1, Length, TextWidth, SpaceWidth);
                                                i += w;
                                                Length += w;
                                            }
                                            if (Displayable1.g_R2L) Val = Val - font.TextWidth(Buffer, i + 1);
                                            font.DrawText(Cache_Graphics[Cache_Pointer], Val, CanvasY, Buffer, 0, i + 1, false, Displayable1.g_R2L);
                                            Buffer[i] = b;
                                        }
                                        else {
                                            if (Displayable1.g_XSpacing && !DoIndent) {
                                                int w = DoSpacing(Buffer, i, Length, TextWidth, SpaceWidth);
                                                i += w;
                                                Length += w;
                                            }
                                            if (Displayable1.g_R2L) Val = Val - font.TextWidth(Buffer, i);
                                            font.DrawText(Cache_Graphics[Cache_Pointer], Val, CanvasY, Buffer, 0, i, false, Displayable1.g_R2L);
                                        }
                                    }
                                    else {
                                        // Going backward, line k from the bottom is drawn at row
                                        // LineCount-1-k.
                                        int CanvasY = (LineCount - LinesDrawn - 1) * LineHeight + TopIndent;
                                        if (LastValidBreak > 0 && Cutting) {
                                            if (Displayable1.g_R2L) Val = Val - font.TextWidth(Buffer, i + 1);
                                            font.DrawText(Cache_Graphics[Cache_Pointer], Val, CanvasY, Buffer, 0, i + 1, true, Displayable1.g_R2L);
                                            // This line keeps the byte at i. That slot then
                                            // becomes the hyphen, which moves to the front of the
                                            // carried bytes and so ends the line above.
                                            Buffer[i] = '-';
                                        }
                                        else {
                                            // Drops one space just before the break, so the line
                                            // does not carry it at that edge.
                                            if (i > 0 && Buffer[i - 1] == 32) i--;
                                            if (Displayable1.g_R2L) Val = Val - font.TextWidth(Buffer, i);
                                            font.DrawText(Cache_Graphics[Cache_Pointer], Val, CanvasY, Buffer, 0, i, true, Displayable1.g_R2L);
                                        }
                                    }

                                    if (FoundImage != null || ImageFailed) {
                                        // When the marker started an otherwise empty line, that
                                        // line's slot is given to the image. The increment at the
                                        // end of this block puts it back.
                                        if (Length == 0) LinesDrawn--;
                                        // The image takes floor(height / LineHeight) + 1 lines.
                                        // Example: a 24-pixel image with 16-pixel lines takes 2
                                        // lines, and Gap = (32 - 24) / 2 = 4 centres it
                                        // vertically.
                                        int ImageLineHeight = (ImageHeight + LineHeight) / LineHeight;
                                        // An image at the top of a page is always drawn, even if
                                        // it is too tall, so the same image is not deferred
                                        // without end.
                                        if (LinesDrawn > 0 && LinesDrawn + ImageLineHeight >= LineCount) {
                                            //image does not fit: it starts the next page
                                            Displayable1.TextFile.Seek(ImageOffset);
                                            Finished = true;
                                        }
                                        else {
                                            int Gap = (ImageLineHeight * LineHeight - ImageHeight) / 2;
                                            int CanvasY;
                                            if (Forward) {
                                                CanvasY = (LinesDrawn + 1) * LineHeight + TopIndent + Gap;
                                            }
                                            else {
                                                CanvasY = (LineCount - LinesDrawn - 1 - ImageLineHeight) * LineHeight + TopIndent + Gap;
                                            }

                                            Cache_Graphics[Cache_Pointer].setClip(0, 0, Displayable1.ScreenWidth, Displayable1.ScreenHeight);
                                            if (!ImageFailed)
                                                Cache_Graphics[Cache_Pointer].drawImage(FoundImage, TextWidth / 2 + LeftIndent, CanvasY, Graphics.TOP | Graphics.HCENTER);
                                            else {
                                                //crossed box in place of an image that could not be loaded
                                                Cache_Graphics[Cache_Pointer].setColor(255, 0, 0);
                                                // The 62x22 box and its two diagonals are centred on
                                                // the text area, 31 pixels left of its middle.
                                                int X = TextWidth / 2 + LeftIndent - 31;
                                                Cache_Graphics[Cache_Pointer].drawRect(X, CanvasY, 62, 22);
                                                Cache_Graphics[Cache_Pointer].drawLine(X, CanvasY, X + 62, CanvasY + 22);
                                                Cache_Graphics[Cache_Pointer].drawLine(X, CanvasY + 22, X + 62, CanvasY);
                                            }
                                            LinesDrawn += ImageLineHeight;
                                            FoundImage = null;
                                            ImageFailed = false;
                                        }
                                    }

                                    // A space or CR at the break is consumed. Then everything
                                    // after the break, including the current byte (hence Length +
                                    // 1), moves to the front. Example: "hello world" with the
                                    // overflowing byte at index 11 and a break at 5 carries the 6
                                    // bytes "worldx".
                                    if (Buffer[LastValidBreak] == 32 || Buffer[LastValidBreak] == 13) LastValidBreak++;
                                    Length = Length + 1 - LastValidBreak;
                                    if (Length > 0) {
                                        System.arraycopy(Buffer, LastValidBreak, Buffer, 0, Length);
                                    }

                                    LinesDrawn++;
                                    // The width is recomputed from the carried bytes so the next
                                    // line's fit test starts from them.
                                    LineWidth = font.TextWidth(Buffer, Length);
                                    LastValidBreak = 0;
                                    PrevLastValidBreak = 0;
                                    LastWasSpace = false;
                                }
                            }//main draw function
                        }

                        if (!MustAbort) {
                            // At the end of the file, the bytes left in the buffer are drawn as a
                            // last partial line.
                            if (LinesDrawn < LineCount && !Finished) {
                                //draw the remaining partial line
                                int j;
                                if (Task == TASK_LOADNEXT) j = LinesDrawn;
                                else j = LineCount - LinesDrawn - 1;

                                int Val = LeftIndent;
                                if (Displayable1.g_R2L) Val = Displayable1.ScreenWidth - RightIndent - font.TextWidth(Buffer, Length) - 1;
                                font.DrawText(Cache_Graphics[Cache_Pointer], Val,
                                        j * LineHeight + TopIndent, Buffer, 0, Length, !Forward, Displayable1.g_R2L);
                            }
                            else if (Forward) {
                                // A full page still holds the carried bytes in the buffer. Seeking
                                // back over them makes FilePos the first byte not drawn, which
                                // becomes the page's end offset.
                                Displayable1.TextFile.Seek(Displayable1.TextFile.FilePos() - Length);
                            }
                            else {
                                Displayable1.TextFile.Seek(Displayable1.TextFile.FilePos() + Length);
                            }

                            if (Displayable1.g_ScroollBar) {
                                Graphics g = Cache_Graphics[Cache_Pointer];
                                int Y1 = Displayable1.ScreenHeight;
                                // The bar covers the screen height minus any status bar. It starts
                                // below the status bar only when that bar is on top (type 1).
                                if (Displayable1.g_StatusBar != 0) Y1 -= TStatusBar.StatusBarHeight;
                                int Y2 = 0;
                                if (Displayable1.g_StatusBar == 1) Y2 = TStatusBar.StatusBarHeight;
                                g.setClip(Displayable1.ScreenWidth - 2, Y2, 2, Y1);
                                g.translate(Displayable1.ScreenWidth - 2, Y2);

                                for (int y = 0; y < Y1; y += 32) {
                                    g.drawImage(sbImage, 0, y, 0);
                                }
                                // The thumb is 6 pixels tall, so it moves over Y1-5 pixels.
                                // Example: Y1 = 300 at 50% puts it at 147. White lines above and
                                // below set it off from the background.
                                int ThumbY = (GetProgress(CurTaskOffset) * (Y1 - 5)) / 100;
                                g.setGrayScale(Common.BlackColor());
                                g.setStrokeStyle(Graphics.SOLID);
                                g.drawLine(0, 0, 2, 0);
                                g.drawLine(0, Y1 - 1, 2, Y1 - 1);

                                g.drawLine(0, ThumbY, 0, ThumbY + 5);
                                g.drawLine(1, ThumbY, 1, ThumbY + 5);

                                g.setGrayScale(Common.WhiteColor());
                                g.drawLine(0, ThumbY - 1, 2, ThumbY - 1);
                                g.drawLine(0, ThumbY + 6, 2, ThumbY + 6);

                                // Only the translation is undone here. The clip is reset at the
                                // start of the next render.
                                g.translate(-(Displayable1.ScreenWidth - 2), -Y2);//restore..
                            }

                            // A forward page is known by its start and a backward page by its end.
                            // The other offset comes from where reading stopped.
                            if (Forward) {
                                Cache_OffsetStart[Cache_Pointer] = CurTaskOffset;
                                Cache_OffsetEnd[Cache_Pointer] = Displayable1.TextFile.FilePos();
                            }
                            else {
                                Cache_OffsetEnd[Cache_Pointer] = CurTaskOffset;
                                Cache_OffsetStart[Cache_Pointer] = Displayable1.TextFile.FilePos();
                            }
                        }
                        else {
                            // An aborted render leaves a half-drawn image, so the slot is marked
                            // empty and can never be matched.
                            Cache_OffsetStart[Cache_Pointer] = -1;
                            Cache_OffsetEnd[Cache_Pointer] = -1;
                        }

                        // A backward page that reaches the file start may break lines differently
                        // from forward reading. It is redrawn forward from 0 into the same slot,
                        // and the worker stays non-idle until that finishes.
                        if (Task == TASK_LOADBACK && Cache_OffsetStart[Cache_Pointer] == 0) {
                            //reached the start of the file backwards: render the first page forwards instead
                            AssignTask(TASK_LOADNEXT);
                            // Set after the event fires. Only this thread reads it before the next
                            // job runs, so the order is harmless.
                            CurTaskOffset = 0;
                        }
                        else
                            AssignTask(TASK_BUSY);
                        break;
                    }
                    default:
                        break;
                }//switch task..
            }
            catch (Exception e) {
                e.printStackTrace();
                //the job failed: it leaves no page and finds nothing, and the thread waits for the next one
                Cache_OffsetStart[Cache_Pointer] = Cache_OffsetEnd[Cache_Pointer] = SearchPos = -1;
                AssignTask(TASK_BUSY);
            }
        } //main notify loop..
    }// run...

    public void Shutdown() {
        // The worker is idle first, so once woken its switch only takes the default branch. It
        // then sees MustExit and leaves run, which lets join return.
        AbortCurrentJob();
        MustExit = true;
        try {
            TaskAssignedEvent.FireEvent();//wake the thread so it sees the exit condition.
            LoaderThread.join();
        }
        catch (Exception e) {
        }
    }

    /**
     * checks whether a page starting at OffsetStart or ending at OffsetEnd is cached and selects it.
     */
    private boolean Cached(int OffsetStart, int OffsetEnd) {
        int i;
        for (i = 0; i < PAGECACHECOUNT; i++) {
            // A slot matches on its start offset, or on its end offset when its range is not
            // empty. Only a match moves Cache_Pointer, so on a miss it still names the slot used
            // last.
            if ((Cache_OffsetStart[i] == OffsetStart) ||
            (Cache_OffsetEnd[i] == OffsetEnd && Cache_OffsetStart[i] != Cache_OffsetEnd[i])) {
                Cache_Pointer = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Hands out an emptied slot for the caller to draw into and returns its index. The slot
     * holding the page at CurrentOffset, if cached, is located first, and the slot before it in
     * the ring is used, so that page is kept.
     */
    public int BorrowGraphics(int CurrentOffset) {

        AbortCurrentJob();//kill current job..
        Cached(CurrentOffset, NOOFFSET);


        Cache_Pointer--;
        if (Cache_Pointer < 0) Cache_Pointer = PAGECACHECOUNT - 1;

        // Emptied, because the caller will draw over the image and it must not be matched as a
        // cached page.
        Cache_OffsetStart[Cache_Pointer] = -1;
        Cache_OffsetEnd[Cache_Pointer] = -1;

        return Cache_Pointer;

    }

    /**
     * return true if idle
     */
    final public boolean isIdle() {
        return Task == TASK_BUSY;
    }

    /**
     * Rebuilds every cache image at the new screen size. The worker is stopped first, since it
     * could be drawing into them.
     */
    final public void SetNewScreenSize() {
        AbortCurrentJob();
        int i;
        for (i = 0; i < PAGECACHECOUNT; i++) {
            // All old images are released before any new one is made, so their memory can be
            // reclaimed for the new ones.
            Cache_Image[i] = null;
            Cache_Graphics[i] = null;
        }
        for (i = 0; i < PAGECACHECOUNT; i++) {
            Cache_Image[i] = Image.createImage(Displayable1.ScreenWidth, Displayable1.ScreenHeight);
            Cache_Graphics[i] = Cache_Image[i].getGraphics();
        }

        // LineCount and the cached byte ranges depend on the screen height, so both are redone.
        SetLineCount();

        ClearCache();//invalidate the cached pages..
        //can fail if no mem..
    }

}
