/*
 * Static helpers shared by the screens: window and action-bar setup, asset fonts, network checks,
 * an OK-only message dialog and closing the app. Fonts go through getTypeface, which TypefaceSpan
 * also calls, so both share the one typefaces cache. That map is the class's only state.
 */
package com.talririo.iptv_4k.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;

public class Utilities {

    // Shows the activity over the whole screen, without the status bar.
    public static void FullScreencall(Activity activity) {
        // Adds FLAG_FULLSCREEN to the window, which hides the status bar.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // Shows the overflow menu button in the action bar even on devices with a menu key.
    public static void forceOverflowMenu(Activity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            // Reads a private field of ViewConfiguration through reflection. If that field is
            // missing, the exception is only logged and the menu keeps its usual behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setTypeFace(Context context, TextView view, String fontPath) {
        view.setTypeface(getTypeface(context, fontPath));
    }

    // Each font is read from the assets once (the channel list sets them on every row).
    static synchronized Typeface getTypeface(Context context, String fontPath) {
        // synchronized guards the static HashMap. The key is the path string exactly, so
        // "fonts/a.ttf" and "./fonts/a.ttf" are cached twice. A missing asset throws from
        // createFromAsset, and nothing is stored.
        Typeface typeface = typefaces.get(fontPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            typefaces.put(fontPath, typeface);
        }
        return typeface;
    }

    /**
     * Declared below its first use, but static initialisation still runs before any method of the
     * class.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static boolean isOnline(Context context) {
        NetworkInfo netInfo = activeNetwork(context);
        // Counts a connecting network as online, while isNetworkAvailable asks only whether a
        // network is available. With no active network, both methods return false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo netInfo = activeNetwork(context);
        return netInfo != null && netInfo.isAvailable();
    }

    private static NetworkInfo activeNetwork(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static void showMessage(Activity activity, String message) {
        // A null listener makes OK just dismiss the dialog.
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void closeApplication(Activity activity) {
        // Finishes this activity and those below it in the task that share its affinity.
        activity.finishAffinity();
    }

    public static void showHideActionbar(Activity activity) {
        // The activity must be an ActionBarActivity that has an action bar, otherwise this line
        // throws. Each call flips the bar between shown and hidden.
        ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();
        if (actionBar.isShowing())
            actionBar.hide();
        else
            actionBar.show();
    }
}
