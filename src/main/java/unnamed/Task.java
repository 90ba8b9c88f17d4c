package unnamed;

/**
 * A piece of network work: NetworkWorker executes it, hands it the packets that come in until it
 * is done or expired.
 */
public abstract class Task {
	protected NetworkWorker connection;

	public void attach(NetworkWorker c) {
		connection = c;
	}

	/**
	 * Whether the task can be executed now: most need the session.
	 */
	public boolean isReady() {
		// ThreadTask answers true, since the login itself makes the connection.
		return connection.isConnected();
	}

	/**
	 * Whether the task must be the only active one.
	 */
	public boolean isWaiting() {
		return false;
	}

	public void execute() throws ProtocolException {
		sendRequest();
	}

	/**
	 * Returns whether the packet was the task's.
	 */
	public boolean handle(Packet p) throws ProtocolException {
		// False leaves the packet to the other tasks or to PacketHandler.
		return handleResponse(p);
	}

	public boolean isDone() {
		return isComplete();
	}

	public abstract boolean isExpired();

	public abstract boolean isComplete();

	protected abstract void sendRequest() throws ProtocolException;

	protected abstract boolean handleResponse(Packet p) throws ProtocolException;
}
