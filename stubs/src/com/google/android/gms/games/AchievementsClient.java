// Stand-in for Google Play Games services: no game server here. Keeps in memory, per account,
// the steps added to each achievement; the achievements screen does not exist.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {

	private static final String TAG = "StandIn.Achievements";

	/** Action of the Intent from getAchievementsIntent; no screen handles it here. */
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.STAND_IN_SHOW_ACHIEVEMENTS";

	/** account name -> achievement id -> steps added */
	private static final Map<String, Map<String, Integer>> STEPS = new HashMap<String, Map<String, Integer>>();

	private final String accountEmail;

	AchievementsClient(GoogleSignInAccount account) {
		accountEmail = (account == null) ? null : account.getEmail();
	}

	public Task<Intent> getAchievementsIntent() {
		return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
	}

	/** Adds numSteps to the achievement of this client's account; ignored without an account. */
	public void increment(String id, int numSteps) {
		if (accountEmail == null) {
			Log.d(TAG, "increment " + id + " ignored: no account");
			return;
		}
		synchronized (STEPS) {
			Map<String, Integer> steps = STEPS.get(accountEmail);
			if (steps == null) {
				steps = new HashMap<String, Integer>();
				STEPS.put(accountEmail, steps);
			}
			Integer old = steps.get(id);
			// No cap at an achievement's total, unlike the library; a sum past Integer.MAX_VALUE
			// wraps negative.
			int total = ((old == null) ? 0 : old) + numSteps;
			steps.put(id, total);
			Log.d(TAG, accountEmail + ": " + id + " +" + numSteps + " = " + total);
		}
	}

	/** The steps added so far to the achievement for this client's account, 0 if none. */
	public int getSteps(String id) {
		synchronized (STEPS) {
			Map<String, Integer> steps = STEPS.get(accountEmail);
			Integer n = (steps == null) ? null : steps.get(id);
			return (n == null) ? 0 : n;
		}
	}
}
