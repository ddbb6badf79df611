import java.io.IOException;
import java.io.InputStream;

/**
 *  The open book: a jar resource read through a small buffer, forwards or backwards.
 *  Its methods are synchronized, all but AbortReadOperation.
 */
public class TFile {

    static final int BUFFERSIZE = 512;

    public int Length;
    private String Name;
    private InputStream Stream;
    private int StreamPos;//offset of the next byte that Stream gives
    private byte[] Buffer = new byte[BUFFERSIZE];
    private int BufferStart = 0;
    private int BufferLen = 0;
    private int Pos = 0;
    private volatile boolean Abort;

    /**
     * The counting reads leave the stream at the end, so the next Fill opens the resource again.
     */
    public TFile(String Name1) throws IOException {
        Name = Name1;
        Fill(0);
        int n;
        while ((n = Stream.read(Buffer, 0, BUFFERSIZE)) > 0) StreamPos += n;//count the bytes once
        Length = StreamPos;
        // The counting reads overwrote the buffer, so it is marked empty.
        BufferLen = 0;
    }

    /**
     * reads the buffer from Start on; the resource is opened again to go backwards.
     */
    private void Fill(int Start) throws IOException {
        // A stream only moves forward, so a start before its position reopens the resource from 0.
        if (Stream == null || Start < StreamPos) {
            if (Stream != null) Stream.close();
            Stream = getClass().getResourceAsStream(Name);
            if (Stream == null) throw new IOException(Name);
            StreamPos = 0;
        }
        while (StreamPos < Start) {
            long n = Stream.skip(Start - StreamPos);
            // A skip that moves nothing ends the loop instead of repeating it forever.
            if (n <= 0) break;
            StreamPos += n;
        }
        BufferStart = Start;
        BufferLen = 0;
        int n;
        while (BufferLen < BUFFERSIZE && (n = Stream.read(Buffer, BufferLen, BUFFERSIZE - BufferLen)) > 0) BufferLen += n;
        StreamPos += BufferLen;
    }

    /**
     * byte at Offset; a backward reader gets the bytes before it buffered too.
     */
    private byte At(int Offset, boolean Backwards) throws IOException {
        if (Offset < BufferStart || Offset >= BufferStart + BufferLen) {
            // Going backwards, the buffer ends at Offset. With Offset 1000 it starts at 489, so
            // the next 511 reverse reads need no Fill. Near the start it begins at 0.
            Fill(Backwards ? Math.max(0, Offset - BUFFERSIZE + 1) : Offset);
        }
        return Buffer[Offset - BufferStart];
    }

    public synchronized void Seek(int Offset) {
        Pos = Offset;
    }

    public synchronized boolean EOF() {
        return Pos >= Length;
    }

    public synchronized int FilePos() {
        return Pos;
    }

    /**
     * reads up to Count bytes; stops early when AbortReadOperation is called meanwhile.
     */
    public synchronized int Read(byte[] Data, int Offset, int Count) throws IOException {
        // Abort is cleared on entry, so only a call made during this read stops it.
        Abort = false;
        int n = 0;
        // Returns fewer than Count at the end of the book or on abort, and 0 when the position is
        // already at the end.
        while (n < Count && Pos < Length && !Abort) {
            Data[Offset + n] = At(Pos, false);
            Pos++;
            n++;
        }
        return n;
    }

    /**
     * byte at the position into Data[Index], position +1; false at the end.
     */
    public synchronized boolean ReadSingleByte(byte[] Data, int Index) throws IOException {
        if (Pos >= Length) return false;
        Data[Index] = At(Pos, false);
        Pos++;
        return true;
    }

    /**
     * byte before the position into Data[Index], position -1; false at the start.
     */
    public synchronized boolean ReadSingleByteReverse(byte[] Data, int Index) throws IOException {
        if (Pos <= 0) return false;
        // The position moves first, so the byte just before the old position is read.
        Pos--;
        Data[Index] = At(Pos, true);
        return true;
    }

    /**
     * not synchronized: called while the loader thread holds the lock.
     */
    public void AbortReadOperation() {
        // Abort is volatile, so the reading thread sees it at its next byte.
        Abort = true;
    }
}
