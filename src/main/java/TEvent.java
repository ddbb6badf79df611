/**
 *  An event that one thread fires and another waits for; it resets itself when a wait returns.
 */
public class TEvent {

    private boolean Fired = false;

    public synchronized void FireEvent() {
        Fired = true;
        notifyAll();
    }

    /**
     * waits until the event is fired or the time is up.
     */
    public synchronized void WaitForEvent(long Milliseconds) throws InterruptedException {
        // A fire that comes before the wait is kept, and the wait is skipped. A wait that ends on
        // the time limit also clears the flag.
        if (!Fired) wait(Milliseconds);
        Fired = false;
    }
}
