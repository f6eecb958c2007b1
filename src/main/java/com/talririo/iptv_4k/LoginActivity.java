/*
 * Entry screen that either forwards a user with stored credentials to MainActivity or signs them
 * in by email and password. The login button starts RegularLoginTask, which puts both values
 * URL-encoded into a GET request path and reads the user_details object from the JSON reply. It
 * sorts the outcome into success, wrong or failed. On success the user id, email and password are
 * written to the default shared preferences, the same keys onCreate checks on the next launch. The
 * screen then moves to ActivateActivity or MainActivity depending on the account status, and a
 * progress bar and touch block cover the request.
 */
package com.talririo.iptv_4k;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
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

import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {

    private static SharedPreferences sharedPrefs;

    private Button login, register;

    public static ProgressBar progress;

    private EditText email, password;
    private TextView support;

    private RegularLoginTask RegularLogintask;

    /**
     * Written on the background thread from the account status and read in onPostExecute; stays
     * false unless the reply marks the account active.
     */
    private boolean activated = false;

    private SpannableString title ;

    protected void onCreate(Bundle savedInstanceState) {

        Utilities.FullScreencall(this);

        super.onCreate(savedInstanceState);
        Utilities.forceOverflowMenu(LoginActivity.this);
        supportInvalidateOptionsMenu();
        setContentView(R.layout.activity_login);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerName.APP_TRACKER);

        // All three keys must be present and non-empty, and the check does not look at activation
        // status. finish does not stop the rest of onCreate, so the views and listeners are still
        // set up.
        if(sharedPrefs.getInt("user_id", -1) != -1 && !sharedPrefs.getString("email", "").equals("") && !sharedPrefs.getString("password", "").equals("")){

            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();

        }

        progress = (ProgressBar) findViewById(R.id.progress);
        email=(EditText)findViewById(R.id.email);
        password=(EditText)findViewById(R.id.password);
        login=(Button)findViewById(R.id.login);
        register=(Button)findViewById(R.id.register);
        support=(TextView)findViewById(R.id.support);

        Utilities.setTypeFace(LoginActivity.this, email, "fonts/regular-font.ttf");
        Utilities.setTypeFace(LoginActivity.this, password, "fonts/regular-font.ttf");
        Utilities.setTypeFace(LoginActivity.this, login, "fonts/regular-font.ttf");
        Utilities.setTypeFace(LoginActivity.this, register, "fonts/regular-font.ttf");
        Utilities.setTypeFace(LoginActivity.this, support, "fonts/regular-font.ttf");

        // Initialize a SpannableString with the title for the Action Bar.
        title = new SpannableString(getString(R.string.app_name));
        title.setSpan(new TypefaceSpan(this, "fonts/bold-font.ttf"), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(title);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only empty text is rejected; spaces count as input.
                if(!email.getText().toString().equals("") && !password.getText().toString().equals("")) {

                    // Kept so a repeat click cancels the old task and runs a fresh instance, since
                    // an AsyncTask executes only once; the field is stored even when the network
                    // check fails.
                    if (RegularLogintask == null) {
                        RegularLogintask = new RegularLoginTask();

                        if (Utilities.isOnline(LoginActivity.this) && Utilities.isNetworkAvailable(LoginActivity.this)) {
                            RegularLogintask.execute();
                        } else {
                            Toast.makeText(LoginActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        RegularLogintask.cancel(true);
                        RegularLogintask = null;
                        RegularLogintask = new RegularLoginTask();

                        if (Utilities.isOnline(LoginActivity.this) && Utilities.isNetworkAvailable(LoginActivity.this)) {
                            RegularLogintask.execute();
                        } else {
                            Toast.makeText(LoginActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        }

                    }


                }else{
                    Toast.makeText(LoginActivity.this, getString(R.string.fill_data), Toast.LENGTH_LONG).show();
                }

            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SupportActivity.class));
            }
        });

    }

    /**
     * Reads the fields directly and returns a status word instead of parsed data; user_id and
     * activated carry the details to onPostExecute.
     */
    private class RegularLoginTask extends AsyncTask<String, String, String> {

        String status;
        int user_id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        protected String doInBackground(String... arg0) {

            try {

                JSONParserObject jParser = new JSONParserObject();
                JSONObject responseObject = jParser.makeJobjectHttpRequest(Globals.URL_USER + "email/" + URLEncoder.encode(email.getText().toString(), "UTF-8") + "/passwd/" + URLEncoder.encode(password.getText().toString(), "UTF-8") + "/format/json", "GET", "");

                // A null reply, or one without user_details, counts as wrong credentials rather
                // than a failure.
                if (responseObject != null && responseObject.has("user_details")) {

                    JSONObject responseObj_user = responseObject.getJSONObject("user_details");

                        if (responseObj_user.has("id")) {
                            user_id = responseObj_user.getInt("id");

                            // Only the string "1" marks the account active; if status is missing,
                            // getString throws and the catch turns the result into failed.
                            activated = responseObj_user.getString("status").equals("1");

                            status = "success";
                        }

                }else{

                    status = "wrong";

                }

            } catch (Exception e) {
                // Any exception thrown above ends here, such as a JSONException from a missing or
                // mistyped key.
                e.printStackTrace();

                status = "failed";
            }

            return status;

        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String message) {

            if (message.equals("success")) {

                // Each key gets its own synchronous commit; together they satisfy the check
                // onCreate makes on the next launch.
                sharedPrefs.edit().putInt("user_id", user_id).commit();
                sharedPrefs.edit().putString("email", email.getText().toString()).commit();
                sharedPrefs.edit().putString("password", password.getText().toString()).commit();

                // Unactivated accounts go to the activation screen with the credentials already
                // stored.
                if(!activated){

                    startActivity(new Intent(LoginActivity.this, ActivateActivity.class));
                    finish();

                }else{

                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();

                }

            } else {

                // Every other status, wrong and failed alike, clears both fields and shows the
                // same message.
                email.setText("");
                password.setText("");

                Utilities.showMessage(LoginActivity.this, getString(R.string.wrong_login));

            }

            // Must mirror onPreExecute so the window becomes touchable again after a failed
            // attempt.
            progress.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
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
}
