package com.velvoria.ergsart_game.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoria.ergsart_game.MainApplication;
import com.velvoria.ergsart_game.R;
import com.velvoria.ergsart_game.database.DBAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Set of utilities for various purposes
 *
 */
public class MainUtl {
    private static final String TAG = "MainUtl";
    public static File SDCardRoot;
    public static File fdirVelvoria;
    public static File fdirErgsart;
    public static File fdirHdpi;
    public static File fdirDrawings;
    public static File fdirLdpi;
    public static File fdirMdpi;
    public static File fdirDB;
    public static File fDB;
    public static File fdirCollection;
    public static File fdirArtists;
    public static File fdirProcessing;

    private MainUtl() {
        // prevent init of this class directly from other classes
    }

    public static void setLogErr(final String log) {
        setLogErr(TAG, log);
    }

    public static void setLogErr(final String TAG, final String log) {
        // Nothing is logged unless DEBUG_ACTIVATED is set.
        if (ConstantUtils.DEBUG_ACTIVATED) {
            Log.e(TAG, "ERG_ERROR:############" + log);
        }
    }

    public static void setLog(final String log) {
        setLog("Utils", log);
    }

    public static void setLog(final String tag, final String log) {
        if (ConstantUtils.DEBUG_ACTIVATED) {
            Log.d(tag, "############" + log);
        }
    }

    /**
     * On Honeycomb and later, execute() runs tasks one after another on a single background
     * thread. The thread pool executor lets several tasks run in parallel.
     */
    @SuppressLint("NewApi")
    // Runs the task on the thread pool executor where it is available
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    public static HashMap<String, Boolean> checkSD() {
        String state = Environment.getExternalStorageState();
        boolean readable = true;
        boolean writeable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            readable = true;
            writeable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            readable = true;
            writeable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need
            // to know is we cannot write
            readable = false;
            writeable = false;
        }

        // Both keys are always present, so callers can unbox either value without a null check.
        HashMap<String, Boolean> hmRes = new HashMap<>();
        hmRes.put("readable", readable);
        hmRes.put("writeable", writeable);

