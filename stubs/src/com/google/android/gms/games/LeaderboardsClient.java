// Stand-in for Google Play Games services: no game server here. Keeps in memory, per account,
// the best score submitted to each leaderboard; the leaderboard screens do not exist.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {

	private static final String TAG = "StandIn.Leaderboards";

	/** Action of the Intents from getLeaderboardIntent and getAllLeaderboardsIntent. */
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.STAND_IN_SHOW_LEADERBOARDS";
	/** Extra naming the leaderboard asked for by getLeaderboardIntent. */
	public static final String EXTRA_LEADERBOARD_ID = "stand_in_leaderboard_id";

	/** account name -> leaderboard id -> best score */
	private static final Map<String, Map<String, Long>> BEST = new HashMap<String, Map<String, Long>>();

	private final String accountEmail;

	LeaderboardsClient(GoogleSignInAccount account) {
		accountEmail = (account == null) ? null : account.getEmail();
	}

	public Task<Intent> getLeaderboardIntent(String id) {
		return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS).putExtra(EXTRA_LEADERBOARD_ID, id));
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
	}

	/** Keeps the score if it beats this account's best on the leaderboard; ignored without an account. */
	public void submitScore(String id, long score) {
		if (accountEmail == null) {
			Log.d(TAG, "submitScore " + id + " ignored: no account");
			return;
		}
		synchronized (BEST) {
			Map<String, Long> best = BEST.get(accountEmail);
			if (best == null) {
				best = new HashMap<String, Long>();
				BEST.put(accountEmail, best);
			}
			Long old = best.get(id);
			// A higher score always counts as better here; the library follows each leaderboard's
			// own order, in which lower can be better.
			if (old == null || score > old) {
				best.put(id, score);
			}
			Log.d(TAG, accountEmail + ": " + id + " score " + score + ", best " + best.get(id));
		}
	}

	/** This client's account's best score on the leaderboard, -1 if none was submitted. */
	public long getBestScore(String id) {
		synchronized (BEST) {
			Map<String, Long> best = BEST.get(accountEmail);
			Long n = (best == null) ? null : best.get(id);
			return (n == null) ? -1 : n;
		}
	}
}
