/*
 * MIDlet entry point that builds the application's shared objects once and exposes itself and its
 * Display through static fields for other code. startApp first checks the heap size and, if it is
 * under 300 KB, shows an error alert and exits. Otherwise it shows a splash screen and creates the
 * network worker, settings, connection, contact list screen and timer in that order, raising the
 * progress bar after each, then starts the connection. The getters return those same objects.
 */
package org.garranor;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Connection;
import unnamed.ContactListScreen;
import unnamed.NetworkWorker;
import unnamed.ProtocolException;
import unnamed.Resources;
import unnamed.Settings;
import unnamed.SplashCanvas;

public class Garranor extends MIDlet
{
	public static String version;
	public static Garranor instance;
	public static Display display;

	private NetworkWorker network;
		
	private Settings settings;

	private Connection connection;
	
	private ContactListScreen contactListScreen;

	private Timer timer;
	
	private SplashCanvas loadingScreen;

	public void startApp() throws MIDletStateChangeException
	{
		// A later startApp call, such as after a pause, returns here, so nothing is rebuilt.
		if (instance!=null) return;

		// Not enough heap to run: show an error and quit
		if (Runtime.getRuntime().totalMemory() < 300*1024)
		{
			Alert alert = new Alert
			(
				Resources.getString("org.garranor.res.Text", "error"),
				ProtocolException.describe(160, 0),
				null,
				AlertType.ERROR
			);
			alert.setTimeout(Alert.FOREVER);
			// The splash canvas becomes current once the alert is dismissed.
			Display.getDisplay(this).setCurrent(alert, new SplashCanvas());
			try
			{
				// Blocking for three seconds keeps the alert on screen before the MIDlet quits.
				Thread.sleep(3000);
			}
			catch (InterruptedException e)
			{
			}
			
			notifyDestroyed();
			return;
		}
		
		version = getAppProperty("MIDlet-Version");
		// Used when the descriptor has no MIDlet-Version.
		if (version==null) version = "0.1b3";
		
		loadingScreen = new SplashCanvas();
		loadingScreen.setStatusText(Resources.getString("org.garranor.res.Text", "loading"));
			
		Display.getDisplay(this).setCurrent(loadingScreen);
		
		// Both statics are set before the components below are built, so they are already
		// available while those constructors run.
		instance = this;
		display = Display.getDisplay(this);
		
		loadingScreen.setProgress(15);
		network = new NetworkWorker();
	
		loadingScreen.setProgress(30);
		settings = new Settings();
	
		loadingScreen.setProgress(45);
		connection = new Connection();

		loadingScreen.setProgress(60);
		contactListScreen = new ContactListScreen();

		loadingScreen.setProgress(75);
		timer = new Timer();

		loadingScreen.setProgress(90);
		// The connection starts only after every other component exists.
		connection.start();
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		display.setCurrent(null);
		notifyDestroyed();
	}

	public NetworkWorker getNetwork()
	{
		return network;
	}
	
	public Settings getSettings()
	{
		return settings;
	}

	public Connection getConnection()
	{
		return connection;
	}
	
	public ContactListScreen getContactListScreen()
	{
		return contactListScreen;
	}

	public Timer getTimer()
	{
		return timer;
	}

	public SplashCanvas getLoadingScreen()
	{
		return loadingScreen;
	}
}
