/*
 * Lets a user whose account is not yet activated (LoginActivity sends them here) submit their
 * email and activation code, or ask for the code to be sent again. The activate button and the
 * dialog from showResendDialog each start an AsyncTask. The task issues a GET request and compares
 * the trimmed response text with the quoted strings "true" and "false". While either task runs,
 * the progress bar is shown and the window ignores touches, and onPostExecute undoes both. A
 * "true" activation result opens MainActivity and finishes this screen, and the logout menu item
 * clears the default shared preferences and returns to LoginActivity.
 */
package com.talririo.iptv_4k;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.talririo.iptv_4k.utilities.Globals;
import com.talririo.iptv_4k.utilities.JSONParserObject;
import com.talririo.iptv_4k.utilities.TypefaceSpan;
import com.talririo.iptv_4k.utilities.Utilities;

import java.net.URLEncoder;

public class ActivateActivity extends ActionBarActivity {

    /**
     * Default shared preferences, held in a static field so every instance of this activity shares
     * the handle set in onCreate; the logout item clears everything in it.
     */
    private static SharedPreferences sharedPrefs;

    private Button activate;
    private ProgressBar progress;

    private EditText email, code;
    private TextView resend;

    /**
     * Kept so a repeat click can cancel the earlier task and start a fresh instance, since an
     * AsyncTask can be executed only once.
     */
    private ResendCodeTask ResendCodetask;
    private ActivateTask Activatetask;

    private SpannableString title ;

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    protected void onCreate(Bundle savedInstanceState) {

        Utilities.FullScreencall(this);

        super.onCreate(savedInstanceState);
        Utilities.forceOverflowMenu(ActivateActivity.this);
        supportInvalidateOptionsMenu();
        setContentView(R.layout.activity_activate);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerName.APP_TRACKER);

        progress = (ProgressBar) findViewById(R.id.progress);
        email=(EditText)findViewById(R.id.email);
        code=(EditText)findViewById(R.id.code);
        activate=(Button)findViewById(R.id.activate);
        resend=(TextView)findViewById(R.id.resend);

        Utilities.setTypeFace(ActivateActivity.this, email, "fonts/regular-font.ttf");
        Utilities.setTypeFace(ActivateActivity.this, code, "fonts/regular-font.ttf");
        Utilities.setTypeFace(ActivateActivity.this, activate, "fonts/regular-font.ttf");
        Utilities.setTypeFace(ActivateActivity.this, resend, "fonts/regular-font.ttf");

