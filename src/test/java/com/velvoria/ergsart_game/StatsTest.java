/*
 * Checks the view and download reports that the game and the slideshow send to ArtDataServer; its
 * count gives how many reports of a kind named an artwork. view opens an artwork's zoom from the
 * game grid through the cell's quick actions and returns the artwork's name, so the tests can
 * count reports for it. The artwork_view preference is seeded with a longer name that contains the
 * artwork's name, to show that such an entry does not hide the artwork's own report.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.velvoria.ergsart_game.helper.display_image;
import com.velvoria.ergsart_game.main.main_slideshow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.IntStream;

import artdata.ArtDataServer;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	/** Taps the cell until its quick actions show, picks "view" and waits for the zoom view. */
	private static String view(main_find_game game, int pos) {
		GridView grid = game.findViewById(R.id.gridViewFindGame);
		boolean[] selected = (boolean[]) TestSupport.field(main_find_game.class, "list_data_find_game_selected");
		// A cell that is not selected needs a first tap to select it; a tap on a selected cell
		// opens its quick actions.
		if (!selected[pos]) {
			grid.getAdapter().getView(pos, null, grid).performClick();
		}
		grid.getAdapter().getView(pos, null, grid).performClick();
		// Idling lets the popup appear before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup track = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		// Entry 0 of the popup is the view action.
		track.getChildAt(0).performClick();
		Intent zoom = TestSupport.waitFor(() -> shadowOf(game).getNextStartedActivity());
		assertEquals(display_image.class.getName(), zoom.getComponent().getClassName());
		// The returned name is the entry of list_data_find_game_img_var at the cell's position.
		return ((String[]) TestSupport.field(main_find_game.class, "list_data_find_game_img_var"))[pos];
	}

	@Test
	public void viewsAreCountedOnceASessionAndDownloadsEachTime() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		// cells of other artists, so that the first taps do not end the round
		String[] artists = (String[]) TestSupport.field(main_find_game.class, "list_data_find_game_artist_var");
		Object selected = TestSupport.field(main_find_game.class, "artist_var_selected_find_game");
		// Positions of the cells whose artist is not the selected one.
		int[] cells = IntStream.range(0, artists.length).filter(i -> !artists[i].equals(selected)).toArray();
		// the first view downloads the artwork, the next ones show the saved file
		String a = view(game, cells[0]);
		// a view of a longer name does not count for this one
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("artwork_view", a + "_detail#").commit();
		// The first view sends one download report.
		TestSupport.waitFor(() -> ArtDataServer.count("download", a) == 1 ? true : null);
		view(game, cells[0]);
		// The second view, with the file already saved, sends the view report.
		TestSupport.waitFor(() -> ArtDataServer.count("view", a) == 1 ? true : null);
		view(game, cells[0]);
		// With contributeViews off, later views send no view report, while downloads are still
		// reported, as the counts for b show.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("contributeViews", false).commit();
		String b = view(game, cells[1]);
		view(game, cells[1]);
		String c = view(game, cells[2]);
		// c's download ping comes after the others were sent
		TestSupport.waitFor(() -> ArtDataServer.count("download", c) == 1 ? true : null);
		// one view a session for a, none for b
		assertEquals(1, ArtDataServer.count("view", a));
		assertEquals(0, ArtDataServer.count("view", b));
		assertEquals(1, ArtDataServer.count("download", b));
	}

	@Test
	public void aSlideIsReportedThoughAnEarlierReportNamesItInsideALongerName() throws Exception {
		main_slideshow show = SlideshowTest.learn();
		String[] slides = (String[]) TestSupport.field(show, "array_title_var");
		// Seeded with slide 2's name followed by _detail#.
		SlideshowTest.prefs().edit().putString("artwork_view", slides[2] + "_detail#").commit();
		((ViewPager) show.findViewById(R.id.view_pager)).setCurrentItem(1);
		// Turning the pager must still lead to one view report for slide 2, despite the longer
		// name already saved.
		TestSupport.waitFor(() -> ArtDataServer.count("view", slides[2]) == 1 ? true : null);
	}
}
