package unnamed;

/**
 * A packet that carries a sequence number of its own beside the FLAP one.
 */
public interface SequencedPacket {
	/**
	 * RequestPacket writes the number in toBytes, so it must be set before sending.
	 */
	public void setSeqNumber(int n);
}
