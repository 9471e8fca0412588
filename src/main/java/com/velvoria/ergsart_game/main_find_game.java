/*
 * Runs a timed "find the artist" game in one Android activity. A 30-cell grid of artwork
 * thumbnails mixes between 1 and 12 works by one randomly drawn artist with works by other
 * artists, and the player taps the ones by the named artist. launchDataFindGame empties the grid
 * and starts loadDataFindGameTask, which queries DBAdapter off the UI thread into temporary arrays
 * and places the rows at shuffled grid slots. Back on the UI thread it swaps those arrays into the
 * static parallel arrays that findGameMainAdapter reads, then opens the intro dialog, whose Ready
 * button starts the countdown. The grid adapter scores each tap, and initGameOver runs when every
 * target is found or the countdown ends; it writes results to SharedPreferences and to Play Games
 * achievements and leaderboards, then shows a score dialog. Progress is kept in SharedPreferences
 * strings that list entries, each ending in '#', and the quiz, the gallery of recently found
 * artworks and the full-image viewer share these same fields.
 */
package com.velvoria.ergsart_game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.velvoria.ergsart_game.database.DBAdapter;
import com.velvoria.ergsart_game.helper.ActionItem;
import com.velvoria.ergsart_game.helper.DataHelper;
import com.velvoria.ergsart_game.helper.QuickAction;
import com.velvoria.ergsart_game.helper.display_image;
import com.velvoria.ergsart_game.main.main_slideshow;
import com.velvoria.ergsart_game.util.MainUtl;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * Most game state lives in static fields, so it outlives one activity instance while the process
 * lives. For that reason launch_init cancels any countDownTimer left from an earlier instance.
 * Static code such as getNbArtworksFound and CustomDialogFragment reads appPrefs, so onCreate must
 * have assigned it before they run.
 */
public class main_find_game extends AppCompatActivity {

	/**
	 * Log tag for the direct Log calls. setLog prints with it only when DEBUG_ACTIVATED is true.
	 */
	private static final String TAG = "ArtGame";
	private ImageLoader mImageLoader;
	/**
	 * Default SharedPreferences of the app, assigned in onCreate before anything else reads it. It
	 * holds the settings and also the game's saved lists and backup scores.
	 */
	private static SharedPreferences appPrefs = null;
	private static LayoutInflater inflaterFindGame;
	/**
	 * Container of the timer display. showTimer makes it visible and hideTimer hides it.
	 */
	private static RelativeLayout layoutOptions;
	/**
	 * Decode options rebuilt by initData and reused by getThumbnailCheckThreaded when it decodes a
	 * thumbnail, which may raise inSampleSize on this shared object.
	 */
	private static BitmapFactory.Options opts;
	private static DisplayImageOptions uil_options;
	/**
	 * Screen size in pixels. These starting values hold only until launch_init, onStart or
	 * onConfigurationChanged reads the display. getOptimalColumnWidth divides width to fit the
	 * columns.
	 */
	private static int width = 400, height = 800;
    TextView txtInfosQuiz;
    TextView txtScoreQuiz;
	private TextView txtDataRelated;

	/**
	 * Grid adapter. It is static, so tasks and click handlers reach it directly to call
	 * notifyDataSetChanged after data or thumbnails change.
	 */
	private static findGameMainAdapter imgAdapterFindGame;
	private imgAdapterDataRelated imgRelatedAdapter; 
	
	private View layoutFindGame;
	private GridView gridViewFindGame;
	private TextView textInfosFindGame;
    private Gallery relatedDataGallery;
	
	private ProgressBar progressBarData;
	private ProgressBar progressBarDataFindGame;
	private TextView textProgress;
	private TextView txtTimerPlay;
	
	private ImageButton btnForward;
	private ImageButton btnBackward;
	private ImageButton btnTimer;
	private ImageButton btnChangeFindGame;
	private ImageButton btnRefreshFindGame; 
	private ImageButton btnReloadFindGame;
	private ImageButton btnSettings;

    private RelativeLayout rLayoutAdview;
    private AdView adView = null;
	private SlidingDrawer layoutSlidingNavBar;
	
	/**
	 * title_var of recently found artworks, newest first, shown in relatedDataGallery.
	 * arrayList_data_infos_related holds a "title#artist_var#creation#" string at the same index.
	 * dlDataRelatedTask replaces both lists together.
	 */
	private ArrayList<String> arrayList_data_related;
	private ArrayList<String> arrayList_data_infos_related;

	/**
	 * Cleared on grid taps, long presses and new loads.
	 */
	private static boolean exit_ready; 
	/**
	 * True only after loadDataFindGameBgTask has finished a full thumbnail pass over the current
	 * grid. Each new load or prefetch resets it to false.
	 */
	private static boolean endLastDataGrid;
	private static boolean firstLaunchGame;
	/**
	 * The artist picker's parallel arrays, filled by getArtistsList on a background thread:
	 * display names in list_data_str_dialog and the matching artist_var keys in
	 * list_data_var_dialog.
	 */
	private static boolean[] list_data_dialog_bool;
    private static String[] list_data_str_dialog;
    private static String[] list_data_var_dialog;
    /**
     * The current grid as six parallel arrays of length 30, indexed by grid slot: title_var,
     * title, info text, artist_var, bookmark flag and tapped flag. launchDataFindGame sets them
     * all to null, and while they are null getCount returns 0, so no cell can be tapped mid-load.
     */
    private static String[] list_data_find_game_img_var;
	private static String[] list_data_find_game_img_name;
	private static String[] list_data_find_game_infos;
	private static String[] list_data_find_game_artist_var;
	/**
	 * 1 marks a bookmarked artwork, and the grid adapter then draws a star on that cell.
	 */
	private static int[] list_data_find_game_bookmarked;
	/**
	 * Becomes true when a cell is first tapped. A tapped cell is scored once; later taps open its
	 * quick-action menu.
	 */
	private static boolean[] list_data_find_game_selected;
	/**
	 * Display name of the target artist, cut at the first comma, used in the "→name (found/total)"
	 * header.
	 */
	private static String nameInfo_artist_selected; 
	/**
	 * Full name and artist_var of the current target artist. loadDataFindGameTask writes them from
	 * its background thread. Reload, play-again and the slideshow reuse
	 * artist_var_selected_find_game to stay on the same artist.
	 */
	private static String artist_selected_find_game;
	private static String artist_var_selected_find_game;
	/**
	 * Preferred grid cell width in dip. getOptimalColumnWidth stretches it to fill the screen.
	 * imgWidth_find_game_backup holds the default derived from the screen width, used when no
	 * preference is saved.
	 */
	private static int imgWidth_find_game = 90;
	private static int imgWidth_find_game_backup = 90;
	/**
	 * Set by the background thread started in launch_init once getArtistsList succeeds. Until then
	 * DIALOG_ARTIST_LIST shows a toast instead of the picker.
	 */
	private static boolean artist_list_ready; 
	
	/**
	 * Cooperative stop flag. dlThumbnailTask and loadDataFindGameBgTask check it at the top of
	 * each loop pass and return -2 when it is true. onDestroy sets it so their loops end after the
	 * activity is gone.
	 */
	private static boolean stopDownload;
	/**
	 * True only while a countdown is running. Found artworks are saved to the discovery lists only
	 * while it is true, and a wrong tap locks the grid longer.
	 */
	private static boolean timerHasStarted;
	/**
	 * Timer on/off switch, toggled by btnTimer. When it is off, handleTimer never starts a
	 * countdown and rounds are untimed.
	 */
	private static boolean timer_enabled = true;
	private static CountDownTimer countDownTimer;
	/**
	 * Remaining milliseconds from the last onTick. onResume restarts a countdown from this value,
	 * and initGameOver sets it to 0 so a finished round is not resumed.
	 */
	private static long time_start_saved;
	/**
	 * Length of a timed round in milliseconds: 30000 gives 30 seconds.
	 */
	private static long time_start = 30000;
	/**
	 * Set by launchGame and cleared by initGameOver. Achievements and leaderboards are updated
	 * only for a round that was started and timed.
	 */
	private static boolean game_started;
	/**
	 * Stays true unless handleTimer actually starts a countdown. initGameOver pushes Play Games
	 * results only when it is false.
	 */
	private static boolean game_no_timer = true;
	
	/**
	 * Byte count used as the denominator of the image download progress. When it is below 1000 (it
	 * starts at 0), dlImageTask sets it to 1,000,000, so 250,000 bytes read shows 25%.
	 */
	private static int totalSize; 
	/**
	 * Per-round counters, reset when a new grid is published. nb_new_artworks_found counts only
	 * artworks never saved to "list_artworks" before.
	 */
	private static int nb_artworks_found;
	private static int nb_artworks_missed;
	private static int nb_new_artworks_found;
	/**
	 * Number of the target artist's artworks placed in the current grid, from 1 to 12, and so the
	 * count needed to win.
	 */
	private static int nb_artist_selected;
	private static int nb_tot_artworks;
	
	private static DBAdapter dbAdapter;
	/**
	 * Last custom toast. printToast cancels it before showing the next one, so messages replace
	 * each other instead of queueing.
	 */
	private static Toast data_print_toast;

	/**
	 * Request code for the sign-in intent. onActivityResult passes the returned data to
	 * handleSignInResult.
	 */
	private final int RC_SIGN_IN = 9001;
	private static final int RC_ALL_LEADERBOARDS = 3;
	private final int RC_ACHIEVEMENT_UI = 98;
	private static final int RC_LEADERBOARD_UI = 9004;
	
	/**
	 * Sign-in client built from signInOptions. isSignedIn rebuilds it from the application context
	 * on each call.
	 */
	private static GoogleSignInClient mSignInClient;
	
	private boolean mResolvingConnectionFailure = false;
	private boolean mSignInClicked = false;
	private boolean mAutoStartSignInFlow = true;
	
	/**
	 * Number of dlThumbTask downloads currently running, kept on the UI thread. The prefetch loops
	 * use dlThumbTask only while it is at most MAX_TASKS_NUMBER (20) and call
	 * DataHelper.getThumbnail otherwise.
	 */
	private static int TASKS_NUMBER = 0;
	private static int MAX_TASKS_NUMBER = 20;

	private SignInButton btnPlayServicesSignIn = null;
	/**
	 * Overlay shown during the wrong-tap flash. Its empty click listener consumes taps, so the
	 * grid under it cannot be tapped until the overlay is hidden.
	 */
	private View viewDisablePlay;
	
	/**
	 * CountDownTimer tick interval in milliseconds. A tick every 100 ms lets the display show
	 * tenths of a second.
	 */
	private final long time_interval = 100;
	private static final long DURATION_EASY = 30000;
	private final int GAME_TYPE_RESTART = 0;
	private final int GAME_TYPE_RANDOM = 1;
	private final int GAME_TYPE_SELECTED_ARTIST = 2;
	
	private String img_data_var;
	private String req_main;
	/**
	 * Stays false, so setLog prints nothing.
	 */
	private boolean DEBUG_ACTIVATED = false;
	
	/**
	 * Dialog ids for showDialogCustom. They are consecutive integers starting at 0, so each case
	 * in its switch has a distinct value.
	 */
	static final int DIALOG_ABOUT_ID = 0;
	static final int DIALOG_HELP_ID = DIALOG_ABOUT_ID + 1;
	static final int DIALOG_ARTIST_LIST = DIALOG_HELP_ID + 1;
	static final int DIALOG_FIND_GAME = DIALOG_ARTIST_LIST + 1;
	static final int DIALOG_FINISH_FIND_GAME = DIALOG_FIND_GAME + 1;
	static final int DIALOG_MANAGE_GRID = DIALOG_FINISH_FIND_GAME + 1;
	static final int DIALOG_QUIT = DIALOG_MANAGE_GRID + 1;
	static final int DIALOG_UPDATE_VERSION = DIALOG_QUIT + 1;
	/**
	 * Request code for the settings screen. When it comes back, onActivityResult calls getPrefs to
	 * reapply the fullscreen setting.
	 */
	private static final int CODE_PREFS = 0;
	private static final int CODE_DISPLAY_DETAILS = CODE_PREFS + 1;
	private static final int MENU_SETTINGS = Menu.FIRST;  
    private static final int MENU_ABOUT = MENU_SETTINGS + 1;   
    private static final int MENU_HELP = MENU_ABOUT + 1;   
    private static final int MENU_QUIT = MENU_HELP + 1;
    private static final int MENU_MANAGE_GRID = MENU_QUIT + 1;
	private static final int MENU_RELOAD_CONFIGURATION = MENU_MANAGE_GRID + 1;
	private static final int MENU_RESET_DATA = MENU_RELOAD_CONFIGURATION + 1;
	static final int RC_REQUEST = 1337;
	
	private Vibrator vibe = null;
	/**
	 * True between rounds and false while a loaded grid is being played. The intro dialog's Ready
	 * button uses it to choose between loading a fresh grid and starting the timer on the current
	 * one.
	 */
	private boolean gameOver = true;
	/**
	 * Last game-over message and scores. initGameOver also writes them to preferences, and the
	 * "recent score" quick action reads them back.
	 */
	private String backup_msgscore = "";
	private String backup_msgscore_share = "";
	private int backup_score = 0;
	private int backup_score_missing = 0;
	private Tracker tracker = null;
	/**
	 * showAds schedules a new ad load only while this is false.
	 */
	private boolean ad_displayed = false;
	/**
	 * Values for the full-image viewer. dlImageTask fills them and launchZoomImage sends them as
	 * intent extras.
	 */
	private String complete_path = null;
	private String artist_name_var = null;
	private String artist_name = null;
	private String data_infos = null;
	private String data_infos_share = null;
	private String data_title = null;

	/**
	 * Current quiz question's choices, split from the '#' lists with the correct artist first. The
	 * answer check relies on this original order, while the radio buttons show the names shuffled.
	 */
	String[] temp_quiz_var = null;
	String[] temp_quiz = null;
	/**
	 * Per-question quiz data, filled together by loadDataQuizTask and indexed by index_quiz. Each
	 * list_artists_quiz entry reads "correct#other#other#other#", and list_artists_quiz_var holds
	 * the matching artist_var keys.
	 */
	ArrayList<Integer> item_quiz_index = new ArrayList<Integer>();
	ArrayList<String> list_artists_quiz = new ArrayList<String>();
    ArrayList<String> list_artists_quiz_var = new ArrayList<String>();
	ArrayList<String> list_artworks_quiz_title = new ArrayList<String>();
	ArrayList<String> list_artworks_quiz_infos = new ArrayList<String>();
    ArrayList<String> list_artworks_quiz_title_var = new ArrayList<String>();
    ArrayList<String> list_artworks_quiz_artists_var = new ArrayList<String>();
	
	Button btnCancel;
	Button btnNewQuiz;
	ImageButton btnQuizNext;
	ImageButton btnQuizPrevious;
	ImageView imgQuiz;
	RadioGroup rdGroupQuiz;

