/*
 * Shows a splash screen that checks external storage, gets write permission on Android M and
 * later, may copy the database to storage, and then runs a background task before opening
 * main_find_game. Control runs onCreate → initData → launchPermissionHandle (when runtime
 * permissions apply) → launchInitHandle → launchInitAssets (only when MainUtl.checkInit() is true)
 * → startMaintab → InitContentTask → launchMainActivity. In restart mode the task reads
 * bookmarks.txt and marks the matching titles as bookmarked through DBAdapter. The steps share
 * state through the default SharedPreferences (dbInstalled, reinit, reconfig, ergsart_key) and
 * through the dbAdapter field, which both getCopyDB and the task set.
 */
package com.velvoria.ergsart_game;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvoria.ergsart_game.database.DBAdapter;
import com.velvoria.ergsart_game.util.MainUtl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class splash_activity extends AppCompatActivity {
	private static final String TAG = splash_activity.class.getSimpleName();
    /**
     * Dialog ids passed to the legacy onCreateDialog callback; id 1 has no case there, so it falls
     * to the default and yields null.
     */
    private static final int DIALOG_PROGRESS_CONN_ID = 3;
    private final static int DIALOG_PROGRESS_ID = 2;
    private final static int DIALOG_PB_FILL = 1;
    private final static int DIALOG_PROGRESS_GEN_ID = 4;
    private SharedPreferences appPrefs;
    private Thread runnerSplash;
	private String base64EncodedPublicKey = "";
    private boolean mIsPremium = false;
    private boolean checkFirstRun = false;
    private DBAdapter dbAdapter;
    private ProgressDialog progressDialog;
    private ProgressDialog progressDialogConn;
    private ProgressDialog progressDialogGen;
    private ProgressBar progressDialogBar;
    private boolean fillOk;
    private int totalSize = 0;
    private ProgressBar progressBarSpin;
    /**
     * Static, so it is shared by every instance of this activity for the life of the process.
     */
    private static boolean launchCustomPathOk = false;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_PROGRESS_ID:
                progressDialog = new ProgressDialog(splash_activity.this);
                progressDialog.setMessage(getString(R.string.processing_config));
                progressDialog.setCancelable(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The negative button only cancels the dialog; it does not stop any work that is
                // running.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                         dialog.cancel();
                    }
                });
                return progressDialog;
            case DIALOG_PROGRESS_CONN_ID:
                progressDialogConn = new ProgressDialog(splash_activity.this);
                progressDialogConn.setTitle(getString(R.string.connecting_server));
                // The message is HTML, so the connecting text is shown in italic orange with a
                // trailing ellipsis.
                progressDialogConn.setMessage(Html.fromHtml("<i><font color='#FE9A2E'>" + getString(R.string.connecting_server) + "...</font></i>"));
                progressDialogConn.setCancelable(true);
                progressDialogConn.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                return progressDialogConn;
            case DIALOG_PROGRESS_GEN_ID:
                progressDialogGen = new ProgressDialog(splash_activity.this);
                progressDialogGen.setMessage(getString(R.string.processing_config));
                progressDialogGen.setCancelable(true);
                progressDialogGen.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialogGen.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                         dialog.cancel();
                    }
                });
                return progressDialogGen;
            default:
                return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        progressDialogBar = (ProgressBar) findViewById(R.id.progressbarLoad);
        progressBarSpin = (ProgressBar) findViewById(R.id.progressBarSpin);
        appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a fresh install reads true once. The flag is then written back as
        // false, while checkFirstRun stays true for the rest of this launch.
        checkFirstRun = appPrefs.getBoolean("firstRunErgsart", true);

        if (checkFirstRun) {
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putBoolean("firstRunErgsart", false);
            editor.commit();
        }

        base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // All startup work begins here, after the layout and progress bars are ready, because the
        // task's progress callbacks use those bar fields.
        initData();
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data){
        // 11 is the request code used when the app-details settings screen is opened. On return
        // the permission is checked again whatever resultCode is.
        if(requestCode == 11) {
            launchPermissionHandle();
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflates the splash layout again for the new configuration. The progress bar fields are
        // not looked up again.
        setContentView(R.layout.splash);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

	private void launchMainActivity() {
        // Waits 800 ms on the main thread, then opens main_find_game. finish() takes the splash
        // off the back stack, so Back does not return to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(splash_activity.this, main_find_game.class);
                startActivity(intent);
                finish();
            }
        }, 800);
	}

    private void initData() {
        // checkSD() returns a map, and its "writeable" entry decides the path. If storage can't be
        // written, the OK button closes the activity and nothing else runs.
        if (!MainUtl.checkSD().get("writeable")){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(splash_activity.this);
            alertDialog.setMessage(Html.fromHtml(getString(R.string.sd_unavailable)));
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            alertDialog.create().show();
        } else {
            // Runtime permission handling is needed only when both the device and the target SDK
            // are M or later. Otherwise the manifest permission is enough and init runs at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M ){
                launchPermissionHandle();
            } else {
                launchInitHandle(MainUtl.checkInit());
            }
        }
    }

    /**
     * When checkInit is true, the database copy runs first. The same flag then selects
     * launch_restart, so bookmarks are restored into the new copy. The method always returns true.
     */
    private boolean launchInitHandle(boolean checkInit) {
        MainUtl.initSDDir();
        
        if (checkInit) {
            launchInitAssets(0);
        }

        startMaintab(checkInit);

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean launchPermissionHandle() {

        // Permission already granted goes straight to init. Otherwise the user either sees a
        // rationale dialog or is sent to the system request, whose answer comes back in
        // onRequestPermissionsResult with request code 1.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(splash_activity.this);
                alertDialog.setMessage(getString(R.string.permission_explanation_write_external_storage));

                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                alertDialog.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        // Request code 11 sends the return from settings back through
                        // onActivityResult, which calls this method again.
                        startActivityForResult(intent,11);
                    }
                });

                alertDialog.create().show();

                return true;
            } else {
                ActivityCompat.requestPermissions(splash_activity.this , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            }
        } else {
            launchInitHandle(MainUtl.checkInit());
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requestPermissions call. On grant, initData starts over, checks
        // storage again, and this time finds the permission granted.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initData();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Only what == 0 copies the database; any other value skips the copy and records dbInstalled
     * as true. The method returns true whatever the outcome, so callers must read dbInstalled to
     * learn the result.
     */
    private boolean launchInitAssets(int what) {
        boolean installed = true;

        if (what == 0) {
            MainUtl.initSDDir();

            // If the copy fails, the default path is restored and the copy is tried once more.
            // "dbInstalled" keeps the retry's result.
            if (!getCopyDB()) {
                MainUtl.setDefaultPath();
                Toast.makeText(splash_activity.this, getString(R.string.default_path_restored), Toast.LENGTH_LONG).show();
                installed = getCopyDB();
            }
        }

        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putBoolean("dbInstalled", installed);
        editor.commit();

        return true;
	}

    private boolean setBookmark(String str) {
        // Single quotes are doubled to fit inside the SQL literal. For example, O'Neil becomes
        // title_var='O''Neil'. A null argument becomes the text "null" through String.valueOf.
        String where = "title_var" + "=" + "'" + String.valueOf(str).replace("'", "''") + "'";
        ContentValues values = new ContentValues();
        values.put("bookmarked",  1);

        // The adapter must already be assigned, by getCopyDB or by the task; it is opened here
        // only if it is closed.
        if (!dbAdapter.isOpen()) dbAdapter.open();

        return dbAdapter.updateDatabaseArtworks(where, values);
    }

    /**
     * Gets the shared DBAdapter instance, stores it in the dbAdapter field for later use, and asks
     * it to copy the database. Any exception is logged and turns into false, which makes
     * launchInitAssets reset the path and retry.
     */
    private boolean getCopyDB() {
        MainUtl.initSDDir();
        boolean check = false;

        try {
            dbAdapter = DBAdapter.getInstance(splash_activity.this);

            if (!dbAdapter.isOpen()) dbAdapter.open();

            check = dbAdapter.copyDataBase();
        } catch(Exception e) {
            MainUtl.setLogErr(TAG,"############error getCopyDB 6865");
        }

        return check;
    }

    private void startMaintab(boolean resetData){

        final String type;

        // launch_restart makes the task rebuild bookmarks from the file; launch_intent skips that
        // step.
        if (resetData) {
            type = "launch_restart";
        } else {
            type = "launch_intent";
        }

        InitContentTask loadTask = new InitContentTask();
        loadTask.execute(type);
    }

    /**
     * Runs the bookmark restore and the saved-data cleanup off the main thread, shows progress on
     * the splash bars, and launches the main screen when it finishes.
     */
    private class InitContentTask extends AsyncTask<String, Integer, Long> {
        /**
         * Declared separately from the activity's fillOk field, so assignments here do not touch
         * the outer one.
         */
        private boolean fillOk;
        private String type = "";
        private boolean reinit = false;

        @Override
        protected Long doInBackground(String... params) {
        	long totRes = 0;
            type = params[0];
            // A stored reinit flag forces launch_restart whatever the caller passed. It is cleared
            // at once, so it takes effect for only one run.
            reinit = appPrefs.getBoolean("reinit", false);

            if (reinit) {
                type = "launch_restart";
                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putBoolean("reinit", false);
                editor.commit();
            }

            fillOk = true;
            int total = 0;

            // Any type other than launch_intent reaches this block, but only launch_restart does
            // any work inside it.
            if (!type.equals("launch_intent")) {

            	if (type.equals("launch_restart")) {

            		try {
            			File mFile = new File(MainUtl.fdirErgsart,"/" + "bookmarks.txt");
            			String mStringOut = "";

            			if (mFile.exists()) {
	            			FileInputStream isBF = null;
	            	        BufferedReader readBF = null;

	            	        try {
	            	            isBF = new FileInputStream(mFile.toString());
	            	            readBF = new BufferedReader(new InputStreamReader(isBF));
	            	            StringBuilder sb = new StringBuilder();
	            	            String line = null;

	            	            while ((line = readBF.readLine()) != null) {
	            	                // Lines are joined with '#' and split again below. split drops
	            	                // the trailing empty piece, so three lines give exactly three
	            	                // titles.
	            	                sb.append(line).append("#");
	            	            }

	            	            readBF.close();
	            	            isBF.close();
	            	            mStringOut = sb.toString();
	            	        } catch (Exception e) {
	            	        	MainUtl.setLogErr(TAG, "InitContentTask FileInputStream error:" + e.toString());
	            	        } finally {
	            	            // These streams may already be closed by the try block. An
	            	            // IOException thrown here goes to the outer catch, which logs it.
	            	            if (isBF != null) isBF.close();
	            	            if (readBF != null) readBF.close();
	            	        }

	            	        // The titles are processed only if an underscore appears somewhere in
	            	        // the file text; a file with no underscore marks nothing.
	            	        if (mStringOut.contains("_")) {
								String[] WordsArray = mStringOut.split("#");
								total = WordsArray.length;
								if (total > 0) {
									dbAdapter = DBAdapter.getInstance(splash_activity.this);
									if (!dbAdapter.isOpen()) dbAdapter.open();
									// pending is 1 while the where clause holds titles not yet written
									int pending = 0;
									String where = "";
									ContentValues values = new ContentValues();
									values.put("bookmarked",  1);
									for(String str: WordsArray) {

										if (str != null) {
											if (pending == 0) {
												where = "title_var" + "=" + "'" + str.replace("'", "''") + "'";
												pending = 1;
											} else {
												where = where + " OR " + "title_var" + "=" + "'" + str.replace("'", "''") + "'";
											}

											// Titles are flushed in batches of 5 keyed on the
											// running count. The first title is written alone
											// because 0 % 5 == 0. After that, each flush covers
											// five titles, and pending = 0 starts a new where clause.
											// With 8 titles the batches are [t0], [t1..t5] and
											// [t6, t7], the last one written after the loop.
											if (totRes % 5 == 0){
												if (!dbAdapter.isOpen()) dbAdapter.open();
												dbAdapter.updateDatabaseArtworks(where, values);
												pending = 0;
											}

											totRes++;
											// The division uses float so the percentage is not
											// truncated to 0. For example, 3 of 8 titles gives
											// 37.5, which becomes 37 for the progress bar.
											int mPercent = (int)((totRes / (float) total) * 100);
											publishProgress(mPercent);
										}
									}

									// write the last batch if it is still pending
									if (pending != 0){
										if (!dbAdapter.isOpen()) dbAdapter.open();
										dbAdapter.updateDatabaseArtworks(where, values);
									}
								}
							}
            			}
            		} catch(Exception e) {
            			MainUtl.setLogErr(TAG, "splash_activity:##############Error bookmarks file:" + e.toString());
            		}
            	}
            }

            // Runs for every launch type, even when reading bookmarks failed. ergsart_key is reset
            // to false each time.
            MainUtl.deleteSavedData();
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putBoolean("ergsart_key", false);
            editor.commit();

            return 0L;
        }

        protected void onProgressUpdate(Integer... progress) {
        	// Runs on the main thread with the percentage from publishProgress and moves the
        	// horizontal splash bar.
        	progressDialogBar.setProgress(progress[0]);
        }

        protected void onPreExecute() {
            // Both bars are shown before the background work starts and are hidden again in
            // onPostExecute.
            progressDialogBar.setVisibility(View.VISIBLE);
            progressBarSpin.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(Long result) {
        	progressDialogBar.setVisibility(View.GONE);
            progressBarSpin.setVisibility(View.GONE);

            // A result of -1 is only logged and the app stays on the splash. Any other result
            // clears reconfig and opens the main screen after the delay.
            if (result == -1){
            	MainUtl.setLogErr(TAG,"InitContentTask error:" + result);
            } else {
                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putBoolean("reconfig", false);
                editor.commit();
                launchMainActivity();
            }
        }
    }
}
