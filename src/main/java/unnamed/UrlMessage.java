package unnamed;

import java.util.Date;

/**
 * A message that carries a URL: its body is the description, where there is one, and the URL.
 */
public class UrlMessage extends Message {
	public UrlMessage(String sender, String recipient, Date date, String description, String url) {
		// An empty description gives the URL alone, without a leading newline.
		super(sender, recipient, date, description.length() == 0 ? url : description + "\n" + url);
	}
}
