package unnamed;

// lets one thread sleep until another wakes it; a wake that comes before the wait is kept, and the
// wait uses it up
public class Scheduler {
	private boolean woken = false;

	/**
	 * Returns after wake() or after timeout ms; a zero timeout waits until woken.
	 */
	public final synchronized void waitFor(long timeout) {
		if (!woken) {
			try {
				wait(timeout);
			} catch (Exception e) {
			}
		}
		// Cleared whether woken or timed out, so one wake ends exactly one wait.
		woken = false;
	}

	public final synchronized void wake() {
		woken = true;
		notifyAll();
	}
}
