/*
 * Stores copies of the sender, recipient, date and body as a presence subclass; the four-argument
 * constructor omits the footer, and getBody returns a copy.
 */
package unnamed;

import java.util.Date;

public class Message extends Presence {

	private String body;

	public Message(String sender,String recipient,Date date,String body,boolean appendFooter)
	{
		this.sender=new String(sender);
		this.recipient=new String(recipient);
		this.date=new Date(date.getTime());
		if(appendFooter)
			this.body=body+"\r \r* Sent using www.messenger.example";
		else
			this.body=new String(body);
	}

	public Message(String sender,String recipient,Date date,String body)
	{
		this(sender,recipient,date,body,false);
	}

	public String getBody()
	{
		return new String(body);
	}
}
