import org.microemu.app.Headless;

/**
 *  Test helper: starts MIDlet1 in MicroEmulator without a window, with the shipped settings, once per test JVM.
 */
public class Host {

    static Displayable1 Start() throws Exception {
        if (MIDlet1.Canvas == null) {
            // Later calls reuse the running MIDlet through the shared static MIDlet1.Canvas.
            Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", "reader.jad", "MIDlet1"});
        }
        while (MIDlet1.Canvas == null || MIDlet1.Canvas.OffsetEnd == 0) Thread.sleep(20);
        return MIDlet1.Canvas;
    }

    /**
     * waits until the loader has been idle for a while, so that the canvas has taken its page.
     */
    static void Settle() throws InterruptedException {
        // Four idle checks in a row, 160 ms, bridge the gap between two jobs; any busy check
        // starts the count again.
        for (int Idle = 0; Idle < 4; Idle = MIDlet1.Canvas.Loader.isIdle() ? Idle + 1 : 0) Thread.sleep(40);
    }

    /**
     * presses the key of a game action and waits for the page.
     */
    static void Press(int GameAction) throws InterruptedException {
        MIDlet1.Canvas.keyPressed(MIDlet1.Canvas.getKeyCode(GameAction));
        Settle();
    }
}
