/*
 * Checks main_find_game's controls under Robolectric: the settings popup and drawer layout on a
 * narrow screen, the reload, refresh and change-artist buttons, the timer toggle and the grid-size
 * dialog. grid and artist read the game's static fields through TestSupport.field. Each action
 * that should load a grid is checked by reading the grid before the click and handing it to
 * FindGameTest.newGrid. Helpers such as ready, tap, quickSetting and press come from FindGameTest.
 */
package com.velvoria.ergsart_game;

import static com.velvoria.ergsart_game.FindGameTest.newGrid;
import static com.velvoria.ergsart_game.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameControlsTest {

	/**
	 * Read only as an Object, since all that matters is telling the grid before an action from the
	 * one after.
	 */
	private static Object grid() {
		return field(main_find_game.class, "list_data_find_game_img_var");
	}

	/**
	 * The artist the current round asks the player to find.
	 */
	private static Object artist() {
		return field(main_find_game.class, "artist_var_selected_find_game");
	}

	@Test
	public void onTheSmallScreenTheMenuButtonShowsAndTheDrawerStaysBelowTheHeader() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		View settings = game.findViewById(R.id.btnSettings);
		// The screen is 320 px wide, so the settings button must fit within it.
		assertEquals(320, game.getWindow().getDecorView().getWidth());
		assertTrue(settings.getWidth() > 0 && settings.getRight() <= 320);
		settings.performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// with no ad shown, the drawer keeps to the bottom, below the header
		View drawer = game.findViewById(R.id.layoutSlidingNavBar);
		// No ad is shown here, which is the case the drawer layout below is checked for.
		assertEquals(View.GONE, game.findViewById(R.id.rLayoutAdview).getVisibility());
		// The drawer's bottom equals its parent's height, so it is anchored at the bottom.
		assertEquals(((View) drawer.getParent()).getHeight(), drawer.getBottom());
		assertTrue(drawer.getTop() >= game.findViewById(R.id.textInfosFindGame).getBottom());
	}

	@Test
	public void scrollingWhileTheReloadedGridLoadsAsksForNoCell() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		GridView grid = game.findViewById(R.id.gridViewFindGame);
		// Taken before the click so newGrid can tell the reloaded grid from it.
		Object old = grid();
		game.findViewById(R.id.btnReloadFindGame).performClick();
		// the old cells still show while the new grid loads
		grid.scrollListBy(100);
		// The check is that the scroll during loading throws nothing and the new grid still
		// arrives.
		newGrid(old);
	}

	@Test
	public void artistListPicksThatArtistReloadKeepsItAndNewLoadsAnotherGrid() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		// The artist list is only built once artist_list_ready is true, so the button is clicked
		// after that.
		TestSupport.waitFor(() -> Boolean.TRUE.equals(field(main_find_game.class, "artist_list_ready")) ? true : null);
		game.findViewById(R.id.btnChangeFindGame).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		String[] vars = (String[]) field(main_find_game.class, "list_data_var_dialog");
		// The dialog offers 8 artists.
		assertEquals(8, shadowOf(list).getItems().length);
		// Takes the first artist unless it is the current one, then the second, so the pick always
		// changes the artist.
		int pick = vars[0].equals(artist()) ? 1 : 0;
		Object old = grid();
		shadowOf(list).clickOnItem(pick);
		newGrid(old);
		assertEquals(vars[pick], artist());
		// The cells by the picked artist must number nb_artist_selected.
		assertEquals(field(main_find_game.class, "nb_artist_selected"), FindGameTest.rightCells().size());
		// A new dialog opens whose message ends with the picked artist's label.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(shadowOf(list).getItems()[pick].toString()));

		old = grid();
		game.findViewById(R.id.btnReloadFindGame).performClick();
		newGrid(old);
		// Reload loads a new grid but keeps the artist.
		assertEquals(vars[pick], artist());

		old = grid();
		game.findViewById(R.id.btnRefreshFindGame).performClick();
		newGrid(old);
		// Refresh loads another full grid of 30 cells; the artist may change, but the right cells
		// must still match nb_artist_selected.
		assertEquals(30, ((GridView) game.findViewById(R.id.gridViewFindGame)).getAdapter().getCount());
		assertEquals(field(main_find_game.class, "nb_artist_selected"), FindGameTest.rightCells().size());
	}

	@Test
	public void timerOffPlaysUntimedRoundsAndTimerOnReloadsForATimedOne() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		ImageButton timer = game.findViewById(R.id.btnTimer);
		View options = game.findViewById(R.id.layoutOptions);
		// The dialog shown at start is kept, to prove later that no new dialog appears.
		AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
		timer.performClick();
		// Timer off: the pressed icon shows and the options layout hides.
		assertEquals(R.drawable.icon_timer_pressed, shadowOf(timer.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, options.getVisibility());
		FindGameTest.ready(game);
		// The main looper runs 31 seconds ahead; with the timer off nothing may end the round.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// no countdown: no game over, and finds are not saved
		assertSame(find, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", ((TextView) game.findViewById(R.id.txtTimerPlay)).getText().toString());
		FindGameTest.tap(game, FindGameTest.rightCells().get(0));
		// A right find in an untimed round leaves list_artworks empty.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(game).getString("list_artworks", ""));

		Object old = grid();
		// Turning the timer back on restores its icon and loads a new grid for a timed round.
		timer.performClick();
		assertEquals(R.drawable.icon_timer, shadowOf(timer.getDrawable()).getCreatedFromResId());
		newGrid(old);
		FindGameTest.ready(game);
		assertEquals(View.VISIBLE, options.getVisibility());
	}

	@Test
	public void gridSizeDialogChangesTheCellsSavesAndResets() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		GridView grid = game.findViewById(R.id.gridViewFindGame);
		// Item 5 of the quick settings opens the grid-size dialog.
		FindGameTest.quickSetting(game, 5);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar size = dialog.findViewById(R.id.sbIconSize);
		TextView text = dialog.findViewById(R.id.txtIconSize);
		int start = size.getProgress();
		// The seek bar starts at the game's current imgWidth_find_game.
		assertEquals(start, field(main_find_game.class, "imgWidth_find_game"));
		dialog.findViewById(R.id.btnStepGridPlus).performClick();
		// Plus steps one pixel, updating the label and the grid's column width at once, before the
		// dialog is confirmed.
		assertEquals((start + 1) + " px", text.getText().toString());
		assertEquals(game.getOptimalColumnWidth(start + 1), grid.getRequestedColumnWidth());
		dialog.findViewById(R.id.btnStepGridMinus).performClick();
		dialog.findViewById(R.id.btnStepGridMinus).performClick();
		// Two minus steps from start + 1 give start - 1.
		assertEquals(start - 1, size.getProgress());
		// below 10 the seek bar goes back to 10
		size.setProgress(3);
		assertEquals("10 px", text.getText().toString());
		// The positive button saves the clamped 10.
		FindGameTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("imgWidth_find_game", -1));

		FindGameTest.quickSetting(game, 5);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reopened, the dialog starts from the saved 10.
		assertEquals(10, ((SeekBar) dialog.findViewById(R.id.sbIconSize)).getProgress());
		// The neutral button puts back the width the game started with, both saved and applied to
		// the grid.
		FindGameTest.press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(start, PreferenceManager.getDefaultSharedPreferences(game).getInt("imgWidth_find_game", -1));
		assertEquals(game.getOptimalColumnWidth(start), grid.getRequestedColumnWidth());
	}
}
