// Stand-in for the app's backend, which can't be had here: starts the stub server before the first test runs.
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StartListener extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		StubServer.start();
	}
}
