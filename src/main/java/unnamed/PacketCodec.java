/*
 * Wraps raw bytes as a packet; toBytes hands 3 and the body to the inherited toBytes, and parse
 * keeps only the bytes after the sixth.
 */
package unnamed;

public class PacketCodec extends Packet {

	private byte[] body;

	public PacketCodec(byte[] body)
	{
		this.body=body;
	}

	public byte[] toBytes()
	{
		return toBytes(3,body);
	}

	public static Packet parse(byte[] data,int ofs,int cnt) throws ProtocolException
	{
		return sequenced(new PacketCodec(copy(data,ofs+6,cnt-6)),data,ofs);
	}

	public static Packet parse(byte[] data) throws ProtocolException
	{
		return parse(data,0,data.length);
	}
}
