package com.mivorio.dev476632.app647556;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app's services as Android would (Robolectric only records their starts), records local
 * broadcasts, serves HTTP on 127.0.0.1, and resets the app's process-wide state after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected final Application app = RuntimeEnvironment.getApplication();
	// Every local broadcast received, in order
	protected final List<Intent> broadcasts = new ArrayList<>();
	private final List<HttpServer> servers = new ArrayList<>();

	/** Records the local broadcasts of the given actions. */
	protected void record(String... actions) {
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	protected List<String> actions() {
		final List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Keeps the part after the last dot, so "...AudioCache.broadcast.SAVED" becomes
			// "SAVED".
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	/** Runs each started IntentService's work, as its worker thread would, until none is left. */
	protected void runStartedServices() throws Exception {
		// Main-thread work runs first, so services it starts are in the queue.
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Starts of services that are not IntentServices are taken off the queue without
			// running.
			final Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				final Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
				// onHandleIntent is protected; it runs here on the test thread, finishing before
				// the loop goes on.
				final Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				work.setAccessible(true);
				work.invoke(service, intent);
				service.onDestroy();
			}
			idle();
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's work until the condition holds (work from other threads included). */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// Up to 1000 tries 10 ms apart, about 10 seconds, then one last check.
		for (int i = 0; (i < 1000) && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.call()) {
			throw new AssertionError("condition not met in time");
		}
	}

	/** Serves the handler on 127.0.0.1 at the port (0: any free one); returns the base URL. */
	protected String serve(int port, HttpHandler handler) throws Exception {
		// A backlog of 0 uses the system default.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
		servers.add(server);
		// The port is read back, so port 0 gives the one actually bound.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void resetProcessState() throws Exception {
		for (HttpServer server : servers) {
			// Stops at once, freeing fixed ports such as 8765 for the next test.
			server.stop(0);
		}
		// Static fields keep their values from one test to the next; clearing the broadcast
		// manager's instance also drops the receivers this test registered.
		reset(LocalBroadcastManager.class, "mInstance");
		reset(AudioCacheService.class, "cacheMaps");
		Audio173740_PlaylistManager.setLoadedPlaylist(null);
		AudioService.playlist = null;
	}

	private static void reset(Class<?> type, String name) throws Exception {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The fields are static, so there is no target object.
		field.set(null, null);
	}
}
