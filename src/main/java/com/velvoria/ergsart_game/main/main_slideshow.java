/*
 * Runs a full-screen, paged slideshow of artwork images. The slide list comes either from
 * '#'-joined strings in the launching intent or from a database query in loadDataTask. That task's
 * onPostExecute swaps in the shared parallel arrays (array_title, array_title_var,
 * array_artist_var, array_infos_share and the download flags) and refreshes the pager.
 * ImageAdapter builds each page from the image file stored under
 * MainUtl.fdirMdpi/artist_var/title_var.jpg and starts dlImageTaskSerie to fetch missing files
 * around that page. A java.util.Timer posts mUpdateResults to the main-thread Handler to advance
 * pages; stop_timer and resume_timer switch it, and state_download holds it back while a download
 * runs. Menus, quick-action popups and dialogs pick artists, durations, sharing, wallpaper and
 * settings, several of them kept in default SharedPreferences.
 */
package com.velvoria.ergsart_game.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.velvoria.ergsart_game.MainApplication;
import com.velvoria.ergsart_game.R;
import com.velvoria.ergsart_game.database.DBAdapter;
import com.velvoria.ergsart_game.helper.ActionItem;
import com.velvoria.ergsart_game.helper.DataHelper;
import com.velvoria.ergsart_game.helper.QuickAction;
import com.velvoria.ergsart_game.helper.display_image;
import com.velvoria.ergsart_game.preferences;
import com.velvoria.ergsart_game.util.MainUtl;
import com.velvoria.ergsart_game.view.ViewPagerTemp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.senab.photoview.PhotoViewAttacher;

public class main_slideshow extends AppCompatActivity {
	/**
	 * Log tag passed to MainUtl.setLogErr by this class and its inner tasks.
	 */
	private static final String TAG = "main_slideshow";
	/**
	 * Filled only by setActivityReference with the object the weak reference points to, not with
	 * the WeakReference itself.
	 */
	private static Activity activity_reference = null;
	/**
	 * Default shared preferences, assigned in onCreate; almost every method and inner task reads
	 * it, so none of them may run before onCreate.
	 */
	private SharedPreferences appPrefs;
	private final int RC_REQUEST = 1337;
	private boolean showSlideshowOptions = false;
	private final static int CODE_PREFS = 0;
	/**
	 * Ids of the options menu items; onCreateOptionsMenu adds six of them. launchQuickActionSlide
	 * also builds quick-action ids from these values by offset arithmetic.
	 */
	private static final int MENU_INFO = 1, MENU_QUIT = 3,
			MENU_AFFICHER_FULLSCREEN = 4, MENU_SLIDESHOW = 5,
			MENU_DURATION = 6, MENU_ARTWORKS_LIST = 7, MENU_ARTISTS_LIST = 8,
			MENU_SETTINGS = 9, MENU_ABOUT = 10, MENU_REFRESH = 11,
			MENU_ARTIST_RANDOM = 12, MENU_ARTWORKS_RANDOM = 13;
	private FirebaseAnalytics mFirebaseAnalytics;
	private AdView adView = null;
	private Tracker tracker = null;
	private ImageLoader mImageLoader;
	private DisplayImageOptions uil_options;
	/**
	 * Expected byte size used to turn bytes read into a percent; dlImageTaskSerie sets 300000
	 * before each file, so 150000 bytes read reports 50, and a larger file reports more than 100.
	 */
	private int totalSize = 100000;
	/**
	 * Raised in a download task's onPreExecute and lowered in its onPostExecute; while it is true
	 * the timer tick and mUpdateResults skip the page advance. It is a single flag, while dl_queue
	 * counts the running tasks.
	 */
	private boolean state_download;
	private int displayWidth = 400, displayHeight = 800;
	private Bitmap bmIcon;
	/**
	 * nbRand is the row limit loadDataTask asks the database for; nbRand_backup keeps the default
	 * of 500 that onActivityResult falls back to.
	 */
	private int nbRand = 500, nbRand_backup = 500;
	/**
	 * Last filter stored by loadDataTask (null when empty); the reload quick action passes it back
	 * to initData.
	 */
	private String patternSearch = "";
	private RelativeLayout rLayoutSlideshow;
	private ProgressBar progressBarData, progressBarDataSlideshow;
	/**
	 * Set by the background thread in onCreate once initListArtists returns. The artist dialogs
	 * refuse to open before that, because their arrays are created by that method.
	 */
	private boolean artist_list_ready = false;
	/**
	 * Maps artist_var to the artist's display name; loadDataTask falls back to artist_var when the
	 * map is still null or has no entry.
	 */
	private Map<String, String> artistMap;
	private Toast data_print_toast;
	/**
	 * Parallel arrays behind the artist multi-choice dialog: index 0 is the "all artists" entry,
	 * and index i from 1 on is row i-1 of the artist query.
	 */
	private String[] list_data_str_dialog, list_data_var_dialog;
	private boolean[] list_data_dialog_bool;
	/**
	 * Parallel arrays describing the current slides; index i of each refers to the same artwork,
	 * and the adapter and tasks index all four with one position, so they must always have the
	 * same length.
	 */
	private String[] array_title = null, array_title_var = null,
			array_artist_var = null, array_infos_share = null;
	/**
	 * Per-slide flags sized like array_title_var. array_download_again marks a stored file that
	 * failed to decode, so getImage deletes it on the next call; array_downloaded marks slides a
	 * dlImageTaskSerie has claimed or fetched, so overlapping tasks skip them.
	 */
	private boolean[] array_download_again = null, array_downloaded = null;
	private ViewPagerTemp viewPager;
	private ImageAdapter adapterPager = null;
	private TextView textLegend;
	/**
	 * The timer first fires delay ms after it starts and then every period ms; resume_timer
	 * replaces period with the stored duration.
	 */
	private int delay=10000, period=10000;
	private Timer timer=null;
	/**
	 * Created while the activity is constructed on the main thread, so it posts to the main
	 * looper; the timer thread uses it so that pager changes run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// Checked again here because a download can start between the timer thread's check and
			// this run on the main thread.
			if(state_download) return;
			launchNextSlide();
		}
	};
	/**
	 * Number of running download tasks, raised in onPreExecute and lowered in onPostExecute; a new
	 * dlImageTaskSerie is started only while it is below 5.
	 */
	private int dl_queue=0;
	/**
	 * Labels and millisecond values match index by index; the preference "slideshow_duration"
	 * stores the index, so index 5 means "1 min" and 60000 ms, and the default index 1 means 10000
	 * ms.
	 */
	private final String[] choiceListDur = {"5 s", "10 s (default)", "15 s", "30 s", "45 s", "1 min", "2 min", "5 min", "10 min", "15 min", "30 min", "45 min", "1 h"};
	private final int[] choiceListInt = {5000, 10000, 15000, 30000, 45000, 60000, 120000, 300000, 600000, 900000, 1800000, 2700000, 3600000};
	private DBAdapter dbAdapter = null;
	/**
	 * loadDataTask results are kept here and then shared as array_* slides, so both names refer to
	 * the same arrays.
	 */
	private String[] list_data_img_name = null, list_data_img_var = null, list_data_img_var_backup = null, list_data_infos = null, list_data_artist_var = null;
	private int[] list_data_bookmarked = null;
	private boolean[] list_data_selected = null;
	/**
	 * Decode options fetched from MainUtl in initData before each load.
	 */
	private BitmapFactory.Options opts;
	public main_slideshow() {
	}

	public static final void setActivityReference(
			WeakReference<Activity> activityReference) {
		// Keeps the referent itself, so the static field holds the activity for as long as it is
		// set.
		activity_reference = activityReference.get();
	}

