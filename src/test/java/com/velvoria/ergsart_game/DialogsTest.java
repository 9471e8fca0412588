/*
 * Drives the dialogs of main_find_game through Robolectric: the options menu items and what each
 * opens, the rate reminder that depends on the rateRemindCount preference, and the confirmation
 * shown by the back key. Dialog messages come from HTML strings, so the helpers compare plain text
 * from Html.fromHtml with the dialog's message.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Test
	public void menuOpensAboutHelpChangelogSettingsAndSharesTheApp() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		// The menu is built with RoboMenu and passed through both callbacks, as the framework does
		// before showing it.
		RoboMenu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		game.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.settings).isVisible() && menu.findItem(R.id.help).isVisible());
		assertFalse(menu.findItem(R.id.upgrade_premium).isVisible());

		shadowOf(game).clickMenuItem(R.id.about);
		assertEquals(game.getString(R.string.about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The about dialog's positive button shares the app through a chooser that wraps an
		// ACTION_SEND intent.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(game.getString(R.string.msg_share_app)));

		shadowOf(game).clickMenuItem(R.id.help);
		assertEquals(text(game.getString(R.string.msg_help_find_game)), message(ShadowAlertDialog.getLatestAlertDialog()));
		// The help dialog's negative button opens the release notes in another dialog.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("Release notes"));

		shadowOf(game).clickMenuItem(R.id.settings);
		// Settings starts preferences for a result, so the game can reread the values when that
		// screen returns.
		assertEquals(preferences.class.getName(), shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void rateReminderComesOnTheTenthStartOnly() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The two starts below take the count from 9 to 11, and only the second start shows the
		// reminder.
		prefs.edit().putInt("rateRemindCount", 9).commit();
		TestSupport.startGame();
		assertNull(rateDialog());
		// The second activity is built directly, so its dialog is searched for among all shown
		// dialogs.
		main_find_game tenth = Robolectric.buildActivity(main_find_game.class).setup().get();
		AlertDialog remind = rateDialog();
		assertNotNull(remind);
		assertEquals(11, prefs.getInt("rateRemindCount", 0));
		click(remind, DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://play.google.com/store/apps/details?id=com.velvoria.ergsart_game", shadowOf(tenth).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("rateRemindDone", false));
		// Waits until the static flag endLastDataGrid is true, so the test ends only after the
		// grid load has finished.
		TestSupport.waitFor(() -> Boolean.TRUE.equals(TestSupport.field(main_find_game.class, "endLastDataGrid")) ? true : null);
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		// Only ACTION_DOWN is sent, and that is enough to bring up the quit dialog.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(game.getString(R.string.msg_quit)), message(quit));
		assertFalse(game.isFinishing());
		click(quit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}

	private static AlertDialog rateDialog() {
		String msg = text(RuntimeEnvironment.getApplication().getString(R.string.msg_remind_rate));
		// Searches every shown dialog, since the latest one need not be the reminder.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && msg.equals(message((AlertDialog) d))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	// the dialog's buttons hand their click to the main looper
	private static void click(AlertDialog dialog, int which) {
		// Idling afterwards runs the button's handler, and anything it posts, before the caller
		// checks the result.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static String text(String html) {
		// Strips the HTML markup the same way the dialog's message is rendered, so the two strings
		// can be compared.
		return Html.fromHtml(html).toString();
	}
}
