/*
 * Checks where a launcher start leads. With no stored login the login screen stays open with its
 * fields. With a saved login the login screen finishes at once and starts MainActivity.
 */
package com.talririo.iptv_4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

public class StartupTest extends AppHarness {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Activity activity = launch();

        assertTrue(activity instanceof LoginActivity);
        assertFalse(activity.isFinishing());
        assertEquals("E-mail", ((TextView) activity.findViewById(R.id.email)).getHint().toString());
        assertEquals("Log in", ((TextView) activity.findViewById(R.id.login)).getText().toString());
    }

    @Test
    public void savedLoginGoesStraightToTheMainScreen() throws Exception {
        // The login is stored before launch so the login screen finds it during creation.
        saveLogin(1, "viewer@example.com", "secret1");

        Activity activity = launch();

        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
