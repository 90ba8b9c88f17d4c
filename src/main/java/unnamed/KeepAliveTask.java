/*
 * Timer task that sends a keep-alive packet through the assigned connection on each run while it
 * is connected; fatal send failures cancel the task.
 */
package unnamed;

import java.util.TimerTask;

public class KeepAliveTask extends TimerTask {

	protected NetworkWorker connection;

	protected void setConnection(NetworkWorker c)
	{
		connection=c;
	}

	public void run()
	{
		if(connection==null || !connection.isConnected())
			return;
		try {
			connection.reader.send(new KeepAlivePacket());
		} catch(ProtocolException e) {
			ProtocolException.report(e);
			// stop the timer once the connection cannot recover
			if(e.isFatal())
				cancel();
		}
	}

}
