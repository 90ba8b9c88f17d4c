/*
 * Starts with keep-alive "on" and, once the login's 01/02 has been sent, waits up to 130 seconds
 * for a channel 5 packet.
 */
package unnamed;

import org.junit.Test;

public class KeepAliveTest extends MidletHarness {
	@Test
	public void keepAliveIsSentEvery120Seconds() throws Exception {
		startServer();
		startApp("100001", "alpha1", "memory", "on");
		waitFor("the login", () -> serverSaid("100001 <- channel 2 SNAC 01/02"), 10000);
		waitFor("a keep-alive", () -> serverSaid("100001 <- channel 5 keep-alive"), 130000);
	}
}