	// Creation du menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item id here matches a case in onOptionsItemSelected; returning true makes the menu
		// visible.
		menu.add(0, MENU_ARTISTS_LIST, 0, getString(R.string.artists))
				.setIcon(R.drawable.icon_artist_menu_tiny);
		menu.add(0, MENU_ARTIST_RANDOM, 0, getString(R.string.random_artist))
				.setIcon(R.drawable.icon_random);
		menu.add(0, MENU_ARTWORKS_RANDOM, 0, getString(R.string.random_artworks))
				.setIcon(R.drawable.icon_random);
		menu.add(0, MENU_SLIDESHOW, 0, getString(R.string.slideshow))
				.setIcon(android.R.drawable.ic_media_play);
		menu.add(0, MENU_ARTWORKS_LIST, 0, getString(R.string.artworks_list))
				.setIcon(R.drawable.icon_tiny);
		menu.add(0, MENU_SETTINGS, 0, getString(R.string.settings)).setIcon(
				R.drawable.icon_settings_related);
		return true;
	}

	// Gestion des actions des menus
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// One builder shared by the slideshow-options and artworks-list cases below.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		switch (item.getItemId()) {
		case MENU_QUIT:
			finish();
			return true;
		case MENU_AFFICHER_FULLSCREEN: {
			// "fullscreenDisplayOk" falls back to "mainFullscreen" when it was never written; the
			// stored value is flipped on every call and the window flags follow the new state, so
			// false turns fullscreen on.
			boolean mainFullscreen = appPrefs.getBoolean("mainFullscreen", true);
			boolean mainFullscreen2 = appPrefs.getBoolean(
					"fullscreenDisplayOk", mainFullscreen);
			Editor editor = appPrefs.edit();
			editor.putBoolean("fullscreenDisplayOk", !mainFullscreen2);
			editor.commit();
			if (!mainFullscreen2) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			return true;
		}
		case MENU_SLIDESHOW: {
			// Captured so the nested dialog listener can show toasts.
			final Context ctx=this;
		    dialog.setTitle(R.string.settings);
	        dialog.setItems(new String[]{getString(R.string.stop_slideshow), getString(R.string.start_resume_slideshow), 
	        		getString(R.string.go_to_beginning), getString(R.string.go_to_end), getString(R.string.duration)},
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// which indexes the five labels in the order given: stop, start or
	                    	// resume, first slide, last slide, duration.
	                    	switch (which) {
							case 0:
								stop_timer();
								break;
							case 1:
								resume_timer();
								break;
							case 2:
								viewPager.setCurrentItem(0);
								break;
							case 3:
								// The last slide is at length - 1.
								viewPager.setCurrentItem(array_title_var.length-1);
								break;
							case 4:	
								// The timer is stopped while the user chooses; picking a duration
								// stores its index, sets period and restarts the timer with it,
								// and closing the list without a choice leaves it stopped.
								stop_timer();
								AlertDialog.Builder dialog_t = new AlertDialog.Builder(main_slideshow.this);
						        dialog_t.setTitle(R.string.settings);
						        dialog_t.setItems(choiceListDur, new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                        	period=choiceListInt[which];
			                        	Editor editor = appPrefs.edit();				                        			
		                    			editor.putInt("slideshow_duration", which);
		                    			editor.commit();
		                    			resume_timer();
			                            Toast.makeText(ctx, getString(R.string.done), Toast.LENGTH_SHORT).show();
			                        }
			                    });
			                    AlertDialog alert = dialog_t.create();
			                    alert.show();
								break;
							default:
								break;
							}
	            			// Shown after every choice, including the one that only opens the
	            			// duration list.
	            			Toast.makeText(ctx, getString(R.string.done), Toast.LENGTH_SHORT).show();
	                    }
	                });
	        AlertDialog alert = dialog.create();
	        alert.show();
			break;
		}
		case MENU_ARTWORKS_LIST: {
			dialog.setTitle(R.string.artworks_slides);
			// One line per slide, numbered from 1, so the third slide reads "3 : " followed by its
			// title, artist and date text.
			int size=array_title_var.length;
			String[] choiceList = new String[size];
			for(int ind=0; ind<size; ind++) {
				choiceList[ind]=String.valueOf(ind+1)+" : "+array_infos_share[ind];
			}
			 dialog.setItems(choiceList, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                 	// Skips an index that is no longer valid if a new list was loaded while the
                 	// dialog was open.
                 	if(which<array_title_var.length) {
                 		viewPager.setCurrentItem(which);
                 	}
                 }
             });
	        AlertDialog alert = dialog.create();
	        alert.show();	        
			break;
		}
		case MENU_ARTISTS_LIST: {
			// The artist arrays stay null until the background thread started in onCreate has
			// finished.
			if (!artist_list_ready) {
				Toast.makeText(
						main_slideshow.this,
						getString(R.string.artist_list_not_ready),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Checked states are rebuilt from "list_checked" every time the dialog opens, by
			// looking for each artist_var inside the stored '#'-joined string with contains.
			Arrays.fill(list_data_dialog_bool, false);
			String list_checked_t = appPrefs.getString("list_checked", "");
			if (!list_checked_t.equals("")) {
				int size_array = list_data_dialog_bool.length;
				for (int i = 0; i < size_array; i++) {
					if (list_checked_t.contains(list_data_var_dialog[i]))
						list_data_dialog_bool[i] = true;
				}
			}
			new AlertDialog.Builder(this)
					.setMultiChoiceItems(list_data_str_dialog,
							list_data_dialog_bool,
							new OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									list_data_dialog_bool[which] = isChecked;
								}
							})
					.setPositiveButton(R.string.see,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									int size_array = list_data_dialog_bool.length;
									String patternArtists = "";
									// With "all artists" (index 0) checked the filter stays empty
									// and every artist loads; otherwise checked artists are joined
									// with OR, so checking a and b gives "artist_var='a' OR
									// artist_var='b'".
									if (!list_data_dialog_bool[0]) {
										boolean patternFirst = false;
										for (int i = 1; i < size_array; i++) {
											if (list_data_dialog_bool[i]) {
												if (!patternFirst) {
													patternArtists = "artist_var"
															+ "="
															+ "'"
															+ list_data_var_dialog[i]
															+ "'";
													patternFirst = true;
												} else {
													patternArtists += " OR "
															+ "artist_var"
															+ "="
															+ "'"
															+ list_data_var_dialog[i]
															+ "'";
												}
											}
										}
									}
									// Stored as each checked value followed by '#', for example
									// "a#b#"; the index 0 label is included when it is checked.
									String list_checked = "";
									size_array = list_data_dialog_bool.length;
									for (int i = 0; i < size_array; i++) {
										if (list_data_dialog_bool[i]) {
											list_checked = list_checked
													+ list_data_var_dialog[i]
													+ "#";
										}
									}
									Editor editor = appPrefs.edit();
									editor.putString("list_checked",
											list_checked);
									editor.commit();
									// An empty pattern reaches loadDataTask as no filter at all.
									initData(patternArtists);
								}
							})
					.setNegativeButton(R.string.back,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							})
					.setNeutralButton(R.string.clear,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Only the stored selection is emptied; the slides shown stay
									// as they are.
									Editor editor = appPrefs.edit();
									editor.putString("list_checked", "");
									if (editor.commit()) {
										Toast.makeText(main_slideshow.this,
												getString(R.string.done),
												Toast.LENGTH_SHORT).show();
									}
								}
							}).create().show();
			break;
		}
		case MENU_SETTINGS:
			// The result comes back to onActivityResult under CODE_PREFS.
			startActivityForResult(
					new Intent(main_slideshow.this, preferences.class),
					CODE_PREFS);
			break;
		case MENU_ARTWORKS_RANDOM:
			initData();
			break;
		case MENU_ARTIST_RANDOM:
			launchRandomArtist();
			break;
		default:
			break;
		}
		// Cases that break out of the switch end here and report false.
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialisations
		boolean slideshow_autostart=true;
		// Must come before setContentView, which the window feature request requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Hold the '#'-joined strings from the intent; they stay empty when no list was passed,
		// which makes the end of onCreate load from the database instead.
		String SAVED_TITLE="";
		String SAVED_TITLE_VAR="";
		String SAVED_ARTIST_VAR="";
		String SAVED_INFOS_SHARE="";
		String SAVED_FEATURE="";

		Fabric.with(this, new Crashlytics());
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(false);
			ab.hide();
		}
		// Default preferences read through the application context, so they are the same file
		// whatever context opens them.
		appPrefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainContext());
		adView = null;
		setContentView(R.layout.main_slideshow_gen);
		// With "ergsart_key_final" set no ad is loaded and adView stays null, which the lifecycle
		// methods check before touching it.
		if (!appPrefs.getBoolean("ergsart_key_final", false)) {
			adView = ((AdView) this.findViewById(R.id.adView));
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		progressBarData = (ProgressBar) findViewById(R.id.progressBarData);
		progressBarDataSlideshow = (ProgressBar) findViewById(R.id.progressBarDataSlideshow);		
		textLegend = (TextView) findViewById(R.id.textLegend);
		rLayoutSlideshow = (RelativeLayout) findViewById(R.id.rLayoutSlideshow);
		viewPager = (ViewPagerTemp) findViewById(R.id.view_pager);
		// The adapter is attached before any data exists; getCount returns 0 while array_title_var
		// is null.
		adapterPager = new ImageAdapter(this, viewPager);
		viewPager.setAdapter(adapterPager);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		boolean mainFullscreen = appPrefs.getBoolean("mainFullscreen", true);
		// Fullscreen is the default when the preference was never written.
		if (mainFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		MainUtl.initSDDir();
		// No download task is running yet when the activity is created.
		dl_queue=0;
		int drawable_icon=R.drawable.icon_large;
		// Placeholder shown on a page whose image is not stored yet or fails to decode.
		bmIcon = BitmapFactory.decodeResource(MainApplication.getMainContext().getResources(), drawable_icon); 
		// Opens the database so that the artist thread and loadDataTask can query it.
		checkDB();
		Bundle extras = getIntent().getExtras();
		// The four extras are '#'-joined lists in the same order, so "A#B" with "a#b" for the
		// matching keys gives two slides.
		if (extras != null) {
			String title_t = extras.getString("array_title");
			String title_var_t = extras.getString("array_title_var");
			String artist_var_t = extras.getString("array_artist_var");
			String infos_share_t = extras.getString("array_infos_share");
			String feature_t = extras.getString("feature");
			// A title string without '#' is ignored, so a one-item list is not used and a database
			// load follows instead.
			if (title_t.contains("#")) {
				SAVED_TITLE = title_t;
				SAVED_TITLE_VAR = title_var_t;
				SAVED_ARTIST_VAR = artist_var_t;
				SAVED_INFOS_SHARE = infos_share_t;
				array_title = SAVED_TITLE.split("#");
				array_title_var = SAVED_TITLE_VAR.split("#");
				array_artist_var = SAVED_ARTIST_VAR.split("#");
				array_infos_share = SAVED_INFOS_SHARE.split("#");
				array_download_again = new boolean[array_title_var.length];
				Arrays.fill(array_download_again, false);
				array_downloaded = new boolean[array_title_var.length];
				Arrays.fill(array_downloaded, false);
				// A missing feature or "slide" leaves the slideshow stopped at start; any other
				// value starts it.
				if (feature_t != null) {
					if (feature_t.equals("slide")) {
						slideshow_autostart=false;
					}
				} else {
					feature_t = "";
					slideshow_autostart=false;
				}
				SAVED_FEATURE=feature_t;
			}
		} else {
			SAVED_TITLE="";
			SAVED_TITLE_VAR="";
			SAVED_ARTIST_VAR="";
			SAVED_INFOS_SHARE="";
			SAVED_FEATURE="";
		}
		// Lets the pager pick up slides that came from the intent.
		adapterPager.notifyDataSetChanged();
		Editor editor = appPrefs.edit();
		// loadDataTask reads "startSlideShow" after each load; "artwork_view" is emptied so that
		// views are reported afresh on this launch.
		editor.putBoolean("startSlideShow", slideshow_autostart);
		editor.putString("artwork_view", "");
		editor.commit();
		initImageLoader(MainApplication.getMainContext());		
		// The artist list is built off the main thread; artist_list_ready is set after the method
		// returns, even when the query found nothing.
		Thread t = new Thread() {
			public void run() {
				initListArtists();
				artist_list_ready = true;
			}
		};
		t.start();

		// An intent list only starts or stops the timer and never queries the database; otherwise
		// one random artist or random artworks are loaded.
		if (SAVED_TITLE.contains("#")) {
			launchSlideshow(SAVED_FEATURE);
		} else if (appPrefs.getBoolean("launchRandomArtist", false)) {
			launchRandomArtist();
		} else {
			initData();
		}
	}

	public void initImageLoader(Context context) {
		// Universal Image Loader setup: a stub image while loading, the large icon for empty or
		// failed URIs, memory and disk caching, RGB_565 bitmaps and power-of-two subsampling. The
		// loader runs five threads below normal priority, takes tasks last-in first-out, names
		// disk files by MD5 and keeps a 2 MB LRU memory cache.
		L.writeLogs(false);
		int drawable_icon=R.drawable.icon_large;
		uil_options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_loading)
				.showImageForEmptyUri(drawable_icon)
				.showImageOnFail(drawable_icon).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPoolSize(5).threadPriority(Thread.NORM_PRIORITY-2).
				denyCacheImageMultipleSizesInMemory().
				discCacheFileNameGenerator(new Md5FileNameGenerator()).
				tasksProcessingOrder(QueueProcessingType.LIFO).
				memoryCache(new LruMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024)
				.build();
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(config);
	}

	@Override
	public void onStart() {
		// Analytics reporting depends on "sendStats" (default true); tracker is null otherwise,
		// which sendTrackerEvent checks before sending.
		if(appPrefs.getBoolean("sendStats", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);		
			tracker = ((MainApplication) this.getApplication())
					.getTracker(MainApplication.TrackerName.APP_TRACKER);
			tracker.enableAdvertisingIdCollection(true);
		} else {
			tracker=null;
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		// Cancelling the timer means no tick fires after the activity has left the screen.
		stop_timer();
		// Stop reporting runs whatever "sendStats" holds, and any exception from it is dropped.
		try {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);		
			tracker = ((MainApplication) this.getApplication())
					.getTracker(MainApplication.TrackerName.APP_TRACKER);
			tracker.enableAdvertisingIdCollection(true);
		} catch (Exception e) {
		}
		super.onStop(); 
	}

	@Override
	public void onDestroy() {
		// The ad view exists only when ads were loaded in onCreate.
		if (!appPrefs.getBoolean("ergsart_key_final", false)) {
			if (adView != null) {
				adView.destroy();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// onResume does not restart the timer, so after a pause the slideshow stays stopped until
		// the user resumes it.
		stop_timer();
		if (!appPrefs.getBoolean("ergsart_key_final", false)) {
			if (adView != null) {
				adView.pause();
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (!appPrefs.getBoolean("ergsart_key_final", false)) {
			if (adView != null) {
				adView.resume();
			}
		}
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// From API 19 on, focus brings back sticky immersive mode, hiding the status and
		// navigation bars.
		if (Build.VERSION.SDK_INT >= 19 && hasFocus) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	private void stop_timer() {
		// A null timer is the "stopped" state that the adapter and the quick action test.
		if(timer!=null) {
			timer.cancel();
			timer=null;
		} 
		// Rebuilds every live page, so that the pulsing info button and the legend show the
		// stopped state.
		adapterPager.notifyDataSetChanged();
	}
	
	private void resume_timer() {
		// Stopping first means at most one timer ever runs.
		stop_timer();
		timer = new Timer();
		// Default index 1 gives 10000 ms.
		int which = appPrefs.getInt("slideshow_duration", 1);
        period=choiceListInt[which];
		// Each tick sleeps 3 s on the timer thread before posting, so with a 5000 ms period the
		// first advance comes at about 13 s and later ones every 5 s.
		timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                	MainUtl.setLogErr(TAG, "####Slideshow duration error 9865");
                }
                // A tick that lands during a download is dropped; the next chance comes one period
                // later.
                if(state_download) return;
                mHandler.post(mUpdateResults);
            }

        }, delay, period);
		adapterPager.notifyDataSetChanged();
	}
	
	/**
	 * Moves to the slide after the one shown, or wraps to the first slide when the last one is
	 * shown. The modulo keeps the index inside the list.
	 */
	private void launchNextSlide() {
		// Every advance is reported with value 1.
		sendTrackerEvent("slideshow", "next", "slideshow_nextSlide", 1);
		int shownSlidePosition = viewPager.getCurrentItem();
		if(shownSlidePosition==array_title_var.length-1) {
			viewPager.setCurrentItem(0);
		} else {
			viewPager.setCurrentItem((shownSlidePosition+1)%(array_title_var.length), true);
		}
	}
	
	private void initListArtists() {
		// Runs on the background thread from onCreate, so it opens the shared adapter itself if
		// needed.
		if (!dbAdapter.isOpen()) {
			dbAdapter.open();
		}
		String[] columns10 = new String[] { "artist",
				"artist_var", "movement",
				"movement_var" };
		String pattern10 = null;
		Cursor artistQ = dbAdapter.getQueryArtistsSimple(columns10, pattern10,
				"artist");
		if (artistQ != null) {
			int size_data = artistQ.getCount();
			// The dialog arrays are created only when the query returns a row; with no rows they
			// stay null.
			if (artistQ.moveToFirst()) {
				list_data_str_dialog = new String[size_data + 1];
				list_data_var_dialog = new String[size_data + 1];
				list_data_dialog_bool = new boolean[size_data + 1];
				list_data_str_dialog[0] = getString(R.string.all_artists);
				list_data_var_dialog[0] = getString(R.string.all_artists);
				artistMap = new HashMap<String, String>();
				int artistColumn = artistQ.getColumnIndex("artist");
				int artistVarColumn = artistQ.getColumnIndex("artist_var");
				int index = 1;
				String s = null;
				String artist_var = null;
				do {
					artist_var = artistQ.getString(artistVarColumn);
					s = artistQ.getString(artistColumn);
					// If two rows share an artist_var, the map keeps the name from the later row.
					artistMap.put(artist_var, s);
					list_data_str_dialog[index] = s;
					list_data_var_dialog[index] = artist_var;
					index++;
				} while (artistQ.moveToNext());
			}
			artistQ.close();
		}				
	}

	/**
	 * Logs a Firebase SELECT_CONTENT event carrying category, action and label as item id, item
	 * name and content type.
	 */
	private void sendStats(String category, String action, String label) {
		if(appPrefs.getBoolean("sendStats", true)) {
			Bundle param = new Bundle();
			param.putString(FirebaseAnalytics.Param.ITEM_ID, category);
			param.putString(FirebaseAnalytics.Param.ITEM_NAME, action);
			param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, label);
			if(mFirebaseAnalytics!=null) mFirebaseAnalytics.logEvent(
					FirebaseAnalytics.Event.SELECT_CONTENT, param);
		}
	}
	
	public void sendTrackerEvent(String category, String action, String label, long value) {
		// Sends one event to three sinks when "sendStats" is on: Firebase with the category
		// prefixed by "main_slideshow", an Answers custom event, and a Google Analytics screen
		// view plus an event with "artStudio_" prefixes; the last runs only when onStart set
		// tracker, and its exceptions are dropped.
		if(appPrefs.getBoolean("sendStats", true)) {
			sendStats("main_slideshow"+category,action,label);
			if(Answers.getInstance()!=null) Answers.getInstance().logCustom(new CustomEvent(category)
			    .putCustomAttribute("action", action)
			    .putCustomAttribute("label", label)
			    .putCustomAttribute("value", value));		
			try {
				if (tracker!=null) {
					tracker.setScreenName("main_slideshow");
					tracker.send(new HitBuilders.AppViewBuilder().build()); 
					tracker.send(new HitBuilders.EventBuilder()
					.setCategory("artStudio_"+category).setAction("artStudio_main_slideshow_"+action)
							.setLabel("artStudio_"+label).setValue(value)
							.build());
					Bundle param = new Bundle();
				}
			} catch (Exception e) {
			}		
		}
	}

	/**
	 * The initData overloads fill missing arguments with "" for the filter, null for the second
	 * pattern, "" and "" for the last two, then start loadDataTask; each one returns true.
	 */
	private boolean initData() {
		String SAVED_PATTERN_SEARCH_COL = "";
		initData(SAVED_PATTERN_SEARCH_COL);
		return true;
	}

	private boolean initData(String SAVED_PATTERN_SEARCH_COL) {
		String SAVED_PATTERN_SEARCH_SUP = null;
		initData(SAVED_PATTERN_SEARCH_COL, SAVED_PATTERN_SEARCH_SUP);
		return true;
	}

	private boolean initData(String SAVED_PATTERN_SEARCH_COL, String SAVED_PATTERN_SEARCH_SUP) {
		String SAVED_PATTERN_SEARCH_TETRIS = "";
		initData(SAVED_PATTERN_SEARCH_COL, SAVED_PATTERN_SEARCH_SUP,
				SAVED_PATTERN_SEARCH_TETRIS);
		return true;
	}
	
	private boolean initData(String SAVED_PATTERN_SEARCH_COL, String SAVED_PATTERN_SEARCH_SUP, String SAVED_PATTERN_SEARCH_TETRIS) {
		String SAVED_PATTERN_SEARCH_ALBUM = "";
		initData(SAVED_PATTERN_SEARCH_COL, SAVED_PATTERN_SEARCH_SUP,
				SAVED_PATTERN_SEARCH_TETRIS, SAVED_PATTERN_SEARCH_ALBUM);
		return true;
	}

	private boolean initData(String SAVED_PATTERN_SEARCH_COL, String SAVED_PATTERN_SEARCH_SUP,
			String SAVED_PATTERN_SEARCH_TETRIS, String SAVED_PATTERN_SEARCH_ALBUM) {
		MainUtl.initSDDir();
		opts = MainUtl.getDefaultOpts();
	    // The four strings become the task's parameters in this order; loadDataTask uses the first
	    // as the filter and the second to pick which query runs.
	    MainUtl.executeAsyncTask(new loadDataTask(), SAVED_PATTERN_SEARCH_COL, SAVED_PATTERN_SEARCH_SUP,
				SAVED_PATTERN_SEARCH_TETRIS, SAVED_PATTERN_SEARCH_ALBUM);
		return true;
	}
	
	/**
	 * Opens display_image with the stored file path MainUtl.fdirMdpi/artist_var/title_var.jpg and
	 * the slide's title and description.
	 */
	private void launchZoomImage(int position) {
		int image_position = position;
		Intent i = new Intent(this, display_image.class);
		Bundle bundle = new Bundle();
		String title_var = array_title_var[image_position];
		String artist_folder = array_artist_var[image_position];
		String name = artist_folder + "/" + title_var + ".jpg";
		File file_artwork = new File(MainUtl.fdirMdpi, "/" + name);
		String file_artwork_str = file_artwork.toString();
		String artist_name_var = array_artist_var[image_position];
		String title = array_title[image_position];
		String descr = array_infos_share[image_position];
		bundle.putString("name", title_var + ".jpg");
		bundle.putString("complete_path", file_artwork_str);
		bundle.putString("artist_name_var", artist_name_var);
		// "artist_name" receives the artist_var folder name, the same value as "artist_name_var".
		bundle.putString("artist_name", artist_folder);
		bundle.putString("title", title);
		bundle.putString("descr", descr);
		i.putExtras(bundle);
		startActivity(i);
	}

	private void launchSlideshow() {
		String feature = "";
		launchSlideshow(feature);
	}

	private void launchSlideshow(String feature) {
		// Null counts as the empty feature; only "slide" stops the timer, and any other value
		// restarts it.
		if (feature == null) {
			feature = "";
		}
		if (feature.equals("slide")) {
			stop_timer();
		} else {
			resume_timer();
		}
	}
	
	private Bitmap getImage(String dl_name, String dl_name_var, int position) {
		boolean tmp_dl_again = false;
		// Delegates with false; the four-argument form sets this flag from the file state before
		// reading it.
		return getImage(dl_name, dl_name_var, position, tmp_dl_again);
	}

	private Bitmap getImage(String dl_name, String dl_name_var,
			int position, boolean dl_exists_again) {
		Bitmap img_tmp = null;
		// Path of the stored file: MainUtl.fdirMdpi/dl_name/dl_name_var.jpg.
		File down_dir = new File(MainUtl.fdirMdpi, "/" + dl_name);
		File dl_photo = new File(down_dir, "/" + dl_name_var + ".jpg");
		boolean tmp_dl_exist = dl_photo.exists();
		if (tmp_dl_exist) {
			// A file that failed to decode on an earlier call is deleted here, and the flag
			// cleared, so a fresh copy is fetched.
			if (array_download_again[position]) {
				dl_photo.delete();
				dl_exists_again = false;
				array_download_again[position] = false;
			} else {
				dl_exists_again = true;
			}
		} else {
			dl_exists_again = false;
		}
		if (dl_exists_again) {
			img_tmp = DataHelper.loadLocalFile(dl_photo);
			// A decode failure marks the slide for deletion on the next call and returns null, so
			// the page shows the placeholder.
			if(img_tmp==null) {
				array_download_again[position] = true;
			} else {
				array_download_again[position] = false;
			}
		} else {
			// When five tasks are already running nothing is queued, and the placeholder stays
			// until a later page build asks again.
			if(dl_queue<5) MainUtl.executeAsyncTask(new dlImageTaskSerie(), position);
		}
		return img_tmp;
	}
	
	/**
	 * Views of one page; position is fixed when the page is built and is what the info button's
	 * listener passes on.
	 */
	private class ViewHolderSlide {
		TextView txtImgItemStats;
		ImageButton btnInfos;
		ImageView imgItem, imgItemStar, imgItemSelected;
		View layout;
		int position = 0;
		PhotoViewAttacher mAttacher;
	}

	
	/**
	 * Pager adapter over the array_* slides; it builds pages on demand and, through
	 * getItemPosition, rebuilds every live page on each notifyDataSetChanged.
	 */
	public class ImageAdapter extends PagerAdapter {
		Context context;
		int currentPage=0;
		Bundle bundle;
		Animation animation, animationAlpha;
		
		ImageAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Builds the info-button pulse (alpha 1 to 0.5 over 800 ms, reversing forever) and a 3 s
		 * fade, then registers the page-change listener on the pager passed in.
		 */
		ImageAdapter(Context context, ViewPagerTemp viewPager) {
			this.context = context;
			this.bundle = bundle;
			animation = new AlphaAnimation(1.0f, 0.5f);
	  	    animation.setDuration(800);
	  	    animation.setInterpolator(new LinearInterpolator());
	  	    animation.setRepeatCount(Animation.INFINITE);
	  	    animation.setRepeatMode(Animation.REVERSE);
	  	    animationAlpha = new AlphaAnimation(1.0f, 0.3f);
	  	    animationAlpha.setDuration(3000);
	  	    animationAlpha.setInterpolator(new LinearInterpolator());
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int currentPage) {
                	// Stores the new page and logs a content view whose id is that slide's
                	// title_var, or empty when the list is shorter.
                	ImageAdapter.this.currentPage=currentPage;
                	sendTrackerEvent("page_selected", "slideshow", "slideshow_onPageSelected", 1);
        			if(appPrefs.getBoolean("sendStats", true)) {
        				try {
        					String id_t="";
        					if(array_title_var!=null && array_title_var.length>currentPage) id_t=array_title_var[currentPage];
        					Answers.getInstance().logContentView(new ContentViewEvent().putContentName("main_slideshow").putContentType("view_image").putContentId(id_t));	             
        				} catch(Exception e) {
        					MainUtl.setLogErr("log error 7642");
        				}			
        			}
                }
            });
		}

		@Override
		public int getCount() {
			// No pages until a list has been loaded or passed in.
			return array_title_var != null ? array_title_var.length : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == ((View) obj);
		}

		/**
		 * Builds one slide page. The pager also calls this for neighbouring pages.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {			
			// Inflate the slide layout
			final ViewHolderSlide holder = new ViewHolderSlide();
			// Inflated without attaching; the page is added to the container at the end of this
			// method.
			View layout = getLayoutInflater().inflate(R.layout.data_grid_item_slideshow, container, false);
			holder.btnInfos = (ImageButton) layout.findViewById(R.id.btnInfos);
			holder.imgItem = (ImageView) layout.findViewById(R.id.imgItem);
			holder.imgItemStar = (ImageView) layout.findViewById(R.id.imgItemStar);
			holder.txtImgItemStats = (TextView) layout.findViewById(R.id.txtImgItemStats);
			holder.layout = (RelativeLayout) layout.findViewById(R.id.relativeLayoutGridItem);
			holder.position = position;
			int position_adapt = holder.position;
			// Each page build starts a batch download from two slides before to ten after this
			// one, as long as fewer than five tasks run.
			if(dl_queue<5) MainUtl.executeAsyncTask(new dlImageTaskSerie(), holder.position);
			RelativeLayout.LayoutParams lp_wrap = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
			lp_wrap.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp_wrap.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.imgItem.setLayoutParams(lp_wrap);
			holder.imgItem.setScaleType(ScaleType.FIT_XY);
			holder.imgItem.setAdjustViewBounds(true);
			
			RelativeLayout.LayoutParams lp_wrap_below = new RelativeLayout.LayoutParams(					
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
			lp_wrap_below.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp_wrap_below.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);		
			holder.txtImgItemStats.setLayoutParams(lp_wrap_below);
			holder.txtImgItemStats.setGravity(Gravity.CENTER);
			// The legend under the image is hidden in fullscreen mode.
			boolean mainFullscreen = appPrefs.getBoolean("mainFullscreen", true);	
			if(mainFullscreen) holder.txtImgItemStats.setVisibility(View.GONE);
			String dl_photo_str = array_infos_share[position_adapt];
			String dl_photo_str_title = array_title[position_adapt];			
			String dl_name = array_artist_var[position_adapt];
			final String dl_name_var = array_title_var[position_adapt];
			// getImage may queue one more download if the file is not stored yet.
			Bitmap img_tmp = getImage(dl_name, dl_name_var, position_adapt);
			if(img_tmp==null) {
				holder.imgItem.setImageBitmap(bmIcon);
			} else {
				holder.imgItem.setImageBitmap(img_tmp);
			}
			String url = dl_name + "/" + dl_name_var  + ".jpg";
			// PhotoViewAttacher makes the image pinch-zoomable; update is called after the bitmap
			// has been set.
			holder.mAttacher = new PhotoViewAttacher(holder.imgItem);	
			holder.mAttacher.update();
			// The legend for position 2 of 20 slides ends with " (3/20)".
			holder.txtImgItemStats.setText(dl_photo_str+" ("+String.valueOf(holder.position+1)+"/"+String.valueOf(array_title_var.length)+")");
			// While the timer runs the info button does not pulse and the legend stays hidden in
			// fullscreen; once stopped the button pulses and the legend shows even in fullscreen.
			if(timer!=null) {
				holder.btnInfos.clearAnimation();
				if(mainFullscreen) holder.txtImgItemStats.setVisibility(View.GONE);
			} else {
				holder.btnInfos.setAnimation(animation);
				holder.txtImgItemStats.setVisibility(View.VISIBLE);				
			}
			holder.btnInfos.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The slideshow is stopped before the quick-action popup opens.
					stop_timer();
					launchQuickActionSlide(v, holder.position);
				}
			});
			// Each title_var is reported at most once per launch, because onCreate empties
			// "artwork_view" and seen names are appended with '#'.
			boolean contribute_views = appPrefs.getBoolean("contributeViews", true);
	    	if(contribute_views) {
	    		String storage = appPrefs.getString("artwork_view", "");
	    		boolean store=true;
	    		if (!storage.equals("")) {
	    			// Wrapping the stored list and the name in '#' matches whole entries only:
	    			// "#a#ab#" contains "#ab#" but not "#b#".
	    			if(("#" + storage).contains("#" + dl_name_var + "#")) {
	    				store=false;
	    				contribute_views=false;
	    			}
	    		}
	    		if(store) {
	    			storage+=dl_name_var+"#";
	    			Editor editor = appPrefs.edit();
	    			editor.putString("artwork_view", storage);
					editor.commit();
	    		}
	    	}
			if(contribute_views) {		    							
				// The request runs on its own thread because Android forbids network access on the
				// main thread; the response is opened and closed unread.
				Thread t = new Thread() {
				      public void run() {
				        try {
				        	URL stats_ergsart = new URL(
					   				 "http://stats.example/stats/collect.php?ErgsArt_feature=view&ErgsArt_data_var="+dl_name_var);
					   		InputStream stats_con = stats_ergsart.openStream();
				       		stats_con.close();
				       }
				       catch(Exception e) {
				    	   MainUtl.setLogErr (TAG, "DEBUG:ergsart stats views");
				       }
				      }
				}; 
				t.start();
	      	}
			((ViewPagerTemp) container).addView(layout, 0);			
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object returned by instantiateItem is the page view itself, so it can be removed
			// directly.
			View view = (View) object;
			((ViewPagerTemp) container).removeView(view);
		}

		@Override
		public int getItemPosition(Object object)
		{
		    // Returning POSITION_NONE makes every notifyDataSetChanged destroy and rebuild the
		    // live pages, which is how new lists, finished downloads and timer state reach them;
		    // each rebuild also starts download tasks and view reports again.
		    return POSITION_NONE;
		}
		
	}
	
	public void launchQuickActionSlide(final View v, final int position) {
		// Thirteen labels in the order the items are added below; entry 0 is replaced according to
		// whether the timer runs.
		String[] list_from_res = {getString(R.string.stop),
				getString(R.string.slideshow_options),
				getString(R.string.view_artwork), getString(R.string.share_artwork),
				getString(R.string.put_wallpaper),
				getString(R.string.artworks_list),
				getString(R.string.artists),
				getString(R.string.random_artist),
				getString(R.string.random_artworks),
				getString(R.string.empty),
				getString(R.string.download_artwork),
				getString(R.string.report),
				getString(R.string.settings)};
		if(timer!=null) {
			list_from_res[0]=getString(R.string.stop);
		} else {
			list_from_res[0]=getString(R.string.start_resume);
		}
		// Ids work out to equal positions: MENU_DURATION-6 is 0, MENU_SLIDESHOW-4 is 1,
		// MENU_INFO+1 is 2, and MENU_AFFICHER_FULLSCREEN-1 through +8 give 3 to 12.
		ActionItem play_stop_slideshow = new ActionItem(MENU_DURATION-6,
				list_from_res[0], MainApplication.getMainContext().getResources()
						.getDrawable(android.R.drawable.ic_media_play));
		// A running slideshow shows the pause icon instead of the play icon.
		if(timer!=null) {
			play_stop_slideshow = new ActionItem(MENU_DURATION-6,
					list_from_res[0], MainApplication.getMainContext().getResources()
							.getDrawable(android.R.drawable.ic_media_pause));
		}
		ActionItem options_slideshow = new ActionItem(MENU_SLIDESHOW-4,
				list_from_res[1], MainApplication.getMainContext().getResources()
						.getDrawable(R.drawable.icon_video));
		ActionItem view = new ActionItem(MENU_INFO+1,
				list_from_res[2], MainApplication.getMainContext().getResources()
						.getDrawable(R.drawable.icon_view));
		ActionItem share = new ActionItem(MENU_AFFICHER_FULLSCREEN-1,
				list_from_res[3], MainApplication.getMainContext().getResources()
						.getDrawable(android.R.drawable.ic_menu_share));
		ActionItem wallpaper = new ActionItem(MENU_AFFICHER_FULLSCREEN,
				list_from_res[4], MainApplication.getMainContext().getResources()
						.getDrawable(android.R.drawable.ic_menu_set_as));
		ActionItem artworks_list = new ActionItem(MENU_AFFICHER_FULLSCREEN+1,
				list_from_res[5], MainApplication.getMainContext().getResources()
						.getDrawable(R.drawable.icon_tiny));
		ActionItem artists_list = new ActionItem(MENU_AFFICHER_FULLSCREEN+2,
				list_from_res[6], MainApplication.getMainContext().getResources()
						.getDrawable(R.drawable.icon_artist_menu_tiny));
		ActionItem artist_random = new ActionItem(MENU_AFFICHER_FULLSCREEN+3,
				list_from_res[7], MainApplication.getMainContext().getResources()
						.getDrawable(R.drawable.icon_random));	
		ActionItem random = new ActionItem(MENU_AFFICHER_FULLSCREEN + 4,
				list_from_res[8], MainApplication.getMainContext().getResources()
						.getDrawable(R.drawable.icon_random));
		// The item labelled "empty" sits at position 9, which has no case in the listener, so
		// tapping it does nothing.
		ActionItem item_1 = new ActionItem(MENU_AFFICHER_FULLSCREEN + 5,
				list_from_res[9]);
		ActionItem download = new ActionItem(MENU_AFFICHER_FULLSCREEN + 6,
				list_from_res[10], MainApplication.getMainContext().getResources()
						.getDrawable(R.drawable.icon_download));
		ActionItem report = new ActionItem(MENU_AFFICHER_FULLSCREEN + 7,
				list_from_res[11], MainApplication.getMainContext().getResources()
						.getDrawable(android.R.drawable.ic_menu_report_image));
		ActionItem settings = new ActionItem(MENU_AFFICHER_FULLSCREEN + 8,
				list_from_res[12], MainApplication.getMainContext().getResources()
						.getDrawable(R.drawable.icon_settings_related));
		final QuickAction mQuickAction = new QuickAction(this);
		mQuickAction.addActionItem(play_stop_slideshow);
		mQuickAction.addActionItem(options_slideshow);
		mQuickAction.addActionItem(view);
		mQuickAction.addActionItem(share);
		mQuickAction.addActionItem(wallpaper);
		mQuickAction.addActionItem(artworks_list);
		mQuickAction.addActionItem(artists_list);
		mQuickAction.addActionItem(artist_random);
		mQuickAction.addActionItem(random);
		mQuickAction.addActionItem(item_1);
		mQuickAction.addActionItem(download);
		mQuickAction.addActionItem(report);
		mQuickAction.addActionItem(settings);
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						ActionItem actionItem = mQuickAction.getActionItem(pos);
						// Cases are chosen by position, so the order of addActionItem calls above
						// must stay in step with them.
						switch (pos) {
						case 0:
							sendTrackerEvent("stop_start_slideshow", "options", "slideshowQuick", 1);
							if(timer!=null) {
								stop_timer();
							} else {
								resume_timer();
							}
							break;
						case 1:
							sendTrackerEvent("slideshow_options", "options", "slideshowQuick", 1);
							displaySlideshowOptions();
							break;
						case 2:
							sendTrackerEvent("view_image", "options", "slideshowQuick", 1);
							launchZoomImage(position);
							break;
						case 3:
							sendTrackerEvent("share_image", "options", "slideshowQuick", 1);
							// The file path is passed to shareArtwork, which attaches it only if
							// the file exists.
							String artist_folder = array_artist_var[position];
							String art_var = array_title_var[position];
							String name = artist_folder + "/" + art_var + ".jpg";
							File file_artwork = new File(MainUtl.fdirMdpi, "/"
									+ name);
							String file_artwork_str = file_artwork.toString();
							String share_text = array_infos_share[position];
							shareArtwork(share_text, file_artwork_str);
							break;
						case 4:
							sendTrackerEvent("wallpaper", "options", "slideshowQuick", 1);
							// The wallpaper dialog offers back, opening the stored file in a
							// viewer through a file URI, or setting it as wallpaper with
							// setAsWallpaperTask off the main thread.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									main_slideshow.this);
							builder.setMessage(
									getString(R.string.msg_wallpaper_dg))
									.setNegativeButton(
											R.string.back,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											})
									.setNeutralButton(
											R.string.open_gallery,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													File file_artwork = new File(
															MainUtl.fdirMdpi,
															"/"
																	+ array_artist_var[position]
																	+ "/"
																	+ array_title_var[position]
																	+ ".jpg");
													Intent intent = new Intent(
															android.content.Intent.ACTION_VIEW);
													intent.setDataAndType(
															Uri.fromFile(file_artwork),
															"image/*");
													startActivity(intent);
												}
											})
									.setPositiveButton(
											R.string.continue_wp,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													File file_artwork = new File(
															MainUtl.fdirMdpi,
															"/"
																	+ array_artist_var[position]
																	+ "/"
																	+ array_title_var[position]
																	+ ".jpg");
													MainUtl.executeAsyncTask(new setAsWallpaperTask(), file_artwork.toString());
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
							break;
						case 5:
							sendTrackerEvent("artworks_list", "options", "slideshowQuick", 1);
							displayArtworksList();
							break;
						case 6:
							sendTrackerEvent("artists_list", "options", "slideshowQuick", 1);
							displayArtistsList();
							break;
						case 7:
							sendTrackerEvent("random_artist", "options", "slideshowQuick", 1);
							launchRandomArtist();
							break;
						case 8:
							sendTrackerEvent("random_artwork", "options", "slideshowQuick", 1);
							initData();
							break;
						case 10:
							sendTrackerEvent("download_artwork", "options", "slideshowQuick", 1);
							File dl_folder = new File(MainUtl.fdirMdpi, "/"
									+ array_artist_var[position]);
							File dl_photo = new File(dl_folder, "/"
									+ array_title_var[position] + ".jpg");
							try {
								// The downloaded flag is cleared and the file deleted so that the
								// next task fetches this slide again.
								array_downloaded[position] = false;
								if (dl_photo.exists()) {
									boolean deleted = dl_photo.delete();
									if (!deleted) {
										MainUtl.setLogErr(TAG,
												"Error while deleting image:7654");
									}
								}
							} catch (Exception e) {
								MainUtl.setLogErr(TAG,
										"Error Excepiton for data retrieval:"
												+ e.toString());
							}
							if(dl_queue<5) MainUtl.executeAsyncTask(new dlImageTaskSerie(), position);
							else getImage(array_artist_var[position],array_title_var[position],position, true);
							// Rebuilds the pages so this slide shows its placeholder until the new
							// file arrives.
							adapterPager.notifyDataSetChanged();
							break;
						case 11:
							sendTrackerEvent("report_artwork", "options", "slideshowQuick", 1);
							// Opens a mail chooser whose body names the slide's title_var.
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("message/rfc822");
							i.putExtra(
									android.content.Intent.EXTRA_TEXT,
									"\n\n" + "Data:" + array_title_var[position]
											+ "\n\n");
							i.putExtra(android.content.Intent.EXTRA_EMAIL,
									new String[] { "feedback@support.example" });
							i.putExtra(android.content.Intent.EXTRA_SUBJECT,
									getString(R.string.report_artwork) + ":");
							startActivity(Intent.createChooser(i,
									getString(R.string.feedback)));
							break;
						case 12:
							sendTrackerEvent("slideshow_settings", "options", "slideshowQuick", 1);
							// Opens the second quick-action menu anchored on the same view.
							launchQuickActionMenu(v);
							break;
						default:
							break;
						}

					}
				});
		// The animation style is set after show.
		mQuickAction.show(v);
		mQuickAction.setAnimStyle(4);
	}
	
	public void displaySlideshowOptions() {
		// Same choices as the options-menu slideshow entry: stop, resume, first slide, last slide,
		// or a duration that is stored and restarts the timer.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    dialog.setTitle(R.string.settings);
        dialog.setItems(new String[]{getString(R.string.stop_slideshow), getString(R.string.start_resume_slideshow), 
        		getString(R.string.go_to_beginning), getString(R.string.go_to_end), getString(R.string.duration)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	switch (which) {
						case 0:
							stop_timer();
							break;
						case 1:
							resume_timer();
							break;
						case 2:
							viewPager.setCurrentItem(0);
							break;
						case 3:
							viewPager.setCurrentItem(array_title_var.length - 1);
							break;
						case 4:				
							stop_timer();
							AlertDialog.Builder dialog_t = new AlertDialog.Builder(main_slideshow.this);
					        dialog_t.setTitle(R.string.settings);
					        dialog_t.setItems(choiceListDur, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        	period=choiceListInt[which];
		                        	Editor editor = appPrefs.edit();				                        			
	                    			editor.putInt("slideshow_duration", which);
	                    			editor.commit();
	                    			resume_timer();
		                            Toast.makeText(main_slideshow.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
		                        }
		                    });
		                    AlertDialog alert = dialog_t.create();
		                    alert.show();
							break;
						default:
							break;
						}
            			// Shown after every choice, including the one that only opens the duration
            			// list.
            			Toast.makeText(main_slideshow.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();
	}

	public void displayArtistsList() {
		// The artist arrays are null until initListArtists has finished on its thread.
		if (!artist_list_ready) {
			Toast.makeText(main_slideshow.this,
					getString(R.string.artist_list_not_ready),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Checked states are rebuilt from "list_checked" on each open by a contains match on the
		// '#'-joined string.
		Arrays.fill(list_data_dialog_bool, false);
		String list_checked_t = appPrefs.getString("list_checked", "");
		if (!list_checked_t.equals("")) {
			int size_array = list_data_dialog_bool.length;
			for (int i = 0; i < size_array; i++) {
				if (list_checked_t.contains(list_data_var_dialog[i]))
					list_data_dialog_bool[i] = true;
			}
		}
		new AlertDialog.Builder(this)
				.setMultiChoiceItems(list_data_str_dialog,
						list_data_dialog_bool,
						new OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								list_data_dialog_bool[which] = isChecked;
							}
						})
				.setPositiveButton(R.string.see,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								int size_array = list_data_dialog_bool.length;
								String patternArtists = "";
								// Index 0 checked means no filter; otherwise checked artist_var
								// values are joined with OR into one filter.
								if (!list_data_dialog_bool[0]) {
									boolean patternFirst = false;
									for (int i = 1; i < size_array; i++) {
										if (list_data_dialog_bool[i]) {
											if (!patternFirst) {
												patternArtists = "artist_var"
														+ "=" + "'"
														+ list_data_var_dialog[i]
														+ "'";
												patternFirst = true;
											} else {
												patternArtists += " OR "
														+ "artist_var" + "="
														+ "'"
														+ list_data_var_dialog[i]
														+ "'";
											}
										}
									}
								}
								// The selection is stored as values each followed by '#'.
								String list_checked = "";
								size_array = list_data_dialog_bool.length;
								for (int i = 0; i < size_array; i++) {
									if (list_data_dialog_bool[i]) {
										list_checked = list_checked
												+ list_data_var_dialog[i] + "#";
									}
								}
								Editor editor = appPrefs.edit();
								editor.putString("list_checked", list_checked);
								editor.commit();
								initData(patternArtists);
							}
						})
				.setNegativeButton(R.string.back,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
				.setNeutralButton(R.string.clear,
						new DialogInterface.OnClickListener() {
							// Clearing only empties the stored selection; the slides shown stay as
							// they are.
							public void onClick(DialogInterface dialog, int which) {
								Editor editor = appPrefs.edit();
								editor.putString("list_checked", "");
								if (editor.commit()) {
									Toast.makeText(main_slideshow.this,
											getString(R.string.done),
											Toast.LENGTH_SHORT).show();
								}
							}
						}).create().show();
	}

	public void displayArtworksList() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.artworks_slides);
		// One numbered line per slide; a choice beyond the current list length is ignored.
		int size=array_title_var.length;
		String[] choiceList = new String[size];
		for(int ind=0; ind<size; ind++) {
			choiceList[ind]=String.valueOf(ind+1)+" : "+array_infos_share[ind];
		}
		 dialog.setItems(choiceList, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
             	if(which<array_title_var.length) {
             		viewPager.setCurrentItem(which);
             	}
             }
         });
        AlertDialog alert = dialog.create();
        alert.show();	        
		
	}

	public void launchQuickActionMenu(View v) {
		// Three items; the ids 0 to 2 match the positions switched on below.
		final String[] list_from_res = { getString(R.string.reload),
				getString(R.string.fullscreen),
				getString(R.string.settings) };
		ActionItem reload = new ActionItem(0,
				list_from_res[0], MainApplication.getMainContext().getResources()
						.getDrawable(R.drawable.icon_refresh_tiny));
		ActionItem fullscreen = new ActionItem(1,
				list_from_res[1], MainApplication.getMainContext().getResources()
						.getDrawable(R.drawable.icon_fullscreen));	
		ActionItem settings = new ActionItem(2,
				list_from_res[2], MainApplication.getMainContext().getResources()
						.getDrawable(R.drawable.icon_settings_related));
		final QuickAction mQuickAction = new QuickAction(this);
		mQuickAction.addActionItem(reload);
		mQuickAction.addActionItem(fullscreen);
		mQuickAction.addActionItem(settings);
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						ActionItem actionItem = mQuickAction.getActionItem(pos);

						AlertDialog.Builder dialog = new AlertDialog.Builder(
								main_slideshow.this);
						
						// The event action carries the tapped label, for example
						// "slideshow_quickMenu_" followed by the reload text.
						sendTrackerEvent("slideshow",
								"slideshow_quickMenu_" + list_from_res[pos],
								"main", 1);
						
						switch (pos) {
						case 0:
							// Reloads with the last filter and a null second pattern, so the
							// random query runs again.
							initData(patternSearch);
							break;
						case 1:

							// Same toggle as the options menu: "fullscreenDisplayOk" falls back to
							// "mainFullscreen", is flipped and stored, and the window flags follow
							// the new value.
							boolean mainFullscreen = appPrefs.getBoolean(
									"mainFullscreen", true);
							boolean mainFullscreen2 = appPrefs
									.getBoolean("fullscreenDisplayOk",
											mainFullscreen);
							Editor editor = appPrefs.edit();
							editor.putBoolean("fullscreenDisplayOk",
									!mainFullscreen2);
							editor.commit();
							if (!mainFullscreen2) {
								getWindow()
										.addFlags(
												WindowManager.LayoutParams.FLAG_FULLSCREEN);
								getWindow()
										.clearFlags(
												WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
							} else {
								getWindow()
										.addFlags(
												WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
								getWindow()
										.clearFlags(
												WindowManager.LayoutParams.FLAG_FULLSCREEN);
							}
							break;
						case 2:
							startActivityForResult(new Intent(main_slideshow.this, preferences.class), CODE_PREFS);
							break;
						default:
							break;
						}

					}
				});
		mQuickAction.show(v);
		mQuickAction.setAnimStyle(4);
	}	

	/**
	 * Downloads every missing slide file in a window around one position; nbDl counts the files
	 * this task has written.
	 */
	private class dlImageTaskSerie extends AsyncTask<Integer, Integer, Long> {
		int position_dl = -1;		
		int nbDl = 0;
		@Override
		protected Long doInBackground(Integer... position_array) {
			// -2 means nothing was tried, -1 a failure and 1 a file written; the value returned is
			// the one from the last slide handled.
			Long result = (long) -2;
			position_dl = position_array[0];
			// The task keeps the lists it started with, so a list loaded meanwhile does not
			// change the slides or the flags it works on.
			String[] title_var = array_title_var, artist_var = array_artist_var;
			boolean[] downloaded = array_downloaded;
			// No list yet: nothing to fetch.
			if(title_var==null) return result;
			int nb = title_var.length;
			String nomImg="";
			String data_artist_var="";
			// A position outside the captured list ends the task at once.
			if(position_dl<0 || position_dl>=nb) return result;
			boolean sd_state = MainUtl.checkSD().get("readable");
			if (!sd_state) {
				MainUtl.setLogErr(TAG, "unable to read memory card !");
				result = (long) -1;
				return result;
			}
			result = (long) 0;
			// The window runs from two before to ten after the position, clamped to the list:
			// position 1 of 8 covers 0 to 7, and position 20 of 100 covers 18 to 30.
			int previous=position_dl-2;
			if(previous<0) previous=0;
			int next=position_dl+10;
			if(next>=nb) next=nb - 1;
			int position=previous;
			while(position<=next) {
			    // Slides are claimed under a lock on the shared flag array, so that two
			    // overlapping tasks never fetch the same slide.
			    synchronized (downloaded) {
				    if(downloaded[position]) {
		                position++;
		                continue;
		            }
				    downloaded[position]=true;
			    }
			    nomImg = title_var[position];
                data_artist_var = artist_var[position];
                File artist_dl_folder = new File(MainUtl.fdirMdpi, "/"
                        + data_artist_var);
                if (!artist_dl_folder.exists()) {
                    artist_dl_folder.mkdirs();
                }
                File f = new File(artist_dl_folder, "/" + nomImg + ".jpg");
                boolean f_exists = f.exists();
                // Download only if the file isn't already stored
                if(!f_exists) {
                	String src_dl="mdpi";
    				// The "hdResolution" preference switches the source from "mdpi" to "hdpi".
    				boolean hdResolution = appPrefs.getBoolean("hdResolution", false);
    				if (hdResolution)
    					src_dl = "hdpi";
                	String src = DataHelper.getUrlMdpi(src_dl, data_artist_var, nomImg);
	                if (MainUtl.checkSD().get("writeable")) {
	                	InputStream input = null;
	                	FileOutputStream output = null;
		    			try {
	    				 	input = MainUtl.OpenHttpConnection(src);
	    			        if(input!=null) {
	    				         output = new FileOutputStream(f);
	    				         totalSize = 300000;         
	    				         
	    				         byte data[] = new byte[8192];         
	    				         int count;
	    				         long total = 0;
	    				         while ((count = input.read(data)) > 0) {
	    				    	 	total += count;     
	    				            output.write(data, 0, count);
	    				            int percent = (int)((total / (float)totalSize)*100);         
	    				            // The second value 0 marks a plain progress update, which
	    				            // onProgressUpdate ignores.
	    				            publishProgress(percent,0);
	    				         }
	    				         
	    				         input.close();
	    				         output.flush();
	    			        	 output.close();
	    			        	 nbDl++;
	    			        	 result = (long) 1;
	    				     } else {
	    				    	 result = (long) -1;
	    				     }
	    				} catch (Exception e) {
	    					MainUtl.setLogErr(TAG, "InputStream problem 98798");
	    					result = (long) -1;
	    					// A download cut off part way is not kept, so the retry fetches it again.
	    					try { if (input != null) input.close(); if (output != null) output.close(); } catch (Exception e1) { }
	    					if (output != null) f.delete();
	    				}
	                } else {
	                	result = (long) -1;
	                }
	                // When the slide that was asked for is done, the marker 1 lets the pager
	                // refresh before the rest of the window finishes.
	                if(position_dl==position) publishProgress(100,1);
	                // A failed download releases its claim, so a later task can try that slide
	                // again.
	                if(result!=-1) downloaded[position]=true;
	    			else downloaded[position]=false;
                }
			    position++;
			}
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Only the marker sent for the requested slide triggers a refresh, and only once this
			// task has written a file.
			if(progress[1]==1) {
				if(nbDl>0) adapterPager.notifyDataSetChanged();
			}
		}

		protected void onPostExecute(Long result) {
			// Runs on the main thread once the whole window has been handled.
			progressBarDataSlideshow.setVisibility(View.INVISIBLE);
			dl_queue--;
			// The count never drops below zero.
			if(dl_queue<0) dl_queue=0;
			// Clears the flag even while other download tasks are still running.
			state_download=false;
			if(nbDl>0) {
				adapterPager.notifyDataSetChanged();
			}
		}
		
		protected void onPreExecute() {
			progressBarDataSlideshow.setVisibility(View.VISIBLE);
			// Raised before the background work starts, so timer ticks stop advancing from here
			// on.
			state_download=true;
			dl_queue++;
		}		
		
	}


	/**
	 * Fetches one file for (artist_var, title_var) given as the two parameters and shows byte
	 * progress on progressBarData.
	 */
	private class dlImageTask extends AsyncTask<String, Integer, Long> {
		int position_dl = -1;
		// Constants + Variables
		private String nomImg="", data_artist_var = "";
		private File f = null;
		private int dlData = 0;
		private boolean data_ok = false;

		@Override
		protected Long doInBackground(String... param) {
			// -1 stays the result if reading fails or the connection gives no stream.
			Long result = (long) -1;
			data_artist_var = param[0];
			nomImg = param[1];
			boolean sd_state = MainUtl.checkSD().get("readable");
			if (!sd_state) {
				result = (long) -1;
				MainUtl.setLogErr(TAG, "unable to read memory card !");
			} else {
				File artist_dl_folder = new File(MainUtl.fdirMdpi, "/"
						+ data_artist_var);
				if (!artist_dl_folder.exists()) {
					artist_dl_folder.mkdirs();
				}
				f = new File(artist_dl_folder, "/" + nomImg + ".jpg");
				boolean f_exists = f.exists();
				// A stored file ends the task with 1 and no download.
				if(f_exists) {
					return (long) 1;
				}
				String src_dl="mdpi";
				boolean hdResolution = appPrefs.getBoolean("hdResolution", false);
				if (hdResolution)
					src_dl = "hdpi";
                	String src = DataHelper.getUrlMdpi(src_dl, data_artist_var, nomImg);
				// Check that the SD card is writeable
				if (MainUtl.checkSD().get("writeable")) {
			    	if(true) {
			    		// Reports the download on its own thread; the response is opened and
			    		// closed unread.
			    		Thread t = new Thread() {
					      public void run() {
					        try {
					        	URL stats_ergsart = new URL(
						   				 "http://stats.example/stats/collect.php?ErgsArt_src=ergsart_slideshow&ErgsArt_feature=download&ErgsArt_data_var="+nomImg);
						   		InputStream stats_con = stats_ergsart.openStream();
					       		stats_con.close();
					       }
					       catch(Exception e) {
					    	   MainUtl.setLogErr (TAG, "DEBUG:ergsart 9076");
					       }
					      }
					    }; 
					    t.start();
			    	}
	    			try {
    				 	InputStream input = MainUtl.OpenHttpConnection(src);
    			        if(input!=null) {
    				         FileOutputStream output = new FileOutputStream(f);
    				         // totalSize is replaced only when below 1000, so the last value set
    				         // elsewhere (300000 after a batch task) is used for the percent.
    				         if(totalSize<1000) totalSize=1000000;         
    				         
    				         byte data[] = new byte[8192];         
    				         int count;
    				         long total = 0;
    				         while ((count = input.read(data)) > 0) {
    				    	 total += count;     
    				            output.write(data, 0, count);
    				            int percent = (int)((total / (float)totalSize)*100);         
    				            publishProgress(percent);
    				         }
    				         
    				         input.close();
    				         output.flush();
    			        	 output.close();
    			        	 dlData=1;
    				         
    			        	 result = (long) 1;
    				     } else {
    				    	 result = -1L;
    				     }
    				} catch (Exception e) {
    					MainUtl.setLogErr(TAG, "InputStream problem 98798");
    				}
				}	
			}
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressBarData.setProgress(progress[0]);
		}

		protected void onPostExecute(Long result) {
			progressBarData.setVisibility(View.GONE);
			progressBarDataSlideshow.setVisibility(View.INVISIBLE);
			dl_queue--;
			if(dl_queue<0) dl_queue=0;
			// 0 or 1 clears state_download; -1 shows the connection-problem toast.
			if (result == 0 || result == 1) {
				state_download=false;
			} else if (result == -1) {
				Toast.makeText(main_slideshow.this,
						getString(R.string.connection_problem),
						Toast.LENGTH_SHORT).show();
			}
			adapterPager.notifyDataSetChanged();
		}

		protected void onPreExecute() {
			progressBarData.setProgress(0);
			progressBarData.setVisibility(View.VISIBLE);
			state_download=true;
			dl_queue++;
		}
	}

	@SuppressWarnings("deprecation")
	private class setAsWallpaperTask extends AsyncTask<String, Integer, Long> {
		boolean check = false;

		@Override
		protected Long doInBackground(String... param) {
			String name = param[0];
			try {
				Bitmap src = DataHelper.loadLocalFile(new File(name));
				if(src!=null) {
					WallpaperManager.getInstance(main_slideshow.this).setBitmap(
							src);
					check = true;
				}
			} catch (IOException e) {
			}
			return (long) (check ? 0 : -1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		protected void onPostExecute(Long result) {
			// A result of 0 or 1 is reported as success, anything else as an error.
			if (result == 0 || result == 1) {
				Toast.makeText(main_slideshow.this,
						getString(R.string.msg_wallpaper_ok),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(main_slideshow.this,
						getString(R.string.msg_wallpaper_error),
						Toast.LENGTH_SHORT).show();
			}
		}

		protected void onPreExecute() {
			Toast.makeText(main_slideshow.this,
					getString(R.string.msg_setting_as_wallpaper),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Queries artworks off the main thread into private temporary arrays; only onPostExecute, on
	 * the main thread, swaps them into the slide arrays, and only after a successful load.
	 */
	private class loadDataTask extends AsyncTask<String, Integer, Long> {
		private final int DATA_EXIT_SUCCESS = 0;
		private final int DATA_EXIT_NODATA = 1;
		private final int DATA_EXIT_FAILURE = -1;
		private String[] list_data_img_var_temp = null;
		private String[] list_data_img_name_temp = null;
		private String[] list_data_infos_temp = null;
		private String[] list_data_artist_var_temp = null;
		private int[] list_data_bookmarked_temp = null;
		private boolean[] list_data_selected_temp = null;
		private boolean loadMoreData = false, loadMoreData_api = false;
		int error_loadData = DATA_EXIT_FAILURE;
		/**
		 * Read again at the start of doInBackground, so a count changed in settings after
		 * construction still applies.
		 */
		int nbLoadData = nbRand;

		@Override
		protected Long doInBackground(String... param) {
	        String patternSearch=param[0];
	        String pattern2Search=param[1];
	        String pattern3Search=param[2];
	        String pattern4Search=param[3];		
			nbLoadData=nbRand;
			// An empty filter becomes null, which both means and is stored as "no filter".
			if(patternSearch!=null) {
				if(patternSearch.equals("")) {
					patternSearch=null;
				}
			}
			// The shared field is written from the background thread and later read by the reload
			// quick action.
			main_slideshow.this.patternSearch=patternSearch;
			Editor editor = appPrefs.edit();
			editor.putString("patternSearch", main_slideshow.this.patternSearch);
			// With detail views hidden, a filter "artist_var='a'" becomes "(artist_var='a') AND
			// (title_var NOT LIKE '%detail%')", and no filter becomes just the NOT LIKE clause.
			boolean showDetailedViews = appPrefs.getBoolean("showDetailedViews", true);
        	if(!showDetailedViews) {
        		if(patternSearch==null) {
        			patternSearch= "title_var NOT LIKE '%detail%'";
        		} else if(patternSearch.equals("")) {
        			patternSearch= "title_var NOT LIKE '%detail%'";
        		} else {
        			patternSearch="("+patternSearch+") AND (title_var NOT LIKE '%detail%')";
        		}
        	}
			Cursor artworkQ = null;
			try {
				// Ensures the shared adapter is open before querying.
				checkDB();
				String[] columns0 = new String[] { "bookmarked", "title", "data_creation", "title_var", "artist_var" };
				// A null second pattern runs the random query limited to nbLoadData rows;
				// otherwise the custom query uses both patterns.
				if(pattern2Search==null) {
					artworkQ = dbAdapter.getQueryMainSimpleRandom(columns0, patternSearch, nbLoadData);
				} else {
					artworkQ = dbAdapter.getQueryCustomMain(columns0, patternSearch, pattern2Search, nbLoadData);
				}
				if (artworkQ != null) {
					int size_data = artworkQ.getCount();
					// Zero rows gives DATA_EXIT_NODATA and leaves the shown slides unchanged.
					if (size_data > 0) {
						if (artworkQ.moveToFirst()) {
							list_data_img_var_temp = new String[size_data];
							list_data_img_name_temp = new String[size_data];
							list_data_infos_temp = new String[size_data];
							list_data_artist_var_temp = new String[size_data];
							list_data_bookmarked_temp = new int[size_data];
							list_data_selected_temp = new boolean[size_data];
							try {
								Arrays.fill(list_data_selected_temp, false);
							} catch (Exception e) {
								MainUtl.setLogErr(TAG,"###error selection ...8765");
							}
							int titleVarColumn = artworkQ.getColumnIndex("title_var");
							int titleColumn = artworkQ.getColumnIndex("title");
							int dateColumn = artworkQ.getColumnIndex("data_creation");
							int artistVarColumn = artworkQ.getColumnIndex("artist_var");
							int bookmarkedColumn = artworkQ.getColumnIndex("bookmarked");
							int index_tmp = 0;
							String artist_var = null;
							String s = null;
							String date="";
							String title = null;
							do {
								title = artworkQ.getString(titleColumn);
								list_data_img_name_temp[index_tmp] = title;
								list_data_img_var_temp[index_tmp] = artworkQ.getString(titleVarColumn);
								date = "";
								// A date of "?" is left out, so the text reads "Title, Name"
								// instead of "Title, Name, 1890".
								if (!(artworkQ.getString(dateColumn).equals("?"))) {
									date = ", " + artworkQ.getString(dateColumn);
								}
								artist_var = artworkQ.getString(artistVarColumn);
								// The artist thread may not have finished yet, in which case the
								// map is null and artist_var is shown instead.
								s = artistMap != null ? artistMap.get(artist_var) : null;
								if (TextUtils.isEmpty(s)) {
									s = artworkQ.getString(artistVarColumn);
								}
								String infos = title + ", " + s + date;
								list_data_infos_temp[index_tmp] = infos;
								list_data_artist_var_temp[index_tmp] = artworkQ
										.getString(artistVarColumn);
								list_data_bookmarked_temp[index_tmp] = artworkQ
										.getInt(bookmarkedColumn);
								// A halfway progress call; onProgressUpdate does nothing with it.
								if ((index_tmp == (size_data / 2))) {
									publishProgress(0);
								}
								index_tmp++;
							} while (artworkQ.moveToNext());
							error_loadData=DATA_EXIT_SUCCESS;
						}
					} else {
						error_loadData=DATA_EXIT_NODATA;
					}
					artworkQ.close();
				}
			} catch (Exception e) {
				// Any exception gives DATA_EXIT_FAILURE, unless success had already been set.
				MainUtl.setLogErr(TAG, "problem load data 654");
				if (artworkQ != null) artworkQ.close();
			}
			return (long) error_loadData;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {			
		}

		@Override
		protected void onPostExecute(Long result) {
			// Only success replaces the slides; NODATA and FAILURE keep the current list.
			if(result==DATA_EXIT_SUCCESS) {
				list_data_img_var = list_data_img_var_temp;
				list_data_img_name = list_data_img_name_temp;
				list_data_infos = list_data_infos_temp;
				list_data_artist_var = list_data_artist_var_temp;
				list_data_bookmarked = list_data_bookmarked_temp;
				array_title=list_data_img_name;
				array_title_var=list_data_img_var;
				array_artist_var=list_data_artist_var;
				array_infos_share=list_data_infos;
				// Flags are recreated at the new length so that they index the same slides as the
				// new arrays.
				array_download_again = new boolean[array_title_var.length];
				Arrays.fill(array_download_again, false);
				array_downloaded = new boolean[array_title_var.length];
				Arrays.fill(array_downloaded, false);
				if(true) {
					// Starts fetching slides 0 to 10 at once, without the five-task limit.
					MainUtl.executeAsyncTask(new dlImageTaskSerie(), 0);
				}
				adapterPager.notifyDataSetChanged();
				// Jumps to the first slide of the new list.
				if(array_title!=null) viewPager.setCurrentItem(0);
				// "startSlideShow", written in onCreate, decides whether the timer restarts or
				// stays stopped after each load.
				if(appPrefs.getBoolean("startSlideShow", true)) launchSlideshow();
				else launchSlideshow("slide");
			}
		}

		@Override
		protected void onPreExecute() {	
		}
	}

	private boolean checkDB() {
		// Fetches the shared adapter, opens it if needed and checks it; after one failed check it
		// fetches, opens and checks again, returning the final result.
		dbAdapter = DBAdapter.getInstance(this); 
		if (!dbAdapter.isOpen()) {
			dbAdapter.open();
		}
		boolean dbCheck = dbAdapter.checkDB();
		if (!dbCheck) {
			MainUtl.setLogErr(TAG, "Error level 1 for DB state 32");
			dbAdapter = DBAdapter.getInstance(this);
			if (!dbAdapter.isOpen()) {
				dbAdapter.open();
			}
			dbCheck = dbAdapter.checkDB();
		}
		if (!dbCheck) {
			MainUtl.setLogErr(TAG, "Error level 2 for DB state 32");
		}
		return dbCheck;
	}
	
	/**
	 * Logs a share event, copies the text to the clipboard and opens a share chooser with the text
	 * and, when possible, the image file.
	 */
	private boolean shareArtwork(String dl_photo_str, String file_artwork_str) {
		boolean share_ok=false;
		if(appPrefs.getBoolean("sendStats", true)) {
			try { 
				Answers.getInstance().logShare(new ShareEvent()
		               .putMethod("misc")
		               .putContentName("main_slideshow")
		               .putContentType("image")
		               .putContentId(""));
			}
			catch(Exception e) {
				MainUtl.setLogErr("log error 76772");
			}
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(dl_photo_str);
		printToast(getString(R.string.copied_text));
		// Attach the artwork file when external storage is available
		String tmp_message_no_attachment_available = "";
		String tmp_message_attached_painting = "";
		File tmp_file = null;
		String para = Environment.getExternalStorageState();
		boolean state_attachment = false;
		// The file is attached only when external storage is mounted (read-only is enough) and the
		// file exists.
		if (Environment.MEDIA_MOUNTED.equals(para)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(para)) {
			state_attachment = true;
			tmp_file = new File(file_artwork_str);
			tmp_message_attached_painting = dl_photo_str + "\n\n";
			if (tmp_file.exists()) {
				state_attachment = true;
			} else {
				state_attachment = false;
				tmp_message_no_attachment_available = tmp_message_attached_painting
						+ getString(R.string.share_no_attachment_available);
			}
		}
		if (state_attachment) {			
			if(tmp_file!=null) {
				Uri file_artwork_uri = Uri.fromFile(tmp_file);
				String share_info_painting_art = getString(R.string.share_info_painting) + "";
				tmp_message_attached_painting += share_info_painting_art;				
				shareIntent.putExtra(Intent.EXTRA_STREAM, file_artwork_uri);
			} else {
				MainUtl.setLogErr(TAG,"############################### Error Uri null 9887");
			}
		}
		shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
		shareIntent.putExtra("sms_body", dl_photo_str);
		shareIntent.putExtra(Intent.EXTRA_TEXT, dl_photo_str);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.share_painting_subject));
		// A failure to start the chooser is logged and shown as an error toast.
		try {
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.mail_sharing_title)));
		} catch (Exception e) {
			MainUtl.setLogErr(TAG, "########### Error - sharing:" + e.toString());
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
		share_ok=true;
		return share_ok;
	}

	/**
	 * Opens a share chooser with a text message about the app and a subject line.
	 */
	private void launchShareApp() {
		String share_info = getString(R.string.msg_share_app)
				+ " - https://play.google.com/store/apps/details?id=com.velvoria.ergsart_game";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/*");
		shareIntent.putExtra("sms_body", share_info);
		shareIntent.putExtra(Intent.EXTRA_TEXT, share_info);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.subject_share_app));
		startActivity(Intent.createChooser(shareIntent,
				getString(R.string.share_app)));
	}
	
	private void launchRandomArtist() {
		boolean available=true;
		String[] columns = new String[] { "artist_var" };
		checkDB();
		// Asks for one random artist row.
		Cursor artistQ = dbAdapter.getQueryArtistsSimpleRandom(columns, null, 1);
		if (artistQ != null) {
			int size_data = artistQ.getCount();
			if (size_data > 0) {
				if (artistQ.moveToFirst()) {
					int artistVarColumn = artistQ.getColumnIndex("artist_var");
					String query = "artist_var" + "=" + "'"
							+ artistQ.getString(artistVarColumn) + "'";
					// A null second pattern makes loadDataTask run the random query restricted to
					// that artist.
					initData(query, null);
				} else {
					available=false;
				}
			} else {
				available=false;
			}
			artistQ.close();
		} else {
			available=false;
		}
		// A null cursor, an empty result or a failed move all end in the data-error toast.
		if(!available) printToast(getString(R.string.data_error));
	}
	
	/**
	 * Shows text in a custom toast at the bottom; the previous toast is cancelled first so rapid
	 * calls replace it. On the first call the field is still null, and the resulting exception is
	 * caught and logged.
	 */
	private void printToast(String text) {
		LayoutInflater inflater = getLayoutInflater();
		View toast_layout_view = inflater.inflate(R.layout.layout_toast,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		ImageView image = (ImageView) toast_layout_view
				.findViewById(R.id.imgToast);
		image.setImageResource(R.drawable.icon_tiny);
		TextView txtToast = (TextView) toast_layout_view
				.findViewById(R.id.txtToast);
		txtToast.setText(text);
		try {
			data_print_toast.cancel();
		} catch (Exception e) {
			MainUtl.setLogErr(TAG, "###Debug:error toast 786");
		}
		data_print_toast = new Toast(this);
		data_print_toast.setGravity(Gravity.BOTTOM, 0, 0);
		data_print_toast.setDuration(Toast.LENGTH_SHORT);
		data_print_toast.setView(toast_layout_view);
		data_print_toast.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of closing, and returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Html.fromHtml("<font color='#A4A4A4'>"
					+ getString(R.string.msg_quit_slideshow)));
			builder.setInverseBackgroundForced(true);
			builder.setPositiveButton(R.string.quit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();							
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the settings screen's result is handled, whatever its result code; the settings are
		// read back from preferences.
		if (requestCode == CODE_PREFS) {
			boolean mainFullscreen = appPrefs.getBoolean("mainFullscreen", true);
			boolean customNbPaintingsEnabled = appPrefs.getBoolean("customNbPaintingsEnabled",false);
			String customNbPaintings = appPrefs.getString("customNbPaintings",String.valueOf(nbRand_backup));
			if (mainFullscreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			}
			// Spaces, commas, semicolons and minus signs are removed before parsing, so "1, 000"
			// becomes 1000 and "-50" becomes 50. An empty result keeps the current count, and a
			// value that cannot be parsed, including one too large for an int, restores 500, as
			// does a custom count that is not enabled.
			customNbPaintings = customNbPaintings.replaceAll("\\ ", "");
			customNbPaintings = customNbPaintings.replaceAll(",", "");
			customNbPaintings = customNbPaintings.replaceAll(";", "");
			customNbPaintings = customNbPaintings.replaceAll("-", "");
			if (!customNbPaintingsEnabled) {
				// A new count applies to the next load, not to the slides shown now.
				nbRand = nbRand_backup;
			} else if (!customNbPaintings.equals("")) {
				try {
					nbRand = Integer.parseInt(customNbPaintings);
				} catch (Exception e) {
					Toast.makeText(main_slideshow.this,
							getString(R.string.error_nb_artworks),
							Toast.LENGTH_SHORT).show();
					nbRand = nbRand_backup;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
}
