/*
 * Drives the login, registration and activation screens through AppHarness against the test
 * backend. Each test types into fields, clicks (which lets the main looper idle so the screen's
 * request result arrives), and then checks the latest alert message or toast, saved preferences,
 * backend.accounts or the activity started next. The tests rely on the backend knowing one
 * activated account with id 1 and one account not yet activated.
 */
package com.talririo.iptv_4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppHarness {

    /**
     * Goes through launch, so this is whatever screen the manifest starts. It works as a login
     * only while no login is saved.
     */
    static Activity logIn(String email, String password) throws Exception {
        Activity login = launch();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.login);
        return login;
    }

    @Test
    public void activatedAccountLogsInToTheMainScreen() throws Exception {
        // Success saves the backend's id 1 as user_id, finishes the login screen and starts
        // MainActivity.
        Activity login = logIn("viewer@example.com", "secret1");

        assertTrue(login.isFinishing());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(login).getInt("user_id", -1));
        next(login, MainActivity.class);
    }

    @Test
    public void accountNotYetActivatedLogsInToActivation() throws Exception {
        // The same credentials path, but the backend reports the account as not activated, so
        // activation opens instead.
        next(logIn("newcomer@example.com", "secret2"), ActivateActivity.class);
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsRefused() throws Exception {
        // A refused login is reported with an alert, not a toast, and the screen stays open.
        Activity login = logIn("viewer@example.com", "wrong");
        assertEquals("Wrong e-mail or password", message());
        assertFalse(login.isFinishing());

        type(login, R.id.email, "viewer@example.com");
        // The field check answers with a toast and starts no activity.
        click(login, R.id.login);
        assertEquals("Please fill in all the fields", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerAndSupportButtonsOpenTheirScreens() throws Exception {
        Activity login = launch();
        // next only reads the intent that was asked for, so the login activity stays usable for
        // the second click.
        click(login, R.id.register);
        next(login, RegisterActivity.class);
        click(login, R.id.support);
        next(login, SupportActivity.class);
    }

    /**
     * Every call retypes all fields, so one case's input never carries into the next. The mobile
     * number is the same each time.
     */
    static void fill(Activity register, String first, String last, String email, String password, String confirmation) {
        type(register, R.id.firstname, first);
        type(register, R.id.lastname, last);
        type(register, R.id.email, email);
        type(register, R.id.password, password);
        type(register, R.id.confirm_password, confirmation);
        type(register, R.id.mobile, "5550100");
        click(register, R.id.next);
    }

    @Test
    public void registrationThenActivationWithTheMailedCode() throws Exception {
        Activity register = start(new Intent(context(), RegisterActivity.class));
        type(register, R.id.location, "Berlin, Germany");
        fill(register, "Anna", "Berger", "anna@example.com", "secret3", "secret3");

        // The backend stores the first and last names joined by one space.
        assertEquals("Anna Berger", backend.accounts.get("anna@example.com").name);
        assertEquals("anna@example.com", PreferenceManager.getDefaultSharedPreferences(register).getString("email", ""));
        Activity activate = next(register, ActivateActivity.class);

        type(activate, R.id.email, "anna@example.com");
        // A code the backend did not issue is refused with an alert. The second try uses the code
        // read from backend.accounts.
        type(activate, R.id.code, "000000");
        click(activate, R.id.activate);
        assertEquals("Wrong activation code", message());

        type(activate, R.id.email, "anna@example.com");
        type(activate, R.id.code, backend.accounts.get("anna@example.com").code);
        click(activate, R.id.activate);
        assertTrue(backend.accounts.get("anna@example.com").activated);
        next(activate, MainActivity.class);
    }

    @Test
    public void registrationRulesAndTakenEmail() throws Exception {
        Activity register = start(new Intent(context(), RegisterActivity.class));
        // Each row holds first name, last name, e-mail, password, confirmation and the expected
        // toast. Each row breaks one rule. "Be " is three characters yet still refused, so the
        // space does not count as a letter.
        String[][] cases = {
                {"", "Berger", "b@example.com", "secret3", "secret3", "Please fill in all the fields"},
                {"An", "Berger", "b@example.com", "secret3", "secret3", "The first name needs at least 3 letters"},
                {"Anna", "Be ", "b@example.com", "secret3", "secret3", "The last name needs at least 3 letters"},
                {"Anna", "Berger", "b@example", "secret3", "secret3", "Please enter a valid e-mail"},
                {"Anna", "Berger", "b@example.com", "12345", "12345", "The password needs at least 6 characters"},
                {"Anna", "Berger", "b@example.com", "secret3", "secret4", "The password and its confirmation differ"}};
        for (String[] c : cases) {
            fill(register, c[0], c[1], c[2], c[3], c[4]);
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
        }
        // None of the invalid rows reached the backend.
        assertFalse(backend.accounts.containsKey("b@example.com"));

        fill(register, "Vera", "Viewer", "viewer@example.com", "secret9", "secret9");
        assertEquals("This e-mail is already registered", message());
        assertEquals(null, shadowOf(register).getNextStartedActivity());

        // Port 1 makes the app's proxied requests fail to connect, so the request text is "" and
        // the screen shows its generic error. The finally block restores the port for the tests
        // that follow.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // the network fails
        try {
            fill(register, "Vera", "Viewer", "vera@example.com", "secret9", "secret9");
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals("Something went wrong, please try again", message());
    }

    @Test
    public void resendMailsTheCodeAgain() throws Exception {
        Activity activate = start(new Intent(context(), ActivateActivity.class));
        click(activate, R.id.resend);
        // Resend opens a dialog with its own e-mail field and OK button. idle delivers the
        // request's result.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.email)).setText("newcomer@example.com");
        dialog.findViewById(R.id.ok).performClick();
        idle();

        assertEquals("Your account is not activated yet. We have sent the activation code to your e-mail.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typedLocationGetsPlaceSuggestions() throws Exception {
        Activity register = start(new Intent(context(), RegisterActivity.class));
        AutoCompleteTextView location = register.findViewById(R.id.location);
        location.requestFocus();
        location.setText("ber");

        ListAdapter places = location.getAdapter();
        // Filter runs on its own worker thread, not on the overridden task executor. The loop
        // therefore waits up to 100 × 50 ms = 5 s, idling the looper each time so publishResults
        // can run.
        for (int i = 0; i < 100 && places.getCount() == 0; i++) {
            SystemClock.sleep(50);
            idle();
        }
        // The backend answers "ber" with three places, and the first one is checked.
        assertEquals(3, places.getCount());
        assertEquals("Berlin, Germany", places.getItem(0));
    }
}
