/*
 * Serializable packet of an integer type and string data, which client and host exchange over
 * object streams.
 */
package raldefen.crosstalk.packet;

import java.io.Serializable;

public class Packet implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int type;
	private String[] data;
	
	public Packet(int type, String[] data)
	{
		this.type = type;
		this.data = data;
	}
	
	public int getType()
	{
		return type;
	}
	
	public String[] getData()
	{
		return data;
	}
}
