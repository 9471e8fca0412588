/*
 * Plays main_find_game rounds under Robolectric and reads the activity's static fields through
 * TestSupport.field to learn which cells are right. The helpers press the round's dialogs, tap
 * grid cells through the adapter and wait for a new grid. The tests cover a timed round with wrong
 * and right taps, saving a find whose name is part of an earlier find, the timer running out, play
 * again, the recent score, and trimming of the related history. Saved progress is read from the
 * keys list_artworks and one key per artist.
 */
package com.velvoria.ergsart_game;

import static com.velvoria.ergsart_game.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindGameTest {

	/**
	 * Default shared preferences of the test application, where the game writes its finds.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses "Ready" in the "Find N artworks of …" dialog that a new grid shows. */
	static void ready(main_find_game game) {
		AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt starts with the find text and the count taken from nb_artist_selected.
		assertTrue(message(find).startsWith(game.getString(R.string.find) + " " + field(game, "nb_artist_selected")));
		press(find, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps a cell of the grid through the view the app's adapter makes for it. */
	static void tap(main_find_game game, int position) {
		GridView grid = game.findViewById(R.id.gridViewFindGame);
		// The cell is built with a null convertView and clicked directly, so the grid itself never
		// has to lay it out.
		grid.getAdapter().getView(position, null, grid).performClick();
	}

	/** The cells of the selected artist, as the app's own arrays tell. */
	static List<Integer> rightCells() {
		String[] artists = (String[]) field(main_find_game.class, "list_data_find_game_artist_var");
		List<Integer> right = new ArrayList<>();
		// Cell i is right when its artist equals the selected one; e.g. ["a","b","a"] with "a"
		// selected gives [0, 2].
		for (int i = 0; i < artists.length; i++) {
			if (artists[i].equals(field(main_find_game.class, "artist_var_selected_find_game"))) {
				right.add(i);
			}
		}
		return right;
	}

	/** Waits until the app has put a grid other than the old one in place and loaded its thumbnails. */
	static void newGrid(Object old) {
		// The arrays are compared by reference, so a new grid with the same contents still counts
		// as new.
		TestSupport.waitFor(() -> field(main_find_game.class, "list_data_find_game_img_var") != old
				&& Boolean.TRUE.equals(field(main_find_game.class, "endLastDataGrid")) ? true : null);
	}

	/** Clicks one row of the quick settings list that btnSettings opens. */
	static void quickSetting(main_find_game game, int row) {
		game.findViewById(R.id.btnSettings).performClick();
		// The popup's content is a ScrollView whose only child is the column of rows.
		ViewGroup scroller = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((LinearLayout) scroller.getChildAt(0)).getChildAt(row).performClick();
	}

	@Test
	public void timedRoundCountsRightTapsFlashesWrongOnesAndEndsWhenAllAreFound() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		ready(game);
		List<Integer> right = rightCells();
		int wrong = 0;
		// Takes the first cell that is not right; e.g. right cells [0, 1, 3] give wrong = 2.
		while (right.contains(wrong)) {
			wrong++;
		}
		View overlay = game.findViewById(R.id.viewDisablePlay);
		View layout = game.findViewById(R.id.layoutFindGame);
		tap(game, wrong);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(Color.RED, ((ColorDrawable) layout.getBackground()).getColor());
		// a wrong tap in a timed round blocks play for 2 s, not 0.7 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// Another 1100 ms brings the total to 2100 ms, past the block, so the overlay is gone and
		// the background is white again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(Color.WHITE, ((ColorDrawable) layout.getBackground()).getColor());

		String[] images = (String[]) field(main_find_game.class, "list_data_find_game_img_var");
		for (int cell : right) {
			tap(game, cell);
		}
		int n = right.size();
		TextView header = game.findViewById(R.id.textInfosFindGame);
		assertTrue(header.getText().toString().contains("(" + n + "/" + n + ")"));
		// The header turns green once every right cell has been found.
		assertEquals(Color.rgb(8, 138, 8), header.getCurrentTextColor());
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith(game.getString(R.string.your_score) + ": " + n + "\n\n"));
		String found = prefs().getString("list_artworks", "");
		// list_artworks holds one '#'-terminated entry per find, so splitting it gives n parts.
		assertEquals(n, found.split("#").length);
		for (int cell : right) {
			// The check includes the trailing '#', so a name cannot match inside a longer one.
			assertTrue(found.contains(images[cell] + "#"));
		}
	}

	@Test
	public void aFindInsideTheNameOfAnEarlierFindIsStillSavedAndCounted() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		ready(game);
		List<Integer> right = rightCells();
		String name = ((String[]) field(main_find_game.class, "list_data_find_game_img_var"))[right.get(0)];
		String artist = (String) field(main_find_game.class, "artist_var_selected_find_game");
		// the longer name was found first, in an earlier timed round
		prefs().edit().putString("list_artworks", name + "_detail#").putString(artist, name + "_detail#").commit();
		for (int cell : right) {
			tap(game, cell);
		}
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).endsWith("\n\n" + right.size() + " newly discovered !"));
		// A '#' is put in front so that the first entry is also matched as a whole name.
		assertTrue(("#" + prefs().getString("list_artworks", "")).contains("#" + name + "#"));
		assertTrue(("#" + prefs().getString(artist, "")).contains("#" + name + "#"));
	}

	@Test
	public void timerEndShowsTheScoreWithNothingFoundAndPlayAgainReplaysTheArtist() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		String artist = (String) field(main_find_game.class, "artist_var_selected_find_game");
		int n = rightCells().size();
		ready(game);
		// 31 s of idle time pass the round timer without any tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
		String score = message(over);
		// an empty "list_artworks" is 0 artworks discovered, not 1
		assertTrue(score, score.startsWith(game.getString(R.string.your_score) + ": 0/" + n + "\n\n"));
		assertTrue(score, score.endsWith("\n\n0 masterpieces discovered so far !"));
		assertEquals(View.GONE, game.findViewById(R.id.layoutOptions).getVisibility());

		Object grid = field(main_find_game.class, "list_data_find_game_img_var");
		// The neutral button is play again; the old array reference lets newGrid tell when the new
		// grid is in place.
		press(over, DialogInterface.BUTTON_NEUTRAL);
		newGrid(grid);
		assertEquals(artist, field(main_find_game.class, "artist_var_selected_find_game"));
		ready(game);

		// "show recent score" in the quick settings rebuilds the last game over
		quickSetting(game, 4);
		assertEquals(score, message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void relatedHistoryIsTrimmedTo500WhenAGridLoads() throws Exception {
		// 501 entries: the potato eaters first, then x1 to x500.
		StringBuilder history = new StringBuilder("the_potato_eaters#");
		for (int i = 1; i <= 500; i++) {
			history.append("x").append(i).append('#');
		}
		prefs().edit().putString("arrayList_data_related", history.toString()).commit();
		main_find_game game = TestSupport.startGame().get();
		// the gallery fills after the task has written the history back
		TestSupport.waitFor(() -> ((Gallery) game.findViewById(R.id.relatedDataGallery)).getAdapter().getCount() == 1 ? true : null);
		String[] kept = prefs().getString("arrayList_data_related", "").split("#");
		assertEquals(500, kept.length);
		assertEquals("the_potato_eaters", kept[0]);
		// The first 500 of the 501 entries are kept, so x500 is dropped and x499 is last.
		assertEquals("x499", kept[499]);
	}
}
