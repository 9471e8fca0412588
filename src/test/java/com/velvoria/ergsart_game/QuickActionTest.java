/*
 * Checks the popups a grid cell opens. A first tap plays the cell, a second tap on it offers view,
 * share and fetch again, and a long press offers reloading missing thumbnails or fetching its own
 * again. wrongCell starts the game and picks a shown cell by a wrong artist, recording its
 * position in pos. thumb gives a cell's thumbnail file.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvoria.ergsart_game.helper.display_image;
import com.velvoria.ergsart_game.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

	private main_find_game game;
	/**
	 * Adapter position of the cell wrongCell returns.
	 */
	private int pos;

	/** The game started, and a shown grid cell by a wrong artist (so a tap cannot end the round) at pos. */
	private View wrongCell() throws Exception {
		game = TestSupport.startGame().get();
		GridView grid = game.findViewById(R.id.gridViewFindGame);
		TestSupport.waitFor(() -> grid.getChildCount() > 0 ? true : null);
		String[] artists = (String[]) TestSupport.field(main_find_game.class, "list_data_find_game_artist_var");
		Object right = TestSupport.field(main_find_game.class, "artist_var_selected_find_game");
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Child i sits at adapter position getFirstVisiblePosition() + i.
			if (!artists[grid.getFirstVisiblePosition() + i].equals(right)) {
				pos = grid.getFirstVisiblePosition() + i;
				return grid.getChildAt(i);
			}
		}
		// Reached only if every shown cell is by the right artist.
		throw new AssertionError("no wrong cell shown");
	}

	/** Taps action i of the latest quick action popup, after checking it offers n actions. */
	private static void action(int n, int i) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup rows = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
		// The row count is checked first, so a different popup fails instead of taking a wrong
		// action.
		assertEquals(n, rows.getChildCount());
		rows.getChildAt(i).performClick();
	}

	private static File thumb(int cell) {
		// The thumbnail is named after the cell's image var, with .jpg, in fdirLdpi.
		return new File(MainUtl.fdirLdpi, ((String[]) TestSupport.field(main_find_game.class, "list_data_find_game_img_var"))[cell] + ".jpg");
	}

	@Test
	public void aTapPlaysTheCellThenOpensViewShareAndFetchAgain() throws Exception {
		View cell = wrongCell();
		cell.performClick();
		// The first tap marks the cell as selected and opens no popup.
		assertTrue(((boolean[]) TestSupport.field(main_find_game.class, "list_data_find_game_selected"))[pos]);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		// A tap on a cell already selected opens the popup; action 0 views the artwork.
		cell.performClick();
		action(3, 0);
		Intent zoom = TestSupport.waitFor(() -> shadowOf(game).getNextStartedActivity());
		assertEquals(display_image.class.getName(), zoom.getComponent().getClassName());
		File artwork = new File(zoom.getStringExtra("complete_path"));
		assertEquals(400, ImageIO.read(artwork).getWidth());

		cell.performClick();
		action(3, 1);
		// The started Intent carries the share Intent in EXTRA_INTENT, whose stream is the file
		// just viewed.
		Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(artwork), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// a spoilt thumbnail is fetched again
		Files.write(thumb(pos).toPath(), new byte[] {1});
		cell.performClick();
		action(3, 2);
		// Fetched again, the thumbnail reads as a 100 px image.
		assertEquals(100, ImageIO.read(thumb(pos)).getWidth());
		assertEquals(game.getString(R.string.done), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToast)).getText().toString());
	}

	@Test
	public void aLongPressReloadsMissingThumbnailsOrFetchesItsOwnAgain() throws Exception {
		View cell = wrongCell();
		// Another cell's thumbnail: the next position, wrapping at 30.
		File other = thumb((pos + 1) % 30);
		// delete must succeed, so that thumbnail existed.
		assertTrue(other.delete());
		cell.performLongClick();
		action(2, 0);
		// Action 0 reloads the missing thumbnails; the file must come back and the load must end.
		TestSupport.waitFor(() -> other.exists() && Boolean.TRUE.equals(TestSupport.field(main_find_game.class, "endLastDataGrid")) ? true : null);

		// A one-byte file spoils this cell's own thumbnail for action 1 to fetch again.
		Files.write(thumb(pos).toPath(), new byte[] {1});
		cell.performLongClick();
		action(2, 1);
		TestSupport.waitFor(() -> Boolean.TRUE.equals(TestSupport.field(main_find_game.class, "endLastDataGrid")) ? true : null);
		assertEquals(100, ImageIO.read(thumb(pos)).getWidth());
	}
}
