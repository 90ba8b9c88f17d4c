package unnamed;

public class PacketCodec extends Packet {

	public byte[] toBytes()
	{
		return null;
	}

	public static Packet parse(byte[] data,int ofs,int cnt) throws ProtocolException
	{
		return null;
	}

	/**
	 * Reads the whole array; a null array throws NullPointerException here.
	 */
	public static Packet parse(byte[] data) throws ProtocolException
	{
		return parse(data,0,data.length);
	}
}
