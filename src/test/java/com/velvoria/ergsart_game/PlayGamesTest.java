/*
 * Checks the game's sign-in flow and what it submits to achievements and leaderboards. signIn
 * clicks the sign-in button and answers the sign-in activity with an account email. quick clicks
 * an item of the quick settings popup, and playRound confirms the ready dialog and taps every cell
 * of the selected artist. Signing out before and after each test keeps one test's account from
 * reaching the next.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

	// the stand-in keeps one signed-in account for the process
	@Before
	@After
	public void signOut() {
		GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
	}

	@Test
	public void onlyATimedRoundSubmitsItsNewFindsForTheSignedInAccount() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		// A fresh email on every run means the account starts with no steps and no score.
		signIn(game, "p" + System.nanoTime() + "@example.com");
		AchievementsClient achievements = Games.getAchievementsClient(game, GoogleSignIn.getLastSignedInAccount(game));
		LeaderboardsClient leaderboards = Games.getLeaderboardsClient(game, GoogleSignIn.getLastSignedInAccount(game));
		String achievement = game.getString(R.string.achievement_10_artworks);
		String leaderboard = game.getString(R.string.leaderboard_known_masterpieces_artworks);
		// The first round must be untimed, so the timer is turned off if it is on.
		if ((Boolean) TestSupport.field(main_find_game.class, "timer_enabled")) {
			game.findViewById(R.id.btnTimer).performClick();
		}
		// finding all the artist's cells ends the round
		playRound(game);
		// An untimed round submits nothing: no steps, and -1 as no best score.
		assertEquals(0, achievements.getSteps(achievement));
		assertEquals(-1, leaderboards.getBestScore(leaderboard));

		// the timer on loads a new grid
		game.findViewById(R.id.btnTimer).performClick();
		// endLastDataGrid turns true once the new grid is loaded, which the round needs before it
		// starts.
		TestSupport.waitFor(() -> Boolean.TRUE.equals(TestSupport.field(main_find_game.class, "endLastDataGrid")) ? true : null);
		int found = playRound(game);
		// each new find once: at most the cells found
		int steps = achievements.getSteps(achievement);
		// Between 1 and the cells found, since a find already counted is not counted again.
		assertTrue(steps > 0 && steps <= found);
		// The best score equals the steps submitted.
		assertEquals(steps, leaderboards.getBestScore(leaderboard));
	}

	@Test
	public void signedOutScreensAskForSignInAndSignOutOrDisconnectShowTheButton() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		View button = game.findViewById(R.id.btnPlayServicesSignIn);
		// Signed out, item 2 asks for sign-in rather than opening a screen.
		quick(game, 2);
		IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, asked.intent.getAction());
		// a sign-in that brings back no account leaves the button
		shadowOf(game).receiveResult(asked.intent, Activity.RESULT_CANCELED, new Intent());
		assertEquals(View.VISIBLE, button.getVisibility());

		signIn(game, "a@example.com");
		quick(game, 2);
		// Signed in, item 2 opens achievements and item 3 leaderboards; both are awaited, since
		// they start later than the click.
		assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, TestSupport.waitFor(() -> shadowOf(game).getNextStartedActivity()).getAction());
		quick(game, 3);
		assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, TestSupport.waitFor(() -> shadowOf(game).getNextStartedActivity()).getAction());

		shadowOf(game).clickMenuItem(R.id.menu_sign_out);
		// Signing out from the menu clears the account at once.
		assertNull(GoogleSignIn.getLastSignedInAccount(game));
		// the button comes back once the sign-out has completed
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, button.getVisibility());
		signIn(game, "a@example.com");
		// Item 11 also clears the account and shows the button again.
		quick(game, 11);
		assertNull(GoogleSignIn.getLastSignedInAccount(game));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, button.getVisibility());
	}

	/** The sign-in button, then the account chosen on the sign-in screen. */
	private static void signIn(main_find_game game, String email) {
		View button = game.findViewById(R.id.btnPlayServicesSignIn);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, asked.intent.getAction());
		// An OK result carrying an email signs that account in and hides the button.
		shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, email));
		assertEquals(View.GONE, button.getVisibility());
	}

	/** Item pos of the quick settings popup. */
	private static void quick(main_find_game game, int pos) {
		game.findViewById(R.id.btnSettings).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(pos).performClick();
	}

	/** Ready, then a tap on each of the artist's cells. */
	private static int playRound(main_find_game game) {
		// The positive button of the latest dialog starts the round; idling lets it begin.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String[] artists = (String[]) TestSupport.field(main_find_game.class, "list_data_find_game_artist_var");
		Object artist = TestSupport.field(main_find_game.class, "artist_var_selected_find_game");
		GridView grid = game.findViewById(R.id.gridViewFindGame);
		int n = 0;
		for (int i = 0; i < artists.length; i++) {
			if (artist.equals(artists[i])) {
				// getView builds each cell afresh, so cells off screen are tapped as well; n
				// counts the taps.
				grid.getAdapter().getView(i, null, grid).performClick();
				n++;
			}
		}
		return n;
	}
}
