/*
 * Abstract base holding sender, recipient and date; its getters return fresh string copies.
 */
package unnamed;

import java.util.Date;

public abstract class Presence {

	protected String sender;
	protected String recipient;
	protected Date date;

	public String getSender()
	{
		return new String(sender);
	}

	public String getRecipient()
	{
		return new String(recipient);
	}
}
