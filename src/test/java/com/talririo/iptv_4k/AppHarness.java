package com.talririo.iptv_4k;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.Backend;

// Runs the app under Robolectric against the backend stand-in, which the proxy settings of the
// test JVM (pom.xml) send the app's requests to.
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null)
            backend = Backend.start(Integer.getInteger("http.proxyPort"));
    }

    // The screens' tasks run at once; their results come when the main looper idles.
    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void saveLogin(int userId, String email, String password) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("user_id", userId)
                .putString("email", email).putString("password", password).commit();
    }

    // Starts the app as a launcher does: the manifest's launcher activity.
    static Activity launch() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    // Starts the activity that the given one asked for, which must be of the given type.
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return (T) start(intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void pressYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // The options menu as the screen makes it.
    static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void select(Activity activity, int itemId) {
        activity.onOptionsItemSelected(menu(activity).findItem(itemId));
        idle();
    }
}
