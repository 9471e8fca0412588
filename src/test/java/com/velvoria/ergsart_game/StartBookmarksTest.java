/*
 * Covers the splash start: installing the database, applying a bookmarks file on install, deciding
 * when to install again, deleting files that are not kept, and handling missing storage or a
 * missing permission. Tests prepare storage with TestSupport.phone and start the app with
 * TestSupport.launch. They then inspect files, preferences and the database through MainUtl and
 * DBAdapter. bookmarked reads back the titles flagged in the database, and it is how the effect of
 * the bookmarks file is checked.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;

import com.velvoria.ergsart_game.database.DBAdapter;
import com.velvoria.ergsart_game.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import artdata.ArtDataServer;

@RunWith(RobolectricTestRunner.class)
public class StartBookmarksTest {

	private static Set<String> bookmarked() {
		// DBAdapter is a shared instance that a launch may have left closed, so it is opened here
		// when needed.
		DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
		if (!db.isOpen()) db.open();
		// Selects the title_var of every row with bookmarked=1.
		Cursor c = db.getQueryMainSimple(new String[] {"title_var"}, "bookmarked=1", null);
		Set<String> set = new HashSet<>();
		while (c.moveToNext()) set.add(c.getString(0));
		c.close();
		return set;
	}

	@Test
	public void bookmarksApplyOnInstallAndASecondStartKeepsTheDatabase() throws Exception {
		TestSupport.phone();
		// initSDDir prepares fdirErgsart, so the bookmarks file can be written before the first
		// launch.
		MainUtl.initSDDir();
		File file = new File(MainUtl.fdirErgsart, "bookmarks.txt");
		// 7 titles are written in the batches [t0], [t1..t5], [t6]
		List<String> titles = ArtDataServer.titleVars().subList(0, 7);
		// One title per line, each ending in a newline.
		MainUtl.writeData(file.toString(), String.join("\n", titles) + "\n");
		TestSupport.launch();
		assertEquals(new HashSet<>(titles), bookmarked());

		// a second start neither installs the database again nor reads the file
		MainUtl.fDB.setLastModified(1000000000000L);
		// A different title goes into the file: if the file were read again, title 10 would be
		// bookmarked as well.
		MainUtl.writeData(file.toString(), ArtDataServer.titleVars().get(10) + "\n");
		// The second launch goes straight to the game.
		assertEquals(main_find_game.class.getName(), TestSupport.launch().getComponent().getClassName());
		assertEquals(1000000000000L, MainUtl.fDB.lastModified());
		assertEquals(new HashSet<>(titles), bookmarked());

		// a database of another version is installed again
		SQLiteDatabase old = SQLiteDatabase.openDatabase(MainUtl.fDB.toString(), null, SQLiteDatabase.OPEN_READWRITE);
		// Writing a version other than the one expected makes checkInit report that an install is
		// needed.
		old.execSQL("UPDATE infos SET version = ?", new Object[] {8});
		old.close();
		assertTrue(MainUtl.checkInit());
		TestSupport.launch();
		assertFalse(MainUtl.checkInit());
		// The file was installed again, so its modification time moved.
		assertTrue(MainUtl.fDB.lastModified() != 1000000000000L);
	}

	@Test
	public void withoutADatabaseFileQueriesGetNothingAndAFailedUnzipIsNoInstall() throws Exception {
		TestSupport.phone();
		DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
		// checkDB is false before any database file exists.
		assertFalse(db.checkDB());
		// A query with no database returns null, not an empty cursor.
		assertNull(db.getQueryMainSimple(new String[] {"title_var"}, null, null));
		// a folder stands where the database file is unpacked
		assertTrue(MainUtl.fDB.mkdirs());
		// copyDataBase cannot unpack over a directory, so it returns false and shows the general
		// error toast.
		assertFalse(db.copyDataBase());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unkeptFilesAreDeletedAtStart() throws Exception {
		TestSupport.phone();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// doNotKeepArtwork is set before the launch, so the start's cleanup deletes artworks.
		prefs.edit().putBoolean("doNotKeepArtwork", true).commit();
		MainUtl.initSDDir();
		File art = new File(MainUtl.fdirMdpi, "vincent_van_gogh/sunflowers.jpg");
		File thumb = new File(MainUtl.fdirLdpi, "sunflowers.jpg");
		art.getParentFile().mkdirs();
		MainUtl.writeData(art.toString(), "x");
		MainUtl.writeData(thumb.toString(), "x");
		TestSupport.launch();
		assertFalse(art.exists());
		// Only the files go; the artist folder stays.
		assertTrue(art.getParentFile().isDirectory());
		assertTrue(thumb.exists());

		// The settings are swapped, so artworks are kept and thumbnails are deleted.
		prefs.edit().putBoolean("doNotKeepArtwork", false).putBoolean("doNotKeepThumbs", true).commit();
		MainUtl.writeData(art.toString(), "x");
		TestSupport.launch();
		assertTrue(art.exists());
		assertFalse(thumb.exists());
		// the .nomedia file deleted with the thumbnails is made again
		assertTrue(new File(MainUtl.fdirLdpi, ".nomedia").exists());
	}

	@Test
	public void withoutStorageTheSplashShowsTheMessageAndCloses() throws Exception {
		TestSupport.phone();
		// With storage unmounted, the splash shows the sd_unavailable message instead of going on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		splash_activity splash = Robolectric.buildActivity(splash_activity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected message is the HTML string rendered to plain text.
		assertEquals(Html.fromHtml(splash.getString(R.string.sd_unavailable)).toString(), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		// The splash finishes without starting any other activity.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void withoutPermissionTheSplashAsksForIt() throws Exception {
		TestSupport.phone();
		String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// With write access denied, the splash requests it with request code 1.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(write);
		splash_activity splash = Robolectric.buildActivity(splash_activity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(write, request.requestedPermissions);
		// A denied result finishes the splash.
		splash.onRequestPermissionsResult(1, write, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(splash.isFinishing());

		// granted: the start goes on to the main screen
		splash_activity granted = Robolectric.buildActivity(splash_activity.class).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
		granted.onRequestPermissionsResult(1, write, new int[] {PackageManager.PERMISSION_GRANTED});
		// the permission requests are passed over
		Intent next = TestSupport.waitFor(() -> {
			Intent i = shadowOf(granted).getNextStartedActivity();
			// Intents without a component make the supplier return null, so the wait keeps polling
			// past them.
			return i != null && i.getComponent() != null ? i : null;
		});
		assertEquals(main_find_game.class.getName(), next.getComponent().getClassName());
	}
}
