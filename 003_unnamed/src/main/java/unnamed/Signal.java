package unnamed;

/**
 * Wakes one waiting worker. A pulse sent while nobody waits is kept, so the next pause returns at
 * once.
 */
public class Signal {
    private boolean signaled = false;

    public final synchronized void pause(long timeout) {
        // A pulse already pending is used up without waiting. Timeout 0 waits until pulsed.
        if (!signaled) {
            try {
                wait(timeout);
            } catch (Exception e) {
            }
        }
        // Cleared however the wait ended, so one pulse wakes one pause.
        signaled = false;
    }

    public final synchronized void pulse() {
        signaled = true;
        notifyAll();
    }
}
