package com.velvoria.ergsart_game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velvoria.ergsart_game.database.DBAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import artdata.ArtDataServer;

/** What the phone and its user do for the tests: storage, permission, the art data stand-in, waiting. */
public final class TestSupport {

	/**
	 * Set on the first phone() and never stopped here, so every later test reuses the same server
	 * and port.
	 */
	private static HttpServer server;

	private TestSupport() {
	}

	/**
	 * A new phone: fresh mounted storage, the storage permission granted, the proxy settings
	 * pointing at the art data server stand-in (started once), its counts at zero.
	 */
	public static File phone() throws Exception {
		if (server == null) {
			server = ArtDataServer.start(0);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Only the counts are reset; the data loaded at start is kept.
		ArtDataServer.resetCounts();
		File storage = Files.createTempDirectory("storage").toFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the app keeps one database connection and path for the process: a new phone needs new ones
		if (DBAdapter.instance != null) {
			DBAdapter.instance.close();
			DBAdapter.instance = null;
		}
		return storage;
	}

	/**
	 * The network drops part way: the app's HTTP goes to a server whose every answer sends its
	 * first ten bytes, then breaks off once release is open. Returns the count of requests taken.
	 */
	public static AtomicInteger dropping(CountDownLatch release) throws IOException {
		// Port 0 picks a free port; the socket listens on loopback only, with a backlog of 50.
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		AtomicInteger taken = new AtomicInteger();
		daemon(() -> {
			while (true) {
				Socket s = socket.accept();
				taken.incrementAndGet();
				daemon(() -> {
					// The chunk size is hex, so "a" is 10 bytes, here 0123456789. No closing 0
					// chunk follows, so the client keeps waiting for more body until the socket
					// closes.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes(StandardCharsets.US_ASCII));
					// Every connection thread blocks here, and one countDown on release breaks
					// them all off together.
					release.await();
					s.close();
				});
			}
		});
		// Only the port changes: this relies on phone() having already set proxyHost to 127.0.0.1.
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		return taken;
	}

	private interface Work {
		void run() throws Exception;
	}

	private static void daemon(Work work) {
		Thread t = new Thread(() -> {
			try {
				// Any exception, such as an IOException on a closed socket or an interrupted
				// await, ends the thread quietly.
				work.run();
			} catch (Exception e) {
				// the connection is gone
			}
		});
		// Daemon threads, so threads blocked on accept or await do not keep the JVM alive after
		// the tests.
		t.setDaemon(true);
		t.start();
	}

	/** Starts splash_activity as the launcher does and returns the Intent it starts. */
	public static Intent launch() {
		ActivityController<splash_activity> splash = Robolectric.buildActivity(splash_activity.class).setup();
		// Polled because the splash screen may start the next activity later, from a posted task
		// or timer.
		return waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
	}

	/** A new phone, the app launched and its main screen shown with its first grid loaded. */
	public static ActivityController<main_find_game> startGame() throws Exception {
		phone();
		ActivityController<main_find_game> game = Robolectric.buildActivity(main_find_game.class, launch()).setup();
		// A false or missing flag maps to null, so waitFor keeps polling; passing the class reads
		// the static field.
		waitFor(() -> Boolean.TRUE.equals(field(main_find_game.class, "endLastDataGrid")) ? true : null);
		return game;
	}

	/** Runs the main looper while the app's tasks and timers work, until the value is there (60 s at most). */
	public static <T> T waitFor(Supplier<T> value) {
		// 600 rounds of 100 ms looper time give 60 s of simulated main-thread time before the
		// AssertionError.
		for (int i = 0; i < 600; i++) {
			// idleFor moves the Robolectric clock on and runs the main-thread tasks and delayed
			// messages that fall due in that window.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			T v = value.get();
			if (v != null) {
				return v;
			}
			try {
				// A real sleep, so the app's background threads and network calls get wall-clock
				// time to progress.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("the app did not get there in 60 s");
	}

	/** A private field of the app's, static or of the given object. */
	public static Object field(Object owner, String name) {
		try {
			Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			// getDeclaredField sees only fields declared on that exact class. An inherited field
			// therefore ends as an IllegalStateException.
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
