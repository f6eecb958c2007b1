/*
 * Shows a read-only profile screen with the stored email and password and the app's version name.
 * On creation it goes full screen, sets up the action bar with a logo and an up button, and
 * applies a regular font to seven text views. The email and password come from default shared
 * preferences, where RegisterActivity writes them after a successful registration. The version
 * name comes from the package manager. The up button acts as back, and onStart and onStop report
 * the screen's visibility to Google Analytics.
 */
package com.talririo.iptv_4k;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.talririo.iptv_4k.utilities.Utilities;

public class MyProfileActivity extends ActionBarActivity{
	
	private static SharedPreferences sharedPrefs;
	
	private TextView email;
	private TextView textView3,version_textView;
	private TextView password;
	private TextView textView2;
	private TextView TextView01,textView1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Utilities.FullScreencall(this);
		
		super.onCreate(savedInstanceState);
		
		Utilities.forceOverflowMenu(this);
		
		supportInvalidateOptionsMenu();
		
		setContentView(R.layout.activity_my_profile);
		
		// The static field is reassigned on every creation, so each instance reads from the same
		// default preferences file.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		MyApplication application = (MyApplication) getApplication();
		application.getTracker(MyApplication.TrackerName.APP_TRACKER);
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.mipmap.ic_launcher);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// An empty title leaves only the logo and up arrow in the action bar.
		setTitle("");
		
		
		
		email = (TextView) findViewById(R.id.email);
		version_textView = (TextView) findViewById(R.id.version);
		password = (TextView) findViewById(R.id.password);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		TextView01 = (TextView) findViewById(R.id.TextView01);
		textView1= (TextView) findViewById(R.id.textView1);
		

		
		Utilities.setTypeFace(this, email, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, password, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, version_textView, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, textView2, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, textView3, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, textView1, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this, TextView01, "fonts/regular-font.ttf");
		
		
		// Missing keys show "--", for example before any registration has succeeded on this
		// device.
		email.setText(sharedPrefs.getString("email", "--"));
		password.setText(sharedPrefs.getString("password", "--"));
		
		// If the package lookup fails, version stays empty and the version view shows a blank line
		// rather than an error.
		String version = "";
		try 
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;

		}
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		
		version_textView.setText(version);
		
		
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    
	    // Returning true without inflating anything still displays the menu, but it has no items.
	    return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The up arrow goes back to whichever screen opened this one, not to a fixed parent
		// activity.
		case android.R.id.home:
			onBackPressed();
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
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

}
