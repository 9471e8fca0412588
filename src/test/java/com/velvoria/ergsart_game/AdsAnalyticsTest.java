/*
 * Robolectric tests of the game screen's banner and analytics. One checks that an unfilled banner
 * hides its row, while the quiz opened from the quick settings keeps its own banner row. The other
 * checks that starting a round records Answers and Firebase events, and records none once the
 * sendStats preference is false. Events are read from the static EVENTS lists, which the test
 * clears before each action.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.crashlytics.android.answers.Answers;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {

	// the stand-ins keep the opt-out for the process
	@After
	public void optIn() {
		// Sets opt-out back to false after every test, so a test that turned statistics off does
		// not silence the next one.
		GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setAppOptOut(false);
	}

	@Test
	public void unfilledBannerCollapsesOnTheGameScreenAndTheQuizShowsItsOwn() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		View adRow = game.findViewById(R.id.rLayoutAdview);
		// the load goes out 1 s after the start; the stand-in answers no fill
		TestSupport.waitFor(() -> adRow.getVisibility() == View.GONE ? true : null);

		game.findViewById(R.id.btnSettings).performClick();
		// The quick settings popup; its content is a ScrollView whose first child holds the rows,
		// and row 0 leads to the quiz.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(0).performClick();
		// Waits until game.layoutDescr is set and uses it as the quiz view.
		View quiz = TestSupport.waitFor(() -> game.layoutDescr);
		// the quiz's banner has no listener: its row stays shown while online
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.rLayoutAdviewQuiz).getVisibility());
		assertEquals(View.GONE, quiz.findViewById(R.id.btnRemoveAdsQuiz).getVisibility());
	}

	@Test
	public void gameStartSendsItsEventsUntilStatsAreTurnedOff() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		Answers.EVENTS.clear();
		FirebaseAnalytics.EVENTS.clear();
		// Presses Ready in the round's dialog and runs the main looper, which sends the launch
		// events.
		ready(game);
		assertTrue(Answers.EVENTS.contains("CustomEvent play_game {action=launch_game, label=play_game_learn, value=1}"));
		assertTrue(FirebaseAnalytics.EVENTS.stream().anyMatch(e -> "main_find_gameplay_game".equals(e.second.getString(FirebaseAnalytics.Param.ITEM_ID))));

		// commit writes synchronously, so the next round already reads false.
		PreferenceManager.getDefaultSharedPreferences(game).edit().putBoolean("sendStats", false).commit();
		Answers.EVENTS.clear();
		FirebaseAnalytics.EVENTS.clear();
		// Tapping the header starts a new round, which shows the Ready dialog again.
		game.findViewById(R.id.textInfosFindGame).performClick();
		ready(game);
		assertTrue(Answers.EVENTS.isEmpty() && FirebaseAnalytics.EVENTS.isEmpty());
	}

	/**
	 * Clicks the positive button of the latest alert dialog, then idles the main looper so that
	 * the posted work runs before the assertions.
	 */
	private static void ready(main_find_game game) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
