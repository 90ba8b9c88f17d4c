/*
 * Starts the MIDlet against a port where nothing listens. It checks the loading screen's bar
 * colour, the connection-error alert shown over the contact list, and the second error raised by a
 * menu task started while offline.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.garranor.Garranor;
import org.junit.Test;

public class StartTest extends MidletHarness {
	@Test
	public void withNoServerTheErrorShowsOverTheContactList() throws Exception {
		// The port is bound and at once released, so the app's connection attempt finds no
		// listener.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		startApp("100001", "alpha1", "memory", "off");
		// the loading screen's bar fills 90 of every 100 pixels of its width
		SplashCanvas splash = Garranor.instance.getLoadingScreen();
		Image shot = Image.createImage(splash.getWidth(), splash.getHeight());
		splash.paint(shot.getGraphics());
		int[] pixel = new int[1];
		// This samples the bottom row at x = width * 90 / 100 - 1, the last column the bar fills;
		// for a width of 240 that is x = 215.
		shot.getRGB(pixel, 0, 1, splash.getWidth() * 90 / 100 - 1, splash.getHeight() - 1, 1, 1);
		// The mask drops the alpha byte, leaving only the RGB value to compare.
		assertEquals(0x0000BF, pixel[0] & 0xFFFFFF);
		waitFor("the error", () -> current() instanceof Alert, 10000);
		assertEquals(ProtocolException.describe(120, 0), ((Alert) current()).getString());
		press(Alert.DISMISS_COMMAND);
		waitFor("the contact list", () -> current() instanceof List, 10000);

		// a task added while not connected ends in the error alert too
		menu(1);
		waitFor("the error", () -> current() instanceof Alert, 10000);
		assertEquals(ProtocolException.describe(140, 0), ((Alert) current()).getString());
	}
}
