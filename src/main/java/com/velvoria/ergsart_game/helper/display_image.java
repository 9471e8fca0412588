/*
 * Shows one artwork with zoom. onCreate reads the six string extras, each defaulting to empty, and
 * decodes the file at complete_path through DataHelper.loadLocalFile. It falls back to
 * icon_unavailable and an error toast when the path is empty or not a file, when decoding returns
 * null, or when memory runs out. A PhotoViewAttacher is attached to the image in every case and is
 * released in onDestroy.
 */
package com.velvoria.ergsart_game.helper;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoria.ergsart_game.R;
import com.velvoria.ergsart_game.util.MainUtl;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Zoom view of one artwork, opened by main_find_game.launchZoomImage and
 * main_slideshow.launchZoomImage. The extras are name, complete_path, artist_name_var,
 * artist_name, title and descr. The file at complete_path is shown with pinch zoom, under it the
 * title and the description (HTML from the game, a plain caption from the slideshow). A missing
 * or unreadable file shows icon_unavailable and a toast.
 */
public class display_image extends AppCompatActivity {
	private static final String TAG = "display_image";

	private ImageView imgDisplay;
	private PhotoViewAttacher mAttacher = null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_image);
		imgDisplay = (ImageView) findViewById(R.id.imgDisplay);
		TextView txtTitle = (TextView) findViewById(R.id.txtDisplayTitle);
		TextView txtDescr = (TextView) findViewById(R.id.txtDisplayDescr);

		// The defaults keep every value non-null when the intent has no extras or lacks a key.
		String name = "";
		String complete_path = "";
		String artist_name_var = "";
		String artist_name = "";
		String title = "";
		String descr = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			name = extras.getString("name", "");
			complete_path = extras.getString("complete_path", "");
			artist_name_var = extras.getString("artist_name_var", "");
			artist_name = extras.getString("artist_name", "");
			title = extras.getString("title", "");
			descr = extras.getString("descr", "");
		}

		// The game passes the artist's display name; the slideshow passes the artist folder, the
		// same as artist_name_var, which is not shown.
		ActionBar ab = getSupportActionBar();
		// For example, artist_name "vincent_van_gogh" with the same artist_name_var leaves the
		// action bar title as it is.
		if (ab != null && !artist_name.isEmpty() && !artist_name.equals(artist_name_var)) {
			ab.setTitle(artist_name);
		}

		Bitmap bm = null;
		if (!complete_path.isEmpty()) {
			File file = new File(complete_path);
			if (file.isFile()) {
				try {
					bm = DataHelper.loadLocalFile(file);
				} catch (OutOfMemoryError e) {
					MainUtl.setLogErr(TAG, "out of memory reading " + complete_path);
				}
			}
		}
		if (bm == null) {
			MainUtl.setLogErr(TAG, "image unavailable: " + complete_path);
			imgDisplay.setImageResource(R.drawable.icon_unavailable);
			Toast.makeText(this, getString(R.string.data_error), Toast.LENGTH_SHORT).show();
		} else {
			imgDisplay.setImageBitmap(bm);
		}
		// PhotoViewAttacher gives the image pinch zoom and panning, as in the slideshow.
		mAttacher = new PhotoViewAttacher(imgDisplay);
		// Makes the attacher take the measures of the drawable that was just set.
		mAttacher.update();

		// An empty title falls back to the name extra, and the same text becomes the image's
		// content description.
		txtTitle.setText(title.isEmpty() ? name : title);
		imgDisplay.setContentDescription(txtTitle.getText());
		txtDescr.setText(Html.fromHtml(descr));
		// Links in the description open, and a long one scrolls within its max lines.
		txtDescr.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onDestroy() {
		if (mAttacher != null) {
			// cleanup detaches the attacher from the ImageView before super.onDestroy runs; the
			// field is cleared so this happens only once.
			mAttacher.cleanup();
			mAttacher = null;
		}
		super.onDestroy();
	}
}
