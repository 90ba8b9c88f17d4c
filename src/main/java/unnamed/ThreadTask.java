package unnamed;

/**
 * A task that NetworkWorker runs in a new worker thread: it makes the connection, so it needs none.
 */
public abstract class ThreadTask extends Task {
	/**
	 * Ready at once: no session is needed to start it.
	 */
	public boolean isReady() {
		return true;
	}
}
