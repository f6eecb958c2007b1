/*
 * Shows the support text full screen, and the action bar's up arrow closes the screen the way the
 * back key does.
 */
package com.talririo.iptv_4k;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.talririo.iptv_4k.utilities.Utilities;

// Tells the user how to reach support; home goes back.
public class SupportActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The full-screen flag is set before super.onCreate and before the layout is set.
        Utilities.FullScreencall(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support);

        // Throws if the theme gives this activity no action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.support);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The activity does not override onBackPressed, so the up arrow just finishes it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
