/*
 * Runs the sign-up form: the next button validates the input on the UI thread, then starts a
 * background RegisterTask that sends it to the registration endpoint. Checks run in a fixed order:
 * no empty fields except location, names of at least 3 trimmed characters, a valid email, a
 * password of at least 6 characters, and a matching confirmation. The first failed check shows a
 * toast. While the task runs, the window ignores touches. On success the user id, email and
 * password go into default shared preferences and ActivateActivity opens. Otherwise the server's
 * message or a generic error is shown. The location field autocompletes through a places adapter.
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.talririo.iptv_4k.adapters.GooglePlacesAutocompleteAdapter;
import com.talririo.iptv_4k.utilities.Globals;
import com.talririo.iptv_4k.utilities.JSONParserObject;
import com.talririo.iptv_4k.utilities.TypefaceSpan;
import com.talririo.iptv_4k.utilities.Utilities;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends ActionBarActivity {

	private static SharedPreferences sharedPrefs;
	/**
	 * The progress bar is public and static, and it is reassigned in each onCreate; the task's
	 * pre- and post-execute steps toggle it.
	 */
	public static ProgressBar progress;
	private EditText email, password, confirm_password, firstname, lastname,
			mobile;
	private AutoCompleteTextView location;
	private Button next;

	private SpannableString title;

	/**
	 * Holds the latest task so that a new submission can cancel it. It is null until the first
	 * submission that passes validation.
	 */
	private RegisterTask Registertask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Utilities.FullScreencall(this);

		super.onCreate(savedInstanceState);

		Utilities.forceOverflowMenu(this);

		supportInvalidateOptionsMenu();

		setContentView(R.layout.activity_register);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		MyApplication application = (MyApplication) getApplication();
		application.getTracker(MyApplication.TrackerName.APP_TRACKER);

		progress = (ProgressBar) findViewById(R.id.progress);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		confirm_password = (EditText) findViewById(R.id.confirm_password);
		firstname = (EditText) findViewById(R.id.firstname);
		lastname = (EditText) findViewById(R.id.lastname);
		location = (AutoCompleteTextView) findViewById(R.id.location);
		mobile = (EditText) findViewById(R.id.mobile);

		next = (Button) findViewById(R.id.next);

		Utilities.setTypeFace(this, email, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, password, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, mobile, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, location, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, firstname, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, lastname, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, confirm_password, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, next, "fonts/regular-font.ttf");
		title = new SpannableString(getString(R.string.app_name));
		title.setSpan(new TypefaceSpan(this, "fonts/bold-font.ttf"), 0,
				title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(title);

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The check compares raw text, so a first name of only spaces passes here but
				// fails the trimmed length check below. Location is not required here and may be
				// sent empty.
				if (email.getText().toString().equals("")
						|| password.getText().toString().equals("")
						|| confirm_password.getText().toString().equals("")
						|| firstname.getText().toString().equals("")
						|| lastname.getText().toString().equals("")
						|| mobile.getText().toString().equals("")) {
					Toast.makeText(RegisterActivity.this,
							getString(R.string.fill_data), Toast.LENGTH_LONG)
							.show();
				} else {
					// The length is measured after trimming, so " Al " becomes "Al" with length 2
					// and is rejected.
					if (firstname.getText().toString().trim().length() < 3) {
						Toast.makeText(RegisterActivity.this,
								getString(R.string.firstname_error),
								Toast.LENGTH_LONG).show();
					} else if (lastname.getText().toString().trim().length() < 3) {
						Toast.makeText(RegisterActivity.this,
								getString(R.string.lastname_error),
								Toast.LENGTH_LONG).show();
					} else if (!Globals.isValidEmail(email.getText().toString()
							.trim())) {
						Toast.makeText(RegisterActivity.this,
								getString(R.string.email_error),
								Toast.LENGTH_LONG).show();
					} else if (password.getText().toString().length() < 6) {
						// The password is not trimmed, so spaces count toward the six characters,
						// and the confirmation must match it exactly.
						Toast.makeText(RegisterActivity.this,
								getString(R.string.password_error),
								Toast.LENGTH_LONG).show();
					} else if (!password.getText().toString()
							.equals(confirm_password.getText().toString())) {
						Toast.makeText(RegisterActivity.this,
								getString(R.string.password_not_equal_confirm),
								Toast.LENGTH_LONG).show();
					} else {
						// An AsyncTask instance can execute only once, so both branches create a
						// new task for each attempt. When offline, the new task is stored but
						// never executed.
						if (Registertask == null) {
							Registertask = new RegisterTask();

							if (Utilities.isOnline(RegisterActivity.this)
									&& Utilities
											.isNetworkAvailable(RegisterActivity.this)) {
								Registertask.execute();
							} else {
								Toast.makeText(
										RegisterActivity.this,
										getString(R.string.no_internet_connection),
										Toast.LENGTH_LONG).show();
							}
						} else {
							// A task cancelled with interrupt gets onCancelled instead of
							// onPostExecute, so its result is never applied.
							Registertask.cancel(true);
							Registertask = new RegisterTask();

							if (Utilities.isOnline(RegisterActivity.this)
									&& Utilities
											.isNetworkAvailable(RegisterActivity.this)) {
								Registertask.execute();
							} else {
								Toast.makeText(
										RegisterActivity.this,
										getString(R.string.no_internet_connection),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		});

		location.setAdapter(new GooglePlacesAutocompleteAdapter(this,
				R.layout.list_item));

		location.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's items are cast to String, so it must supply strings; the chosen
				// text replaces whatever was typed.
				String str = (String) parent.getItemAtPosition(position);
				location.setText(str);
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Background Async Task that registers the user
	 * */
	private class RegisterTask extends AsyncTask<String, String, String> {
		/**
		 * These fields are written in doInBackground and read in onPostExecute. Message starts
		 * empty so that onPostExecute can fall back to the generic error string.
		 */
		String status;
		String message = "";
		int user_id;

		/**
		 * Before starting background thread show the progress bar and block touches
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			// FLAG_NOT_TOUCHABLE stops the fields and the next button from reacting while the
			// request runs. onPostExecute clears it.
			RegisterActivity.this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}

		@Override
		protected String doInBackground(String... args) {
			JSONParserObject jParser = new JSONParserObject();

			try {
				// Builds a path-style GET URL with each value URL-encoded. The trimmed first and
				// last names are joined by "%20", so "Ann" and "Lee" give "name/Ann%20Lee". The
				// password, mobile and location are not trimmed.
				JSONArray j_array = jParser.makeJarrayHttpRequest(
						Globals.URL_REGISTER
								+ "name/"
								+ URLEncoder.encode(
										firstname.getText().toString().trim(), "UTF-8")
												+ "%20"
												+ URLEncoder.encode(lastname.getText().toString()
														.trim(), "UTF-8")
								+ "/email/"
								+ URLEncoder.encode(email.getText().toString()
										.trim(), "UTF-8") + "/password/"
								+ URLEncoder.encode(password.getText()
										.toString(), "UTF-8") + "/phone/"
								+ URLEncoder.encode(mobile.getText().toString(),
										"UTF-8") + "/address/"
								+ URLEncoder.encode(location.getText()
										.toString(), "UTF-8") + "/format/json",
						"GET", "");
				// Any non-empty array counts as success. user_id stays 0 if the first object has
				// no "id".
				if (j_array != null && j_array.length() != 0) {
					JSONObject j_object = j_array.getJSONObject(0);
					if (j_object.has("id")) {
						user_id = j_object.getInt("id");
					}
					status = "success";
				} else {
					status = "failed";
					// After an empty or unparsable result, a second request without phone and
					// address is sent and read as an object. Its "status" and "message", when
					// present, replace "failed" and the empty message.
					JSONObject j_error = jParser.makeJobjectHttpRequest(
							Globals.URL_REGISTER
									+ "name/"
									+ URLEncoder
											.encode(firstname.getText()
													.toString().trim(), "UTF-8")
													+ "%20"
													+ URLEncoder.encode(lastname.getText()
															.toString()
															.trim(), "UTF-8")
									+ "/email/"
									+ URLEncoder.encode(email.getText()
											.toString().trim(), "UTF-8")
									+ "/password/"
									+ URLEncoder.encode(password.getText()
											.toString(), "UTF-8") + "/format/json",
							"GET", "");
					if (j_error != null) {
						if (j_error.has("status")) {
							status = j_error.getString("status");
						}

						if (j_error.has("message")) {
							message = j_error.getString("message");
						}
					}
				}

			} catch (Exception e) {

				e.printStackTrace();

				// Any exception, including one from getJSONObject before "success" is set, yields
				// "failed". A message read before the exception is kept.
				status = "failed";

			}

			return status;
		}

		protected void onProgressUpdate(String... progress) {
		}

		/**
		 * After completing background task hide the progress bar and allow touches again
		 **/
		@Override
		protected void onPostExecute(String result) {

			// Only these status strings produce feedback. Any other server status shows nothing,
			// but the progress bar and touch block are still cleared below.
			if (result.equals("success")) {

				// Each value is committed synchronously before ActivateActivity starts. finish()
				// removes this form from the back stack.
				sharedPrefs.edit().putInt("user_id", user_id).commit();
				sharedPrefs.edit()
						.putString("email", email.getText().toString())
						.commit();
				sharedPrefs.edit()
						.putString("password", password.getText().toString())
						.commit();

				Intent i = new Intent(RegisterActivity.this,
						ActivateActivity.class);
				startActivity(i);
				finish();
			} else if (result.equals("faild") || result.equals("failed")) {
				Utilities.showMessage(RegisterActivity.this,
						message.equals("") ? getString(R.string.error)
								: message);
			}

			// Runs for every outcome, so a failed attempt leaves the form usable for another try.
			progress.setVisibility(View.GONE);
			RegisterActivity.this.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

}
