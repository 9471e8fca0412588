/*
 * Checks MainUtl's static helpers: the history list kept in preferences, promote pings counted by
 * ArtDataServer, colour conversion, storage paths, file helpers and HTTP helpers. setUp gives each
 * test the storage root from TestSupport.phone and the default preferences, which several helpers
 * read. Work that MainUtl does on other threads is awaited by polling preferences or server
 * counts.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.velvoria.ergsart_game.helper.DataHelper;
import com.velvoria.ergsart_game.util.MainUtl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import artdata.ArtDataServer;

@RunWith(RobolectricTestRunner.class)
public class MainUtlTest {

	private SharedPreferences prefs;
	private File storage;

	@Before
	public void setUp() throws Exception {
		// The storage root that expected paths are built from below.
		storage = TestSupport.phone();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** updateHistory runs on its own thread: waits until the history starts with the name. */
	private String history(String name) {
		MainUtl.updateHistory(name);
		return TestSupport.waitFor(() -> {
			String h = prefs.getString("list_history", "");
			// A null return keeps waitFor polling until the name heads the list.
			return h.startsWith(name + "#") ? h : null;
		});
	}

	@Test
	public void historyIsNewestFirstWithoutDuplicatesAndCut() {
		// The limit is stored as a string.
		prefs.edit().putString("customNbArtworksHistory", "3").commit();
		history("a");
		history("b");
		history("c");
		// After a, b, c and d with a limit of 3, a is cut: d#c#b#.
		assertEquals("d#c#b#", history("d"));
		// c is already stored, so the list stays d#c#b#; adding e then cuts b, giving e#d#c#.
		MainUtl.updateHistory("c");
		assertEquals("e#d#c#", history("e"));
		// a name inside a stored one is a new entry
		history("ab");
		// ab is stored as ab#e#d#, and a, despite being part of ab, goes in front: a#ab#e#.
		assertEquals("a#ab#e#", history("a"));
		// the default, 30 names with the new one
		StringBuilder full = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			full.append("n").append(i).append("#");
		}
		// With the custom limit removed the default of 30 applies; the list already holds n0 to
		// n29.
		prefs.edit().remove("customNbArtworksHistory").putString("list_history", full.toString()).commit();
		String h = history("new");
		// new plus n0 to n28: 30 names, with n29 dropped.
		assertEquals(30, h.split("#").length);
		assertTrue(h.endsWith("#n28#"));
	}

	@Test
	public void promotePokeAtMostOnceIn3MinutesPerImage() {
		MainUtl.launchPromotePoke("sunflowers");
		TestSupport.waitFor(() -> ArtDataServer.count("promoted_by_user", "sunflowers") == 1 ? true : null);
		// The second sunflowers poke is within 3 minutes and must be refused.
		MainUtl.launchPromotePoke("sunflowers");
		// the other image's ping comes after the one refused
		MainUtl.launchPromotePoke("irises");
		TestSupport.waitFor(() -> ArtDataServer.count("promoted_by_user", "irises") == 1 ? true : null);
		assertEquals(1, ArtDataServer.count("promoted_by_user", "sunflowers"));
		// The preference named after the image holds its last poke time; 181 000 ms back is just
		// past 3 minutes, so the next poke goes through.
		prefs.edit().putLong("sunflowers", System.currentTimeMillis() - 181000).commit();
		MainUtl.launchPromotePoke("sunflowers");
		TestSupport.waitFor(() -> ArtDataServer.count("promoted_by_user", "sunflowers") == 2 ? true : null);
	}

	@Test
	public void colours() {
		// the alpha byte is skipped both ways
		assertArrayEquals(new int[] {255, 0, 0}, MainUtl.hex2rgb("#80FF0000"));
		// 0xFF336699 goes to hex and back: 33, 66, 99 give 51, 102, 153.
		assertArrayEquals(new int[] {51, 102, 153}, MainUtl.hex2rgb(MainUtl.color2Hex(0xFF336699)));
		// Five hex digits give zeros rather than null; non-hex digits and null give null.
		assertArrayEquals(new int[] {0, 0, 0}, MainUtl.hex2rgb("#12345"));
		assertNull(MainUtl.hex2rgb("#GG0000"));
		assertNull(MainUtl.hex2rgb(null));
	}

	@Test
	public void pathsFollowTheCustomPathWhenEnabled() throws Exception {
		File ergsart = new File(storage, "velvoria/ergsart");
		// With storage mounted, initSDDir returns true and makes the folders with their .nomedia
		// files.
		assertTrue(MainUtl.initSDDir());
		assertEquals(ergsart, MainUtl.fdirErgsart);
		assertTrue(new File(ergsart, "ldpi/.nomedia").exists() && new File(ergsart, ".nomedia").exists());
		File custom = new File(storage, "custom");
		// setDefaultPath only stores the path; the next initSDDir applies it.
		assertTrue(MainUtl.setDefaultPath(custom.toString()));
		MainUtl.initSDDir();
		assertEquals(new File(custom, "databases/ergsart"), MainUtl.fDB);
		assertTrue(new File(custom, "collection").isDirectory());
		// enabled without a path, or a path not enabled: the default
		prefs.edit().putString("customPath", "").commit();
		MainUtl.initSDDir();
		assertEquals(ergsart, MainUtl.fdirErgsart);
		prefs.edit().putString("customPath", custom.toString()).putBoolean("customPathEnabled", false).commit();
		MainUtl.initSDDir();
		assertEquals(ergsart, MainUtl.fdirErgsart);
		// no storage: the paths are set, nothing is made
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(new File(storage, "gone").toPath());
		assertFalse(MainUtl.initSDDir());
		// The paths still follow the new storage directory, but nothing is made there.
		assertEquals(new File(storage, "gone/velvoria/ergsart/ldpi"), MainUtl.fdirLdpi);
		assertFalse(MainUtl.fdirLdpi.exists());
	}

	@Test
	public void filesAreReplacedReadAndDeletedKeepingFolders() {
		File dir = new File(storage, "d/e");
		dir.mkdirs();
		File f = new File(dir, "f.txt");
		assertTrue(MainUtl.writeData(f.toString(), "old"));
		// writeData replaces the old content rather than appending.
		assertTrue(MainUtl.writeData(f.toString(), "a\nb"));
		// getStringFromFile ends every line with '#'.
		assertEquals("a#b#", MainUtl.getStringFromFile(f.toString()));
		assertEquals(2, MainUtl.readData(f.toString()).size());
		// writeData returns false when the parent folder does not exist.
		assertFalse(MainUtl.writeData(new File(storage, "none/f.txt").toString(), "x"));
		// Reading a missing path gives an empty string and an empty list.
		assertEquals("", MainUtl.getStringFromFile(new File(storage, "none").toString()));
		assertTrue(MainUtl.readData(new File(storage, "none").toString()).isEmpty());
		// deleteRecursive removes the files but keeps the folders.
		MainUtl.deleteRecursive(new File(storage, "d"));
		assertFalse(f.exists());
		assertTrue(dir.isDirectory());
	}

	@Test
	public void httpHelpers() throws Exception {
		// The stats file is answered with 0;0;0;0.
		assertEquals("0;0;0;0", MainUtl.getHttpGETResponse("http://artdata.example/data/stats/data_stats.txt"));
		// an error answer gives "" and no stream
		assertEquals("", MainUtl.getHttpGETResponse("http://artdata.example/nothing"));
		assertNull(MainUtl.OpenHttpConnection("http://artdata.example/nothing"));
		String url = DataHelper.getUrlLdpi("sunflowers");
		// A working URL opens a stream, closed at once.
		MainUtl.OpenHttpConnection(url).close();
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no network, even the working URL gives null.
		assertNull(MainUtl.OpenHttpConnection(url));
	}
}