	/**
	 * Number of quiz questions (10) and choices per question (4). Three wrong artists are drawn
	 * per question.
	 */
	int nbQuizArtworks = 10;
	int nbArtistsQuiz = 4;
	private int index_quiz = 0;
	private int score_quiz = 0;
	private int nbQuizArtworksDone = 0;
	private int increment_score = 0;
    /**
     * title_var of each answered question, each followed by '#', so a question scores at most once
     * no matter how many answers are tried.
     */
    private String quiz_artwork_done = "";
	View layoutDescr = null;
	LayoutInflater inflater;
    CustomDialogFragment builderQuiz;
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Sign-in options asking for the Drive file and Games scopes. Both mSignInClient and
	 * isSignedIn build their clients from this one static instance.
	 */
	private static GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestScopes(Drive.SCOPE_FILE)
			.requestScopes(Games.SCOPE_GAMES)
			.build();

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
		// Hides the upgrade entry when app_key_final is true or has never been set, since the
		// default passed here is true.
		if (appPrefs.getBoolean("app_key_final", true)) {
			menu.findItem(R.id.upgrade_premium).setVisible(false);
		}
	    return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.ergsart_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}   
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles about, help, sign out and settings. Settings starts with CODE_PREFS so the
		// fullscreen choice is reapplied on return. Every item is reported as handled by returning
		// true.
		super.onOptionsItemSelected(item);
		Context context = getApplicationContext();
		switch (item.getItemId()) {
		case R.id.about:
			showDialogCustom(DIALOG_ABOUT_ID);
			break;
		case R.id.help:
			showDialogCustom(DIALOG_HELP_ID);
			break;
		case R.id.menu_sign_out:
			signOut();
			break;
		case R.id.settings:
			startActivityForResult(new Intent(this, preferences.class), CODE_PREFS); 
			break;
		}
		return true;
	} 
	   
	/**
	 * Builds the AlertDialog for the given id and shows it. Ids without a case, and an artist list
	 * that is not ready yet, leave alertDialog null, which logs an error through MainUtl instead
	 * of showing anything.
	 */
	private void showDialogCustom(int id_dialog) {
	  AlertDialog alertDialog = null;
	  AlertDialog.Builder builderInfo = new AlertDialog.Builder(this);
	  switch(id_dialog) {
	  case DIALOG_QUIT:
			// Html.fromHtml renders this message, so the font tag colours the quit text grey.
			String msgQuit = "<font color='#A4A4A4'>" + getString(R.string.msg_quit);
			builderInfo.setMessage(Html.fromHtml(msgQuit));
			builderInfo.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Quit finishes the activity. The back key reaches this dialog through
					// onKeyDown instead of closing the screen directly.
					main_find_game.this.finish();
				}
			});
			builderInfo.setNeutralButton(R.string.other_apps,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri
									.parse("https://play.google.com/store/apps/developer?id=ArtHaus+Studio"));
							startActivity(i);
						}
					});
			builderInfo.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		    alertDialog = builderInfo.create();
			break;
		case DIALOG_ABOUT_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = "<br>" + getString(R.string.msg_about);
			builder.setTitle(R.string.about);
			builder.setMessage(Html.fromHtml(message));
			builder.setPositiveButton(R.string.share_app, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendTrackerEvent("share_app", "about", "about_share_app", 1);
					launchShareApp();
				} 
			}); 
			builder.setNeutralButton(R.string.rate_app, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendTrackerEvent("rate_app", "about", "about_rate_app", 1);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.velvoria.ergsart_game")));
				} 
			}); 
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}   
			});
			alertDialog = builder.create();
			break;
		case DIALOG_HELP_ID:
			AlertDialog.Builder builderHelp = new AlertDialog.Builder(this);
				String msgHelp = getString(R.string.msg_help_find_game);
				builderHelp.setMessage(Html.fromHtml(msgHelp)); 
				// Help's changelog button opens the release-notes dialog.
				builderHelp.setNegativeButton(R.string.changelogs, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showDialogCustom(DIALOG_UPDATE_VERSION);
					} 
				}); 
				builderHelp.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}); 
				alertDialog = builderHelp.create();
			break;
		case DIALOG_UPDATE_VERSION: 
			AlertDialog.Builder builderUpdate = new AlertDialog.Builder(this);
			builderUpdate.setCancelable(true);
			String msgUpdate = "Thank you for using Art Hunting Game, an ArtHaus based application - we are building a really nice experience with innovative art applications to discover greatest artworks at your fingertips, right in your pocket ! Smart, huge, addictive and educative !\n" +
					"\n" +
					"Our Page: facebook.com/ArtHaus\n" +
					"\n" +
					"Release notes:\n" +
					"V1.2\n" +
					"-Huge collection of 60 000 artworks, thousands just from Monet, Renoir, Vang Gogh ...at a glance, at your fingertips !\n" +
					"-Nice slideshow of selected artist artworks ! Swipe between amazing artworks to discover the artist artworks.\n" +
					"\n" +
					"\n" +
					"\n" +
					"Have a great time with Art Hunting Game !\n" +
					"\n" +
					"If any suggestion, contact us contact@arthaus.example or visit our web art gallery http://gallery.arthaus.example or our FaceBook fan page ArtHaus - https://www.facebook.com/ArtHaus";
			builderUpdate.setMessage(msgUpdate);
			builderUpdate.setInverseBackgroundForced(true);
			builderUpdate.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog = builderUpdate.create();	
			break;
		case DIALOG_MANAGE_GRID:
			// Grid-size dialog. The seek bar changes the cell width on screen at once. Save stores
			// that width, Reset stores the default, and Back keeps the change on screen for this
			// session without saving it.
			LayoutInflater inflater = getLayoutInflater();
			final View view_grid = inflater.inflate(R.layout.layout_grid_dialog, (ViewGroup) this.findViewById(R.id.dgGridOptions));

			final SeekBar sbIconSize = (SeekBar) view_grid.findViewById(R.id.sbIconSize);
			final TextView txtIconSize = (TextView) view_grid.findViewById(R.id.txtIconSize);
			final Button btnStepGridPlus = (Button) view_grid.findViewById(R.id.btnStepGridPlus);
			final Button btnStepGridMinus = (Button) view_grid.findViewById(R.id.btnStepGridMinus);

		btnStepGridPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = sbIconSize.getProgress();
				sbIconSize.setProgress(progress + 1);
			}
		});

		btnStepGridMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = sbIconSize.getProgress();
				sbIconSize.setProgress(progress - 1);
			}
		});
		
		// -1 means no width was saved yet, so the dialog starts from the screen-derived default.
		int imgWidth_find_game_pref = appPrefs.getInt("imgWidth_find_game", -1);
		
		if (imgWidth_find_game_pref != -1) {
				sbIconSize.setProgress(imgWidth_find_game_pref);
				txtIconSize.setText(String.valueOf(imgWidth_find_game_pref) + " px");
		} else {
				txtIconSize.setText(String.valueOf(imgWidth_find_game_backup) + " px");
				sbIconSize.setProgress(imgWidth_find_game_backup);
		} 
		
		sbIconSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Icon size below 10 px is not allowed
				if (progress < 10) {
					// Setting the bar back to 10 fires onProgressChanged again with 10, which then
					// takes the else branch and applies that width.
					sbIconSize.setProgress(10);
				} else {
					txtIconSize.setText(String.valueOf(progress) + " px");
					// The live value changes before Save, so the grid resizes while the bar is
					// dragged. notifyDataSetChanged makes each cell pick up the new size in
					// getView.
					imgWidth_find_game = progress; 
			        gridViewFindGame.setColumnWidth(getOptimalColumnWidth(imgWidth_find_game));
			        imgAdapterFindGame.notifyDataSetChanged();
				}
			}
		});
		
			AlertDialog.Builder builder_grid = new AlertDialog.Builder(this);
			builder_grid.setCancelable(true);
			builder_grid.setView(view_grid);
			builder_grid.setInverseBackgroundForced(true);
			builder_grid.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
					// Stores the width chosen with the bar. launch_init reads it on the next
					// start.
					appPrefs_editor.putInt("imgWidth_find_game", imgWidth_find_game);
					if (appPrefs_editor.commit()) {
						Toast.makeText(main_find_game.this, getString(R.string.prefs_saved), Toast.LENGTH_LONG).show();
					}
				}
			});
			
			builder_grid.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
					// Stores the backup as it is before the recomputation below, then derives the
					// default again from the current screen width.
					appPrefs_editor.putInt("imgWidth_find_game", imgWidth_find_game_backup);
					if (appPrefs_editor.commit()) {
						Toast.makeText(main_find_game.this, getString(R.string.prefs_default_saved), Toast.LENGTH_LONG).show();

						// Default cell width is the screen width divided by 5 dip in pixels. For
						// example, 1080 px at density 3 gives 1080 / 15 = 72.
						imgWidth_find_game_backup = (int) ((float) width / getDip(5));
						imgWidth_find_game = imgWidth_find_game_backup;
				        gridViewFindGame.setColumnWidth(getOptimalColumnWidth(imgWidth_find_game));

				        imgAdapterFindGame.notifyDataSetChanged();
					}
				}
			});
			
			 builder_grid.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			 
			 alertDialog = builder_grid.create();
			 
		break;
		case DIALOG_FIND_GAME: 
			// Intro dialog naming the target and the count to find. It cannot be cancelled, so the
			// player must choose Ready, Learn or Back.
			AlertDialog.Builder builderFindGame = new AlertDialog.Builder(this);
			builderFindGame.setCancelable(false);
			String msg_find_game = getString(R.string.find) + " " + String.valueOf(nb_artist_selected) + " " + getString(R.string.artworks_of) + 
		        	" <font color='#DF7401'>" + artist_selected_find_game + "</font>";
			builderFindGame.setMessage(Html.fromHtml(msg_find_game));
			builderFindGame.setInverseBackgroundForced(true);
			
			 builderFindGame.setPositiveButton(R.string.ready, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// After a round has ended, Ready reloads a grid for the same artist, and
						// that load opens this dialog again. During a loaded round it starts the
						// timer through launchGame.
						if (gameOver) {
							launchDataFindGame(artist_var_selected_find_game);
						} else {
							launchGame();
						}
						sendTrackerEvent("play_game", "launch_game", "play_game_learn", 1);
						dialog.cancel();
					}
				});
			 
			 builderFindGame.setNeutralButton(R.string.learn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reopens the intro before starting the slideshow, so the intro is waiting
						// when the player returns from the slideshow.
						showDialogCustom(DIALOG_FIND_GAME);
						sendTrackerEvent("learn_game", "launch_game", "launch_game_learn", 1);
						launchSlideshow("slide");
						dialog.dismiss();
					}
				});

			 builderFindGame.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendTrackerEvent("back_game", "launch_game", "launch_game_back", 1);
						dialog.cancel();
					}
				});
			 
			 alertDialog = builderFindGame.create();
			 
			break;
		case DIALOG_FINISH_FIND_GAME: 
			// End-of-round dialog. Restart keeps the same artist, and the neutral button draws a
			// random one.
			AlertDialog.Builder builderFinishFindGame = new AlertDialog.Builder(this);
			builderFinishFindGame.setCancelable(true);
			String msg_finish_find_game = artist_selected_find_game + ": " + getString(R.string.get_all_artworks) + " !";
			builderFinishFindGame.setMessage(Html.fromHtml(msg_finish_find_game));
			builderFinishFindGame.setInverseBackgroundForced(true);
			
			 builderFinishFindGame.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						launchDataFindGame(artist_var_selected_find_game);
					}
				});
			 
			 builderFinishFindGame.setNeutralButton(R.string.find_game_new, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						executeAsyncTask(new loadDataFindGameTask(), "");
					}
				});
			 
			 builderFinishFindGame.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			 
			 alertDialog = builderFinishFindGame.create();
			 
			break;
		case DIALOG_ARTIST_LIST:
			// Picker over every artist. Choosing a row loads a grid for that artist's artist_var,
			// taken from the parallel array. Fast scroll helps with a long list.
			if (artist_list_ready) {
				alertDialog = new AlertDialog.Builder(this).setItems(list_data_str_dialog, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						launchDataFindGame(list_data_var_dialog[which]);
					}
				}).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
				alertDialog.getListView().setFastScrollEnabled(true);
			} else {
				Toast.makeText(this, getString(R.string.artist_list_not_ready), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			alertDialog = null;
	  }
	  // A null dialog here means either an unknown id or the artist list not yet loaded.
	  if (alertDialog != null) {
		  alertDialog.show();
	  } else {
		  MainUtl.setLogErr("showDialogCustom error, id:" + id_dialog);
	  }
	 }
	
	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: appPrefs must be set before any code that reads it, and launch_init
		// last builds the grid and starts the first load.
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // With readAgain false, defaults from the preference XML are written only for keys that do
        // not exist yet.
        PreferenceManager.setDefaultValues(this, R.xml.prefs_screen, false);
        appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.hide();
        }
        SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
        // Clears the list of artworks viewed in this session, so dlImageTask counts a view of each
        // artwork once per activity creation.
        appPrefs_editor.putString("artwork_view", "");
        appPrefs_editor.commit();
		
		setContentView(R.layout.layout_find_game_gen);

		// Fullscreen defaults to false here. launch_init then calls getPrefs, which applies the
		// same flags with a default of true, and those are the flags left in place.
		if (appPrefs.getBoolean("mainFullscreen", false)) { 	
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		btnPlayServicesSignIn = (SignInButton) findViewById(R.id.btnPlayServicesSignIn);
		
		viewDisablePlay = findViewById(R.id.viewDisablePlay);
		layoutOptions = (RelativeLayout) findViewById(R.id.layoutOptions);
		layoutFindGame = (RelativeLayout) findViewById(R.id.layoutFindGame);
		gridViewFindGame = (GridView)findViewById(R.id.gridViewFindGame);
		textInfosFindGame = (TextView) findViewById(R.id.textInfosFindGame);
		btnChangeFindGame = (ImageButton) findViewById(R.id.btnChangeFindGame);
		btnRefreshFindGame = (ImageButton) findViewById(R.id.btnRefreshFindGame);
		btnReloadFindGame = (ImageButton) findViewById(R.id.btnReloadFindGame); 
		btnSettings = (ImageButton) findViewById(R.id.btnSettings);
		progressBarDataFindGame = (ProgressBar) findViewById(R.id.progressBarDataFindGame);
		progressBarData = (ProgressBar) findViewById(R.id.progressBarData);
		textProgress = (TextView) findViewById(R.id.textProgress);
	    relatedDataGallery = (Gallery) findViewById(R.id.relatedDataGallery) ;
	    txtDataRelated = (TextView) findViewById(R.id.txtDataRelated);
	    btnForward = (ImageButton) findViewById(R.id.btnForward);
	    btnBackward = (ImageButton) findViewById(R.id.btnBackward);
	    layoutSlidingNavBar = (SlidingDrawer) findViewById(R.id.layoutSlidingNavBar);
	    txtTimerPlay = (TextView) findViewById(R.id.txtTimerPlay);
	    btnTimer = (ImageButton) findViewById(R.id.btnTimer);

		rLayoutAdview = (RelativeLayout) findViewById(R.id.rLayoutAdview);
		adView = (AdView) findViewById(R.id.adView);
		// Ads are set up only when app_key_final is false or unset. The listener shows or hides
		// the ad container as loads finish.
		if (!appPrefs.getBoolean("app_key_final", false)) {
			adView.setAdListener(adListener);
			showAds(true);
		}

		// Shows the sign-in button only when no account was signed in before.
		mSignInClient = GoogleSignIn.getClient(this, signInOptions);
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		updateSignInUI(account);

		// Counts this creation and may ask for a rating.
		launchRemindRate();

        launch_init();

	}

	/**
	 * One-time setup: fullscreen flags, the vibrator, the cell width, the database, both adapters,
	 * the blinking gallery arrows, the image loader, the first random grid and the background load
	 * of the artist list.
	 */
	private void launch_init() {
		//Set window fullscreen
        getPrefs();
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// countDownTimer is static, so a countdown from an earlier instance of this activity can
		// still be running.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		
		int imgWidth_find_game_pref = appPrefs.getInt("imgWidth_find_game", -1);
		
		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		
		// A saved width wins. Otherwise the default comes from the screen width as in the grid
		// dialog's Reset.
		if (imgWidth_find_game_pref != -1) { 
			imgWidth_find_game = imgWidth_find_game_pref;
	        gridViewFindGame.setColumnWidth(getOptimalColumnWidth(imgWidth_find_game));
		} else {
			imgWidth_find_game_backup = (int) ((float) width / getDip(5));
			imgWidth_find_game = imgWidth_find_game_backup;
	        gridViewFindGame.setColumnWidth(getOptimalColumnWidth(imgWidth_find_game_backup));
		}  
		
		boolean db_ready = true;
		MainUtl.initSDDir();
		
		// If the database cannot be opened, a dialog offers three choices: restart through the
		// splash screen, delete the database file and set "reinit" before restarting, or stay. No
		// grid is built in that case.
		try {
			dbAdapter = new DBAdapter(this);
			dbAdapter.open();
		} catch (Exception e) {
			db_ready = false;
			setLog("Error database open:" + e.toString());
			AlertDialog.Builder builderDBError = new AlertDialog.Builder(this);
			String message = getString(R.string.an_error_occurred_restart);
			builderDBError.setMessage(message);
			builderDBError.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(main_find_game.this, splash_activity.class);
					startActivity(i);
					main_find_game.this.finish();
				}
			});
			builderDBError.setNeutralButton(R.string.recreate_db, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
					appPrefs_editor.putBoolean("reinit", true);
					appPrefs_editor.commit();
					try {
						if (MainUtl.fDB.exists()) {
							MainUtl.fDB.delete();
						}
					} catch (Exception e) {
						setLog("Unable to reset database:" + e.toString());
					}
					Intent i = new Intent(main_find_game.this, splash_activity.class);
					startActivity(i);
					main_find_game.this.finish();
				}
			}); 
			builderDBError.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alertDialog = builderDBError.create();
			alertDialog.show();
		}
		
		
		// The adapters and the first load need an open database, so they run only when the open
		// succeeded.
		if (db_ready) {
			data_print_toast = new Toast(this);
	
			imgAdapterFindGame = new findGameMainAdapter(this); 
	        gridViewFindGame.setAdapter(imgAdapterFindGame);

	        imgRelatedAdapter = new imgAdapterDataRelated(this); 
	        relatedDataGallery.setAdapter(imgRelatedAdapter);

			// Alpha goes from 1 to 0.5 over 700 ms and back, with no end, to make the gallery
			// arrows blink.
			Animation anim = new AlphaAnimation(1f, 0.5f);
			anim.setDuration(700); // You can manage the time of the blink with this parameter
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			btnForward.startAnimation(anim);
			btnBackward.startAnimation(anim);
			
			endLastDataGrid = false;
			firstLaunchGame = true;
	        
	        initImageLoader(getApplicationContext());
	        
	        // An empty artist_var removes the artist filter, so loadDataFindGameTask draws any
	        // artist.
	        launchDataFindGame("");
	        
			// The artist list is read on a plain thread. Its result reaches the UI only through
			// artist_list_ready and the static picker arrays.
			Thread background = new Thread() {
				public void run() {
					artist_list_ready = getArtistsList();
				}
			};
			background.start();
		}         
	}

    
    public void initImageLoader(Context context) {

        // Image options: stub, empty and failure drawables, memory and disk caching, and RGB_565
        // bitmaps at 2 bytes per pixel instead of 4, decoded at power-of-two sample sizes.
        uil_options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.icon_loading)
        .showImageForEmptyUri(R.drawable.icon_refresh)
        .showImageOnFail(R.drawable.icon_unavailable)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .build();

        // Five low-priority loader threads. LIFO order serves the most recently requested image
        // first, so cells just scrolled into view load first. The memory cache is an LRU of 2 MB,
        // and disk files are named by MD5 of the URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
            .threadPoolSize(5)
            .threadPriority(Thread.NORM_PRIORITY - 2)
            .denyCacheImageMultipleSizesInMemory()
            .discCacheFileNameGenerator(new Md5FileNameGenerator())
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
            .memoryCacheSize(2 * 1024 * 1024)
            .build();
        
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(config);
    }

    private void setLog(String msg) {
        // Debug logging goes through this method and prints only when DEBUG_ACTIVATED is true.
        if (DEBUG_ACTIVATED) {
			Log.i(TAG, "############" + msg);
		}
    }

    private void getPrefs() {
        // Reads the fullscreen setting (true when unset), keeps a copy under mainFullscreen_backup
        // and applies the window flags. It runs at startup and after the settings screen returns.
        boolean fullscreen = appPrefs.getBoolean("mainFullscreen", true);
        SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
        appPrefs_editor.putBoolean("mainFullscreen_backup", fullscreen);
        appPrefs_editor.commit();
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

	/**
	 * Runs on the background thread started in launch_init. It fills the three picker arrays from
	 * the artist table and returns true only if at least one row came back. On an empty or null
	 * cursor it returns false and leaves the arrays as they were, so the picker stays unavailable.
	 */
	boolean getArtistsList() {
		boolean ready = false;
        int i_artist = 0;
		if (!dbAdapter.isOpen()) {
			dbAdapter.open();
		}
        String[] columns = new String[] {
        		"artist", "artist_var", "movement", "movement_var"
        };
        Cursor cursor = dbAdapter.getQueryArtistsSimple(columns, null, "artist");
            if (cursor != null) {
            	int count = cursor.getCount();
            	if (cursor.moveToFirst()) {  
                    // The arrays are sized from getCount, and one slot is filled per row in cursor
                    // order.
                    list_data_str_dialog = new String[count];
                    list_data_var_dialog = new String[count];
                    list_data_dialog_bool = new boolean[count];
                    int colIndexArtist = cursor.getColumnIndex("artist");
                    int colIndexArtistVar = cursor.getColumnIndex("artist_var");
	            	do {
		        		list_data_str_dialog[i_artist] = cursor.getString(colIndexArtist);
		        		list_data_var_dialog[i_artist] = cursor.getString(colIndexArtistVar);
                        i_artist++;
	        		} while (cursor.moveToNext());
	        		ready = true;
            }
       		cursor.close();
       	}
		return ready;
     }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rotation or resize changes the width, so the column width is computed again and the
		// cells are rebuilt.
		super.onConfigurationChanged(newConfig);
		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		
        gridViewFindGame.setColumnWidth(getOptimalColumnWidth(imgWidth_find_game));
        imgAdapterFindGame.notifyDataSetChanged();
	}
	
	public int getOptimalColumnWidth(int columnWidth) {
		return getOptimalColumnWidth(columnWidth, false);
	}


	/**
	 * Fits as many columns of at least columnWidth as the width allows and spreads the leftover
	 * pixels over them. For example, width 1000 with 216 px columns gives 4 columns and 136 px
	 * left over, so the result is 216 + 34 = 250. Callers pass dip unless in_pixels is true.
	 */
	public int getOptimalColumnWidth(int columnWidth, boolean in_pixels) {
		if (!in_pixels) {
			//transformation dip -> px
			columnWidth = getDip(columnWidth);
		} 
		
	    // Column count is rounded down, so no column is narrower than the requested width.
	    int imagesPerRow = (int) Math.floor((double) width / (double) columnWidth);
	    int totalSpacing = width - imagesPerRow * columnWidth;
	    // Spread the remaining space over the columns
	    return (int) (columnWidth + (float) totalSpacing / imagesPerRow);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	/**
	 * Signed in here means a last signed-in account exists. The client is rebuilt from the
	 * application context, which this static method can reach.
	 */
	private static boolean isSignedIn() {
		mSignInClient = GoogleSignIn.getClient(MainApplication.getMainContext(), signInOptions);
		return (mSignInClient != null) && (GoogleSignIn.getLastSignedInAccount(MainApplication.getMainContext()) != null);
	}
	
	/**
	 * Asks for a silent Games sign-in on each resume, without showing any UI.
	 */
	private void signInSilently() {
		GoogleSignInOptions signInOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
		GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);
		signInClient.silentSignIn().addOnCompleteListener(this,
				new OnCompleteListener<GoogleSignInAccount>() {
					@Override
					public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
						if (task.isSuccessful()) {
							GoogleSignInAccount account = task.getResult();
						}
					}
				});
	}

	private void revokeAccess() {
		// Like signOut, this toasts "done" and refreshes the sign-in button when the task
		// completes, whether or not it succeeded.
		mSignInClient.revokeAccess()
				.addOnCompleteListener(this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						printToast(getString(R.string.done));
						updateSignInUI();
					}
				});
	}

	private void signOut() {
		mSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				main_find_game.this.printToast(main_find_game.this.getString(R.string.done));
				updateSignInUI();
			}
		});
	}
	
	private void signIn() {
		// The result arrives in onActivityResult under RC_SIGN_IN. The Firebase "login" event is
		// logged when the intent is started, not when sign-in succeeds.
		startActivityForResult(mSignInClient.getSignInIntent(), RC_SIGN_IN);
		Bundle params = new Bundle();
		mFirebaseAnalytics.logEvent("login", params);
	}
	
	private boolean updateSignInUI() {
		return updateSignInUI(GoogleSignIn.getLastSignedInAccount(this));
	}

	/**
	 * The sign-in button is visible exactly when there is no account. The return value is always
	 * true.
	 */
	private boolean updateSignInUI(GoogleSignInAccount account) {
		if (account == null) {
			btnPlayServicesSignIn.setVisibility(View.VISIBLE);
		} else {
			btnPlayServicesSignIn.setVisibility(View.GONE);
		}
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		updateSignInUI(account);
		appPrefs.registerOnSharedPreferenceChangeListener(
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                        // Turning off sendStats opts the app out of Google Analytics. Firebase and
                        // Answers events are also gated by this preference in sendTrackerEvent.
                        if (key.equals("sendStats")) {
                            try {
                                boolean sendStats = prefs.getBoolean("sendStats", true);
                                GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(!sendStats);
                            } catch (Exception e) {
                                Log.i(TAG, "#### error preferences 8665");
                            }
                        }


                        // A change to fullscreen in settings applies to the window as soon as the
                        // preference is written.
                        if (key.equals("mainFullscreen")) {
                            if (appPrefs.getBoolean("mainFullscreen", false)) {
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                            } else {
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            }
                        }
                    }
                }
        );
        
		relatedDataGallery.setOnItemLongClickListener(new Gallery.OnItemLongClickListener() { 
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				  Animation anim = new AlphaAnimation(0.5f, 1f);
				  anim.setDuration(1000); // You can manage the time of the blink with this parameter
				  
				  // Shows "title, artist_var, creation - position/size" from the '#' info string.
				  // For example, "T#A#D#" at index 2 of 5 shows "T, A, D - 3/5".
				  int arrayList_data_related_size = arrayList_data_related.size();
				  
		    	  String size_position = String.valueOf(pos + 1) + "/" + String.valueOf(arrayList_data_related_size); 
		    	  String str_title_and_artist_temp[] = arrayList_data_infos_related.get(pos).split("#");
		    	  String str_title_and_artist = str_title_and_artist_temp[0] + ", " + str_title_and_artist_temp[1] + ", " + str_title_and_artist_temp[2] + " - " + size_position;
		    	  txtDataRelated.setText(str_title_and_artist);
		    	  txtDataRelated.setVisibility(View.VISIBLE);
		    	  txtDataRelated.startAnimation(anim);
				return true;
			}
	    });

		relatedDataGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View v, int position,	long id) {
				  // Uses the same caption format as the long press, for the item scrolled to the
				  // centre.
				  Animation anim = new AlphaAnimation(1f, 0.8f);
				  anim.setDuration(2000); // You can manage the time of the blink with this parameter
				  
				  int arrayList_data_related_size = arrayList_data_infos_related.size();
				  
		    	  String size_position = String.valueOf(position + 1) + "/" + String.valueOf(arrayList_data_related_size); 
		    	  String str_title_and_artist_temp[] = arrayList_data_infos_related.get(position).split("#");
		    	  String str_title_and_artist = str_title_and_artist_temp[0] + ", " + str_title_and_artist_temp[1] + ", " + str_title_and_artist_temp[2] + " - " + size_position;
		    	  txtDataRelated.setText(str_title_and_artist);
		    	  txtDataRelated.setVisibility(View.VISIBLE);
		    	  txtDataRelated.startAnimation(anim);
		    	  txtDataRelated.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}
	    	
	    });
		
		 relatedDataGallery.setOnItemClickListener(new Gallery.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, View view,
		            int position, long id) {
		        	boolean data_valuates = false;
					
					// The position is checked against the current list because dlDataRelatedTask
					// may have replaced it. Out-of-range taps show an error toast.
					if (arrayList_data_related != null && position < arrayList_data_related.size()) {
						data_valuates = true;
					}

	  	    	  if (data_valuates) {
					showDetails(null, arrayList_data_related.get(position));
	  	    	  } else {
	  	    		printToast(getString(R.string.error));
	  	    	  }
		        }
		    });

		 
		// The listener does nothing on purpose: it makes the overlay consume taps while the
		// wrong-answer flash is visible.
		viewDisablePlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			}
		});
		 
		btnPlayServicesSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackerEvent("signin", "button", "button_signin", 1);
				signIn();
			}
		});
		
		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Moves the gallery one item right, but only if that item exists.
				int adapter_count = relatedDataGallery.getCount();
				int pos_select = relatedDataGallery.getSelectedItemPosition();
				
				if ((pos_select + 1) < adapter_count) {
					pos_select = relatedDataGallery.getSelectedItemPosition() + 1;
					relatedDataGallery.setSelection(pos_select);
				}
			}
		});
		
		btnBackward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Moves the gallery one item left, but only if that item exists.
				int pos_select = relatedDataGallery.getSelectedItemPosition();
				
				if ((pos_select - 1) >= 0) {
					pos_select = pos_select - 1;
					relatedDataGallery.setSelection(pos_select);
				}
			}
		});
		
		btnTimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackerEvent("game_timer", "button_options", "button_timer", 1);
				// Stops the current countdown before toggling. handleTimer(true) then only updates
				// the timer icon and layout without starting a countdown. Turning the timer on
				// reloads the same artist so the next Ready starts a timed round.
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				timerHasStarted = false;
				timer_enabled = !timer_enabled;
				sendTrackerEvent("game_timer", "button_options", "button_timer_" + String.valueOf(timer_enabled), 1);
				sendTrackerEvent("click", "btn", "click_btnTimer_" + String.valueOf(timer_enabled), 1);
				handleTimer(true);
				if (timer_enabled) {
					launchDataFindGame(artist_var_selected_find_game);
				}
			}
		});

		btnRefreshFindGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackerEvent("game_new", "button_options", "button_new", 1);
				// New grid with a random artist. Any running countdown is cancelled first so it
				// cannot end the new round.
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				timerHasStarted = false;
				executeAsyncTask(new loadDataFindGameTask(), "");
			}
		});

		btnReloadFindGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackerEvent("game_reload", "button_options", "button_reload", 1);
				// New grid for the same artist, with the countdown cancelled first.
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				timerHasStarted = false;
				launchDataFindGame(artist_var_selected_find_game);
			}
		});

		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackerEvent("settings", "button_options", "button_settings", 1);
				launchQuickSettings(view);
			}
		});
		
		textInfosFindGame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendTrackerEvent("game_infos", "button_options", "button_infos", 1);
				// Tapping the header reopens the intro dialog, and with it the option to start the
				// timer.
				showDialogCustom(DIALOG_FIND_GAME); 
			}
		});

		btnChangeFindGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackerEvent("game_artist", "button_options", "button_artist", 1);
				showDialogCustom(DIALOG_ARTIST_LIST);
			}
		});
	}
	

	@Override
	public void onResume()
	{
	    super.onResume();
		// Allows prefetch loops to run again after an onDestroy of an earlier instance set the
		// flag.
		stopDownload = false;
		signInSilently();
		
	    try {
			// Resume Ad
			if (!appPrefs.getBoolean("app_key_final", false) && adView != null) {
				adView.resume();
			}
			
			// onPause cancelled the countdown. This starts a new one from the last remaining time.
			// After a game over time_start_saved is 0, so nothing restarts. Exceptions in this
			// block are ignored.
			if (timer_enabled && countDownTimer != null && time_start_saved > 1) {
				countDownTimer = new MyCountDownTimer(time_start_saved, time_interval);
				countDownTimer.start();
				timerHasStarted = true;
			}
	    } catch (Exception e) {
		}
	}
	
	 @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    	// Makes running thumbnail loops return at their next check instead of working for a
	    	// gone activity.
	    	stopDownload = true;
	    	try {
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				
		        // Destroy the AdView.
				if (!appPrefs.getBoolean("app_key_final", false) && adView != null) {
		            adView.destroy();
		        }
			} catch (Exception e) {
			}
	    }
	    
	    @Override
	    public void onStop() {
	        super.onStop();
	    }
	    
	    @Override
	    public void onPause() {
	    	super.onPause();
	    	try {
				if (!appPrefs.getBoolean("app_key_final", false) && adView != null) {
					adView.pause();
				}
				// Pausing stops the countdown. time_start_saved keeps the last tick's value for
				// onResume.
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			} catch (Exception e) {
			}
	    }
	    
	    @Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
		    super.onSaveInstanceState(savedInstanceState);
		}
	    
	    private void handleSignInResult(Task<GoogleSignInAccount> task) {
		    try {
		      // A failed sign-in throws ApiException, which is logged with its status code, and
		      // the sign-in button is shown again.
		      GoogleSignInAccount account = task.getResult(ApiException.class);
		      updateSignInUI(account);
		    } catch (ApiException e) {
		      Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
		      updateSignInUI(null);
		    }
	    }
	 
	    @Override
		protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		  switch (requestCode) {
	        case CODE_PREFS:
	        	// Settings may have changed fullscreen, so getPrefs reapplies it.
	        	getPrefs();
	            break;
		    case RC_ALL_LEADERBOARDS:
		    	break;
		    case RC_SIGN_IN:
		    	Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
		    	handleSignInResult(task);
				break;
		    }
		    super.onActivityResult(requestCode, responseCode, intent);
		}
	    
	    private dataPlayServices getAchievementArtworksName(int i) {
	    	// Maps i from 1 to 6 to the artwork-count achievement id string and its threshold,
	    	// from 10 up to 10000. Any other i gives an empty id and threshold 0.
	    	dataPlayServices dataAchievement = new dataPlayServices();
	    	
	    	int achievement_threshold = 0;
	    	String achievement_artworks_name = "";
	    	switch (i) {
			case 1:
				achievement_artworks_name = getString(R.string.achievement_10_artworks);
				achievement_threshold = 10;
				break;
			case 2:
				achievement_artworks_name = getString(R.string.achievement_100_artworks);
				achievement_threshold = 100;
				break;
			case 3:
				achievement_artworks_name = getString(R.string.achievement_1000_artworks);
				achievement_threshold = 1000;
				break;
			case 4:
				achievement_artworks_name = getString(R.string.achievement_2500_artworks);
				achievement_threshold = 2500;
				break;
			case 5:
				achievement_artworks_name = getString(R.string.achievement_5000_artworks);
				achievement_threshold = 5000;
				break;
			case 6:
				achievement_artworks_name = getString(R.string.achievement_10000_artworks);
				achievement_threshold = 10000;
				break;
			default:
				break;
			}
	    	
	    	dataAchievement.achievement_artworks_name = achievement_artworks_name;
	    	dataAchievement.achievement_threshold = achievement_threshold;
	    	return dataAchievement;
	    }
	    
	    private dataPlayServices getAchievementArtistsName(int i) {
	    	// Maps i from 1 to 7 to the known-artists achievement id string and its threshold,
	    	// from 1 up to 160. Any other i gives an empty id and threshold 0.
	    	dataPlayServices dataAchievement = new dataPlayServices();
	    	
	    	int achievement_threshold = 0;
	    	String achievement_artists_name = "";
	    	switch (i) {
			case 1:
				achievement_artists_name = getString(R.string.achievement_1_artist);
				achievement_threshold = 1;
				break;
			case 2:
				achievement_artists_name = getString(R.string.achievement_5_artists);
				achievement_threshold = 5;
				break;
			case 3:
				achievement_artists_name = getString(R.string.achievement_10_artists);
				achievement_threshold = 10;
				break;
			case 4:
				achievement_artists_name = getString(R.string.achievement_20_artists);
				achievement_threshold = 20;
				break;
			case 5:
				achievement_artists_name = getString(R.string.achievement_40_artists);
				achievement_threshold = 40;
				break;
			case 6:
				achievement_artists_name = getString(R.string.achievement_80_artists);
				achievement_threshold = 80;
				break;
			case 7:
				achievement_artists_name = getString(R.string.achievement_160_artists);
				achievement_threshold = 160;
				break;
			default:
				break;
			}
	    	
	    	dataAchievement.achievement_artists_name = achievement_artists_name;
	    	dataAchievement.achievement_threshold = achievement_threshold;
	    	return dataAchievement;
	    }

		/**
		 * Result holder for the achievement lookups. Every field starts empty or 0, so a lookup
		 * fills only the fields it sets.
		 */
		public class dataPlayServices  {
		  public String leaderboard_name;
		  public String achievement_artists_name;
		  public String achievement_artworks_name;
		  public int achievement_threshold;

		  public dataPlayServices()
		  {
			  leaderboard_name = "";
			  achievement_artists_name = "";
			  achievement_artworks_name = "";
			  achievement_threshold = 0;
		  }
	  }
		 
		 private void launchRemindRate() { 
			 // Once the player has rated or refused, nothing is asked again and the counter stops
			 // changing.
			 boolean rateRemindLater = appPrefs.getBoolean("rateRemindLater", false);
			 boolean rateRemindDone = appPrefs.getBoolean("rateRemindDone", false);
			 boolean rateRemindNever = appPrefs.getBoolean("rateRemindNever", false);
			 
				if (!rateRemindNever && !rateRemindDone) {
					// The counter starts at 1 and goes up on every creation whether or not the
					// dialog appears. A stored 10 shows the dialog and stores 11, while 9 stores
					// 10 silently.
					final int rateRemindCount = appPrefs.getInt("rateRemindCount", 1);
					// Ask for a rating every tenth launch
					if (rateRemindCount % 10 == 0) {
						AlertDialog.Builder builderRateApp = new AlertDialog.Builder(this); 
						String msg_remind = getString(R.string.msg_remind_rate);
						builderRateApp.setMessage(Html.fromHtml(msg_remind));
						builderRateApp.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Opening the store can throw when no activity handles the link.
								// The catch only logs, and rateRemindDone is not set in that case.
								try {
									startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=com.velvoria.ergsart_game")));
									SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
									appPrefs_editor.putBoolean("rateRemindDone", true);
									appPrefs_editor.commit();
									printToast(getString(R.string.thank_you));
									sendTrackerEvent("reminder_done", "reminder", "btn_dialog_remind_rate", 1);
									sendTrackerEvent("reminder_done", "reminder", "btn_dialog_remind_rate_" + String.valueOf(rateRemindCount), 1);
								} catch (Exception e) {
									Log.i(TAG, "####### market not found");
								}
							} }); 
						builderRateApp.setNeutralButton(R.string.remind_later, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
								appPrefs_editor.putBoolean("rateRemindLater", true);
								appPrefs_editor.commit();
								printToast(getString(R.string.see_you_soon));
								sendTrackerEvent("reminder_later", "reminder", "btn_dialog_remind_rate", 1);
							} 
						}); 
						 builderRateApp.setNegativeButton(R.string.remind_never, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
									appPrefs_editor.putBoolean("rateRemindNever", true);
									appPrefs_editor.commit();
									printToast(getString(R.string.it_is_okay));
									sendTrackerEvent("reminder_noway", "reminder", "btn_dialog_remind_rate", 1);
								}
							});
						 builderRateApp.create().show();
					}
					SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
					appPrefs_editor.putInt("rateRemindCount", rateRemindCount + 1);
					appPrefs_editor.commit();
				}
	    }


	    private void launchResetPlay(int type) {
	    	try {
				// Stops any running countdown and marks the timer as not started.
				timerHasStarted = false;
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
	    	} catch (Exception e) {
			}
	    }

	    private void sendStats(String id, String name, String text) {
	            // Sends a Firebase SELECT_CONTENT event with id, name and content type, only when
	            // the sendStats preference is true or unset.
	            boolean sendStats = appPrefs.getBoolean("sendStats", true);
	            if (sendStats) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
					bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, text);
					if (mFirebaseAnalytics != null) {
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}
	        }
	    }


    public void sendTrackerEvent(String cat, String eventAction, String label, long value) {
		boolean sendStats = appPrefs.getBoolean("sendStats", true);
		if (sendStats) {
			// The event id is "main_find_game" followed by the category. The same event also goes
			// to Crashlytics Answers as a custom event with action, label and value attributes.
			String id = "main_find_game" + cat;
			sendStats(id, eventAction, label);
			if (Answers.getInstance() != null) {
				Answers.getInstance().logCustom(new CustomEvent(cat)
						.putCustomAttribute("action", eventAction)
						.putCustomAttribute("label", label)
						.putCustomAttribute("value", value));
			}
		}
    }

	private boolean showAds(boolean display) {
		if (display) {
			// Waits 1 second before loading. Any pending load is removed first, so repeated calls
			// do not queue several requests.
			if (!ad_displayed) {
				adView.removeCallbacks(runnableAdLayout);
				adView.postDelayed(runnableAdLayout, 1000);
			}
		} else {
	        // Hiding disables the view, removes the container from layout and allows a later
	        // showAds(true) to schedule again.
	        adView.setEnabled(false);
	        rLayoutAdview.setVisibility(View.GONE);
	        ad_displayed = false;
		}
		return true;
	}

	private final Runnable runnableAdLayout = new Runnable() {
        @Override
        public void run() {
			// Makes the ad container visible before requesting an ad. onAdLoaded and
			// onAdFailedToLoad then set the final visibility.
			adView.setEnabled(true);
	        rLayoutAdview.setVisibility(View.VISIBLE);
			adView.loadAd(new AdRequest.Builder().build());
        }
    };

    private AdListener adListener = new AdListener() {

		@Override
        public void onAdOpened() {
        }

		@Override
        public void onAdClosed() {
        }

		@Override
        public void onAdLeftApplication() {
        }

		@Override
        public void onAdFailedToLoad(int errorCode) {
			// On failure the empty container is removed from layout when MainUtl.isShowingAdsOK()
			// allows it, and the error code is logged.
			if (adView != null && MainUtl.isShowingAdsOK()) {
		        rLayoutAdview.setVisibility(View.GONE);
			}
			MainUtl.setLogErr("DEBUG:adListener dash:" + String.format("Ad failed to load with error code %d.", errorCode));
        }

		@Override
        public void onAdLoaded() {
			if (adView != null && MainUtl.isShowingAdsOK()) {
		        rLayoutAdview.setVisibility(View.VISIBLE);
				adView.setVisibility(View.VISIBLE);
			}
        }
    };
	
	
	private void showDetails(String data_var, String img_var) {
		// Opens an artwork in the full-image viewer by way of initData and dlImageTask.
		sendTrackerEvent("show_details", "image", "image_show_details", 1);
		initData(null, img_var);
	}
	
	private void initData(String title, String img_var) {
		initData(title, img_var, "");
	}
	
	private void initData(String title, String img_var, String pos_selec) {

		MainUtl.initSDDir();
		// Fresh decode options: RGB_565, no sampling and an 8 KB decode buffer.
		// getThumbnailCheckThreaded reuses this object later.
		opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inSampleSize = 1;	    
		opts.inTempStorage = new byte[8192];
		img_data_var = img_var;
		executeAsyncTask(new dlImageTask(), img_var, pos_selec);
	}
	

	/**
	 * Loads one artwork for the viewer. doInBackground reads its row and its artist, then uses the
	 * cached mdpi file or downloads it. It returns 0 for a cached file, 1 for a finished download
	 * and -1 otherwise. onPostExecute opens the viewer on 0 or 1 and shows a connection toast on
	 * -1.
	 */
	private class dlImageTask extends AsyncTask<String, Integer, Long> {
		private int position_dl = -1;
		private String nomImg = "";
		private String data_artist_name = "";
		private String data_artist_movement = "";
		private String data_artist_var = "";
		private String data_location = "";
		private String data_creation = "";
		private String data_media = "";
		private boolean bookmark_state_temp = false;
		private File f = null;
		private int dlData = 0;
			
		/**
		 * Set on the background thread when the artwork row was found. The first progress update
		 * reads it on the UI thread to build the info text once.
		 */
		private boolean data_ok = false;
			
		protected void onPreExecute() {
			progressBarData.setVisibility(View.VISIBLE);
			textProgress.setVisibility(View.VISIBLE);
		}
		protected void onProgressUpdate(Integer... progress) {
			// The first publishProgress(0) comes after data_ok is set, so this update builds the
			// HTML description and the plain share text. Fields equal to "?" are left out. For
			// example, an unknown date drops the "Date" line and its share part.
			textProgress.setText(progress[0] + "%");
			
				if (data_ok) {
					data_ok = false;
					data_infos_share = data_title + ", " + data_artist_name;
					data_infos = "<br/><b>Title</b>: " + data_title + "<br/>";
					data_infos += "<b>Artist</b>: " + data_artist_name + "<br/>";
					data_infos += "<b>Main movement</b>: " + data_artist_movement + "<br/>";
					
					if (!data_creation.equals("?")) {
						data_infos_share += ", " + data_creation;
						data_infos += "<b>Date</b>: " + data_creation + "<br/>";
					}
					if (!data_media.equals("?")) {
						data_infos_share += ", " + data_media;
						data_infos += "<b>Media</b>: " + data_media + "<br/>";
					}
					if (!data_location.equals("?")) {
						data_infos_share += ", " + data_location;  
						data_infos += "<b>Location</b>: " + data_location;
					} 
					
				}
			
		}	
		
		
		protected Long doInBackground(final String... args) {
			
			// args[0] is the artwork's title_var. args[1] is the selected position and is not used
			// further here.
			nomImg = args[0];
			String pos_selec = args[1];
		    
			checkDB();
			int return_value = -1;
			
			// Every column is read from the row matching the title_var. If several rows match, the
			// last row's values remain, and the bookmark flag is true if any row is bookmarked.
			String where = "title_var='" + nomImg + "'";
			String[] columns = new String[] {
	        		"related", "bookmarked", "location", "data_creation", "media", "title", "title_var", "artist_var"
	        };
			Cursor cursor = dbAdapter.getQueryMainSimple(columns, where, null);
            if (cursor != null) {
            	cursor.getCount();
              if (cursor.moveToFirst()) {
	        		int colIndexTitle = cursor.getColumnIndex("title");
	        		int colIndexTitleVar = cursor.getColumnIndex("title_var");
	        		int colIndexArtistVar = cursor.getColumnIndex("artist_var");
	        		int colIndexLocation = cursor.getColumnIndex("location");
	        		int colIndexCreation = cursor.getColumnIndex("data_creation");
	        		int colIndexMedia = cursor.getColumnIndex("media");
	        		int colIndexBookmarked = cursor.getColumnIndex("bookmarked");
	        		int colIndexRelated = cursor.getColumnIndex("related");
                  do {
				      data_title = cursor.getString(colIndexTitle);
				      data_artist_var = cursor.getString(colIndexArtistVar);
				      data_location = cursor.getString(colIndexLocation);
				      data_creation = cursor.getString(colIndexCreation);
				      data_media = cursor.getString(colIndexMedia);
				      String data_related = cursor.getString(colIndexRelated);
				      
				      if (cursor.getInt(colIndexBookmarked) == 1) {
				    	  bookmark_state_temp = true;
				      }
					
                } while (cursor.moveToNext());

                data_ok = true;
                
            }
       		cursor.close();
       	}
             
             //Get artist info
             where = "artist_var='" + data_artist_var + "'";
             // Second query: the artist row gives the display name and movement for the info text.
             columns = new String[] {
             		"artist", "artist_var", "movement", "movement_var"
             };
             
             cursor = dbAdapter.getQueryArtistsSimple(columns, where, null);
             if (cursor != null) {
               if (cursor.moveToFirst()) {
               	   int colIndexArtist = cursor.getColumnIndex("artist");
            	   data_artist_movement = cursor.getString(cursor.getColumnIndex("movement"));
            	   data_artist_name = cursor.getString(colIndexArtist);
               }
          		cursor.close(); 
          	}
             
             // Sends 0% and lets onProgressUpdate build the info text from the values just read.
             publishProgress(0);
             int length = 0;
         	 MainUtl.checkSD(); 
        	 boolean canWriteOnSD = MainUtl.checkSD().get("writeable");
    		 // Without writable storage nothing is downloaded and the result stays -1, so the user
    		 // sees the connection toast.
    		 if (!canWriteOnSD){
    			 Log.i(TAG, "unable to read memory card !");
    		 } else {
    			 // Full images are stored per artist, in a folder under the mdpi directory named
    			 // by artist_var, as title_var.jpg.
    			 File dir = new File(MainUtl.fdirMdpi, data_artist_var); 
	             if (!dir.exists()) {
	            	 dir.mkdirs();
	             }
	             f = new File(dir, nomImg + ".jpg");
					String source_data_dpi = "mdpi";
					// The hdResolution setting switches the source folder passed to DataHelper
					// from "mdpi" to "hdpi". The cache file name stays the same.
					if(appPrefs.getBoolean("hdResolution", false)) {
						source_data_dpi = "hdpi";
					} 

					String req = DataHelper.getUrlMdpi(source_data_dpi, data_artist_var, nomImg);
					
				// A cached file means no image download. Only a view count may be sent.
				if (f.exists()) {
		            boolean contribute_views = appPrefs.getBoolean("contributeViews", true); 
			        boolean increment_view = false;
		            if (contribute_views) {
	            	String list_artworks_views = appPrefs.getString("artwork_view", ""); 
	            	
			        
			        // The session view list is a string with '#' after each entry. Adding '#' in
			        // front lets contains("#x#") match whole entries only. For example, list "ab#"
			        // with nomImg "b" gives "#ab#", which lacks "#b#", so the view is counted.
			        if (list_artworks_views.equals("")) {
			        	increment_view = true;
		        	} else if (!("#" + list_artworks_views).contains("#" + nomImg + "#")) {
		        		increment_view = true;
		        	}
			        
					if (increment_view) {
						list_artworks_views = list_artworks_views + nomImg + "#";
			            		            
		            	SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
		            	appPrefs_editor.putString("artwork_view", list_artworks_views);
			            appPrefs_editor.commit();
		            }
		            }

		        	
		        	if (contribute_views && increment_view) {
		   			// The stats request is fire-and-forget on its own thread. The response is
		   			// closed unread and errors are ignored.
		   			Thread background = new Thread() {
						public void run() {
							try {
								String url = "http://data.arthaus.example/stats/ergsart.php?App=ergsart_game&ErgsArt_feature=view&ErgsArt_data_var=" + 
										nomImg;
								URL ergsart_count = new URL(url);
							    InputStream is = ergsart_count.openStream();
							    is.close();
							} catch (Exception e) {
							}
			            }
			           };
			           background.start();
		        	}
		        	
					return_value = 0;
				} else if (MainUtl.checkSD().get("writeable")) {
						InputStream in = null;
						FileOutputStream fos = null;
						try {
				   			Thread background = new Thread() {
								public void run() {
									try {
										String url = "http://data.arthaus.example/stats/ergsart.php?App=ergsart_game&ErgsArt_feature=download&ErgsArt_data_var=" + 
												nomImg;
										URL ergsart_count = new URL(url);
									    InputStream is = ergsart_count.openStream();
									    is.close();
									} catch (Exception e) {
										Log.i(TAG, "DEBUG:ergsart stats");
									}
					            }
					           };
					           background.start();

							in = MainUtl.OpenHttpConnection(req);
							// A null stream from OpenHttpConnection means no connection, which is
							// reported as -1.
							if (in != null) {
								fos = new FileOutputStream(f);
								if (totalSize < 1000) {
									totalSize = 1000000;
								}
								
								byte[] buf = new byte[8192];
								int progress = 0;
								// Copies in 8 KB chunks and publishes the running percent of
								// totalSize after each chunk.
								while ((length = in.read(buf)) > 0) {
									fos.write(buf, 0, length);
									progress += length;
									publishProgress((int) (((float) progress / totalSize) * 100));
								}
								in.close();
								fos.flush();
								fos.close();
								dlData = 1;
								return_value = 1;
							} else {
								return_value = -1;
							}
						} catch (Exception e) {
							Log.i(TAG, "InputStream problem");
							// A download cut off part way is not kept, so the next opening fetches it again.
							try { if (in != null) in.close(); if (fos != null) fos.close(); } catch (Exception e1) { }
							if (fos != null) f.delete();
						}
					}
			}
			
	         return (long) return_value;
		}
		
		/**
		 * On 0 or 1, f holds the image path. The artist fields are copied for launchZoomImage
		 * before the viewer starts.
		 */
		protected void onPostExecute(Long return_value) {
			progressBarData.setVisibility(View.GONE);
			textProgress.setVisibility(View.GONE);
			if (return_value == 0 || return_value == 1) {
				complete_path = f.toString();
				artist_name_var = data_artist_var;
				artist_name = data_artist_name;
				launchZoomImage(nomImg);
 			} else if (return_value == -1) {
				printToast(getString(R.string.connection_problem));
			} 
		}
	}
	
	/**
	 * Child views of one grid cell, stored in the cell's tag, so a recycled cell skips the
	 * findViewById calls.
	 */
	private class ViewHolderGridItem { 
        ImageView imgItem;
        TextView txtImgItemStats;
        ImageView imgItemStar;
		ImageView imgItemSelected;
		View layout;
    }
	
   private class ViewHolder { 
        TextView textTitre; 
        ImageView imgTitre; 
        CheckBox checkBox;
        TextView textInfo; 
        
        public void ViewHolder() 
        {
        	textInfo.setTextSize(15); 
            textTitre.setTextSize(17);
        }
   }
    
	/**
	 * Gallery adapter over arrayList_data_related. Each item is a 120 dip square ImageView showing
	 * the cached ldpi thumbnail when present, or else the same image from the network.
	 */
	public class imgAdapterDataRelated extends BaseAdapter { 
	    private int imageBackground;
	    private Context ctx;
	    private int px;
	    
	    public imgAdapterDataRelated(Context context) {
	        ctx = context;		        
	        // 120 dip in pixels. For example, density 2 gives 240 px.
	        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  120, getResources().getDisplayMetrics());
	    }
	    
	    public int getCount() {
	        if (arrayList_data_related != null) {
	        	return arrayList_data_related.size();
	        } else {
	        	return 0;
	        }
	    }

	    public Object getItem(int position) {
	        return position;
	    }
	    
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * Reuses the recycled ImageView when there is one. A failure while filling it is logged
	     * and the view is returned as is.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imgView;
	        
	        if (convertView == null) {
	        	imgView = new ImageView(ctx);				                    
	        }  else {  
	        	imgView = (ImageView)convertView;
	        } 
	        
	        try {
	        	String img;
	        	img = arrayList_data_related.get(position);
				File f = new File(MainUtl.fdirLdpi, img + ".jpg");
	        	if (f.exists()) {
					mImageLoader.displayImage("file://" + f.toString(), imgView, uil_options);
	        	} else {
		        	String req = "http://data.arthaus.example/data/artworks/ldpi" + "/" + img + ".jpg";
					mImageLoader.displayImage(req, imgView, uil_options);
	        	}
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
	        	imgView.setLayoutParams(new Gallery.LayoutParams(px, px));
	        	imgView.setBackgroundColor(0x00000000);
	        } catch (Exception e) {
	        	Log.i(TAG, "#############Debug problem related data:" + e.toString());
	        }
	        
	        return imgView;  
	    }
	}
	
	/**
	 * Grid adapter over the static grid arrays. getView sizes, fills and decorates each cell, and
	 * the click listener set there scores the taps.
	 */
	private class findGameMainAdapter extends BaseAdapter {
		public findGameMainAdapter(Context c) {
			mContext = c;
			mLayoutInflater = LayoutInflater.from(main_find_game.this);
		}

		public int getCount() {
			 // A null array means a load is in progress, and then the grid shows no cells.
			 if (list_data_find_game_img_var != null) {
				 return list_data_find_game_img_var.length;
			 } else {
				 return 0;
			 }
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolderGridItem holder_default;
	        if (convertView == null) {
	        	convertView = getLayoutInflater().inflate(R.layout.data_grid_item, parent, false);
				holder_default = new ViewHolderGridItem();
				holder_default.imgItem = (ImageView) convertView.findViewById(R.id.imgItem);
				holder_default.imgItemStar = (ImageView) convertView.findViewById(R.id.imgItemStar);
				holder_default.imgItemSelected = (ImageView) convertView.findViewById(R.id.imgItemSelected);
				holder_default.txtImgItemStats = (TextView) convertView.findViewById(R.id.txtImgItemStats);
				holder_default.layout = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutGridItem);
				convertView.setTag(holder_default);
	        }  else {   
	        	holder_default = (ViewHolderGridItem)convertView.getTag();
	        } 
	        
	    	// Each cell is a square of the stretched column width, and the tapped-cell overlay
	    	// reuses the same layout params.
	    	int optimumColumnWidth = getOptimalColumnWidth(imgWidth_find_game);
			RelativeLayout.LayoutParams layoutParams_gridViewItemImg = new RelativeLayout.LayoutParams(optimumColumnWidth, optimumColumnWidth);
			layoutParams_gridViewItemImg.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams_gridViewItemImg.addRule(RelativeLayout.CENTER_VERTICAL);
			holder_default.imgItem.setLayoutParams(layoutParams_gridViewItemImg);
			holder_default.imgItem.setScaleType(ImageView.ScaleType.FIT_XY);
			String img_var = list_data_find_game_img_var[position];
			// The cached thumbnail is read from disk when present. Otherwise the loader fetches it
			// by URL.
			File f = new File(MainUtl.fdirLdpi, img_var + ".jpg");
			if (f.exists()) {
				mImageLoader.displayImage("file://" + f.toString(), holder_default.imgItem, uil_options);
			} else {
	        	String req = "http://data.arthaus.example/data/artworks/ldpi" + "/" + img_var + ".jpg";
				mImageLoader.displayImage(req, holder_default.imgItem, uil_options); 
			}

			if (list_data_find_game_bookmarked[position] == 1) {
				// The bookmark star is 1/2.5 of the cell size, at the top left. For example, a 250
				// px cell gets a 100 px star.
				int scale = (int) ((double) optimumColumnWidth / 2.5);
				RelativeLayout.LayoutParams layoutParams_gridViewItemStar = new RelativeLayout.LayoutParams(scale, scale);
				layoutParams_gridViewItemStar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams_gridViewItemStar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				holder_default.imgItemStar.setLayoutParams(layoutParams_gridViewItemStar);
	        	holder_default.imgItemStar.setVisibility(View.VISIBLE);
			} else {
	        	holder_default.imgItemStar.setVisibility(View.GONE);
			}
			
			if (list_data_find_game_selected != null) {
				// A tapped cell gets an overlay: the win icon when its artist is the target and
				// the lost icon otherwise. Both are looked up by resource name.
				if (list_data_find_game_selected[position]) {
					holder_default.imgItemSelected.setVisibility(View.VISIBLE);
					
					holder_default.imgItemSelected.setLayoutParams(layoutParams_gridViewItemImg);
					holder_default.imgItemSelected.setScaleType(ImageView.ScaleType.FIT_XY);
					
					String artist_var_item = list_data_find_game_artist_var[position];
					if (artist_var_selected_find_game.equals(artist_var_item)) {
						holder_default.imgItemSelected.setImageResource(getResources().getIdentifier("icon_selected_win", "drawable", "com.velvoria.ergsart_game"));
					} else {
						holder_default.imgItemSelected.setImageResource(getResources().getIdentifier("icon_selected_lost", "drawable", "com.velvoria.ergsart_game"));
					}
				} else {
					holder_default.imgItemSelected.setVisibility(View.GONE);
				}
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// First tap on a cell: vibrate 50 ms if enabled, then score it. Later taps on
					// the same cell open its quick-action menu. Every tap toasts the cell's info
					// text.
					if (!list_data_find_game_selected[position]) {
						boolean vibrate = appPrefs.getBoolean("vibrate", true);
						if (vibrate) {
							vibe.vibrate(50);
						}
						
						String artist_var_item = list_data_find_game_artist_var[position];
						// A match is an exact artist_var comparison with the target artist.
						if (artist_var_selected_find_game.equals(artist_var_item)) {
							
							String artist_var_saved;
							String img_artist_var;
							SharedPreferences.Editor appPrefs_editor;
							String list_artworks;
							
							img_artist_var = list_data_find_game_img_var[position];
							// Adds the found artwork at the front of the gallery history. The
							// gallery shows it after the next load.
							updatePreviousRelated(img_artist_var);
							nb_artworks_found++;

							String msg_find_game = "→" + nameInfo_artist_selected + "<br/>" + 
						        	" (" + String.valueOf(nb_artworks_found) + "/" + String.valueOf(nb_artist_selected) + ") ";

							// Header shows progress as "→name (found/total)". For example, 2 of 5
							// found shows " (2/5) ".
							textInfosFindGame.setText(Html.fromHtml("→" + nameInfo_artist_selected + "<br/>" + 
						        	" (" + String.valueOf(nb_artworks_found) + "/" + String.valueOf(nb_artist_selected) + ") "));
						    
							// Discovered artworks are only saved during a timed game
							if (timerHasStarted) {
								// Two '#' lists are updated: the global "list_artworks" of every
								// artwork ever found, and a list stored under the target's
								// artist_var as the key. nb_new_artworks_found rises only for
								// artworks missing from the global list.
								list_artworks = appPrefs.getString("list_artworks", "");
								artist_var_saved = appPrefs.getString(artist_var_selected_find_game, "");
								appPrefs_editor = appPrefs.edit();

								if (!("#" + list_artworks).contains("#" + img_artist_var + "#")) {
									list_artworks = list_artworks + img_artist_var + "#";
									appPrefs_editor.putString("list_artworks", list_artworks);
									nb_new_artworks_found++;
								}
								
								if (!("#" + artist_var_saved).contains("#" + img_artist_var + "#")) {
									artist_var_saved = artist_var_saved + img_artist_var + "#";
									appPrefs_editor.putString(artist_var_selected_find_game, artist_var_saved);
								}
								
								appPrefs_editor.commit();
							}
							
							// Reached exactly when the last target is found, since each cell is
							// scored at most once.
							if (nb_artist_selected == nb_artworks_found) {
								textInfosFindGame.setTextColor(Color.rgb(8, 138, 8));
								printToast(getString(R.string.get_all_artworks) + " !");
								// gameOver becomes false when the grid is published, so untimed
								// rounds also end here. A round already ended by the countdown is
								// not ended twice.
								if (!gameOver) {
									initGameOver();
								}
							}
							
						} else {
							// A wrong artist flashes red and locks the grid for a moment.
							launchErrorFound();
						}
						
						// Marked after scoring, so a second tap goes to the quick-action menu
						// instead of being scored again.
						list_data_find_game_selected[position] = true;
						
						imgAdapterFindGame.notifyDataSetChanged();

					} else {
							launchQuickActionImageItemFindGame(v, position);
					}
					
					printToast(list_data_find_game_infos[position]);

					exit_ready = false;
				}
			});
			
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				 
				  @Override
				  public boolean onLongClick(View v) {
					  // Long press opens the smaller menu: reload thumbnails or download this
					  // thumbnail again.
					  launchQuickActionImageItemMinFindGame(v, position);
					  exit_ready = false;
				    return true;
				  }
				});

	        return convertView;
		}
		
		private Context mContext;
		private LayoutInflater mLayoutInflater;
	}
	

	private void initGameOver() {
		 // Ends a round: stops the countdown, hides the timer and sets time_start_saved to 0 so
		 // onResume starts nothing. It then builds the messages, pushes Play Games results when
		 // due, saves the backup score and shows the score dialog.
		 if (countDownTimer != null) {
			 countDownTimer.cancel();
		 }
		 
		timerHasStarted = false;
		hideTimer();
		
		time_start_saved = 0; 
		long time_last = time_start;
		time_last /= 1000;

		int nb_artworks_found_temp = nb_artworks_found;
		int nb_artworks_missing_temp = nb_artist_selected - nb_artworks_found;
		// Total distinct artworks ever found, counted from "list_artworks".
		int artworks_found = getNbArtworksFound();
		
		String msg_plural = ""; 
		// Plural "s" only when more than one was found this round.
		if (nb_artworks_found_temp > 1) {
			msg_plural = "s";
		}
		
		String msgscore = "You found " + nb_artworks_found_temp + " artwork" + msg_plural + " ! " + artworks_found + " masterpieces discovered so far !";
		String msgscore_share = "You discovered " + artworks_found + " masterpiece" + msg_plural + " so far in ArtGame !";
		// With misses, the message names them. For example, 3 found of 5 reads "You found 3
		// artworks, missing 2 of them".
		if (nb_artworks_missing_temp > 0) {
			msgscore = "You found " + nb_artworks_found_temp + " artwork" + msg_plural + ", missing " + nb_artworks_missing_temp + " of them :-(" + 
		           "\n\n" + artworks_found + " masterpieces discovered so far !";
		}
		
		if (nb_new_artworks_found > 0) {
			msgscore += "\n\n" + nb_new_artworks_found + " newly discovered !";
		}
		
		// Play Games is updated only after a started, timed round that found at least one artwork
		// not found before.
		if (game_started && !game_no_timer && nb_new_artworks_found > 0) {
			String launch_time_saved = String.valueOf(System.currentTimeMillis());
            if (isSignedIn()) {
            	// Each of the six artwork achievements is incremented by this round's new
            	// discoveries. The loop does not compare against the thresholds.
            	for (int i = 1; i <= 6; i++) {
            		dataPlayServices achievement_artworks = getAchievementArtworksName(i);

                    incrementAchievement(achievement_artworks.achievement_artworks_name, nb_new_artworks_found);
            	}
            	
                // The known-artworks leaderboard receives the total distinct artworks found.
                submitScore(getString(R.string.leaderboard_known_masterpieces_artworks), artworks_found);
                
				// "list_artists" holds artist_var keys, each followed by '#'. The per-artist list
				// splits on '#', so "a#b#" counts as 2 artworks.
				String list_artists_played = appPrefs.getString("list_artists", "");
				// An artist counts as known once 15 of its artworks were found
				if (!list_artists_played.contains(artist_var_selected_find_game)
						&& appPrefs.getString(artist_var_selected_find_game, "").split("#").length >= 15) {
					// The artist is added once. The known-artists leaderboard then gets the new
					// count, and all seven artist achievements go up by one.
					list_artists_played = list_artists_played + artist_var_selected_find_game + "#";
					
	            	SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
	            	appPrefs_editor.putString("list_artists", list_artists_played);
	            	appPrefs_editor.commit();
	            	
	            	int artists_found = list_artists_played.split("#").length;
	            	submitScore(getString(R.string.leaderboard_known_master_artists), artists_found);
	            	
	            	for (int i = 1; i <= 7; i++) {
	            		dataPlayServices achievement_artists = getAchievementArtistsName(i);
	            		
	                    incrementAchievement(achievement_artists.achievement_artists_name, 1); 
	            	}
				}
            } else {
            	setLog("User not signed-in");
            }

		}

		// The round is over, so the intro's Ready button loads a fresh grid.
		game_started = false;
		gameOver = true;
		backup_msgscore = msgscore;
		backup_msgscore_share = msgscore_share;
		backup_score = nb_artworks_found_temp;
		backup_score_missing = nb_artworks_missing_temp;
		
    	// Saved so the "recent score" quick action can show this result after a restart.
    	SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
    	appPrefs_editor.putString("backup_msgscore", backup_msgscore);
    	appPrefs_editor.putString("backup_msgscore_share", backup_msgscore_share);
    	appPrefs_editor.putInt("backup_score", backup_score);
    	appPrefs_editor.putInt("backup_score_missing", backup_score_missing);
    	appPrefs_editor.commit();
		
		launchViewGameOver(msgscore, msgscore_share, nb_artworks_found_temp, nb_artworks_missing_temp);
	}

	/**
	 * Returns 0..n-1 in shuffled order. For example, n = 4 may give [2, 0, 3, 1].
	 */
	public static ArrayList<Integer> genperm_collection(int n) {
		ArrayList<Integer> numbers = new ArrayList<Integer>();
        for (int i = 0; i < n; i++)
                numbers.add(i);
        Collections.shuffle(numbers);
        
        return numbers;
	}
	
	private void launchQuiz() {
        // Rebuilds the radio buttons for each question, which also clears the previous checked
        // state.
        rdGroupQuiz.removeAllViews();
        for (int i = 0; i < nbArtistsQuiz; i++) {
            RadioButton rdb = new RadioButton(this);
            rdb.setTextColor(Color.BLACK);
            rdGroupQuiz.addView(rdb);
        }
        boolean artists_displayed = false;
		// Splits the current question's '#' lists. The correct artist is at index 0 in both
		// arrays.
		temp_quiz_var = list_artists_quiz_var.get(index_quiz).split("#");
        temp_quiz = list_artists_quiz.get(index_quiz).split("#");

		item_quiz_index = new ArrayList<Integer>();
		
		if (temp_quiz_var != null) {
			int nb_artists = temp_quiz_var.length;
			// Show the artists in random order
			item_quiz_index = genperm_collection(nb_artists);
			// Button i shows the name at shuffled index item_quiz_index[i]. The answer check later
			// finds the name's original index by text.
			for (int i=0; i < nb_artists; i++) {
	            setLog("Quiz:" + i + "/" + nb_artists);
				RadioButton rdb_temp = ((RadioButton)rdGroupQuiz.getChildAt(i));
				rdb_temp.setText(temp_quiz[item_quiz_index.get(i)]);
			}
       		artists_displayed = true;
		}

        if (artists_displayed) {
            // Shows the question's artwork, from the ldpi cache when present or else by URL, with
            // its title and date below.
            String title_var_displayed = list_artworks_quiz_title_var.get(index_quiz);
    			File f = new File(MainUtl.fdirLdpi, title_var_displayed + ".jpg");
    	        String req = "http://data.arthaus.example/data/artworks/ldpi" + "/" + title_var_displayed + ".jpg";
				txtInfosQuiz.setText(list_artworks_quiz_infos.get(index_quiz));
    			if (f.exists()) {
    				mImageLoader.displayImage("file://" + f.toString(), imgQuiz, uil_options);
    			} else {
    				mImageLoader.displayImage(req, imgQuiz, uil_options);
    	    	}
        } 
    }

	private void launchZoomImage(String name_var) {
		// Opens the full-image viewer. It depends on complete_path, the artist fields and the info
		// text set by dlImageTask just before.
		Intent launchItemPreview = new Intent(main_find_game.this, display_image.class);
		Bundle bundle = new Bundle();
		bundle.putString("name", name_var + ".jpg");
		bundle.putString("complete_path", complete_path);
		bundle.putString("artist_name_var", artist_name_var);
		bundle.putString("artist_name", artist_name);
		bundle.putString("title", data_title);
		bundle.putString("descr", data_infos);
		
		launchItemPreview.putExtras(bundle);
		startActivity(launchItemPreview);
	}
	
	private void launchShareApp() {
		// Shares a text with the store link through a chooser. sms_body carries the same text for
		// SMS apps.
		String share_msg = getString(R.string.msg_share_app) + " - https://play.google.com/store/apps/details?id=com.velvoria.ergsart_game";
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/*");
		i.putExtra("sms_body", share_msg);
		i.putExtra(android.content.Intent.EXTRA_TEXT, share_msg);
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_share_app));
		startActivity(Intent.createChooser(i, getString(R.string.share_app)));
	}
	
	private void checkDB() {
		// Creates and opens the database on demand. Background tasks call it so they work even if
		// launch_init's open did not happen.
		if (dbAdapter == null) {
			dbAdapter = new DBAdapter(this);
		}
		
		if (!dbAdapter.isOpen()) { 
			dbAdapter.open();
		}
	}
	
	public static <T> void executeAsyncTask( AsyncTask<T, ?, ?> asyncTask, T... params )
	{
	    // Above API 12 the thread-pool executor lets these tasks run in parallel. Plain execute()
	    // there would run them one at a time.
	    if(Build.VERSION.SDK_INT > 12 )
	    {
	        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    }
	    else
	    {
	        asyncTask.execute(params);
	    }
	}	
	
	/**
	 * Default call checks the ldpi thumbnail and starts its download when missing, without
	 * decoding.
	 */
	private void getThumbnailCheckThreaded(String img_var) {
		getThumbnailCheckThreaded(img_var, false);
	}
	
	/**
	 * Returns the bitmap of an ldpi thumbnail if it exists and decoding is asked,
	 * otherwise starts its download when it is missing.
	 */
	private Bitmap getThumbnailCheckThreaded(String img_var, boolean decode) {
		boolean writeable = MainUtl.checkSD().get("writeable");
		Bitmap bitmap = null;
		if (!writeable) { 
			Log.i(TAG, "unable to read memory card !");
		} else {
			File f = new File(MainUtl.fdirLdpi, img_var + ".jpg");
			if (!f.exists()) {
				//Download thumb
				executeAsyncTask(new dlThumbTask(), img_var, f.toString());
			} else if (decode) {
				// When the file exists and decoding is asked for, it is decoded with the shared
				// opts.
				try {
					// Sample size is floor(100 / cell width). A width of 40 gives 2, which halves
					// each dimension. A width above 50 gives 1, which leaves opts unchanged.
					int scale = (int) Math.floor(100.0f / imgWidth_find_game);
					
					if (scale > 1) {
						opts.inSampleSize = scale;
					}
					bitmap = BitmapFactory.decodeFile(f.toString(), opts);
				} catch (Exception e) {
					Log.i(TAG, "Error reading file Bitmap:" + e.toString());
				}
			}
		}
		return bitmap;
	}

	/**
	 * Downloads a thumbnail into img_file. Returns true on error.
	 */
	private boolean dlThumb(File img_file, String url_ldpi) {
		boolean error = true;
		InputStream in = null;
		FileOutputStream fos = null;
		try {
			in = MainUtl.OpenHttpConnection(url_ldpi);
			// The file is created only once a stream is available, so a failed connection leaves
			// no file behind.
			if (in != null) {
				fos = new FileOutputStream(img_file);
				byte[] buf = new byte[8196];
				int length;
				while ((length = in.read(buf)) > 0) {
					fos.write(buf, 0, length);
				}
				in.close();
				fos.flush();
				fos.close();
				// Success returns false, matching the rule that true means an error.
				return false;
			}
			Log.i(TAG, "#########connexion problem 765");
		} catch (Exception e) {
			// A thumbnail cut off part way is not kept, so it is fetched again.
			try { if (in != null) in.close(); if (fos != null) fos.close(); } catch (Exception e1) { }
			if (fos != null) img_file.delete();
		}
		return error;
	}

	/**
	 * Downloads one ldpi thumbnail to the given path, then refreshes the grid so the new file is
	 * shown.
	 */
	private class dlThumbTask extends AsyncTask<String, Integer, Long> {
		
		private int error_type = 0;
		
		protected void onPreExecute() {
			// Counts thumbnail downloads in flight. Callers fall back to DataHelper.getThumbnail
			// once more than MAX_TASKS_NUMBER are running. The count is raised and lowered on the
			// UI thread.
			TASKS_NUMBER++;
		}
		protected void onProgressUpdate(Integer... progress) {
		}
		protected Long doInBackground(String... args) {
			// args[0] is the artwork's title_var, and args[1] is the full destination path.
			String nomImg = args[0];
			String dest_file = args[1];
			
			File img_file = new File(dest_file);
			String url_ldpi = DataHelper.getUrlLdpi(nomImg);
			boolean error = dlThumb(img_file, url_ldpi);
			if (error) {
				error_type = 1;
			}
			return (long) error_type;
		}
		
		protected void onPostExecute(Long return_value) {
			// The count is lowered when the task finishes and never goes below 0.
			TASKS_NUMBER--;
			if (TASKS_NUMBER < 0) {
				TASKS_NUMBER = 0;
			}
			imgAdapterFindGame.notifyDataSetChanged();
		}
	}

	/**
	 * Builds one round off the UI thread: one random artist (or the one given), 1 to 12 of that
	 * artist's artworks and enough works by others to fill 30 cells. Each row goes into a random
	 * slot of temporary arrays, which onPostExecute publishes in one step on the UI thread.
	 */
	private class loadDataFindGameTask extends AsyncTask<String, Integer, Long> {
		private String[] list_data_find_game_img_var_temp = null;
		private String[] list_data_find_game_img_name_temp = null;
		private String[] list_data_find_game_infos_temp = null;
		private String[] list_data_find_game_artist_var_temp = null;
		private int[] list_data_find_game_bookmarked_temp = null;
		private boolean[] list_data_find_game_selected_temp = null;

        private final int DATA_EXIT_SUCCESS = 0;
        private final int DATA_EXIT_NODATA = 1;
		private final int DATA_EXIT_FAILURE = -1;
		private int error_loadData = DATA_EXIT_FAILURE;
		
		private int[] list_genperm;
		/**
		 * Grid size: 30 cells per round.
		 */
		private final int nbTot = 30;

		protected void onPreExecute() {
			progressBarDataFindGame.setVisibility(View.VISIBLE);
			exit_ready = false;
			// A new round also reloads the gallery of recently found artworks.
			executeAsyncTask(new dlDataRelatedTask(), "");
		}
		
		protected void onProgressUpdate(Integer... progress) {
		}	 

		protected Long doInBackground(String... args) {
			checkDB();
			list_data_find_game_img_var_temp = new String[nbTot];
			list_data_find_game_img_name_temp = new String[nbTot];
			list_data_find_game_infos_temp = new String[nbTot];
			list_data_find_game_artist_var_temp = new String[nbTot];
			list_data_find_game_bookmarked_temp = new int[nbTot];
			list_data_find_game_selected_temp = new boolean[nbTot];
			// Every cell starts untapped.
			Arrays.fill(list_data_find_game_selected_temp, false);
			
			// Random positions of the artworks in the grid
			list_genperm = genperm(nbTot);
			
			// args[0] is an artist_var, or "" to let the query pick any artist.
			String artist_var = args[0];
			String where = "artist_var='" + artist_var + "'";
			if (artist_var.equals("")) { 
				where = null;
			}
			
			String[] columns = new String[] {
	        		"artist", "artist_var", "movement", "movement_var"
	        };
			// Draws one random artist row. The artist fields are written here and read on the UI
			// thread after onPostExecute.
			Cursor cursor = dbAdapter.getQueryArtistsSimpleRandom(columns, where, 1);
            if (cursor != null) {
            	cursor.getCount();
              if (cursor.moveToFirst()) {
	        		int colIndexArtistName = cursor.getColumnIndex("artist");
	        		int colIndexArtistVar = cursor.getColumnIndex("artist_var");
            	  do {
            		  artist_selected_find_game = cursor.getString(colIndexArtistName);
            		  artist_var_selected_find_game = cursor.getString(colIndexArtistVar);
            	  } while (cursor.moveToNext());

            	  error_loadData = DATA_EXIT_SUCCESS;
              }
         	  cursor.close();
         	}
         	 
			if (error_loadData == DATA_EXIT_SUCCESS) {

                columns = new String[] {
                		"bookmarked", "title", "data_creation", "title_var", "artist_var"
                };
				where = "artist_var='" + artist_var_selected_find_game + "'";
			    // Picks how many target artworks go in the grid.
			    Random rand = new Random();
				int rand_int1 = rand.nextInt(10000);
		        int rand_int2 = rand.nextInt(10000);
		        
		        // The count is rand_int2 % m + 1, where m is 8 when rand_int1 % 3 is 0 or 1 and 12
		        // otherwise. For example, rand_int1 7 gives m = 8, and rand_int2 20 then gives 20
		        // % 8 + 1 = 5. Counts run from 1 to 8 in two cases out of three and from 1 to 12
		        // otherwise.
		        int nb_selected = rand_int2 % (rand_int1 % 3 == 0 || rand_int1 % 3 == 1 ? 8 : 12) + 1;
		        
		        nb_artist_selected = nb_selected;
		        nb_tot_artworks = nbTot;

				// Asks for nb_selected random artworks of the target artist.
				cursor = dbAdapter.getQueryMainSimpleRandom(columns, where, nb_selected);
				
				if (cursor != null) {
	            	cursor.getCount();
					if (cursor.moveToFirst()) {
                		int colIndexTitleVar = cursor.getColumnIndex("title_var");
                		int colIndexTitle = cursor.getColumnIndex("title");
                		int colIndexCreation = cursor.getColumnIndex("data_creation");
                		int colIndexArtistVar = cursor.getColumnIndex("artist_var");
                		int colIndexBookmarked = cursor.getColumnIndex("bookmarked");
                		int nb_loop_step = 0;
	                	do {
	                		  // Row k of the target artists goes to slot list_genperm[k]. The
	                		  // others continue from k = nb_selected, so targets and fillers never
	                		  // share a slot.
	                		  int rand_index = list_genperm[nb_loop_step];
	                		  String title_var = cursor.getString(colIndexTitleVar);
	                		  
	                		  list_data_find_game_img_name_temp[rand_index] = cursor.getString(colIndexTitle);
	                		  list_data_find_game_img_var_temp[rand_index] = title_var;
	                		  // Starts the thumbnail fetch through DataHelper for each target
	                		  // artwork as it is read.
	                		  DataHelper.getThumbnail(title_var, false, false);
	                		  // Target info reads "title, artist name, date".
	                		  String temp_str = cursor.getString(colIndexTitle) + ", " + 
	           					   artist_selected_find_game + ", " + cursor.getString(colIndexCreation);

	            			  list_data_find_game_infos_temp[rand_index] = temp_str;
	            			  list_data_find_game_artist_var_temp[rand_index] = cursor.getString(colIndexArtistVar);
	            			  list_data_find_game_bookmarked_temp[rand_index] = cursor.getInt(colIndexBookmarked);
	            			  nb_loop_step++;
	            	  } while (cursor.moveToNext());

	            	  error_loadData = DATA_EXIT_SUCCESS;
	                }
					cursor.close();
				} else {
					error_loadData = DATA_EXIT_NODATA;
				}

				if (error_loadData == DATA_EXIT_SUCCESS) {
	              columns = new String[] {
	            		  "bookmarked", "title", "data_creation", "title_var", "artist_var"
	              };
	              where = "artist_var<>'" + artist_var_selected_find_game + "'";

	              // Fills the remaining 30 - nb_selected cells with random artworks by other
	              // artists.
	              cursor = dbAdapter.getQueryMainSimpleRandom(columns, where, nbTot - nb_selected);
	            	 
				  if (cursor != null) {
						cursor.getCount();
						if (cursor.moveToFirst()) {
	                		int colIndexTitleVar = cursor.getColumnIndex("title_var");
	                		int colIndexTitle = cursor.getColumnIndex("title");
	                		int colIndexCreation = cursor.getColumnIndex("data_creation");
	                		int colIndexArtistVar = cursor.getColumnIndex("artist_var");
	                		int colIndexBookmarked = cursor.getColumnIndex("bookmarked");
	                		int nb_loop_step = nb_selected;
	                	  do {
	                		  int rand_index = list_genperm[nb_loop_step];
		                	  list_data_find_game_img_name_temp[rand_index] = cursor.getString(colIndexTitle);
		                	  list_data_find_game_img_var_temp[rand_index] = cursor.getString(colIndexTitleVar);
	            			  
	            			  // Filler info uses artist_var, not a display name. The quick-action
	            			  // menu swaps in the name when it shows this text.
	            			  String temp_str = cursor.getString(colIndexTitle) + ", " +
	            					  cursor.getString(colIndexArtistVar) + ", " + cursor.getString(colIndexCreation);
	        				  
	            			  list_data_find_game_infos_temp[rand_index] = temp_str;
	            			  list_data_find_game_artist_var_temp[rand_index] = cursor.getString(colIndexArtistVar);
	            			  list_data_find_game_bookmarked_temp[rand_index] = cursor.getInt(colIndexBookmarked);
		        			  
	            			  nb_loop_step++;
	            	  } while (cursor.moveToNext());

	            	  error_loadData = DATA_EXIT_SUCCESS;
	                }
					  
						cursor.close();
				  } else {
					  error_loadData = DATA_EXIT_NODATA;
				  }
				}
			}
					
			return (long) error_loadData;
		}

		
		/**
		 * Only DATA_EXIT_SUCCESS publishes a round. DATA_EXIT_NODATA shows an error toast, and a
		 * failed artist query shows nothing.
		 */
		protected void onPostExecute(Long return_value) {
		    progressBarDataFindGame.setVisibility(View.GONE);
			if (return_value == DATA_EXIT_SUCCESS) {
				stopDownload = true;
				// All six arrays are swapped together on the UI thread, so the adapter never reads
				// a half-built round.
				list_data_find_game_img_var = list_data_find_game_img_var_temp;
				list_data_find_game_img_name = list_data_find_game_img_name_temp;
				list_data_find_game_infos = list_data_find_game_infos_temp;
				list_data_find_game_artist_var = list_data_find_game_artist_var_temp;
				list_data_find_game_bookmarked = list_data_find_game_bookmarked_temp;
				list_data_find_game_selected = list_data_find_game_selected_temp;
				// Starts the thumbnail prefetch for the new grid.
				executeAsyncTask(new loadDataFindGameBgTask(), "");

				// The header name is cut at the first comma. For example, "A, B" shows as "A".
				nameInfo_artist_selected = artist_selected_find_game;
				if (artist_selected_find_game.contains(",")) {
					String[] tmp_split = artist_selected_find_game.split(",");
					nameInfo_artist_selected = tmp_split[0];
				}
				
				//Reset number of artworks found
				nb_artworks_found = 0;
				nb_new_artworks_found = 0;
				nb_artworks_missed = 0;
				
				String msg_find_game = "→" + nameInfo_artist_selected + "<br/>" + 
				        	" (0/" + String.valueOf(nb_artist_selected) + ") ";
				
				textInfosFindGame.setText(Html.fromHtml("→" + nameInfo_artist_selected + "<br/>" + 
				        	" (0/" + String.valueOf(nb_artist_selected) + ") "));
				textInfosFindGame.setTextColor(Color.rgb(0, 0, 0));
				// A loaded round is in play, so the intro's Ready starts the timer on it instead
				// of loading again.
				gameOver = false;
				
				// Invalidating rebuilds every cell, not only the changed ones.
				imgAdapterFindGame.notifyDataSetInvalidated();
				
				// The countdown does not run yet. It starts from the intro dialog's Ready button.
				showDialogCustom(DIALOG_FIND_GAME);
			} else if (return_value == DATA_EXIT_NODATA) {
				Toast.makeText(main_find_game.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	
	/**
	 * Reloads the gallery from the "arrayList_data_related" history. The history is read and
	 * trimmed, and the matching rows come back in history order. On success the new lists replace
	 * the fields and dlThumbnailTask fetches their thumbnails.
	 */
	private class dlDataRelatedTask extends AsyncTask<String, Integer, Long> {
		private ArrayList<String> arrayList_data_related_temp;
		private ArrayList<String> arrayList_data_infos_related_temp;
		
		private String data_type;
		private boolean data_ok = false;

		protected void onPreExecute() {
			// Empties the gallery while loading, and closes the sliding drawer that holds it.
			layoutSlidingNavBar.close();
			arrayList_data_related = new ArrayList<String>();
			arrayList_data_infos_related = new ArrayList<String>();
			
			imgRelatedAdapter.notifyDataSetInvalidated();
		}
		protected void onProgressUpdate(Integer... progress) {
		}
		protected Long doInBackground(String... args) {
			data_type = args[0];
			checkDB();

			arrayList_data_related_temp = new ArrayList<String>();
			arrayList_data_infos_related_temp = new ArrayList<String>();

			String list_related_artworks = appPrefs.getString("arrayList_data_related", "");
			// This local list, parsed from the history, hides the field of the same name inside
			// this method.
			ArrayList<String> arrayList_data_related = getArrayListFromString(list_related_artworks);
			String[] img_related = null;
			// An empty history, or one without '#', gives null here. The task returns -2 and the
			// gallery stays empty.
			if (arrayList_data_related == null) {
				return (long) -2;
			} else {
				img_related = arrayList_data_related.toArray(new String[arrayList_data_related.size()]);
			}
			if (img_related == null) {
				return (long) -2;
			}
			
			SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
			// Writes the history back, trimmed by getStringFromArrayList to at most 500 entries.
			appPrefs_editor.putString("arrayList_data_related", getStringFromArrayList(arrayList_data_related, 500));
			appPrefs_editor.commit();
			
			String where = "";
			
			//sql: select * from mytable order by case id when 3 then 1 when 1 then 2 when 5 then 3 when 4 then 4 when 2 then 5  end;
			String order_by = "";
			int order_counter = 0;
			// Builds "title_var in ('a','b')" and "case title_var when 'a' then 1 when 'b' then 2
			// end", which orders rows newest first. A title_var listed twice takes the rank of its
			// first occurrence, since CASE uses the first matching WHEN.
			for (String img_id: img_related) {
				if (order_counter == 0) {
					where = "title_var in ('" + img_id + "'";
					order_counter++;
					order_by = "case title_var when '" + img_id + "' then "  + String.valueOf(order_counter);
				} else {
					where += ",'" + img_id + "'";
					order_counter++;
					order_by += " when '" + img_id + "' then "  + String.valueOf(order_counter);
				}
			}
			
			where += ")";
			order_by += " end";
			if (where == null) {
				return (long) -2;
			}

			String[] columns = new String[] {
	        		"bookmarked", "location", "data_creation", "media", "title", "title_var", "artist_var"
	        };
			// At most 500 rows, matching the length the history was trimmed to.
			int limit = 500;
			Cursor cursor = dbAdapter.getQueryMainSimple(columns, where, order_by, limit);
			if (cursor != null) {
				cursor.getCount();
                  if (cursor.moveToFirst()) {
	        		int colIndexTitle = cursor.getColumnIndex("title");
	        		int colIndexTitleVar = cursor.getColumnIndex("title_var");
	        		int colIndexArtistVar = cursor.getColumnIndex("artist_var");
	        		int colIndexLocation = cursor.getColumnIndex("location");
	        		int colIndexCreation = cursor.getColumnIndex("data_creation");
	        		int colIndexMedia = cursor.getColumnIndex("media");
	        		int colIndexBookMarked = cursor.getColumnIndex("bookmarked");
                	  do {
                		  String title_var = cursor.getString(colIndexTitleVar);
                			  
                		  arrayList_data_related_temp.add(title_var);
	                	  // Gallery captions split this "title#artist_var#date#" string and show
	                	  // its first three parts.
	                	  String str_title_and_artist = cursor.getString(colIndexTitle) + "#" + cursor.getString(colIndexArtistVar) + "#" + cursor.getString(colIndexCreation) + "#";
                		  arrayList_data_infos_related_temp.add(str_title_and_artist);
        			  
                	  } while (cursor.moveToNext());
                  }
             	  cursor.close();
				}
			
			return (long) 0;
		}

		
		protected void onPostExecute(Long return_value) {
			progressBarData.setVisibility(View.GONE);
			textProgress.setVisibility(View.GONE);
			// Any other result leaves the gallery empty as onPreExecute left it.
			if (return_value == 0) {
				arrayList_data_related = arrayList_data_related_temp;
				arrayList_data_infos_related = arrayList_data_infos_related_temp;
				
				imgRelatedAdapter.notifyDataSetInvalidated();
				imgRelatedAdapter.notifyDataSetChanged();
				
				stopDownload = false;
				executeAsyncTask(new dlThumbnailTask(), "");
			}
		}
	}

	/**
	 * Fetches the gallery's thumbnails in order, stopping when stopDownload is set. The gallery
	 * refreshes at item 0, every 20th item and item 10, so early thumbnails appear before the pass
	 * ends.
	 */
	private class dlThumbnailTask extends AsyncTask<String, Integer, Long> {

		protected void onPreExecute() {
		}
		protected void onProgressUpdate(Integer... progress) {
			imgRelatedAdapter.notifyDataSetChanged();
		}	 

		protected Long doInBackground(String... args) {
			int related_size = arrayList_data_related.size();
			for (int i = 0; i < related_size; i++) { 
		    	if (stopDownload) {
		    		return (long) -2;
		    	}
		    	
		    	// Reads the size again on every pass, since the field may be replaced while this
		    	// loop runs.
		    	related_size = arrayList_data_related.size();
				if (i >= related_size) {
					break;
				}
				String img_var = arrayList_data_related.get(i);
				
				// Even positions use the counted dlThumbTask path while fewer than 21 are running.
				// Odd positions and any overflow call DataHelper.getThumbnail directly.
				if (i % 2 == 0) {
					if (TASKS_NUMBER <= MAX_TASKS_NUMBER) {
						getThumbnailCheckThreaded(img_var);
					} else {
						DataHelper.getThumbnail(img_var, false, false);
					}
				} else {
					DataHelper.getThumbnail(img_var, false, false);
				}

				if (i % 20 == 0) {
					publishProgress(0);
				}
				if (i == 10) { 
					publishProgress(1);
				}
			}
	        return (long) 0;
		}

		
		protected void onPostExecute(Long return_value) {
			imgRelatedAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Prefetches thumbnails for the current grid cells and refreshes the grid every 10 cells. When
	 * the pass ends without being stopped, endLastDataGrid is set to true.
	 */
	private class loadDataFindGameBgTask extends AsyncTask<String, Integer, Long> {
		
		private final int DATA_EXIT_SUCCESS = 0;
        private final int DATA_EXIT_NODATA = 1;
		private final int DATA_EXIT_FAILURE = -1;
		private int error_loadData = DATA_EXIT_FAILURE;

		protected void onPreExecute() {
			endLastDataGrid = false;
			progressBarDataFindGame.setVisibility(View.VISIBLE);
			stopDownload = false;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			imgAdapterFindGame.notifyDataSetChanged();
		}	 

		/**
		 * Returns -2 when stopped part way, in which case onPostExecute neither sets
		 * endLastDataGrid nor shows an error.
		 */
		protected Long doInBackground(String... args) {
			int i = 0;
			
			for(String item : list_data_find_game_img_var) {
		    	if (stopDownload) {
		    		return (long) -2;
		    	}
		    	
		    	// With 30 cells, only index 0 satisfies i % 41 == 0 and goes through
		    	// getThumbnailCheckThreaded. Every other cell calls DataHelper.getThumbnail.
		    	if (i % 41 == 0) {
		    		getThumbnailCheckThreaded(item);
		    		
					if (TASKS_NUMBER <= MAX_TASKS_NUMBER) {
						getThumbnailCheckThreaded(item);
					} else {
						DataHelper.getThumbnail(item, false, false);
					}
		    	} else {
					DataHelper.getThumbnail(item, false, false);
		    	}

				if (i % 10 == 0) {
					publishProgress(0);
				}
				 i++;
			}
			
			error_loadData = DATA_EXIT_SUCCESS;        
	        return (long) error_loadData;
		}

		protected void onPostExecute(Long return_value) {
			stopDownload = false;
			progressBarDataFindGame.setVisibility(View.GONE);
			imgAdapterFindGame.notifyDataSetChanged();
			if (return_value == DATA_EXIT_SUCCESS) {
				endLastDataGrid = true;
			} else if (return_value == DATA_EXIT_NODATA) {
				printToast(getString(R.string.error));
			}
		}
	}
	
	
	/**
	 * Random permutation of 0..nb-1 by rejection. Only the first draw of each index is kept. For
	 * example, nb = 3 with draws 2, 2, 0, 1 gives [2, 0, 1]. For 30 slots this takes about 120
	 * draws on average.
	 */
	private int[] genperm(int nb) {
        int numbers[] = new int[nb];
        int numbers_index[] = new int[nb];
        int i = 0;

        Arrays.fill(numbers_index, 0);

        Random r = new Random();
        while (i < nb) {
                int index = r.nextInt(nb);
                if (numbers_index[index] == 0) {
                        numbers[i] = index;
                        i++;
                }

                numbers_index[index] = numbers_index[index] + 1;
        }

        return numbers;
	}
	
	
		
	 public void launchQuickActionImageItemFindGame(View v, final int pos_image) {
		 	// Menu for a tapped cell: view, share and download the thumbnail again. The first
		 	// item's label is the info cut to 15 characters plus "...".
		 	String img_infos_temp = list_data_find_game_infos[pos_image];
		 	
			if (img_infos_temp.length() > 15) {
				img_infos_temp = img_infos_temp.substring(0, 15) + "...";
			}
			
			String[] columns = new String[] {
					"artist", "artist_var", "movement", "movement_var"
			};
			String artist_var_selected = list_data_find_game_artist_var[pos_image];
			// artist_selected starts as the artist_var. If no artist row is found, the replace
			// below leaves the info unchanged.
			String artist_selected = list_data_find_game_artist_var[pos_image];
			String where = "artist_var='" + artist_var_selected + "'";
			// This artist lookup runs on the UI thread, before the menu is shown.
			Cursor cursor = dbAdapter.getQueryArtistsSimple(columns, where, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {

	        		int colIndexArtistName = cursor.getColumnIndex("artist");
	        		int colIndexArtistMovement = cursor.getColumnIndex("movement");
	        		int colIndexArtistMovementVar = cursor.getColumnIndex("movement_var");

            		String movement = cursor.getString(colIndexArtistMovement);
            		String movement_var = cursor.getString(colIndexArtistMovementVar);
            		artist_selected = cursor.getString(colIndexArtistName);
				}
				cursor.close();
			}
			final String[] quick_action_find_game = new String[] {
					img_infos_temp, getString(R.string.share_artwork), getString(R.string.thumbnail)
				};
			// Swaps artist_var for the display name in the info, so shared text names the artist.
			final String img_infos = list_data_find_game_infos[pos_image].replace(artist_var_selected, artist_selected);
			
			ActionItem button_1 = new ActionItem(0, quick_action_find_game[0], getResources().getDrawable(R.drawable.icon_view));
			ActionItem button_2 = new ActionItem(1, quick_action_find_game[1], getResources().getDrawable(android.R.drawable.ic_menu_share));
			ActionItem button_3 = new ActionItem(2, quick_action_find_game[2], getResources().getDrawable(android.R.drawable.stat_sys_download));
		
		final QuickAction mQuickAction = new QuickAction(this);

		mQuickAction.addActionItem(button_1);
		mQuickAction.addActionItem(button_2);
		mQuickAction.addActionItem(button_3);
		   
		//setup the action item click listener
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos,int actionId) {
				
				ActionItem actionItem = mQuickAction.getActionItem(pos);
				
				if (pos == 0) {
					sendTrackerEvent("view_artwork", "image", "overview_quick_image_end_view", 1);
					showDetails(null, list_data_find_game_img_var[pos_image]);
				} else if (pos == 1) {
					sendTrackerEvent("share_artwork", "image", "overview_quick_image_end_share", 1);
					launchShareArtwork(pos_image, img_infos);
				} else if (pos == 2) {
					sendTrackerEvent("download_artwork", "image", "overview_quick_image_end_download", 1);
					// Deletes the cached thumbnail and fetches it again, then restarts the grid
					// prefetch so the cell picks up the new file.
					File f = new File(MainUtl.fdirLdpi, list_data_find_game_img_var[pos_image] + ".jpg");
					if (f.exists()) {
						f.delete();
					}
					DataHelper.getThumbnail(list_data_find_game_img_var[pos_image], false, false);
					imgAdapterFindGame.notifyDataSetChanged();
					executeAsyncTask(new loadDataFindGameBgTask(), "");
					printToast(getString(R.string.done));
				}
					
			}
		});
		
		mQuickAction.show(v);
		mQuickAction.setAnimStyle(4);
	}	
	
	 public void launchQuickActionImageItemMinFindGame(View v, final int pos_image) {
			// Menu for a long press: reload the grid thumbnails, or delete this thumbnail so the
			// restarted prefetch fetches it again.
			String[] columns = new String[] {
					"artist", "artist_var", "movement", "movement_var"
			};
			final String[] quick_action_find_game = new String[] {
					getString(R.string.reload), getString(R.string.thumbnail)
				};
			
			ActionItem button_1 = new ActionItem(0, quick_action_find_game[0], getResources().getDrawable(R.drawable.icon_refresh_tiny));
			ActionItem button_2 = new ActionItem(1, quick_action_find_game[1], getResources().getDrawable(android.R.drawable.stat_sys_download));
		
		final QuickAction mQuickAction = new QuickAction(this);

		mQuickAction.addActionItem(button_1);
		mQuickAction.addActionItem(button_2);
		   
		//setup the action item click listener
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos,int actionId) {
				
				ActionItem actionItem = mQuickAction.getActionItem(pos);
				
				if (pos == 0) {
					sendTrackerEvent("reload_data", "item", "overview_quick_image_reload_data", 1);
					executeAsyncTask(new loadDataFindGameBgTask(), "");
				} else if (pos == 1) {
					sendTrackerEvent("download_data", "item", "overview_quick_image_download", 1);
					File f = new File(MainUtl.fdirLdpi, list_data_find_game_img_var[pos_image] + ".jpg");
					if (f.exists()) {
						f.delete();
					}
					executeAsyncTask(new loadDataFindGameBgTask(), "");
					printToast(getString(R.string.done));
				}
					
			}
		});
		
		mQuickAction.show(v);
		mQuickAction.setAnimStyle(4);
	}	
	 
	public void launchQuickSettings(View v) {
			// Twelve settings entries. The position of each item in the menu is the switch case
			// that handles it.
			final String[] quick_action_find_game = new String[] {
					getString(R.string.game_quiz), getString(R.string.slideshow_artworks), getString(R.string.show_achievements), 
					getString(R.string.show_all_leaderboards), getString(R.string.show_recent_score), getString(R.string.manage_grid),
					getString(R.string.settings), getString(R.string.about), getString(R.string.share_app), getString(R.string.help),
					getString(R.string.sign_out), getString(R.string.disconnect)
				};
			
			ActionItem button_1 = new ActionItem(0, quick_action_find_game[0], getResources().getDrawable(R.drawable.icon_suggestion_pressed));
			ActionItem button_2 = new ActionItem(1, quick_action_find_game[1], getResources().getDrawable(R.drawable.icon_view));
			ActionItem button_3 = new ActionItem(2, quick_action_find_game[2], getResources().getDrawable(R.drawable.icon_achievement));
			ActionItem button_4 = new ActionItem(3, quick_action_find_game[3], getResources().getDrawable(R.drawable.icon_all_leaderboard));
			ActionItem button_5 = new ActionItem(4, quick_action_find_game[4], getResources().getDrawable(R.drawable.icon_stats));
			ActionItem button_6 = new ActionItem(5, quick_action_find_game[5], getResources().getDrawable(R.drawable.icon_grid_pressed));
			ActionItem button_7 = new ActionItem(6, quick_action_find_game[6], getResources().getDrawable(R.drawable.icon_settings_pressed));
			ActionItem button_8 = new ActionItem(7, quick_action_find_game[7], getResources().getDrawable(R.drawable.icon_tiny));
			ActionItem button_9 = new ActionItem(8, quick_action_find_game[8], getResources().getDrawable(R.drawable.icon_share_app));
			ActionItem button_10 = new ActionItem(9, quick_action_find_game[9], getResources().getDrawable(android.R.drawable.ic_menu_help));
			ActionItem button_11 = new ActionItem(10, quick_action_find_game[10], getResources().getDrawable(android.R.drawable.ic_input_delete));
			ActionItem button_12 = new ActionItem(11, quick_action_find_game[11], getResources().getDrawable(android.R.drawable.ic_input_delete));
		
		QuickAction mQuickAction = new QuickAction(this);

		mQuickAction.addActionItem(button_1);
		mQuickAction.addActionItem(button_2);
		mQuickAction.addActionItem(button_3);
		mQuickAction.addActionItem(button_4);
		mQuickAction.addActionItem(button_5);
		mQuickAction.addActionItem(button_6);
		mQuickAction.addActionItem(button_7);
		mQuickAction.addActionItem(button_8);
		mQuickAction.addActionItem(button_9);
		mQuickAction.addActionItem(button_10);
		mQuickAction.addActionItem(button_11);
		mQuickAction.addActionItem(button_12);
		   
		//setup the action item click listener
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos,int actionId) {
				switch (pos) {
				case 0:
					executeAsyncTask(new loadDataQuizTask(), "");
					sendTrackerEvent("quiz", "menu", "overview_quick_artquiz", 1);
					break;
				case 1:
					launchSlideshow("slide");
					sendTrackerEvent("slideshow", "menu", "overview_quick_slide", 1);
					break;
				case 2:
					// Achievements and leaderboards need an account. Without one, sign-in starts
					// instead.
					if (!isSignedIn()) {
						signIn();
					} else {
						boolean result_ach = showAchievements();
						sendTrackerEvent("achievements", "menu", "overview_quick_show_achievement", 1);
						if (!result_ach) {
							signIn();
						}
					}
					break;
				case 3:
					if (!isSignedIn()) {
						signIn();
					} else {
						boolean result_board = showLeaderboards();
						sendTrackerEvent("leaderboards", "menu", "overview_quick_show_all_leaderboards", 1);
						if (!result_board) {
							signIn();
						}
					}
					break;
				case 4:
					// Reloads the last saved game-over result, so it can be shown even after a
					// restart.
					backup_msgscore = appPrefs.getString("backup_msgscore", "");
					backup_msgscore_share = appPrefs.getString("backup_msgscore_share", "");
					backup_score = appPrefs.getInt("backup_score", 0);
					backup_score_missing = appPrefs.getInt("backup_score_missing", 0);
										
					launchViewGameOver(backup_msgscore, backup_msgscore_share, backup_score, backup_score_missing);
					sendTrackerEvent("score", "menu", "overview_quick_show_score", 1);
					break;
				case 5:
					sendTrackerEvent("grid", "menu", "overview_quick_grid", 1);
					showDialogCustom(DIALOG_MANAGE_GRID);
					break;
				case 6:
					startActivityForResult(new Intent(main_find_game.this, preferences.class), CODE_PREFS); 
					sendTrackerEvent("settings", "menu", "menu_settings", 1);
					break;
				case 7:
					showDialogCustom(DIALOG_ABOUT_ID);
					sendTrackerEvent("about", "menu", "menu_about", 1);
					break;
				case 8:
					launchShareApp();
					sendTrackerEvent("share_app", "menu", "menu_share_app", 1);
					break;
				case 9:
					showDialogCustom(DIALOG_HELP_ID);
					sendTrackerEvent("help", "menu", "menu_help", 1);
					break;
				case 10:
					signOut();
					sendTrackerEvent("signout", "menu", "menu_signOut", 1);
					break;
				case 11:
					revokeAccess();
					sendTrackerEvent("revokeAccess", "menu", "menu_revokeAccess", 1);
					break;
				default:
					break;
				}
				
			}
		});
		
		mQuickAction.show(v);
		mQuickAction.setAnimStyle(5);
	}
	 
   private boolean showAchievements() {
		// Returns true once the request is made. The achievements screen opens later, when the
		// intent arrives.
		GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
       if (googleSignInAccount != null) {
		   Games.getAchievementsClient(this, googleSignInAccount)
				   .getAchievementsIntent()
				   .addOnSuccessListener(new OnSuccessListener<Intent>() {
					   @Override
					   public void onSuccess(Intent intent) {
						   startActivityForResult(intent, RC_ACHIEVEMENT_UI);
					   }
				   });
			return true;
       } 
       return false;
   }
   
   private void showLeaderboard(String leaderboard_id_rank) {
	   // Opens one leaderboard for the last signed-in account.
	   Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
			   .getLeaderboardIntent(leaderboard_id_rank)
			   .addOnSuccessListener(new OnSuccessListener<Intent>() {
				   @Override
				   public void onSuccess(Intent intent) {
					   startActivityForResult(intent, RC_LEADERBOARD_UI);
				   }
			   });
   }
   
   private boolean submitScore (String leaderboard_id, int score_to_submit) {
		// Submits without waiting for a result, and logs a Firebase POST_SCORE event with the
		// score and board id. Returns false when no account is signed in.
		GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
   		if (googleSignInAccount != null) {
        	long score = score_to_submit;
			Games.getLeaderboardsClient(this, googleSignInAccount)
					.submitScore(leaderboard_id, score);
            Bundle params = new Bundle();
            params.putLong(FirebaseAnalytics.Param.SCORE, score);
            params.putString(FirebaseAnalytics.Param.LEADERBOARD_ID, leaderboard_id);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.POST_SCORE, params);
            return true;
        }
        return false;
   }
   
   
   private boolean incrementAchievement (String achievementId, int increment_) {
		// Adds increment_ to an incremental achievement. Returns false when no account is signed
		// in.
		GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
		if (googleSignInAccount != null) {
			Games.getAchievementsClient(this, googleSignInAccount).increment(achievementId, increment_);
		   return true;
		} 
		return false;
   } 
   
	public boolean showLeaderboards() {
		// Opens the list of all leaderboards. Returns false when no account is signed in.
		GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
		if (googleSignInAccount != null) {
			Games.getLeaderboardsClient(this, googleSignInAccount)
					.getAllLeaderboardsIntent()
					.addOnSuccessListener(new OnSuccessListener<Intent>() {
						@Override
						public void onSuccess(Intent intent) {
							startActivityForResult(intent, RC_ALL_LEADERBOARDS);
						}
					});
			return true;
		}
		return false;
    }
	
	private void launchGame() {
		// Starts a round on the loaded grid. handleTimer starts the countdown only when
		// timer_enabled is true.
		timerHasStarted = false;
		handleTimer();
		
		game_started = true;
		gameOver = false;
	}
	
	private void handleTimer() {
		handleTimer(false);
	}
	
	private void handleTimer(boolean should_reset) {
		// Resets the timer text and style first. With should_reset true this only updates the
		// timer icon and layout, and no countdown starts.
		timerHasStarted = false;
		game_no_timer = true;
		txtTimerPlay.setText("");
		txtTimerPlay.setTextColor(Color.BLACK);
		txtTimerPlay.setTypeface(null, Typeface.ITALIC);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		
		if (timer_enabled) {
			if (!should_reset) {
				// Starts a 30 s countdown ticking every 100 ms. game_no_timer becomes false, which
				// makes the round eligible for Play Games updates.
				countDownTimer = new MyCountDownTimer(time_start, time_interval);
				countDownTimer.start();
				timerHasStarted = true;
				game_no_timer = false;
				showTimer();
			}

			btnTimer.setImageDrawable(getResources().getDrawable(R.drawable.icon_timer));	
		} else {
			// Timer off: the timer layout is hidden and the icon shows the pressed state.
			hideTimer();
			btnTimer.setImageDrawable(getResources().getDrawable(R.drawable.icon_timer_pressed));	
		} 
	}
	
	private void hideTimer() {
		// The sign-in button takes the timer's place only when no account is signed in.
		layoutOptions.setVisibility(View.GONE);
		if (!isSignedIn()) {
			btnPlayServicesSignIn.setVisibility(View.VISIBLE);
		}
	}
	
	private void showTimer() {
		layoutOptions.setVisibility(View.VISIBLE);
		btnPlayServicesSignIn.setVisibility(View.GONE);
	}
	
	/**
	 * The round's countdown. Each tick stores the remaining time and shows it as mm:ss:mmm. The
	 * end of the countdown ends the round.
	 */
	public class MyCountDownTimer extends CountDownTimer {
		int game_t = -1;
		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
        	//clear and set style
    		txtTimerPlay.setTextColor(Color.BLACK); 
			txtTimerPlay.setTypeface(null, Typeface.ITALIC);
		}

		@Override
        public void onFinish() {
            initGameOver();
		}

		@Override
        public void onTick(long millisUntilFinished) {
                time_start_saved = millisUntilFinished;
                
                // Splits the remaining time into parts. For example, 12345 ms gives 0 minutes, 12
                // seconds and 345 ms, shown as "00:12:345".
                int minutes = (int) millisUntilFinished / 60000;
                int seconds = (int) (millisUntilFinished - minutes * 60 * 1000) / 1000;
                int milliseconds = (int) (millisUntilFinished - (minutes * 60 + seconds) * 1000);
                
                String min_temp = String.valueOf(minutes);
                String sec_temp = String.valueOf(seconds);
                String mil_temp = String.valueOf(milliseconds);

                //if is lower than 10 add a 0 in front that the
                //text format stays in ##:##:## 
                if (minutes/10 < 1)
                       min_temp = "0"+min_temp;
                // Zero-pads each part. 5007 ms shows "00:05:007", since 7 ms gets one zero for
                // being under 100 and another for being under 10.
                if (seconds/10 < 1)
                       sec_temp = "0"+sec_temp;
                if (milliseconds/100 < 1)
                       mil_temp = "0"+mil_temp;
                if (milliseconds / 10 < 1)
                       mil_temp = "0"+mil_temp;
            	String time = min_temp + ":" + sec_temp + ":" + mil_temp;
        		txtTimerPlay.setText(time);
                // Below 10 seconds the text turns red and bold. It returns to black in handleTimer
                // and in a new timer's constructor.
                if (minutes == 0 && seconds < 10) {
                	//red + bold
            		txtTimerPlay.setTextColor(Color.RED); 
            		txtTimerPlay.setTypeface(null, Typeface.BOLD_ITALIC);
                }
        }
    }
	 
	private void launchViewGameOver(String msgscore, String msgscore_share, int score, int score_missing) {
		// "Your score: found", plus "/total" when some were missed. For example, 3 found and 2
		// missed shows 3/5.
		String maxScore = getString(R.string.your_score) + ": " + String.valueOf(score); 
		
		if (score_missing > 0) {
			maxScore += "/" + String.valueOf(score + score_missing);
		}
		
		AlertDialog.Builder builderFinishGame = new AlertDialog.Builder(this);
		builderFinishGame.setMessage(maxScore + "\n\n" + msgscore);
		builderFinishGame.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					sendTrackerEvent("gameover_cancel", "GameOver", "click_btnCancel", 1);
				}
			});
	
		// Play again loads a new grid for the same artist. The negative button draws a random one.
		builderFinishGame.setNeutralButton(R.string.play_again, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					launchDataFindGame(artist_var_selected_find_game);
					dialog.dismiss();
					sendTrackerEvent("gameover_play_again", "GameOver", "click_btnGameOverPlayAgain", 1);
				}
			});

		builderFinishGame.setNegativeButton(R.string.play_random, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					executeAsyncTask(new loadDataFindGameTask(), "");
					dialog.dismiss();
					sendTrackerEvent("gameover_random", "GameOver", "click_btnGameOverPlayRandom", 1);
				}
			});
		
			builderFinishGame.show();
	}

  /**
   * Builds a new quiz on a background thread: 10 random artworks, each with its artist and three
   * random other artists. onPostExecute inflates the quiz view, wires its buttons and shows it as
   * a dialog fragment.
   */
  private class loadDataQuizTask extends AsyncTask<String, Integer, Long> {

  	protected void onPreExecute() {
  		progressBarDataFindGame.setVisibility(View.VISIBLE);
  	}
  	protected void onProgressUpdate(Integer... progress) {
  	}
  	protected Long doInBackground(String... args) {
		// New lists are created for each quiz, so a restarted quiz does not mix with the previous
		// one.
		list_artists_quiz = new ArrayList<String>();
        list_artists_quiz_var = new ArrayList<String>();
  		list_artworks_quiz_title = new ArrayList<String>();
  		list_artworks_quiz_infos = new ArrayList<String>();
        list_artworks_quiz_title_var = new ArrayList<String>();
        list_artworks_quiz_artists_var = new ArrayList<String>();

		String[] columns = new String[]{
				"_id", "bookmarked", "title", "data_creation", "data_creation_year", "title_var", "artist_var"
		};
		String[] columns_artists = new String[]{
				"artist", "artist_var", "movement"
		};

   	  String sql_query_rand = "random()";
          Cursor cursor = dbAdapter.getQueryCustomMain(columns, null, sql_query_rand, nbQuizArtworks);
          if (cursor != null) {
              if (cursor.moveToFirst()) {
          		int colIndexTitleVar = cursor.getColumnIndex("title_var");
          		int colIndexTitle = cursor.getColumnIndex("title");
          		int colIndexCreation = cursor.getColumnIndex("data_creation");
          		int colIndexArtistVar = cursor.getColumnIndex("artist_var");
                do {
                    String temp_str_title = cursor.getString(colIndexTitle);
                    String temp_str_data_creation = cursor.getString(colIndexCreation);
                    String temp_str_data_infos = temp_str_title;
                    // Info is the title alone, or "title, date" when the date is neither empty nor
                    // "?".
                    if (!temp_str_data_creation.equals("") && !temp_str_data_creation.equals("?")) {
                        temp_str_data_infos = temp_str_title + ", " + temp_str_data_creation;
                    }
                    list_artworks_quiz_infos.add(temp_str_data_infos);
                    list_artworks_quiz_title.add(temp_str_title);
                    list_artworks_quiz_title_var.add(cursor.getString(colIndexTitleVar));
                    list_artworks_quiz_artists_var.add(cursor.getString(colIndexArtistVar));
                    //Retrieve artists : the good one + random list

        			String str_artist_answer = "";
                    String artist_var_current = cursor.getString(colIndexArtistVar);
                    String where_quiz_artist = "artist_var='" + artist_var_current + "'";
            		String where_quiz_artist_not = "artist_var!='" + artist_var_current + "'";
            		// One query gets the correct artist's name, and one gets nbArtistsQuiz - 1
            		// random other artists.
            		Cursor cursor_temp = dbAdapter.getQueryArtistsSimple(columns_artists, where_quiz_artist, "null", 1);
            		Cursor cursor_artist = dbAdapter.getQueryArtistsSimple(columns_artists, where_quiz_artist_not, sql_query_rand, nbArtistsQuiz - 1);
                    if (cursor_temp != null) {
                        if (cursor_temp.moveToFirst()) {
                        	str_artist_answer = cursor_temp.getString(cursor_temp.getColumnIndex("artist"));
                        }
                        cursor_temp.close();
                    }
                    // Both strings put the correct artist first, which launchQuiz and the answer
                    // check rely on.
                    String str_artists = str_artist_answer + "#";
                    String str_artists_var = artist_var_current + "#";
                    if (cursor_artist != null) {
                        if (cursor_artist.moveToFirst()) {
                    		do {
                    			str_artists += cursor_artist.getString(cursor_artist.getColumnIndex("artist")) + "#";
                                str_artists_var += cursor_artist.getString(cursor_artist.getColumnIndex("artist_var")) + "#";
                    		} while (cursor_artist.moveToNext());
                        }
                        cursor_artist.close();
                    }

                    list_artists_quiz.add(str_artists);
                    list_artists_quiz_var.add(str_artists_var);
                    
                } while (cursor.moveToNext());
            }
                cursor.close();
        }
          	return (long) 0;
  		}
  	 
		protected void onPostExecute(Long return_value) {
			// doInBackground always returns 0, so this branch always runs.
			if (return_value >= 0) {
                score_quiz = 0;
                index_quiz = 0;
                nbQuizArtworksDone = 0;
                increment_score = 0;
                quiz_artwork_done = "";
                ViewGroup root = (ViewGroup) findViewById(R.id.layoutRootQuiz);
                layoutDescr = getLayoutInflater().inflate(R.layout.layout_quiz, root);

                btnCancel = (Button) layoutDescr.findViewById(R.id.btnCancel);
                btnQuizNext = (ImageButton) layoutDescr.findViewById(R.id.btnQuizNext);
                btnQuizPrevious = (ImageButton) layoutDescr.findViewById(R.id.btnQuizPrevious);
                imgQuiz = (ImageView) layoutDescr.findViewById(R.id.imgQuiz);
                rdGroupQuiz = (RadioGroup) layoutDescr.findViewById(R.id.rdGroupQuiz);
                txtInfosQuiz  = (TextView) layoutDescr.findViewById(R.id.txtInfosQuiz);
                txtScoreQuiz = (TextView) layoutDescr.findViewById(R.id.txtScoreQuiz);
                btnNewQuiz = (Button) layoutDescr.findViewById(R.id.btnNewQuiz);
				final View rLayoutAdviewQuiz = layoutDescr.findViewById(R.id.rLayoutAdviewQuiz);
                AdView adViewQuiz = (AdView) layoutDescr.findViewById(R.id.adViewQuiz);
                ImageButton btnRemoveAds= (ImageButton) layoutDescr.findViewById(R.id.btnRemoveAdsQuiz);
				btnRemoveAds.setVisibility(View.GONE);

				// Quiz ads load only when app_key_final is false or unset and the device is
				// online. Otherwise the ad area is hidden.
				if (!appPrefs.getBoolean("app_key_final", false)) {
                    try {
                        if (MainUtl.isOnline()) {
							rLayoutAdviewQuiz.setVisibility(View.VISIBLE);
							if (adViewQuiz != null) {
								adViewQuiz.setEnabled(true);
								adViewQuiz.setVisibility(View.VISIBLE);
								adViewQuiz.loadAd(new AdRequest.Builder().build());
							}

							btnRemoveAds.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									rLayoutAdviewQuiz.setVisibility(View.GONE);
								}
							});
                        } else {
                            rLayoutAdviewQuiz.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        rLayoutAdviewQuiz.setVisibility(View.GONE);
                    }
				}  else {
					rLayoutAdviewQuiz.setVisibility(View.GONE);
				}

                // The fragment shows the view already inflated here. Retaining the instance keeps
                // it across configuration changes.
                builderQuiz  = new CustomDialogFragment(layoutDescr,main_find_game.this);
                builderQuiz .setRetainInstance(true);
                builderQuiz .setCancelable(true);

                rdGroupQuiz.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                         // The answer is checked by matching the chosen text against temp_quiz in
                         // its original order. It is right when temp_quiz_var at that index equals
                         // the artwork's artist_var, and the right choice turns green.
                         RadioButton rdbSelected = (RadioButton) rdGroupQuiz.findViewById(checkedId);
                        rdbSelected.setTextColor(Color.RED);
                        int choice_index = -1;
                        String artist_var_answer = list_artworks_quiz_artists_var.get(index_quiz);
                        String title_var = list_artworks_quiz_title_var.get(index_quiz);
                        for(int i=0;i<nbArtistsQuiz;i++){
                            if (rdbSelected.getText().equals(temp_quiz[i])) {
                                choice_index = i;
                                break;
                            }
                        }
                        if (choice_index != -1 && temp_quiz_var[choice_index].equals(artist_var_answer)) {
                            rdbSelected.setTextColor(Color.parseColor("#04B404"));
                            // Only the first answer to a question can score. A wrong answer
                            // followed by the right one adds no point.
                            if (!quiz_artwork_done.contains(title_var)) {
                                score_quiz++;
                            }
                        }
                        if (!quiz_artwork_done.contains(title_var)) {
                            quiz_artwork_done = quiz_artwork_done + title_var + "#";
                            nbQuizArtworksDone++;

                            // Score line reads "right/answered →total". For example, 4 right of 6
                            // answered shows "4/6 →10".
                            txtScoreQuiz.setText(String.valueOf(score_quiz) + "/" + String.valueOf(nbQuizArtworksDone) + " →" + String.valueOf(nbQuizArtworks));
						}
                    }

                });
                
                imgQuiz.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    // Zooms the image 1.3 times around its centre for 500 ms, then dlImageTask
					    // opens the full image.
					    Animation anim = new ScaleAnimation(
                                1f, 1.3f, // Start and end values for the X axis scaling
                                1f, 1.3f, // Start and end values for the Y axis scaling
                                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
					    anim.setDuration(500); 
					    anim.setInterpolator(new LinearInterpolator());
					    v.startAnimation(anim);
						String title_var = list_artworks_quiz_title_var.get(index_quiz);
						executeAsyncTask(new dlImageTask(), title_var, "");
					}
				});
                
                
                btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builderQuiz.dismiss();
					}
				});

                btnNewQuiz.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builderQuiz.dismiss();
						  executeAsyncTask(new loadDataQuizTask(), "");
					}
				});
                
                btnQuizPrevious.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Going back from the first question wraps to the last: 0 becomes 9.
						index_quiz -= 1;
						if (index_quiz < 0) {
							index_quiz = nbQuizArtworks - 1;
						}
						launchQuiz();
					}
				});
                
                btnQuizNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Going forward from the last question wraps to the first: 9 becomes 0.
						index_quiz += 1;
						index_quiz %= nbQuizArtworks;
						launchQuiz();
					}
				});

                if (builderQuiz == null) { 
                    builderQuiz.setShowsDialog(false);
                }
                // Shows the dialog, then fills the first question.
                builderQuiz.show(getSupportFragmentManager(), "Art Game");
                launchQuiz();
	  	}

		// The progress bar is hidden whatever the result.
		progressBarDataFindGame.setVisibility(View.GONE);
		 
		}
  	}

	/**
	 * Dialog fragment that shows a prebuilt view. The no-argument constructor leaves root and ctx
	 * null.
	 */
	public static class CustomDialogFragment extends DialogFragment {
		View root = null;
		Context ctx;
		public CustomDialogFragment(){
		}
		public CustomDialogFragment(View root, Context ctx) {
			this.root = root;
			this.ctx = ctx;
		}

		public void setRoot(View root){
			this.root = root;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Title-less dialog with a transparent background that fills the screen, fullscreen
			// when the mainFullscreen setting is on.
			Dialog dialog = new Dialog(ctx);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(root);
			
			if (dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
				if (appPrefs.getBoolean("mainFullscreen", false)) {	
					dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
			}
			return dialog;
		}
	}
	 
	 public void launchDataFindGame(String artist_var) {
		// Clearing the arrays makes getCount 0, so the grid empties and cannot be tapped until the
		// new round is published.
		list_data_find_game_img_var = null;
		list_data_find_game_img_name = null;
		list_data_find_game_infos = null;
		list_data_find_game_artist_var = null;
		list_data_find_game_bookmarked = null;
		list_data_find_game_selected = null;
		imgAdapterFindGame.notifyDataSetChanged();
		endLastDataGrid = false;
		executeAsyncTask(new loadDataFindGameTask(), artist_var);
	 }
	 
	 private void launchSlideshow(String feature) {
			// Opens the slideshow with every artwork of the target artist in random order. The
			// four lists are passed as strings, each entry followed by '#'.
			Intent goSlideShow = new Intent(main_find_game.this, main_slideshow.class);
			Bundle bundle_slideshow = new Bundle();
			String where = null;
	        
			checkDB();
			String[] columns = new String[] {
					"bookmarked", "title", "data_creation", "title_var", "artist_var"
			};

			int limit = -1;
			where = "artist_var='" + artist_var_selected_find_game + "'";

      	 	// The query runs on the UI thread before the slideshow starts.
      	 	Cursor cursor_slideshow_main_simple = dbAdapter.getQueryMainSimpleRandom(columns, where, limit);
        	 
            ArrayList<String> slide_array_title = new ArrayList<String>();
            ArrayList<String> slide_array_title_var = new ArrayList<String>();
            ArrayList<String> slide_array_artist_var = new ArrayList<String>();
            ArrayList<String> slide_array_infos = new ArrayList<String>();
            
			if (cursor_slideshow_main_simple != null) {
                  if (cursor_slideshow_main_simple.moveToFirst()) {
	         		int colIndexTitleVar = cursor_slideshow_main_simple.getColumnIndex("title_var");
	         		int colIndexTitle = cursor_slideshow_main_simple.getColumnIndex("title");
	         		int colIndexCreation = cursor_slideshow_main_simple.getColumnIndex("data_creation");
	         		int colIndexArtistVar = cursor_slideshow_main_simple.getColumnIndex("artist_var");
	         		int colIndexBookMarked = cursor_slideshow_main_simple.getColumnIndex("bookmarked");
                	  do {
                		  String title_desc = "";
	                		  String data_creation = cursor_slideshow_main_simple.getString(colIndexCreation);
	                		  // Slide text is "title, artist name, date", and the date is left out
	                		  // when it is "?".
	                		  if (!data_creation.equals("?")) {
	                			  title_desc = ", " + data_creation;
	                		  }
	                		  title_desc = cursor_slideshow_main_simple.getString(colIndexTitle) + ", " + nameInfo_artist_selected + title_desc;
	                		  
	                		  slide_array_title.add(cursor_slideshow_main_simple.getString(colIndexTitle));
	                		  slide_array_title_var.add(cursor_slideshow_main_simple.getString(colIndexTitleVar));
	                		  slide_array_artist_var.add(cursor_slideshow_main_simple.getString(colIndexArtistVar));
	                		  slide_array_infos.add(title_desc);
                	  } while (cursor_slideshow_main_simple.moveToNext());
				}
                  
				 cursor_slideshow_main_simple.close();
			}
	    	     
	        	 // With no artwork found, a "nothing to show" toast appears instead.
	        	 if (slide_array_title_var.size() > 0) {
	        	    String req_title = "";
	        	    String req_title_var = "";
	        	    String req_artist_var = "";
	        	    String req_infos_share = "";
	        	    for (int i=0; i < slide_array_title_var.size(); i++) {
	        	    	req_title += slide_array_title.get(i) + "#";
	            		req_title_var += slide_array_title_var.get(i) + "#";
	            		req_artist_var += slide_array_artist_var.get(i) + "#";
	            		req_infos_share += slide_array_infos.get(i) + "#";
	        	    }
					bundle_slideshow.putString("array_title", req_title);
					bundle_slideshow.putString("array_title_var", req_title_var);
					bundle_slideshow.putString("array_artist_var", req_artist_var);
					bundle_slideshow.putString("array_infos_share", req_infos_share);
	        		bundle_slideshow.putString("feature", feature);
	        		goSlideShow.putExtras(bundle_slideshow);
        		
	        		startActivity(goSlideShow);
	        	 } else {
	        		 Toast.makeText(main_find_game.this, getString(R.string.nothing_to_show), Toast.LENGTH_SHORT).show();
	        	 }
	    }	 
		
		private String getBookmarkedDataVar() {
			// Returns the title_var of every bookmarked row, each followed by a newline, or ""
			// when there are none.
			if (!dbAdapter.isOpen()) {
				dbAdapter.open();
			}
			
			String bookmarked_data_var = "";
			String[] columns = new String[] {
		    		"title_var"
		    };
			Cursor cursor = null;
			String where = "bookmarked=1";
			cursor = dbAdapter.getQueryMainSimple(columns, where, null);
	        if (cursor != null) {
	              if (cursor.moveToFirst()) {
	          		int colIndexTitleVar = cursor.getColumnIndex("title_var");
	                do {
	                	bookmarked_data_var += cursor.getString(colIndexTitleVar) + "\n";

	                } while (cursor.moveToNext());
	            }
	       		  cursor.close();
	        }
	        return bookmarked_data_var;
		}
		
		private boolean writeData(String path, String msg) {
			// Overwrites the file at path with msg using the platform default charset. Write
			// errors are logged.
			boolean result = true;
			try {
				File file = new File(path);
				FileOutputStream fOut = new FileOutputStream(file, false);
				OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
				myOutWriter.write(msg);
				myOutWriter.flush();
		      	myOutWriter.close();
			} catch (Exception e) {
				Log.i(TAG, "Write data error 87698:" + e.toString());
			}
			return result;
		}
	
		private String getRandomData() {
			
			try {
				if (!dbAdapter.isOpen()) {
					dbAdapter.open();
				}
				
				String return_data = null;
				String[] columns = new String[] {
			    		"title", "title_var", "location"
			    };
				Cursor cursor = dbAdapter.getQueryMainSimpleRandom(columns, null, 1);
		        if (cursor != null) {
		        	cursor.getCount();
		              if (cursor.moveToFirst()) {
		          		int colIndexTitleVar = cursor.getColumnIndex("title_var");
		          		int colIndexTitle = cursor.getColumnIndex("title");
		          		int colIndexLocation = cursor.getColumnIndex("location");
		          		String title_var_temp = cursor.getString(colIndexTitleVar);
		          		String location_temp = cursor.getString(colIndexLocation);
		          		title_var_temp = title_var_temp.replaceAll("_", "#");
		      			return_data = cursor.getString(colIndexTitle) + "#" + title_var_temp;
		          		if (!location_temp.equals("?") && !location_temp.equals("")){
			      			return_data += "#" + location_temp.replaceAll("\\ ", "#");
		          		}
		          		return_data = return_data.replaceAll("\\ ", "#");
		          		return_data = return_data.replaceAll("##", "#");
		          		return_data = return_data.toLowerCase();
			      			
		                } else {
		                	return_data = null;
		                }
		       		  cursor.close();
		        }
		        return return_data;
			} catch (Exception e) {
				return null;
			}
		}

		private int getDip(int size) {
			// Converts dip to pixels, truncated. For example, 5 dip at density 2.75 gives 13.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, dm);            
	        return px;
		}
		
		private boolean launchShareArtwork(int position_itemEnd, String img_infos) {
			// Copies the share text to the clipboard, then offers it through a chooser. The cached
			// mdpi image is attached when present, or else the ldpi thumbnail.
			String img_var = list_data_find_game_img_var[position_itemEnd];
			String artist_var = list_data_find_game_artist_var[position_itemEnd];
		   	Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("image/*");
			String msg_share = "" + img_infos; 

             ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
             clipboard.setText(msg_share);
            printToast(getString(R.string.copied_text));
		    
            String storageState = Environment.getExternalStorageState();

		    // Attaching needs external storage mounted, readable or writable.
		    boolean canSendAttachment = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
		    
		    String msg_attachment = "";
		    File f = null;
		    int canUseUri = 0;
		    if (canSendAttachment) {
				// Full images sit in a per-artist folder, while thumbnails sit directly in the
				// ldpi directory.
				f = new File(MainUtl.fdirMdpi, artist_var + "/" + img_var + ".jpg");
				if (!f.exists()) { 
					f = new File(MainUtl.fdirLdpi, img_var + ".jpg");
				}
				
				msg_attachment = "\n\n";

		    	if (f.exists()) {
		    		canUseUri = 1;
		    	} else {
                    msg_attachment = "\n\n" + getString(R.string.share_no_attachment_available);
		    	}
		    }
		    
		    if (canUseUri == 1) {
		        if (f != null) {
		        	Uri uri = Uri.fromFile(f);
		            String msg_info = msg_attachment + getString(R.string.share_info_painting);
		            i.putExtra(Intent.EXTRA_STREAM, uri);
		        } else {
		        	Log.i(TAG, "############################### Error Uri null 9887");
		        }
		    } 
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("sms_body", msg_share);
			i.putExtra(android.content.Intent.EXTRA_TEXT, msg_share);
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_painting_subject));
			// A missing share target shows an error toast instead of an exception.
			try {
				startActivity(Intent.createChooser(i, getString(R.string.mail_sharing_title)));
			} catch (Exception e) {
				Log.i(TAG, "########### Error - sharing:" + e.toString());
				printToast(getString(R.string.error));
			}
			
			return true;
		}


		private void printToast(String msg) {
			// Shows msg in the custom toast layout at the bottom centre. The previous toast is
			// cancelled first, and a failure there is logged.
			LayoutInflater inflater = getLayoutInflater();
			View layout_toast = inflater.inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
			ImageView imgToast = (ImageView) layout_toast.findViewById(R.id.imgToast);
			imgToast.setImageResource(R.drawable.icon_tiny);
			TextView txtToast = (TextView) layout_toast.findViewById(R.id.txtToast);
			txtToast.setText(msg);
			
			try {
				data_print_toast.cancel();
			} catch (Exception e) {
				Log.i(TAG, "###Debug:error toast 786");
			}
			
			data_print_toast = new Toast(this);
			data_print_toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
			data_print_toast.setDuration(Toast.LENGTH_LONG);
			data_print_toast.setView(layout_toast);
			data_print_toast.show();
		}
	 
	 private void launchErrorFound() {
		 // Flashes the layout red, blocks the grid with the overlay and vibrates. The lock lasts
		 // 700 ms, or 2000 ms in a started round with the countdown running.
		 int play_replay_error_length = 700;
		 
		 boolean vibrate = appPrefs.getBoolean("vibrate", true);

		 if (game_started) {
			 if (timerHasStarted) {
				 play_replay_error_length = 2000;
			 }
		 }
		 
		if (vibrate) {
			// -1 means no repeat
            long[] pattern = {0, 600, 100};
           	// Pattern: no delay, vibrate 600 ms, pause 100 ms.
           	vibe.vibrate(pattern, -1);
		}
       	
        viewDisablePlay.setVisibility(View.VISIBLE);
       	layoutFindGame.setBackgroundColor(Color.RED);
       	
        // After the delay the overlay goes away and the background turns white again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	viewDisablePlay.setVisibility(View.GONE);
            	layoutFindGame.setBackgroundColor(Color.WHITE);
            }
        }, play_replay_error_length);
	 }
	 
	 
	 int updatePreviousRelated(String new_related) {
		 // Puts the new artwork in front of the history, so the newest comes first. For example,
		 // "b#a#" plus "c" gives "c#b#a#". Nothing is removed here; dlDataRelatedTask trims the
		 // list on its next run.
		 String list_related_artworks = appPrefs.getString("arrayList_data_related", "");
		 String list_related_artworks_new = new_related +"#" + list_related_artworks; 
		SharedPreferences.Editor appPrefs_editor = appPrefs.edit();
		appPrefs_editor.putString("arrayList_data_related", list_related_artworks_new);
		appPrefs_editor.commit();
		 
		 return 0;
	 }
	 
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	            // Back opens the quit dialog instead of finishing the activity.
	            if (keyCode == KeyEvent.KEYCODE_BACK) {
	            	showDialogCustom(DIALOG_QUIT);
	                return true;
	            }
	        return super.onKeyDown(keyCode, event);
	    }


	 String getStringFromArrayList(ArrayList<String> stringList) {
		 // Joins every item, each followed by '#'.
		 return getStringFromArrayList(stringList, -1);
	 }

	 /**
	  * Joins the items, each followed by '#'. limit is lowered after each append and the loop
	  * stops once it reaches 0, so up to limit items are kept: limit 2 on [a, b, c, d]
	  * gives "a#b#". -1 keeps every item.
	  */
	 String getStringFromArrayList(ArrayList<String> stringList, int limit) {
			// -1 turns into the list size, so every item is kept.
			int nb_item = stringList.size();
			//Special request with limit
		 if (limit == -1) {
			 limit = nb_item;
		 }
		 
				String list_retrieved = "";
				for (String item: stringList) {
					list_retrieved += item + "#";
					limit--;
					if (limit <= 0) {
						break;
					}
				}
				return list_retrieved;
			}


	 ArrayList<String> getArrayListFromString(String stringList) {
			ArrayList<String> stringArray; 
			String[] arrayTemp;
			// Returns null for null, empty, or a string with no '#'. Otherwise split drops the
			// trailing empty piece, so "a#b#" gives [a, b].
			if (stringList == null || stringList.equals("") || !stringList.contains("#")) {
				return null;
			} 
			arrayTemp = stringList.split("#");
			if (arrayTemp != null) {
				stringArray = new ArrayList<String>();
				Collections.addAll(stringArray, arrayTemp);
			} else {
				return null;
			}

			return stringArray;
		}

	 
	 private static int getNbArtworksFound() {
		 int nb_artworks_discovered = 0;

		 // Counts the entries in "list_artworks". For example, "x#y#" gives 2. The empty check is
		 // needed because splitting "" gives one empty element, which would count as 1.
		 String list_artworks = appPrefs.getString("list_artworks", "");
			 String[] artworks = list_artworks.split("#");
			 if (!list_artworks.equals("")) {
				 nb_artworks_discovered = artworks.length;
			 }
			
			return nb_artworks_discovered;
	 }
	 
 }
