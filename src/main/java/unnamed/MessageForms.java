/*
 * Builds the shared commands and screens for messaging once, when the class loads, with labels
 * from a localized resource lookup. The static initializers attach commands to the list and text
 * boxes, which works because each command field is declared above the block that uses it and
 * static initialization runs in textual order. Every getter returns the same instance on each
 * call, so any state a caller puts on a screen, such as its text or listeners, is shared by all
 * callers.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MessageForms {

	/**
	 * The private constructor prevents instances, so everything is reached through the static
	 * members.
	 */
	private MessageForms() {}

	// =========================================================================
	// Common Commands
	// =========================================================================

	private static Command backCommand=new Command(Resources.getString("org.garranor.res.Text","back"),Command.BACK,1);

	public static Command getBackCommand()
	{
		return backCommand;
	}

	private static Command closeCommand=new Command(Resources.getString("org.garranor.res.Text","close"),Command.OK,1);

	public static Command getCloseCommand()
	{
		return closeCommand;
	}

	// =========================================================================
	// Additional Stuff
	// =========================================================================

	// Cancel

	private static Command cancelCommand=new Command(Resources.getString("org.garranor.res.Text","cancel"),Command.CANCEL,2);

	public static Command getCancelCommand()
	{
		return cancelCommand;
	}

	// =========================================================================
	// Start Forms
	// =========================================================================

	
	private static Command replyCommand=new Command(Resources.getString("org.garranor.res.Text","reply"),Command.OK,1);

	public static Command getReplyCommand()
	{
		return replyCommand;
	}

	// Actions
	
	private static List actionList=new List("set",List.IMPLICIT);

	static {
		// Entries are appended in this order, so the selected index is 0 for send message, 1 for
		// send URL, 2 for info and 3 for remove.
		actionList.append(Resources.getString("org.garranor.res.Text","send_message"),null);
		actionList.append(Resources.getString("org.garranor.res.Text","send_url"),null);
		actionList.append(Resources.getString("org.garranor.res.Text","info"),null);
		actionList.append(Resources.getString("org.garranor.res.Text","remove"),null);
		// Back is the only command added here; choosing an entry fires the implicit list's select
		// command instead.
		actionList.addCommand(backCommand);
	}

	public static List getActionList()
	{
		return actionList;
	}

	// Message
	
	private static TextBox messageBox=new TextBox(Resources.getString("org.garranor.res.Text","message"),null,1000,TextField.ANY);

	static {
		// Cancel is the only command this class attaches to the message box, which accepts up to
		// 1000 characters of any text.
		messageBox.addCommand(cancelCommand);
	}

	public static TextBox getMessageBox()
	{
		return messageBox;
	}

	// Confirm

	private static Command okCommand=new Command(Resources.getString("org.garranor.res.Text","ok"),Command.OK,1);

	public static Command getOkCommand()
	{
		return okCommand;
	}

	// Send URL

	private static Command sendCommand=new Command(Resources.getString("org.garranor.res.Text","send"),Command.OK,1);

	public static Command getSendCommand()
	{
		return sendCommand;
	}

	private static TextBox urlBox=new TextBox(Resources.getString("org.garranor.res.Text","url"),null,1000,TextField.URL);

	static {
		// Send has priority 1 and cancel has priority 2, so the device may give send the more
		// prominent place.
		urlBox.addCommand(cancelCommand);
		urlBox.addCommand(sendCommand);
	}

	public static TextBox getUrlBox()
	{
		return urlBox;
	}
}
