/*
 * Runs the app in a Robolectric JVM against a local art data server, then prints what the main
 * screen ended up showing. It routes HTTP through the server with the JVM proxy properties and
 * mounts a storage folder that persists between runs. It then builds splash_activity from the
 * launch Intent and steps the main looper until that activity starts another one, and builds
 * main_find_game from that Intent. Progress is read by reflection on static fields of
 * main_find_game: once endLastDataGrid is true, it prints the header, each cell's info and whether
 * its thumbnail file exists, then saves a screenshot. The server is stopped in finally, whatever
 * fails.
 */
package com.velvoria.ergsart_game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velvoria.ergsart_game.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.Supplier;

import artdata.ArtDataServer;

/**
 * Starts the app under Robolectric, its host here (tools/start.sh runs it). It does what the phone
 * and its user would: starts the art data server stand-in and points the JVM's proxy settings at
 * it, mounts the storage (kept in target/phone-storage between runs) and grants the storage
 * permission, starts splash_activity as the launcher does, follows the Intent it starts into
 * main_find_game and prints what the main screen shows once the first grid has loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		HttpServer server = ArtDataServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			// The folder outlives the run, so a second run finds the database that the first one
			// installed.
			File storage = new File("target/phone-storage").getAbsoluteFile();
			storage.mkdirs();
			ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			File db = new File(storage, "velvoria/ergsart/databases/ergsart");
			long before = db.lastModified();

			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			ActivityController<splash_activity> splash = Robolectric.buildActivity(splash_activity.class, launch).setup();
			// getNextStartedActivity gives null until splash_activity starts something, so waitFor
			// keeps stepping the looper. getComponent() below expects an explicit Intent.
			Intent next = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
			System.out.println("splash_activity: database " + (db.lastModified() == before ? "already installed, not installed again" : "installed from the assets")
					+ ", then starts " + next.getComponent().getClassName());

			ActivityController<main_find_game> game = Robolectric.buildActivity(main_find_game.class, next).setup();
			// A null or false flag keeps the wait going; after 60 s waitFor throws and the finally
			// still stops the server.
			waitFor(() -> Boolean.TRUE.equals(field("endLastDataGrid")) ? true : null);

			// Null when the app showed no dialog; otherwise it is the most recent one shown in
			// this run.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) {
				System.out.println("Dialog: " + shadowOf(dialog).getMessage());
			}
			System.out.println("Header: " + ((TextView) game.get().findViewById(R.id.textInfosFindGame)).getText());
			String[] titleVars = (String[]) field("list_data_find_game_img_var");
			String[] infos = (String[]) field("list_data_find_game_infos");
			// The two arrays are indexed together, so infos must be at least as long as titleVars.
			// "%2d" pads the number, so cell 1 prints as " 1".
			for (int i = 0; i < titleVars.length; i++) {
				boolean arrived = new File(MainUtl.fdirLdpi, titleVars[i] + ".jpg").exists();
				System.out.println(String.format("Cell %2d: %s [thumbnail %s]", i + 1, infos[i], arrived ? "arrived" : "missing"));
			}
			screenshot(game.get().getWindow().getDecorView(), new File("target/screenshot-main.png"));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * f.get(null) works only for static fields. A missing or unreadable field becomes an
	 * IllegalStateException, which stops the run.
	 */
	private static Object field(String name) {
		try {
			Field f = main_find_game.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper while the app's tasks and timers work, until the value is there (60 s at most). */
	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		// Each round advances the looper clock by 100 ms and then sleeps 100 ms of real time, so
		// background threads can finish work that the looper then delivers. 600 rounds give at
		// most 60 s of sleeping.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			T v = value.get();
			if (v != null) {
				return v;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("the app did not get there in 60 s");
	}

	private static void screenshot(View view, File file) {
		try {
			// createBitmap rejects a zero size, which a view that was never laid out would have; 1
			// is the fallback.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file);
		} catch (Throwable e) {
			System.out.println("No screenshot here: " + e);
		}
	}
}
