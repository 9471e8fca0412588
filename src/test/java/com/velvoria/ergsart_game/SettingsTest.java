/*
 * Checks that changes made in the preferences screen reach the game and the slideshow once the
 * result comes back. The settings covered are fullscreen and vibration, HD downloads, the custom
 * number of paintings with its parsing rules, and a custom storage path with its cleanup. Each
 * test opens the preferences activity from the intent the screen started for a result, changes
 * preferences there, then hands the same intent back with receiveResult so the caller rereads
 * them. The slideshow helpers come from SlideshowTest.
 */
package com.velvoria.ergsart_game;

import static com.velvoria.ergsart_game.SlideshowTest.downloaded;
import static com.velvoria.ergsart_game.SlideshowTest.prefs;
import static com.velvoria.ergsart_game.SlideshowTest.quick;
import static com.velvoria.ergsart_game.SlideshowTest.slides;
import static com.velvoria.ergsart_game.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;

import com.velvoria.ergsart_game.main.main_slideshow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void gameSettingsShowTheDefaultsAndApplyFullscreenAndVibrateOnReturn() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		GridView grid = game.findViewById(R.id.gridViewFindGame);
		// The shadow lets the test see whether the device is vibrating.
		ShadowVibrator vibrator = shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE));
		grid.getChildAt(0).performClick();
		// Vibration is on by default, so a tap on a grid cell buzzes.
		assertTrue(vibrator.isVibrating());
		assertFalse(fullscreen(game));
		game.findViewById(R.id.btnSettings).performClick();
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) popup.getChildAt(0)).getChildAt(6).performClick();
		IntentForResult open = shadowOf(game).getNextStartedActivityForResult();
		// The game starts the preferences with request code 0.
		assertEquals(0, open.requestCode);
		// The preferences activity is built from the very intent the game sent, so it edits the
		// shared preferences the game reads back.
		preferences screen = Robolectric.buildActivity(preferences.class, open.intent).setup().get();
		CheckBoxPreference full = (CheckBoxPreference) screen.findPreference("mainFullscreen");
		assertFalse(full.isChecked());
		// The custom count's default text is 500.
		assertEquals("500", ((EditTextPreference) screen.findPreference("customNbPaintings")).getText());
		full.setChecked(true);
		((CheckBoxPreference) screen.findPreference("vibrate")).setChecked(false);
		// Delivering RESULT_OK is what makes the game reread fullscreen and vibrate, so the window
		// flag changes only after this call.
		shadowOf(game).receiveResult(open.intent, Activity.RESULT_OK, null);
		assertTrue(fullscreen(game));
		// the first tap's buzz is over: a second tap must not buzz again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		grid.getChildAt(1).performClick();
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void slideshowDownloadsHdAndReloadsTheCustomCountFromSettings() throws Exception {
		// With hdResolution on, the first slide downloads at width 800, against the 400 seen in
		// SlideshowTest.
		prefs().edit().putBoolean("hdResolution", true).commit();
		main_slideshow show = SlideshowTest.learn();
		assertEquals(800, ImageIO.read(downloaded(show, 0)).getWidth());
		// quick menu: settings
		quick(show, 0, 12, 2);
		// The quick action started the preferences for a result, and its intent is reused for
		// every receiveResult below.
		IntentForResult open = shadowOf(show).getNextStartedActivityForResult();
		preferences screen = Robolectric.buildActivity(preferences.class, open.intent).setup().get();
		((CheckBoxPreference) screen.findPreference("customNbPaintingsEnabled")).setChecked(true);
		EditTextPreference count = (EditTextPreference) screen.findPreference("customNbPaintings");
		// The comma and the space are dropped, so "1, 0" is read as 10, which the reload below
		// shows as ten slides.
		count.setText("1, 0");
		shadowOf(show).receiveResult(open.intent, Activity.RESULT_OK, null);
		// quick menu: reload
		quick(show, 0, 12, 0);
		// Entry 0 after entry 12 reloads, and the slide arrays are replaced in the background, so
		// the test waits for the length.
		waitFor(() -> slides(show, "array_title_var").length == 10 ? true : null);
		// nothing left once spaces, commas, semicolons and minus signs are dropped: the count stays
		count.setText(" ;-");
		shadowOf(show).receiveResult(open.intent, Activity.RESULT_OK, null);
		// The current array is kept so the wait below can tell when the reload has replaced it,
		// even if the new array has the same length.
		String[] ten = slides(show, "array_title_var");
		quick(show, 0, 12, 0);
		waitFor(() -> slides(show, "array_title_var") != ten ? true : null);
		// Still ten slides, because nothing was left to read and the earlier count of 10 stayed in
		// force.
		assertEquals(10, slides(show, "array_title_var").length);
		// no number: a toast, and the default count again
		count.setText("12x");
		shadowOf(show).receiveResult(open.intent, Activity.RESULT_OK, null);
		// The error toast shows while the result is handled, before any reload.
		assertEquals(show.getString(R.string.error_nb_artworks), ShadowToast.getTextOfLatestToast());
		quick(show, 0, 12, 0);
		// An unreadable count falls back to the default, which gives more than ten slides.
		waitFor(() -> slides(show, "array_title_var").length > 10 ? true : null);
		// a custom count that is not enabled: the default count
		((CheckBoxPreference) screen.findPreference("customNbPaintingsEnabled")).setChecked(false);
		count.setText("1, 0");
		shadowOf(show).receiveResult(open.intent, Activity.RESULT_OK, null);
		String[] all = slides(show, "array_title_var");
		quick(show, 0, 12, 0);
		waitFor(() -> slides(show, "array_title_var") != all ? true : null);
		// The custom text "1, 0" is ignored while customNbPaintingsEnabled is off.
		assertTrue(slides(show, "array_title_var").length > 10);
	}

	@Test
	public void startUsesTheCustomPathAndDeletesItsArtworksButNotItsThumbs() throws Exception {
		// The custom folder is placed under the storage root that TestSupport.phone returns.
		File mine = new File(TestSupport.phone(), "mine");
		// A one-byte artwork under mdpi/<artist> and a one-byte thumbnail under ldpi give the
		// start's cleanup something to delete.
		File artwork = new File(mine, "mdpi/caravaggio/x.jpg");
		File thumb = new File(mine, "ldpi/x.jpg");
		for (File f : new File[] {artwork, thumb}) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] {1});
		}
		prefs().edit().putBoolean("customPathEnabled", true).putString("customPath", mine.getPath())
				.putBoolean("doNotKeepArtwork", true).commit();
		TestSupport.launch();
		// The database is installed under the custom path, at databases/ergsart.
		assertTrue(new File(mine, "databases/ergsart").exists());
		assertFalse(artwork.exists());
		assertTrue(thumb.exists());
	}

	/**
	 * True when the window flags include FLAG_FULLSCREEN; the first test uses it to watch the
	 * mainFullscreen preference take effect.
	 */
	private static boolean fullscreen(Activity a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}
}
