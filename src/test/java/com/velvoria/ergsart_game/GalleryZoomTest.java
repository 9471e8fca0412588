/*
 * Checks, under Robolectric, the gallery of recent finds in main_find_game and the display_image
 * zoom screen it opens. startWithFinds stores two finds and the resolution flag before the game
 * starts. touch and tap then drive the gallery with real down and up events. The game tests check
 * the Intent that is started, the image file behind it and the counts ArtDataServer records. The
 * last two tests build display_image directly with the game's extras, so the zoom screen is
 * checked apart from any download.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvoria.ergsart_game.helper.display_image;
import com.velvoria.ergsart_game.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import artdata.ArtDataServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryZoomTest {

	/**
	 * Set by startWithFinds, which every game test calls first; touch and tap read both fields.
	 */
	private main_find_game game;
	private Gallery gallery;

	/** The game started with two recent finds, Sunflowers the newer. */
	private void startWithFinds(boolean hd) throws Exception {
		// The preferences are written before startGame because the game reads them as it starts;
		// commit writes synchronously, so they are in place in time. The list is '#'-separated,
		// newest first.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("arrayList_data_related", "sunflowers#the_potato_eaters#").putBoolean("hdResolution", hd).commit();
		game = TestSupport.startGame().get();
		gallery = game.findViewById(R.id.relatedDataGallery);
		// waitFor keeps asking until the lambda gives a non-null value; here that means the
		// adapter holds both finds.
		TestSupport.waitFor(() -> gallery.getCount() == 2 ? true : null);
	}

	/** Touches the gallery's selected artwork for the given time, as a finger does. */
	private void touch(long millis) {
		int pos = gallery.getSelectedItemPosition();
		// The selected view can lag the selected position after a button click, so this waits
		// until the view shown really belongs to that position before touching it.
		View v = TestSupport.waitFor(() -> gallery.getPositionForView(gallery.getSelectedView()) == pos ? gallery.getSelectedView() : null);
		// The events land at the centre of that view.
		float x = (v.getLeft() + v.getRight()) / 2f, y = (v.getTop() + v.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Running the main looper for millis moves the clock on between down and up. A short wait
		// reads as a tap, and the 1000 ms hold in the first test is what shows the caption.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// The up event keeps t as its down time, so the gesture lasts exactly millis.
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the selected artwork and returns the Intent it starts once the download is done, null if none. */
	private Intent tap() {
		touch(50);
		// The progress bar going GONE marks the end of the download. Reading the started activity
		// before that would give null even when an Intent is on its way.
		TestSupport.waitFor(() -> game.findViewById(R.id.progressBarData).getVisibility() == View.GONE ? true : null);
		// Null when nothing was started, which the offline and cut-off tests rely on.
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void galleryShowsFindsNewestFirstAndATapOpensTheDownloadedArtwork() throws Exception {
		startWithFinds(true);
		View forward = game.findViewById(R.id.btnForward);
		View back = game.findViewById(R.id.btnBackward);
		// With two finds, two forward clicks end on position 1, so the button does not run past
		// the last find.
		forward.performClick();
		forward.performClick();
		assertEquals(1, gallery.getSelectedItemPosition());
		touch(1000);
		TextView caption = game.findViewById(R.id.txtDataRelated);
		assertEquals(View.VISIBLE, caption.getVisibility());
		// The caption reads title, artist var and date, then position over count: the 2nd of 2
		// finds.
		assertEquals("The Potato Eaters, vincent_van_gogh, 1885 - 2/2", caption.getText().toString());
		back.performClick();
		// Likewise, two back clicks stop at position 0.
		back.performClick();
		assertEquals(0, gallery.getSelectedItemPosition());

		// Position 0 is sunflowers, the first name in the stored list, so the newest find comes
		// first.
		Intent zoom = tap();
		assertEquals(display_image.class.getName(), zoom.getComponent().getClassName());
		assertEquals("sunflowers.jpg", zoom.getStringExtra("name"));
		assertEquals("Sunflowers", zoom.getStringExtra("title"));
		assertEquals("vincent_van_gogh", zoom.getStringExtra("artist_name_var"));
		assertEquals("Vincent van Gogh", zoom.getStringExtra("artist_name"));
		assertTrue(zoom.getStringExtra("descr").contains("<b>Date</b>: 1888"));
		// hdResolution: the 800 px hdpi image
		assertEquals(800, ImageIO.read(new File(zoom.getStringExtra("complete_path"))).getWidth());
		// Waited for rather than asserted at once, since the server's count is not tied to the
		// Intent being returned.
		TestSupport.waitFor(() -> ArtDataServer.count("download", "sunflowers") == 1 ? true : null);
	}

	@Test
	public void mdpiByDefaultAKeptFileIsNotFetchedAgainAndOfflineSaysSo() throws Exception {
		// With hdResolution false the mdpi image is fetched, 400 px wide against the 800 px hdpi
		// one.
		startWithFinds(false);
		File f = new File(tap().getStringExtra("complete_path"));
		assertEquals(400, ImageIO.read(f).getWidth());
		// A second tap gives the same path, so the kept file is opened rather than fetched again.
		assertEquals(f.getPath(), tap().getStringExtra("complete_path"));
		// the kept file counts a view, which a download does not
		TestSupport.waitFor(() -> ArtDataServer.count("view", "sunflowers") == 1 ? true : null);

		// With no active network the game sees no connection.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Forward moves to The Potato Eaters, never downloaded, so this tap has to go online.
		game.findViewById(R.id.btnForward).performClick();
		assertNull(tap());
		// The toast has its own layout, so its text is read from txtToast.
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.txtToast);
		assertEquals(game.getString(R.string.connection_problem), toast.getText().toString());
	}

	@Test
	public void anArtworkCutOffIsNotKept() throws Exception {
		startWithFinds(false);
		// From here the artwork's download is cut off, so the tap starts nothing.
		TestSupport.dropping(new CountDownLatch(0));
		assertNull(tap());
		// a file left there would be opened as the artwork from then on
		assertFalse(new File(MainUtl.fdirMdpi, "vincent_van_gogh/sunflowers.jpg").exists());
	}

	/** display_image started with the extras the game passes. */
	private static display_image zoom(String path, String title) {
		// The same extras the first test finds on the game's Intent; descr carries HTML markup.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), display_image.class)
				.putExtra("name", "sunflowers.jpg").putExtra("complete_path", path)
				.putExtra("artist_name_var", "vincent_van_gogh").putExtra("artist_name", "Vincent van Gogh")
				.putExtra("title", title).putExtra("descr", "<br/><b>Title</b>: Sunflowers<br/><b>Date</b>: 1888");
		// setup runs the activity through create, start and resume, so its views and action bar
		// are ready.
		return Robolectric.buildActivity(display_image.class, i).setup().get();
	}

	/**
	 * Native graphics decode the JPEG into a real bitmap whose size can be checked.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void zoomShowsTheFileWithTitleAndDescription() throws Exception {
		File f = File.createTempFile("sunflowers", ".jpg");
		f.deleteOnExit();
		// A blank 300 by 200 JPEG; the shown bitmap must keep both sizes.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", f);
		display_image zoom = zoom(f.getPath(), "Sunflowers");
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) zoom.findViewById(R.id.imgDisplay)).getDrawable();
		assertEquals(300, shown.getBitmap().getWidth());
		assertEquals(200, shown.getBitmap().getHeight());
		assertEquals("Sunflowers", ((TextView) zoom.findViewById(R.id.txtDisplayTitle)).getText().toString());
		// The description is rendered as HTML: the tags drop, each br becomes a newline, and trim
		// removes the leading one.
		assertEquals("Title: Sunflowers\nDate: 1888", ((TextView) zoom.findViewById(R.id.txtDisplayDescr)).getText().toString().trim());
		// The action bar shows artist_name, not artist_name_var.
		assertEquals("Vincent van Gogh", zoom.getSupportActionBar().getTitle());
	}

	@Test
	public void zoomOfAMissingFileShowsUnavailableAndSaysSo() {
		// A path that does not exist, with an empty title.
		display_image zoom = zoom("/nonexistent/sunflowers.jpg", "");
		ImageView img = zoom.findViewById(R.id.imgDisplay);
		// getCreatedFromResId tells which resource the shown drawable came from.
		assertEquals(R.drawable.icon_unavailable, shadowOf(img.getDrawable()).getCreatedFromResId());
		assertEquals(zoom.getString(R.string.data_error), ShadowToast.getTextOfLatestToast());
		// with no title the file name is shown
		assertEquals("sunflowers.jpg", ((TextView) zoom.findViewById(R.id.txtDisplayTitle)).getText().toString());
	}
}
