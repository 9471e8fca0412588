/*
 * Tests the slideshow activity reached from the Learn button of the game's find dialog, and offers
 * static helpers that SettingsTest and StatsTest reuse. learn starts the game and then the
 * slideshow. slides, artists and legends read its private arrays and the pages it shows. quick
 * taps a page's info button and then entries of the popups that follow. downloaded waits for a
 * slide's file and for the download counter dl_queue to fall to zero. Background work is awaited
 * with TestSupport.waitFor, and dialog clicks are followed by idling the main looper so their
 * handlers run before checks.
 */
package com.velvoria.ergsart_game;

import static com.velvoria.ergsart_game.TestSupport.field;
import static com.velvoria.ergsart_game.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvoria.ergsart_game.main.main_slideshow;
import com.velvoria.ergsart_game.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

	@Test
	public void learnShowsTheArtistsSlidesPausedWithTheirImagesAndBackQuits() throws Exception {
		main_slideshow show = learn();
		// The artist the find game picked is held in a static field of main_find_game, and the
		// slideshow must show only that artist.
		String artist = (String) field(main_find_game.class, "artist_var_selected_find_game");
		assertEquals(Set.of(artist), artists(show));
		// The first slide's legend is its share text followed by (1/n), where n is the slide
		// count.
		assertTrue(legends(show).contains(slides(show, "array_infos_share")[0] + " (1/" + slides(show, "array_title_var").length + ")"));
		// No timer exists until a duration is chosen, so the slideshow starts paused.
		assertNull(field(show, "timer"));
		// the first window, slides 0 to 10, comes from the stand-in into mdpi
		assertEquals(400, ImageIO.read(downloaded(show, 10)).getWidth());
		// Back is routed through onKeyDown, which asks for confirmation before quitting.
		show.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(show.getString(R.string.msg_quit_slideshow), shadowOf(quit).getMessage().toString());
		// The positive button confirms, and the activity finishes.
		press(quit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(show.isFinishing());
	}

	@Test
	public void aChosenDurationStartsTheTimerThatTurnsToTheNextSlideThenWraps() throws Exception {
		main_slideshow show = learn();
		ViewPager pager = show.findViewById(R.id.view_pager);
		// Index of the last slide; the test starts on the slide before it, so the first tick moves
		// to it.
		int last = pager.getAdapter().getCount() - 1;
		pager.setCurrentItem(last - 1);
		// a tick is skipped while a download runs
		downloaded(show, last);
		// the timer's first tick comes 10 s after its start: made 0 to keep the test short
		Field delay = main_slideshow.class.getDeclaredField("delay");
		delay.setAccessible(true);
		delay.setInt(show, 0);
		// Entry 1 on that page opens a dialog; its item 4 opens the next one, whose item 0 is the
		// duration saved below.
		quick(show, last - 1, 1);
		clickItem(4);
		clickItem(0);
		// Choice 0 is saved as slideshow_duration 0 and gives a period of 5000 ms; the fallback of
		// 1 makes the check fail if nothing was saved.
		assertEquals(0, prefs().getInt("slideshow_duration", 1));
		assertEquals(5000, field(show, "period"));
		// the last slide is shown too, then the first
		waitFor(() -> pager.getCurrentItem() == last ? true : null);
		waitFor(() -> pager.getCurrentItem() == 0 ? true : null);
	}

	@Test
	public void wallpaperContinueSetsTheSlidesArtwork() throws Exception {
		main_slideshow show = learn();
		// The wallpaper is compared with this file, so the file must be fully downloaded first.
		File first = downloaded(show, 0);
		quick(show, 0, 4);
		// Entry 4 asks for confirmation, and the positive button goes on to set the wallpaper.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The wallpaper is set in the background, and the success toast marks when that work has
		// ended.
		waitFor(() -> show.getString(R.string.msg_wallpaper_ok).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
		// The shadow WallpaperManager keeps the bitmap set for the system wallpaper, so its width
		// can be compared with the file's width.
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(show)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(ImageIO.read(first).getWidth(), wallpaper.getWidth());
	}

	@Test
	public void artistsFilterLoadsTheCheckedArtistsWithoutDetailViews() throws Exception {
		// Detail views are turned off before the slideshow starts, so every load must leave them
		// out.
		prefs().edit().putBoolean("showDetailedViews", false).commit();
		main_slideshow show = learn();
		// artist_list_ready turns true once the background read of the artists is done, and the
		// filter dialog lists those artists.
		waitFor(() -> (Boolean) field(show, "artist_list_ready") ? true : null);
		// Options item 8 opens the artist filter dialog, whose entries are list_data_var_dialog.
		show.onOptionsItemSelected(new RoboMenuItem(8));
		List<String> names = Arrays.asList((String[]) field(show, "list_data_var_dialog"));
		// Items are found by name, so the test does not depend on the order of the list.
		clickItem(names.indexOf("claude_monet"));
		clickItem(names.indexOf("vincent_van_gogh"));
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> artists(show).equals(Set.of("claude_monet", "vincent_van_gogh")) ? true : null);
		// each artist has one "(detail)" artwork: both must be left out, not only the last artist's
		for (String t : slides(show, "array_title_var")) {
			assertFalse(t, t.contains("detail"));
		}
		// The checked artists are saved as their names, each followed by '#'.
		assertEquals("claude_monet#vincent_van_gogh#", prefs().getString("list_checked", ""));
	}

	@Test
	public void randomArtworksThenARandomArtist() throws Exception {
		main_slideshow show = learn();
		// the loads name the artists from the list built in the background
		waitFor(() -> (Boolean) field(show, "artist_list_ready") ? true : null);
		// Quick entry 8 loads random artworks, which span several artists.
		quick(show, 0, 8);
		waitFor(() -> artists(show).size() > 1 ? true : null);
		// Options item 12 leaves a single artist, as the wait below shows.
		show.onOptionsItemSelected(new RoboMenuItem(12));
		waitFor(() -> artists(show).size() == 1 ? true : null);
	}

	@Test
	public void aLoadBeforeTheArtistNamesAreReadStillShowsItsSlides() throws Exception {
		main_slideshow show = learn();
		waitFor(() -> (Boolean) field(show, "artist_list_ready") ? true : null);
		// as at the start, before the background thread has read the artists
		Field names = main_slideshow.class.getDeclaredField("artistMap");
		names.setAccessible(true);
		// artistMap is set to null by reflection to bring back the state before the background
		// read; the load must still fill the slides.
		names.set(show, null);
		quick(show, 0, 8);
		waitFor(() -> artists(show).size() > 1 ? true : null);
	}

	@Test
	public void aShorterListLoadedWhileTheLongerOneDownloadsLetsTheDownloadsEnd() throws Exception {
		main_slideshow show = learn();
		waitFor(() -> (Boolean) field(show, "artist_list_ready") ? true : null);
		quick(show, 0, 8);
		waitFor(() -> artists(show).size() > 1 ? true : null);
		downloaded(show, 0);
		// release is counted down only after the shorter list is loaded, so the downloads begun
		// for the longer list are still open when it is replaced.
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger taken = TestSupport.dropping(release);
		ViewPager pager = show.findViewById(R.id.view_pager);
		// Jumping to the last slide without animation starts downloads for the slides at the end,
		// which taken then reports.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		waitFor(() -> taken.get() > 0 ? true : null);
		// a random artist while the last slides download
		show.onOptionsItemSelected(new RoboMenuItem(12));
		waitFor(() -> artists(show).size() == 1 ? true : null);
		release.countDown();
		// dl_queue must come back to zero: the downloads begun for the longer list still end after
		// the arrays shrink.
		waitFor(() -> (int) field(show, "dl_queue") == 0 ? true : null);
	}

	@Test
	public void shareSendsTheSlideAndFetchAgainReplacesItsFile() throws Exception {
		main_slideshow show = learn();
		File first = downloaded(show, 0);
		quick(show, 0, 3);
		// The slideshow starts a chooser, and the send intent travels in its EXTRA_INTENT.
		Intent share = shadowOf(show).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(slides(show, "array_infos_share")[0], share.getStringExtra(Intent.EXTRA_TEXT));
		// The stream is the downloaded file itself, given as a file URI.
		assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));
		// The file is overwritten with a single byte so that its replacement by a new fetch can be
		// seen.
		Files.write(first.toPath(), new byte[] {1});
		// Entry 10 fetches the slide again.
		quick(show, 0, 10);
		waitFor(() -> (int) field(show, "dl_queue") == 0 ? true : null);
		// Width 400 again shows that a full image was written over the one-byte file.
		assertEquals(400, ImageIO.read(first).getWidth());
	}

	/** The game started, and the slideshow opened by the Learn button of its find dialog. */
	static main_slideshow learn() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		// After the start, the find dialog is the latest alert dialog; its neutral button starts
		// the slideshow, and the shadow records that intent.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		// The slideshow is built from the recorded intent, so it gets the extras the game put in
		// it.
		return Robolectric.buildActivity(main_slideshow.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/** The file of slide i, once the downloads are over. */
	static File downloaded(main_slideshow show, int i) {
		// Slides are stored under fdirMdpi, in a folder named after the artist, as the title plus
		// .jpg.
		File f = new File(MainUtl.fdirMdpi, slides(show, "array_artist_var")[i] + "/" + slides(show, "array_title_var")[i] + ".jpg");
		// Besides the file existing, this also waits for dl_queue to reach zero, so no download is
		// still running when the file is read.
		return waitFor(() -> f.exists() && (int) field(show, "dl_queue") == 0 ? f : null);
	}

	/** The legends of the pages the pager holds, e.g. "Title, Artist, 1890 (1/14)". */
	static List<String> legends(main_slideshow show) {
		ViewPager pager = show.findViewById(R.id.view_pager);
		List<String> legends = new ArrayList<>();
		// Only the pages the pager holds as children are read, not every slide.
		for (int c = 0; c < pager.getChildCount(); c++) {
			legends.add(((TextView) pager.getChildAt(c).findViewById(R.id.txtImgItemStats)).getText().toString());
		}
		return legends;
	}

	/** Taps the info button on the page of slide pos, then the given entries of the quick actions it opens. */
	static void quick(main_slideshow show, int pos, int... entries) {
		ViewPager pager = show.findViewById(R.id.view_pager);
		// Pages are found by the (pos+1)/count suffix of their legend, because a child index is
		// not a slide index.
		String legend = "(" + (pos + 1) + "/" + pager.getAdapter().getCount() + ")";
		List<String> legends = legends(show);
		for (int c = 0; c < legends.size(); c++) {
			if (legends.get(c).endsWith(legend)) {
				// If slide pos is not among the pages held, nothing is tapped, and the entries go
				// to whichever popup was shown last.
				pager.getChildAt(c).findViewById(R.id.btnInfos).performClick();
			}
		}
		for (int e : entries) {
			// The latest popup is looked up again for each entry, because a tapped entry can open
			// a further popup.
			ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			((ViewGroup) popup.getChildAt(0)).getChildAt(e).performClick();
		}
	}

	static String[] slides(main_slideshow show, String name) {
		// Reads a String[] field of the slideshow by its name.
		return (String[]) field(show, name);
	}

	static Set<String> artists(main_slideshow show) {
		// A sorted set, so equality checks ignore order and repeats.
		return new TreeSet<>(Arrays.asList(slides(show, "array_artist_var")));
	}

	static SharedPreferences prefs() {
		// The app's default shared preferences, the same ones the preferences screen writes.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted before the caller looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickItem(int item) {
		// Clicks an entry in the list of the latest alert dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}
}
