/*
 * Drives the game's quiz dialog through its real UI. openQuiz starts the game and taps the quiz
 * entry of the settings quick menu. answer then picks a radio button by comparing its label with
 * the artist recorded for the artwork now shown. Both tests read the activity's quiz fields
 * directly, so openQuiz must run first to set the game field that answer and the assertions use.
 * The score text has the form right/answered, followed by the number of artworks in the quiz.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.velvoria.ergsart_game.helper.display_image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	/**
	 * Set by openQuiz; answer and both tests read the activity's quiz state through it.
	 */
	private main_find_game game;

	/** Opens the quiz from the settings button's quick menu, as the player does. */
	private main_find_game.CustomDialogFragment openQuiz() throws Exception {
		game = TestSupport.startGame().get();
		game.findViewById(R.id.btnSettings).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(0).performClick();
		// The quiz opens asynchronously, so this polls until the fragment exists and its dialog is
		// showing, and returns that fragment.
		return TestSupport.waitFor(() -> game.builderQuiz != null && game.builderQuiz.getDialog() != null && game.builderQuiz.getDialog().isShowing() ? game.builderQuiz : null);
	}

	/** The radio button of the shown artwork's right artist, or of a wrong one. */
	private RadioButton answer(boolean right) {
		// index_quiz is not reachable directly, so it is read reflectively; it is the position of
		// the artwork now shown.
		int index = (Integer) TestSupport.field(game, "index_quiz");
		// Entries of list_artists_quiz hold the artist before the first '#', and that part is what
		// a button label is compared with.
		String artist = game.list_artists_quiz.get(index).split("#")[0];
		for (int i = 0; i < game.rdGroupQuiz.getChildCount(); i++) {
			RadioButton b = (RadioButton) game.rdGroupQuiz.getChildAt(i);
			// Comparing the equality result with right returns the matching button when right is
			// true, and the first non-matching button when it is false.
			if (b.getText().toString().equals(artist) == right) {
				return b;
			}
		}
		// Reached only when no label fits, for example when a wrong answer is asked for and no
		// button carries a different artist.
		throw new AssertionError("no such answer");
	}

	@Test
	public void tenArtworksFourArtistsScoredThenZoomAndNewQuiz() throws Exception {
		main_find_game.CustomDialogFragment quiz = openQuiz();
		// on the small screen the bottom buttons keep their height
		assertTrue(game.btnNewQuiz.getHeight() >= game.btnNewQuiz.getMinimumHeight());
		// A quiz holds ten artworks, with four artist choices for each.
		assertEquals(10, game.list_artworks_quiz_title_var.size());
		assertEquals(4, game.rdGroupQuiz.getChildCount());
		answer(true).performClick();
		assertEquals("1/1 →10", game.txtScoreQuiz.getText().toString());
		game.btnQuizNext.performClick();
		answer(false).performClick();
		assertEquals("1/2 →10", game.txtScoreQuiz.getText().toString());
		// a second answer to the same artwork does not count
		answer(true).performClick();
		assertEquals("1/2 →10", game.txtScoreQuiz.getText().toString());

		game.imgQuiz.performClick();
		// The zoom is started from background work, so the next started activity is polled for.
		Intent zoom = TestSupport.waitFor(() -> shadowOf(game).getNextStartedActivity());
		assertEquals(display_image.class.getName(), zoom.getComponent().getClassName());
		assertTrue(new File(zoom.getStringExtra("complete_path")).isFile());
		// Index 1 because Next moved the quiz to the second artwork before the image was tapped.
		assertEquals(game.list_artworks_quiz_title_var.get(1) + ".jpg", zoom.getStringExtra("name"));

		game.btnNewQuiz.performClick();
		// btnNewQuiz replaces builderQuiz with a new fragment, and waiting for the reference to
		// change tells the old dialog from the new one.
		TestSupport.waitFor(() -> game.builderQuiz != quiz && game.builderQuiz.getDialog() != null ? true : null);
		// the new quiz opens at its first artwork
		assertEquals(game.list_artworks_quiz_infos.get(0), game.txtInfosQuiz.getText().toString());
		answer(true).performClick();
		// The score restarts at one answer, so the earlier 1/2 is not carried over.
		assertEquals("1/1 →10", game.txtScoreQuiz.getText().toString());
	}

	@Test
	public void previousAndNextStepThroughTheArtworksAndWrapAround() throws Exception {
		openQuiz();
		game.btnQuizNext.performClick();
		assertEquals(game.list_artworks_quiz_infos.get(1), game.txtInfosQuiz.getText().toString());
		game.btnQuizPrevious.performClick();
		assertEquals(game.list_artworks_quiz_infos.get(0), game.txtInfosQuiz.getText().toString());
		game.btnQuizPrevious.performClick();
		// Previous from the first artwork wraps to the last of the ten, and Next from there wraps
		// back to the first.
		assertEquals(game.list_artworks_quiz_infos.get(9), game.txtInfosQuiz.getText().toString());
		game.btnQuizNext.performClick();
		assertEquals(game.list_artworks_quiz_infos.get(0), game.txtInfosQuiz.getText().toString());
	}
}
