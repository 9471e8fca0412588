/*
 * Runs DataHelper's query helpers against ArtDataServer. View counts are raised by plain GET
 * requests to the stats collector and read back as ranked "title_var#count" strings. Palette and
 * visual search answers carry a distance after '#', and the living-artist queries return
 * artistData objects. It also covers an error answer, a non-numeric preference and a missing
 * network. It checks when a thumbnail is downloaded into MainUtl.fdirLdpi, refetched, or never
 * written.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.velvoria.ergsart_game.artwork.artistData;
import com.velvoria.ergsart_game.helper.DataHelper;
import com.velvoria.ergsart_game.util.MainUtl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import artdata.ArtDataServer;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

	/**
	 * Default shared preferences of the test application; DataHelper reads customNbPaintingsStats
	 * from them.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
		MainUtl.initSDDir();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Each request records one view of titleVar, so n requests raise its count by n.
	 */
	private static void views(String titleVar, int n) {
		for (int i = 0; i < n; i++) {
			MainUtl.getHttpGETResponse("http://stats.example/stats/collect.php?ErgsArt_feature=view&ErgsArt_data_var=" + titleVar);
		}
	}

	@Test
	public void rankedListsComeFromTheCounts() {
		List<String> titles = ArtDataServer.titleVars();
		views(titles.get(5), 3);
		views(titles.get(2), 1);
		// Five entries are asked for; the two viewed titles lead in order of count, 3 before 1.
		List<String> top = DataHelper.getQueryAPI("view", 5);
		assertEquals(5, top.size());
		assertEquals(Arrays.asList(titles.get(5) + "#3", titles.get(2) + "#1"), top.subList(0, 2));
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// The four views in all are divided by the day of the month with integer division, e.g. 4
		// / 3 gives 1 on the third; the expected text computes the same number.
		assertEquals("4 paintings viewed so far in ErgsArt !\n " + (4 / day) + " daily !", DataHelper.getAppStats());
	}

	@Test
	public void paletteAndVisualSearch() {
		// the potato eaters is 665f33: its own colour is at distance 0
		List<String> palette = DataHelper.getQueryAPI("palette", 3, "palette", MainUtl.hex2rgb("#665f33"));
		assertEquals(3, palette.size());
		// Entries are "title_var#distance", sorted from the closest colour.
		assertEquals("the_potato_eaters#0", palette.get(0));
		// visual_search gets a category and no colour, and still answers with distances 1 and 2.
		assertEquals(Arrays.asList("sunflowers#1", "irises#2"), DataHelper.getQueryAPI("visual_search", 2, "still_life", null));
	}

	@Test
	public void errorAnswerBadPreferenceAndOffline() {
		assertNull(DataHelper.getQueryAPI("nonsense", 5));
		// a preference that is no number is put back to 100
		prefs.edit().putString("customNbPaintingsStats", "many").commit();
		assertEquals(100, DataHelper.getQueryAPI("download").size());
		assertEquals("100", prefs.getString("customNbPaintingsStats", ""));
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network the query gives null rather than an empty list.
		assertNull(DataHelper.getQueryAPI("view", 5));
		assertNull(DataHelper.getQueryLivingArtists("list_artists", "", 5));
	}

	@Test
	public void livingArtists() {
		views("tomas_ekberg_kitchen_at_noon", 2);
		artistData data = DataHelper.getQueryLivingArtists("artist", "tek", 5);
		assertEquals(2, data.list_artworks.size());
		assertEquals("Kitchen at Noon", data.list_artworks.get(0).title);
		// views_alltime counts the two views sent at the start of this test.
		assertEquals(2, data.list_artworks.get(0).views_alltime);
		// 200 and more fall back to 1
		assertEquals(1, DataHelper.getQueryLivingArtists("artist", "", 200).list_artworks.size());
		// Three living artists come back, although ten were asked for.
		assertEquals(3, DataHelper.getQueryLivingArtists("list_artists", "", 10).list_artists.size());
		data = DataHelper.getQueryLivingArtists("list_artists", "amara", 10);
		assertEquals("Amara Okafor - amara, Geometric Abstraction", data.list_artists.get(0).toStrInfosLite());
		data = DataHelper.getQueryLivingArtists("artist_infos", "ines_varga", 1);
		assertEquals("Ines Varga", data.artist.name);
		assertTrue(data.artist.toStrBiz().startsWith("Name: Ines Varga\nAKA: inesv\nArt movement: Abstract Expressionism\n\nInes Varga\nStudio 4"));
		// an unknown feature gives an empty result, not null
		data = DataHelper.getQueryLivingArtists("nonsense", "", 1);
		assertTrue(data.list_artworks.isEmpty() && data.list_artists.isEmpty() && data.artist.name.isEmpty());
	}

	@Test
	public void thumbnails() throws Exception {
		File f = new File(MainUtl.fdirLdpi, "sunflowers.jpg");
		// This call returns null and leaves no file behind.
		assertNull(DataHelper.getThumbnail("sunflowers", false, true));
		assertFalse(f.exists());
		Bitmap bm = DataHelper.getThumbnail("sunflowers", false, false, true);
		// The downloaded thumbnail decodes at 100 pixels wide and is saved to fdirLdpi.
		assertEquals(100, bm.getWidth());
		assertTrue(f.length() > 0);
		// the blacklist fetches it again
		MainUtl.writeData(f.toString(), "x");
		DataHelper.getThumbnail("sunflowers", true, false);
		assertTrue(f.length() > 1);
		// unknown or outside the folder: the "unavailable" icon, no file
		assertNotNull(DataHelper.getThumbnail("no_such_artwork", false, false, true));
		assertFalse(new File(MainUtl.fdirLdpi, "no_such_artwork.jpg").exists());
		DataHelper.getThumbnail("../sunflowers", false, false);
		// The name with ".." must not produce a file in fdirErgsart, the folder above fdirLdpi.
		assertFalse(new File(MainUtl.fdirErgsart, "sunflowers.jpg").exists());
	}

	@Test
	public void aThumbnailCutOffIsNotKept() throws Exception {
		// TestSupport.dropping is set up with a latch already counted down before the download
		// starts.
		TestSupport.dropping(new CountDownLatch(0));
		// A bitmap still comes back even though the download does not complete.
		assertNotNull(DataHelper.getThumbnail("sunflowers", false, false, true));
		// a file left there would be taken as the thumbnail and never fetched again
		assertFalse(new File(MainUtl.fdirLdpi, "sunflowers.jpg").exists());
	}
}
