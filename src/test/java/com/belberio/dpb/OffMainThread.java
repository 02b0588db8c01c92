/*
 * Provides two test aids. As the default ProxySelector it is asked before connections open, and it
 * throws when that happens on the main looper's thread; allowForSettings removes it. await sleeps
 * 10 ms and idles the main looper in turns, so posted results get run, and fails after 1000
 * rounds.
 */
package com.belberio.dpb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's rule that Robolectric leaves out: a request made on the main thread throws
 * NetworkOnMainThreadException (every connection asks the proxy selector first). And a wait for
 * what the app's workers do, running what they hand back to the main thread.
 */
final class OffMainThread extends ProxySelector {

	static void install() {
		ProxySelector.setDefault(new OffMainThread());
	}

	/** Settings (Preferences) still asks the server for the balance on the main thread. */
	static void allowForSettings() {
		// Null removes the selector, so main-thread requests stop throwing until install() runs
		// again.
		ProxySelector.setDefault(null);
	}

	@Override
	public List<Proxy> select(URI uri) {
		// Off the main thread, connections go direct.
		if (Looper.getMainLooper().isCurrentThread()) throw new NetworkOnMainThreadException();
		return Collections.singletonList(Proxy.NO_PROXY);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress address, IOException e) {
	}

	/** Runs the main thread's work until done holds, for at most 10 s. */
	static void await(BooleanSupplier done) {
		// At most 1000 rounds of 10 ms sleep, about 10 s plus idling time; done is checked before
		// each sleep.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the work did not end", done.getAsBoolean());
	}
}
