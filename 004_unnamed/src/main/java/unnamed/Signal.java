/*
 * Auto-resetting event: a signal sent before waitTimeout is not lost, and each wait clears the
 * flag whether signalled or timed out.
 */
package unnamed;

public class Signal {
  private boolean signaled = false;
  public static final long INFINITE = Integer.MAX_VALUE;

  public final synchronized void waitTimeout(long timeout) {
    if (!signaled)
      try {
        wait(timeout);
      } catch (Exception e) {
      }
    signaled = false;
  }

  public final synchronized void signal() {
    signaled = true;
    try {
      notifyAll();
    } catch (Exception e) {
    }
  }
}
