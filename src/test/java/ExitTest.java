/*
 * Checks that Exit ends the MIDlet and its page loader by looking for a live thread whose stack
 * passes through TPageLoader.run.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 *  The Exit command ends the MIDlet and stops the loader thread.
 */
public class ExitTest {

    static boolean LoaderRunning() {
        Iterator i = Thread.getAllStackTraces().values().iterator();
        while (i.hasNext()) {
            StackTraceElement[] Stack = (StackTraceElement[]) i.next();
            for (int j = 0; j < Stack.length; j++) {
                if (Stack[j].getClassName().equals("TPageLoader") && Stack[j].getMethodName().equals("run")) return true;
            }
        }
        return false;
    }

    @Test
    public void ExitStopsTheLoader() throws Exception {
        Displayable1 c = Host.Start();
        assertTrue(LoaderRunning());
        c.commandAction(c.ExitCommand, c);
        // No wait follows the command, so this holds only if the loader thread has ended by the
        // time commandAction returns.
        assertFalse(LoaderRunning());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MIDlet1);
    }
}