        return hmRes;
    }

    /**
     * Generates an unsorted sequence of integers between 0 and a given limit
     *
     * @param nb The limit of integers
     * @return An ArrayList containing the sequence
     */
    public static ArrayList<Integer> genperm(int nb) {
        ArrayList<Integer> ints = new ArrayList<>();
        // Values run from 0 to nb - 1 in random order, e.g. genperm(4) could give [2, 0, 3, 1]. nb
        // of zero or less gives an empty list.
        for (int i = 0; i < nb; i++) {
            ints.add(i);
        }

        Collections.shuffle(ints);
        return ints;
    }

    /**
     * Reads a text file and returns its content
     *
     * @param path The path to the file
     * @return The read text
     */
    public static ArrayList<String> readData(String path) {
        File file = null;
        FileInputStream fInput = null;
        BufferedReader bfReader = null;
        String readLine;
        ArrayList<String> alReadData = new ArrayList<>();
        try {
            file = new File(path);

            if (!file.exists()) {
                return alReadData;
            }

            fInput = new FileInputStream(file.toString());
            bfReader = new BufferedReader(new InputStreamReader(fInput));

            // Lines read before an error are kept in the returned list. A missing file returns an
            // empty list without an error log.
            while ((readLine = bfReader.readLine()) != null) {
                alReadData.add(readLine);
            }

            bfReader.close();

        } catch (Exception e) {
            setLogErr("ERG_ERROR:Unable to read data");
        } finally {
            if (fInput != null) {
                try {
                    fInput.close();
                } catch (Exception e) {
                    setLogErr("ERG_ERROR:Definitely not able to close data stream 6543");
                }
            }
        }
        return alReadData;
    }

    /**
     * Puts an image name at the head of the viewing history stored in the preferences, followed by
     * the older entries, up to the configured number of artworks in the history.
     *
     * @param imageName The name of the current displayed image.
     */
    public static void updateHistory(String imageName) {
        // Runs off the calling thread because it reads and then commits preferences synchronously.
        new Thread() {
            @Override
            public void run() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainContext());
                String currentHistory = sp.getString("list_history", "");

                StringBuilder newHistory = new StringBuilder();
                newHistory.append(imageName).append("#");

                if (currentHistory == null) {
                    currentHistory = "";
                }

                // A name already stored as a whole entry leaves the history untouched.
                if (!("#" + currentHistory).contains("#" + imageName + "#")) {
                    if (!currentHistory.equals("")) {
                        // Entries are stored newest first, each followed by '#', e.g. "b#a#".
                        // split gives ["b","a"].
                        String[] entries = currentHistory.split("#");
                        boolean doAdd = true;
                        if (entries == null) {
                            doAdd = false;
                        } else {
                            int len = entries.length;
                            // split drops trailing empty strings, so a stored value made only of
                            // '#' gives a zero-length array. In that case nothing is written.
                            if (!(len > 0)) {
                                doAdd = false;
                            }

                            String customValue = sp.getString("customNbArtworksHistory", "30");
                            int customHistory;
                            if (!customValue.equals("")) {
                                try {
                                    customHistory = Integer.parseInt(customValue);
                                } catch (Exception e1) {
                                    customHistory = 30;
                                    setLogErr(TAG, "ERG_ERROR:parse error");
                                }
                            } else {
                                customHistory = 30;
                            }

                            int i = 0;
                            // This copies at most customHistory - 1 older entries after the new
                            // one, customHistory entries in all. A setting below 2 copies none, so
                            // only the new name is kept.
                            while (doAdd && i < len && i < customHistory - 1) {
                                newHistory.append(entries[i]).append("#");
                                i++;
                            }
                        }

                        if (!doAdd) {
                            return;
                        }
                    }

                    SharedPreferences.Editor spEdit = sp.edit();
                    spEdit.putString("list_history", newHistory.toString());
                    spEdit.commit();
                }
            }
        }.start();
    }

    /**
     * Generates a new thread which sends a "promoted by user" info packet to the stats server for the given image,
     * at most once every three minutes per image.
     *
     * @param imageName A unique image name for the current artwork displayed
     */
    public static void launchPromotePoke(final String imageName) {
        SharedPreferences spPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainContext());
        long lastPromotePoke = spPreferences.getLong(imageName, 0);
        long newPoke = System.currentTimeMillis();

        // 180000 ms is three minutes. The timestamp is saved under the image name itself in the
        // default preferences before the request is sent, so a failed request still blocks that
        // image for three minutes.
        if (newPoke - lastPromotePoke > 180000L) {
            // commit writes synchronously on the calling thread, before the request thread starts.
            SharedPreferences.Editor spEdit = spPreferences.edit();
            spEdit.putLong(imageName, newPoke);
            spEdit.commit();

            new Thread() {
                @Override
                public void run() {
                    try {
                        String statsUrl = "http://stats.example/stats/stats.php?ErgsArt_feature=promoted_by_user&ErgsArt_data_var=" + imageName;

                        URL url = new URL(statsUrl);
                        InputStream requestResult = url.openStream();
                        requestResult.close();
                    } catch (Exception e) {
                        setLogErr(TAG, "DEBUG:ergsart stats promoted by users 9876");
                    }
                }
            }.start();
        }
    }

    /**
     * This method is used to put as many columns as possible on the screen. This can be seen as a compromise between the fact you don't
     * want a column to be too little on the screen and the fact that you want the image to look still good on the screen.
     * This method balance between flexibility of the screen and minimum value allowed
     *
     * @param minWidth            The minimum size of the image that is acceptable on the screen
     * @param maxWidth            The maximum size you can take to display the image
     * @return The optimal image size
     */
    public static int getOptimalColumnWidth(int minWidth, int maxWidth) {
        return getOptimalColumnWidth(minWidth, maxWidth, false);
    }

    /**
     * This method is used to put as many columns as possible on the screen. This can be seen as a compromise between the fact you don't
     * want a column to be too little on the screen and the fact that you want the image to look still good on the screen.
     * This method balance between flexibility of the screen and minimum value allowed
     *
     * @param minWidth            The minimum size of the image that is acceptable on the screen
     * @param maxWidth            The maximum size you can take to display the image
     * @param withoutConversionPx True if you don't want this source to consider the provided parameter can be converted in Dpi
     * @return The optimal image size
     */
    public static int getOptimalColumnWidth(int minWidth, int maxWidth, boolean withoutConversionPx) {
        if (!withoutConversionPx) {
            minWidth = getDip(minWidth);
        }

        // maxWidth is taken in pixels and is never converted. It must be at least the converted
        // minWidth, otherwise columns is 0 and the division by zero gives no usable width.
        // Example: minWidth 100 dp at density 2 is 200 px, and maxWidth is 1080. The ratio is 5.4,
        // so there are 5 columns, and each gets 200 + (1080 - 1000) / 5 = 216 px.
        double ratio = (double) maxWidth / minWidth;
        int columns = (int) Math.floor(ratio);
        Math.ceil(ratio);

        // spread the remaining width evenly over the columns
        return (int) (minWidth + (float) (maxWidth - columns * minWidth) / columns);
    }

    /**
     * Returns the swatch of the palette with the largest population
     *
     * @param palette The palette to inspect
     * @return The dominant swatch
     */
    public static Palette.Swatch getDominantSwatch(Palette palette) {
        // find most-represented swatch based on population
        return Collections.max(palette.getSwatches(), new Comparator<Palette.Swatch>() {
            @Override
            public int compare(Palette.Swatch sw1, Palette.Swatch sw2) {
                int c1 = sw1.getPopulation();
                int c2 = sw2.getPopulation();

                return c1 < c2 ? -1 : c1 > c2 ? +1 : 0;
            }
        });
    }

    /**
     * Converts a color whose integer value is given into its hexadecimal string equivalence
     *
     * @param color The color to convert
     * @return The color as #RRGGBB
     */
    public static String color2Hex(int color) {
        // Masking drops the alpha byte, so 0xFF336699 becomes "#336699".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Converts an hexadecimal color representation into its red, green and blue components
     *
     * @param hex A string that contains the hexadecimal representation of a color
     * @return An array with the red, green and blue values, or null if the conversion failed
     */
    public static int[] hex2rgb(String hex) {
        int[] rgb = null;
        int index = 0, i, value;
        try {
            int[] values = new int[3];
            Arrays.fill(values, 0);
            // A null hex, or a non-hex digit, throws inside the try and yields null. A length
            // other than 6 or 8 after removing '#' yields {0, 0, 0}.
            hex = hex.replace("#", "");

            // If full alpha + rgb is provided we only get rgb
            if (hex.length() == 8) {
                // The 8-character form is AARRGGBB, so the first two characters (alpha) are
                // skipped. "#80FF0000" gives {255, 0, 0}.
                for (i = 2; i < hex.length() && index < values.length; i = i + 2) {
                    value = Integer.parseInt(hex.substring(i, i + 2), 16);
                    values[index] = value;
                    index++;
                }
            } else if (hex.length() == 6) {
                for (i = 0; i < hex.length() && index < values.length; i = i + 2) {
                    value = Integer.parseInt(hex.substring(i, i + 2), 16);
                    values[index] = value;
                    index++;
                }
            }
            rgb = values;
        } catch (Exception e) {
            setLogErr("Converting error for hex:" + e.toString());
        }

        return rgb;
    }


    /**
     * Logic for knowing which path to use on the device to save artwork and where to get artworks
     *
     * @return The path in use
     */
    private static String getDefaultPath(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainContext());
        boolean isCustomPathSet = sp.getBoolean("customPathEnabled", false);
        // Requires initSDDir to have run first, because fdirErgsart is read here.
        String defaultPath = fdirErgsart.toString();

        String path;
        if (!isCustomPathSet || TextUtils.isEmpty(path = sp.getString("customPath", ""))) {
            path = defaultPath;
        }

        // The resolved path is always written back, so afterwards "customPath" holds the path
        // actually in use, including the default.
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("customPath", path);
        edit.commit();
        return path;
    }

    /**
     * Intermediate method used when calling setDefaultPath() without parameters
     *
     * @return True
     */
    public static boolean setDefaultPath() {
        return setDefaultPath("");
    }

    /**
     * Set the default path on the SdCard to know where to read artworks, or save them
     *
     * @param newPath The new path to replace the older one
     * @return True if the operation was a success
     */
    public static boolean setDefaultPath(String newPath) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainContext());
        boolean updatePath = sp.getBoolean("customPathEnabled", false);

        // If no new path is given, apply the stored custom path if enabled
        if ("".equals(newPath)) {
            if (updatePath) {
                String customPathValue = sp.getString("customPath", "");
                if (!customPathValue.equals("")) {
                    fdirErgsart = new File(customPathValue);
                }
            }

            return true;
        } else {
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putString("customPath", newPath);
            spEditor.putBoolean("customPathEnabled", true);
            return spEditor.commit();
        }
    }

    /**
     * @return True if ads have to be shown on the UI, which only requires the device to be online
     */
    public static boolean isShowingAdsOK() {
        return isOnline();
    }

    /**
     * Instantiate internal and external storage directories required by the app to work properly
     *
     * @return True if the processing was a success
     */
    public static boolean initSDDir() {
        HashMap<String, Boolean> hmSdState = MainUtl.checkSD();
        // All File fields below are assigned even when storage is not writeable, so callers can
        // still build paths. Directories are only created when it is writeable.
        boolean writeOK = hmSdState.get("writeable");

        SDCardRoot = Environment.getExternalStorageDirectory();
        fdirVelvoria = new File(SDCardRoot, "velvoria");
        fdirErgsart = new File(fdirVelvoria, "ergsart");

        // This must run after fdirErgsart gets its default and before the subdirectories are
        // built, so that every subdirectory follows the custom path when one is enabled.
        setDefaultPath();

        fdirProcessing = new File(fdirErgsart, "processing");
        fdirCollection = new File(fdirErgsart, "collection");
        fdirHdpi = new File(fdirErgsart, "hdpi");
        fdirMdpi = new File(fdirErgsart, "mdpi");
        fdirDrawings = new File(fdirErgsart, "drawings");
        fdirArtists = new File(fdirErgsart, "artists");
        fdirLdpi = new File(fdirErgsart, "ldpi");

        fdirDB = new File(fdirErgsart, "databases");
        fDB = new File(fdirDB, "ergsart");

        // A failed mkdirs is only logged. The method still returns true in that case, and false
        // only when storage is not writeable or an exception is thrown.
        if (writeOK) {
            try {
                if (!fdirVelvoria.exists()) {
                    if (!fdirVelvoria.mkdirs()) {
                        setLog("ERG_ERROR:Cannot create directory fdirVelvoria");
                    }
                }

                if (!fdirErgsart.exists()) {
                    if (!fdirErgsart.mkdirs()) {
                        setLog("ERG_ERROR:Cannot create directory fdirErgsart");
                    }
                }

                if (!fdirProcessing.exists()) {
                    if (!fdirProcessing.mkdirs()) {
                        setLog("ERG_ERROR:Cannot create directory fdirProcessing");
                    }
                }

                if (!fdirCollection.exists()) {
                    if (!fdirCollection.mkdirs()) {
                        setLog("ERG_ERROR:Cannot create directory fdirCollection");
                    }
                }

                if (!fdirHdpi.exists()) {
                    if (!fdirHdpi.mkdirs()) {
                        setLog("ERG_ERROR:Cannot create directory fdirHdpi");
                    }
                }

                if (!fdirMdpi.exists()) {
                    if (!fdirMdpi.mkdirs()) {
                        setLog("ERG_ERROR:Cannot create directory fdirMdpi");
                    }
                }

                if (!fdirArtists.exists()) {
                    if (!fdirArtists.mkdirs()) {
                        setLog("ERG_ERROR:Cannot create directory fdirArtists");
                    }
                }

                if (!fdirDrawings.exists()) {
                    if (!fdirDrawings.mkdirs()) {
                        setLog("ERG_ERROR:Cannot create directory fdirDrawings");
                    }
                }

                if (!fdirLdpi.exists()) {
                    if (!fdirLdpi.mkdirs()) {
                        setLog("ERG_ERROR:Cannot create directory fdirLdpi");
                    }
                }

                if (!fdirDB.exists()) {
                    if (!fdirDB.mkdirs()) {
                        setLog("ERG_ERROR:Cannot create directory fdirDB");
                    }
                }

                createNomediaFile();
                return true;
            } catch (Exception e) {
                setLogErr(TAG, "########## error in creating storage dir:" + e.toString());

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Nomedia files are required in certain directories to make sure certain files are not scanned as music or video
     *
     * @return False if one of the files could not be created
     */
    public static boolean createNomediaFile() {
        /**
         * Tonomedia is a convention to know where to put a tiny file if you don't
         * want your android folder to be inspected for video or music. A silence
         * file can indeed be found as a song.
         */
        File fNoMediaLdpi = new File(fdirLdpi, "/.nomedia");
        File fNoMediaApp = new File(fdirErgsart, "/.nomedia");

        boolean res = true;
        // Creation du fichier .nomedia si nécessaire
        if (!fNoMediaLdpi.exists()) {
            try {
                fNoMediaLdpi.createNewFile();
                writeData(fNoMediaLdpi.toString(), "");
            } catch (Exception e) {
                setLogErr("Unable to create fNoMediaLdpi folder:" + e.toString());
                res = false;
            }
        }

        if (!fNoMediaApp.exists()) {
            try {
                fNoMediaApp.createNewFile();
                writeData(fNoMediaApp.toString(), "");
            } catch (Exception e) {
                setLogErr("Unable to create fNoMediaApp folder:" + e.toString());
                res = false;
            }
        }
        return res;
    }

    /**
     * @return True if the mobile device can send http requests. It can either connect through mobile data, or wifi
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)MainApplication.getMainContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // getActiveNetworkInfo returns null when there is no active network. The resulting
            // exception is caught and reported as offline.
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni.isConnected();
        } catch (Exception e) {
            setLogErr(TAG, "#########error isOnline:" + e.toString());
            return false;
        }
    }

    /**
     * @return True if the device is a tablet
     */
    public static boolean isTablet() {
        int screenLayout = MainApplication.getMainContext().getResources().getConfiguration().screenLayout;
        // Both large and xlarge screens count as tablets.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Prints a toast with a message for a defined short amount of time
     *
     * @param message         The message to print
     * @param currentActivity The current calling activity
     */
    public static void printToast(String message, Activity currentActivity) {
        printToast(message, Toast.LENGTH_SHORT, currentActivity);
    }

    /**
     * Prints a toast with a message for a defined short amount of time, and from a specific activity
     *
     * @param message         The message to print
     * @param toastLength     The length of the toast
     * @param currentActivity The current activity
     */
    public static void printToast(String message, int toastLength, Activity currentActivity) {
        LayoutInflater inflater = currentActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_toast, (ViewGroup) currentActivity.findViewById(R.id.toast_layout_root));
        if (layout != null) {
            ImageView img = (ImageView) layout.findViewById(R.id.imgToast);
            img.setImageResource(R.drawable.icon_tiny);
            TextView text = (TextView) layout.findViewById(R.id.txtToast);
            text.setText(message);

            Toast toast = new Toast(currentActivity);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(toastLength);
            toast.setView(layout);
            toast.show();
        } else {
            Toast.makeText(currentActivity, message, toastLength).show();
        }
    }

    /**
     * Deletes the saved artworks and/or thumbnails if the user requested the files not to be kept on the SD card
     */
    public static void deleteSavedData() {
        // Si l'on doit effacer la carte
        if (!keepArtworkData().get("KEEP_ARTWORK")) {
            // The first initSDDir makes sure the directory fields are set before use.
            // deleteRecursive keeps directories but removes the files inside them, including
            // ldpi's .nomedia, so the second initSDDir recreates it.
            initSDDir();

            // MDPI
            if (fdirMdpi.exists()) {
                deleteRecursive(fdirMdpi);
            }

            initSDDir();
        }

        if (!keepArtworkData().get("KEEP_THUMBS")) {
            initSDDir();
            // LDPI
            if (fdirLdpi.exists()) {
                deleteRecursive(fdirLdpi);
            }

            initSDDir();
        }
    }

    /**
     * Removes a file if it has been recognized as a file, or removes all files
     * inside the argument "file" if it is a directory. This is done recursively for the subdirectories,
     * the directories themselves are kept
     *
     * @param file The file to delete
     */
    public static void deleteRecursive(File file) {
        // Directories themselves are never deleted, only the files beneath them. listFiles returns
        // null on an I/O error, which is then skipped. A failed delete is ignored.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        } else {
            file.delete();
        }
    }

    /**
     * Writes data into a file, replacing its content
     *
     * @param path  The path of the file
     * @param value The text to write
     * @return True if the data was written
     */
    public static boolean writeData(String path, String value) {
        boolean isNoErr = false;
        FileOutputStream fOut = null;
        try {
            File file = new File(path);
            // false opens the file for overwriting, so earlier content is replaced. Text is
            // written in the platform default charset.
            fOut = new FileOutputStream(file, false);

            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(value);
            osw.flush();
            osw.close();
            isNoErr = true;
        } catch (Exception e) {
            setLogErr(TAG, "Write data error 83498:" + path + ";" + e.toString());
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception e) {
                    setLogErr(TAG, "Unable to close output stream 3456:" + e.toString());
                }
            }
        }
        return isNoErr;
    }

    /**
     * Returns true if the ErgsArt database has not been fully updated yet
     *
     * @return True if some initialization needs to be done
     */
    public static boolean checkInit() {
        initSDDir();

        if (fDB != null && fDB.exists()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainContext());
            // "reconfig" is consumed: it forces initialization exactly once and is then cleared.
            if (sp.getBoolean("reconfig", false)) {
                SharedPreferences.Editor spEdit = sp.edit();
                spEdit.putBoolean("reconfig", false);
                spEdit.commit();
                return true;
            }

            int version;
            try {
                DBAdapter dbHelper = DBAdapter.getInstance(MainApplication.getMainContext());
                if (!dbHelper.isOpen()) {
                    dbHelper.open();
                }

                version = dbHelper.getVersion();
            } catch (Exception e) {
                setLogErr(TAG, "################# error initialization 8897:" + e.toString());
                return true;
            }

            // Any schema version other than DATABASE_VERSION requires initialization, and so does
            // any exception while opening or reading the database.
            if (version == -1 || version != DBAdapter.DATABASE_VERSION) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static BitmapFactory.Options getDefaultOpts() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inDither = true; // helps with banding of color gradients
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel. A 1000 x 1000
        // image takes about 2 MB instead of 4 MB.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = 1;
        // A new 8 KiB decode buffer is allocated on every call, so returned options objects never
        // share one.
        opts.inTempStorage = new byte[8192];
        return opts;
    }

    /**
     * Converts a value in dip into pixels for the current display
     *
     * @param dip The value in dip
     * @return The value in pixels
     */
    public static int getDip(int dip) {
        Resources r = MainApplication.getMainContext().getResources();

        // The fraction of the result is truncated. At density 1.5, 48 dip gives 72 px.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
        return (int)pixels;
    }

    /**
     * Easy and convenient method to check the existence of a file
     *
     * @param filename The file to check
     * @return True if it exists
     */
    public static boolean checkFileExists(String filename) {
        return new File(filename).exists();
    }

    /**
     * Fetches http result from a url
     *
     * @param url The get url
     * @return The response of the get url
     */
    public static String getHttpGETResponse(final String url) {
        StringBuilder rep = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            URL urlStats = new URL(url);
            conn = (HttpURLConnection)urlStats.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            InputStream roReader = conn.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(roReader));

            String line;
            int index = 0;
            // Lines are joined with '\n' and no trailing newline is added. On any error the
            // partial content is discarded and "" is returned.
            while ((line = in.readLine()) != null) {
                if (index > 0) {
                    rep.append("\n");
                }

                rep.append(line);
                index++;
            }
        } catch (Exception e) {
            rep = new StringBuilder();
            MainUtl.setLogErr("response error " + e.toString());
        } finally {
            // Releases the connection and its stream, read to the end or not.
            if (conn != null) conn.disconnect();
        }

        return rep.toString();
    }

    /**
     * Simply opens a connection using a final boolean
     *
     * @param url The url to get the http connection on
     * @return The inputstream towards the http data
     * @throws IOException
     */
    public static InputStream OpenHttpConnection(String url) throws IOException {
        return OpenHttpConnection(url, false);
    }

    /**
     * Generic method for getting http connection and http data. The returned inputstream
     * has to be closed externally.
     *
     * @param urlString    The url to get the http connection on
     * @param closeStrOnly Not used
     * @return The inputstream if the server answered with HTTP OK, null otherwise
     * @throws IOException
     */
    public static InputStream OpenHttpConnection(String urlString, boolean closeStrOnly) throws IOException {
        if (!MainUtl.isOnline()) {
            MainUtl.setLogErr(TAG, "erreur de connexion, not online 765 !");
            return null;
        }

        InputStream in = null;
        int response = -1;
        URL url = null;

        URLConnection conn;
        url = new URL(urlString);
        conn = url.openConnection();
        conn.setConnectTimeout(30000);
        if (!(conn instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP connection");
        }

        try {
            HttpURLConnection httpConn = (HttpURLConnection)conn;
            httpConn.setConnectTimeout(30000);
            httpConn.setAllowUserInteraction(false);
            // HttpURLConnection follows redirects only within the same protocol, so a redirect
            // from http to https is not followed.
            httpConn.setInstanceFollowRedirects(true);
            // Setting Accept-Encoding here turns off the platform's transparent gzip decoding, so
            // a compressed body reaches the caller as raw gzip bytes.
            httpConn.setRequestProperty("Accept-Encoding", "gzip");
            httpConn.setRequestProperty("User-Agent", MainApplication.getUserAgent() + " - From Art Studio/Android API Commons-HttpClient/3.1");
            httpConn.setRequestProperty("Accept", "image/jpeg, image/png, text/html");
            httpConn.setRequestProperty("Content-Type", "image/jpeg");
            httpConn.setRequestProperty("Expect", "100-continue");

            httpConn.connect();

            response = httpConn.getResponseCode();
            // Anything but 200 gives null, as do being offline and any exception from connecting.
            // A malformed URL or a non-HTTP scheme throws IOException out of the method instead.
            // On 200 the caller owns the returned stream and must close it.
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
                return in;
            } else {
                return null;
            }
        } catch (Exception ex) {
            MainUtl.setLogErr(TAG, "Error connecting 45:" + ex.toString());
            return null;
        }
    }

    /**
     * Checks if a specified application is present on the device
     *
     * @param packageName The package name of the app to check
     * @return True if the app is installed
     */
    public static boolean appExists(String packageName) {
        PackageManager pm = MainApplication.getMainContext().getPackageManager();
        boolean app_installed = false;
        try {
            // Only NameNotFoundException is treated as "not installed".
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Returns the user preferences concerned about keeping ErgsArt files (artworks and thumbnail)
     *
     * @return A map with the KEEP_ARTWORK and KEEP_THUMBS flags
     */
    public static HashMap<String, Boolean> keepArtworkData() {
        HashMap<String, Boolean> hmRes = new HashMap<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainContext());
        boolean doNotKeepArt;
        boolean doNotKeepThumbs;
        // The preferences store negative flags, "do not keep". The map returns their inversion, so
        // with no preference set both keys are true.
        doNotKeepArt = sp.getBoolean("doNotKeepArtwork", false);
        doNotKeepThumbs = sp.getBoolean("doNotKeepThumbs", false);

        hmRes.put("KEEP_ARTWORK", !doNotKeepArt);
        hmRes.put("KEEP_THUMBS", !doNotKeepThumbs);
        return hmRes;
    }

    /**
     * Default method to replace spaces, periods, commas, semicolons and dashes in a string with #
     *
     * @param name The string to convert to a valid file name
     * @return The string for a file name
     */
    public static String sanitizeText(String name) {
        return sanitizeText(name, "#");
    }

    /**
     * Replaces spaces, periods, commas, semicolons and dashes in a string
     *
     * @param name        The string to convert to a valid file name
     * @param replaceWith The string to replace those characters with
     * @return The string for a file name
     */
    public static String sanitizeText(String name, String replaceWith) {
        String regExp = "\\ ";

        // null gives "". An empty string is returned unchanged.
        if (name == null) {
            return "";
        }

        if (!name.equals("")) {
            // Replacement happens after trimming, so outer spaces are removed rather than
            // replaced. replaceWith is a regex replacement string, so '$' and '\' in it are
            // treated specially. Example: "St. John, Smith-Doe" becomes "St##John##Smith#Doe".
            name = name.trim().replaceAll(regExp, replaceWith).replaceAll(",", replaceWith).replaceAll("\\.", replaceWith).replaceAll(";", replaceWith).replaceAll("-", replaceWith);

            return name;
        } else {
            return name;
        }
    }

    /**
     * This method reads a file from the device filesystem given a path. It joins all the lines of the file in one string.
     * In case an error happens this returns an empty string.
     *
     * @param pathToFile The path to an URI in the Android FileSystem.
     * @return All lines of the file seperated by #
     */
    public static String getStringFromFile(String pathToFile) {
        FileInputStream fIn = null;
        String result = "";
        BufferedReader in = null;
        try {
            fIn = new FileInputStream(pathToFile);
            in = new BufferedReader(new InputStreamReader(fIn));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = in.readLine()) != null) {
                // Every line is followed by '#', including the last, so "a\nb" becomes "a#b#".
                // result is set only after the whole file is read, so any error returns "".
                sb.append(line).append("#");
            }

            result = sb.toString();
        } catch (Exception ex) {
            setLogErr(TAG, "InitContentTask FileInputStream error:" + ex.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    setLogErr(TAG, "InitContentTask FileInputStream error 998:" + ex.toString());
                }
            }

            if (fIn != null) {
                try {
                    fIn.close();
                } catch (Exception ex) {
                    setLogErr(TAG, "InitContentTask FileInputStream error 644:" + ex.toString());
                }
            }
        }

        return result;
    }
}