        // Initialize a SpannableString with the title for the Action Bar.
        title = new SpannableString(getString(R.string.app_name));
        title.setSpan(new TypefaceSpan(this, "fonts/bold-font.ttf"), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(title);

        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the empty string is rejected, so a field holding just spaces still passes
                // and is sent to the server.
                if(!email.getText().toString().equals("") && !code.getText().toString().equals("")) {

                    // The new task is stored even when the network check fails and it never runs,
                    // so every later click takes the cancel-and-replace branch below.
                    if (Activatetask == null) {
                        Activatetask = new ActivateTask();

                        if (Utilities.isOnline(ActivateActivity.this) && Utilities.isNetworkAvailable(ActivateActivity.this)) {
                            Activatetask.execute();
                        } else {
                            Toast.makeText(ActivateActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // A cancelled running task gets onCancelled instead of onPostExecute, so
                        // only the replacement task clears the progress bar and the touch flag.
                        Activatetask.cancel(true);
                        Activatetask = null;
                        Activatetask = new ActivateTask();

                        if (Utilities.isOnline(ActivateActivity.this) && Utilities.isNetworkAvailable(ActivateActivity.this)) {
                            Activatetask.execute();
                        } else {
                            Toast.makeText(ActivateActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        }

                    }


                }else{
                    Toast.makeText(ActivateActivity.this, getString(R.string.fill_data), Toast.LENGTH_LONG).show();
                }
            }
        });

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResendDialog();
            }
        });

    }

    /**
     * Runs with no parameters; it reads the email and code straight from the activity's fields and
     * hands the trimmed server text to onPostExecute.
     */
    private class ActivateTask extends AsyncTask<Boolean, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
            // Touches are blocked until onPostExecute clears the flag, so the buttons cannot start
            // a second request meanwhile.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        protected String doInBackground(Boolean... arg0) {

                    JSONParserObject jParser = new JSONParserObject();

                    String response = jParser.makeTextHttpRequest(Globals.URL_ACTIVATE + URLEncoder.encode(email.getText().toString()) + "/" + code.getText().toString(), "GET", "");

                    return response.trim();

        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String message) {

            // The server answers with a JSON string literal, so the match includes the quote
            // characters: a body of "true" followed by a newline trims to exactly "\"true\"". Any
            // other text falls through both branches, and only the progress and touch state are
            // reset.
            if (message.equals("\"true\"")) {

                startActivity(new Intent(ActivateActivity.this, MainActivity.class));
                finish();

            } else if (message.equals("\"false\"")) {

                    // Both fields are wiped on a rejected code, so the user must type them again.
                    email.setText("");
                    code.setText("");

                    Utilities.showMessage(ActivateActivity.this, getString(R.string.wrong_code));

            }

            // Runs after every outcome, including unrecognised responses, and must stay paired
            // with the flag set in onPreExecute or the screen stays untouchable.
            progress.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if (id == R.id.action_exit) {

            showExitAppDialog();

        } else if (id == R.id.action_support) {

            startActivity(new Intent(ActivateActivity.this, SupportActivity.class));

        } else if (id == R.id.action_logout) {

            // Clearing removes user_id, email and password, the keys LoginActivity checks before
            // skipping to MainActivity, so the login form is shown again; commit writes
            // synchronously before the new screen starts.
            sharedPrefs.edit().clear().commit();
            startActivity(new Intent(ActivateActivity.this, LoginActivity.class));
            finish();
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        GoogleAnalytics.getInstance( this ).reportActivityStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop( this );
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Shows a dialog to confirm Application Exit
     */
    private void showExitAppDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.confirmation_close_application)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utilities.closeApplication(ActivateActivity.this);
                    }

                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Builds a cancelable dialog with its own email field; the OK button checks the field, starts
     * ResendCodeTask with the trimmed address and dismisses the dialog.
     */
    private void showResendDialog() {

        final Dialog dialog = new Dialog(ActivateActivity.this);
        dialog.setContentView(R.layout.dialog_resend);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // This local shadows the activity's email field, so the resend request uses the dialog's
        // input, not the activation form.
        final EditText email = (EditText) dialog.findViewById(R.id.email);
        Button ok = (Button) dialog.findViewById(R.id.ok);

        Utilities.setTypeFace(ActivateActivity.this, ok, "fonts/regular-font.ttf");
        Utilities.setTypeFace(ActivateActivity.this, email, "fonts/regular-font.ttf");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open while the dialog appears; it is hidden again before the
        // dialog is dismissed.
        imm.toggleSoftInputFromWindow(email.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        email.requestFocus();

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (email.getText().toString().equals("")) {
                    Toast.makeText(ActivateActivity.this, getString(R.string.fill_data), Toast.LENGTH_LONG).show();
                } else {

                    // Same replace-on-repeat rule as the activate button: a stored task is
                    // cancelled and a new one executed, and the field is set even when offline.
                    if (ResendCodetask == null) {
                        ResendCodetask = new ResendCodeTask();

                        if (Utilities.isOnline(ActivateActivity.this) && Utilities.isNetworkAvailable(ActivateActivity.this)) {
                            ResendCodetask.execute(email.getText().toString().trim());
                        } else {
                            Toast.makeText(ActivateActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        ResendCodetask.cancel(true);
                        ResendCodetask = null;
                        ResendCodetask = new ResendCodeTask();

                        if (Utilities.isOnline(ActivateActivity.this) && Utilities.isNetworkAvailable(ActivateActivity.this)) {
                            ResendCodetask.execute(email.getText().toString().trim());
                        } else {
                            Toast.makeText(ActivateActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        }
                    }

                    if (email != null) {

                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(email.getWindowToken(), 0);

                    }

                    // The dialog closes whether or not the request was started, so an offline user
                    // sees the toast over the activity.
                    dialog.dismiss();

                }

            }
        });

        dialog.show();
    }

    /**
     * Takes the address as its first argument and reports the server's verdict with a toast; the
     * activation fields are left untouched.
     */
    private class ResendCodeTask extends AsyncTask<String, String, String> {

        String email;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        protected String doInBackground(String... arg0) {

            if (arg0.length != 0) {

                email = arg0[0];

            }

            JSONParserObject jParser = new JSONParserObject();

            // The address is URL-encoded with the platform default charset and appended to the
            // resend endpoint, with an empty body.
            String response = jParser.makeTextHttpRequest(Globals.URL_RESEND_ACTIVATION_CODE + URLEncoder.encode(email), "GET", "");

            return response.trim();

        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String message) {

            // Same quoted-literal protocol as ActivateTask: only "\"true\"" and "\"false\""
            // produce a toast, and other text just resets the progress and touch state.
            if (message.equals("\"true\"")) {

                Toast.makeText(ActivateActivity.this, getString(R.string.activate_email), Toast.LENGTH_LONG).show();

            } else if (message.equals("\"false\"")) {

                Toast.makeText(ActivateActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();

            }

            progress.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
