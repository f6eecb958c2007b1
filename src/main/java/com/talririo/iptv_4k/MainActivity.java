/*
 * Runs the main TV screen: a drawer lists the channels of one category at a time, and a
 * ChannelFragment in the content frame plays the chosen channel. On create, GetDataTask fetches
 * the account's packages and categories and adds a favorites category, then starts GetVODTask.
 * GetVODTask appends a VOD category, sorts, restores the saved category and channel indexes and
 * plays that channel. Remote keys, menu items and buttons move through categories and channels by
 * changing the static indexes and current items. selectChannel stores those indexes and swaps in a
 * new fragment. Most state lives in static fields, so it is shared by every instance of the
 * activity.
 */
package com.talririo.iptv_4k;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.talririo.iptv_4k.adapters.ChannelsListAdapter;
import com.talririo.iptv_4k.fragments.ChannelFragment;
import com.talririo.iptv_4k.items.CategoryItem;
import com.talririo.iptv_4k.items.ChannelItem;
import com.talririo.iptv_4k.items.PackageItem;
import com.talririo.iptv_4k.utilities.Globals;
import com.talririo.iptv_4k.utilities.JSONParserObject;
import com.talririo.iptv_4k.utilities.Utilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity
{	
	/**
	 * Made visible by each loading task in onPreExecute and hidden again in its onPostExecute.
	 */
	public static ProgressBar progress;
	/**
	 * Default preferences holding the login values read by the loaders, the alphabetical_sorting
	 * flag and the saved category and channel indexes that are restored after each load.
	 */
	private static SharedPreferences sharedPrefs;
	/**
	 * Gets a new adapter every time the shown category changes; the adapter is also notified when
	 * the drawer opens and in selectChannel.
	 */
	public static ListView channels_list;
	public static ChannelsListAdapter channels_list_adapter;
	private static FragmentManager fragmentManager;
	/**
	 * Loader tasks; onDestroy cancels both, and a reload cancels the running task before creating
	 * a fresh one, since an AsyncTask instance can execute only once.
	 */
	private GetDataTask GetDatatask;
	private GetVODTask GetVODtask;
	private AppEventsLogger logger;

	private ActionBarDrawerToggle drawer_toggle;
	public static DrawerLayout drawer_layout;
	public static LinearLayout drawer_list_layout;
	/**
	 * Positions into categories_array and into the channel list of that category. selectChannel
	 * and sortData write them to preferences, and GetVODTask reads them back after loading.
	 */
	public static int current_channel_index = 0, current_category_index = 0;

	/**
	 * Maps each category to its channels: the first package's categories, plus favorites and VOD
	 * added after loading. Lookups depend on CategoryItem equality.
	 */
	public static HashMap<CategoryItem, List<ChannelItem>> data;
	/**
	 * Order in which categories are paged; sortData reorders it, and current_category_index always
	 * points into it.
	 */
	public static ArrayList<CategoryItem> categories_array;
	public static ArrayList<ChannelItem> vod_array;
	public static ArrayList<PackageItem> packages;
	public static ChannelItem current_channel_item;
	/**
	 * The loaders create vod_category and fav_category with ids equal to the number of categories
	 * present at that moment.
	 */
	public static CategoryItem current_category_item, vod_category, fav_category;
	/**
	 * Fragment currently in the content frame; the VOD and favorites buttons and channel stepping
	 * do nothing until the first channel has been selected and this is set.
	 */
	private static ChannelFragment channel_fragment;
	/**
	 * Set from the account status in GetDataTask; it stays false when the server sends no status,
	 * and that leads to the activation dialog.
	 */
	private boolean activated = false;

	private Button next, previous, vod_button, fav_button;
	private TextView category_title, no_items;


	/**
	 * Wires views, listeners and the drawer, restores the saved indexes and starts the account
	 * load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Utilities.FullScreencall(MainActivity.this);	
		super.onCreate(savedInstanceState);
		Utilities.forceOverflowMenu(MainActivity.this);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
		supportInvalidateOptionsMenu();

		setContentView(R.layout.activity_main);
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		MyApplication application = (MyApplication) getApplication();
		application.getTracker(MyApplication.TrackerName.APP_TRACKER);

		fragmentManager = getSupportFragmentManager();
		// Named events are logged for list choices and paging.
		logger = AppEventsLogger.newLogger(this);

		drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		progress = (ProgressBar) findViewById(R.id.progress);
		channels_list = (ListView) findViewById(R.id.channels_list);
		drawer_list_layout = (LinearLayout) findViewById(R.id.drawer_list_layout);
		no_items = (TextView) findViewById(R.id.no_items);

		// Opening the drawer redraws the channel rows from the adapter's current data.
		drawer_toggle = new ActionBarDrawerToggle(MainActivity.this, drawer_layout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
		{
			public void onDrawerClosed(View view)
			{
				super.onDrawerClosed(view);
			}
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);

				if(channels_list_adapter != null)
					channels_list_adapter.notifyDataSetChanged();
			}
		};


		drawer_layout.setDrawerListener(drawer_toggle);
		// A transparent scrim leaves the content behind the open drawer undimmed.
		drawer_layout.setScrimColor(Color.TRANSPARENT);

		// The no_items text takes the list's place whenever the adapter is empty.
		channels_list.setEmptyView(no_items);
		channels_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@SuppressLint("RtlHardcoded")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,  int position, long id)
			{
				// Taps are ignored until loading has filled data and categories_array.
				if(  data != null &&  data.size() != 0 && categories_array != null &&  categories_array.size() != 0  )
				{
					current_channel_index = position;
					// The tapped row is read from the list of the category at
					// current_category_index, which is the one whose adapter is showing.
					current_channel_item = data.get(categories_array.get(current_category_index)).get(current_channel_index);


					// VOD items open a details dialog whose play button starts them. Other items
					// play at once as live, type 1.
					if( current_channel_item.category.equals(vod_category))
					{
						showVODDialog();
					}
					else
					{
						selectChannel( MainActivity.this,  current_channel_index, 1);
					}

					logger.logEvent("chooseChannelFromList");
				}
			}
		});

		next = (Button) findViewById(R.id.next);
		previous = (Button) findViewById(R.id.previous);
		vod_button = (Button) findViewById(R.id.vod_button);
		fav_button = (Button) findViewById(R.id.fav_button);
		category_title = (TextView) findViewById(R.id.category);

		Utilities.setTypeFace(this,  category_title, "fonts/bold-font.ttf");
		Utilities.setTypeFace(this,  next, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this,  previous, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this,  vod_button, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this,  fav_button, "fonts/regular-font.ttf");
		Utilities.setTypeFace(this,  no_items, "fonts/regular-font.ttf");


		// Category index defaults to 3 when nothing is saved. GetVODTask reads the same values
		// again after loading and falls back if they don't fit the loaded lists.
		current_category_index = sharedPrefs.getInt("current_category_index", 3);
		current_channel_index = sharedPrefs.getInt("current_channel_index", 0);

		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nextCategoryClick();
				logger.logEvent("nextChannel");
			}
		});

		previous.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				previousCategoryClick();
				logger.logEvent("previousChannel");
			}
		});

		vod_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Needs loaded categories and a fragment that has been shown at least once.
				if(categories_array == null || channel_fragment == null || categories_array.size() == 0)
					return;


				// Finds the category titled with the VOD string. If none exists, the index is left
				// as it was and that category is shown again.
				for( CategoryItem category_item : categories_array )
				{
					if(category_item.title.equals(getString(R.string.vod)))
					{
						current_category_index = categories_array.indexOf(category_item);
						break;
					}
				}

				// Only the list changes here; the playing channel keeps playing until a row is
				// chosen.
				current_category_item = categories_array.get(current_category_index);

				category_title.setText(categories_array.get(current_category_index).title);
				channels_list_adapter = new ChannelsListAdapter(MainActivity.this, data.get(categories_array.get(current_category_index)));
				channels_list.setAdapter(channels_list_adapter);

				if( getSupportActionBar().isShowing() )
					Utilities.showHideActionbar(MainActivity.this);
				

				// Focus moves from the paging buttons to the list, so remote keys scroll through
				// channels.
				next.clearFocus();
				previous.clearFocus();
				channels_list.requestFocus();

				logger.logEvent("vodList");
			}
		});


		fav_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(categories_array == null || channel_fragment == null || categories_array.size() == 0)
					return;


				// Same lookup as the VOD button, but for the category titled with the favorite
				// string.
				for( CategoryItem category_item : categories_array )
				{
					if(category_item.title.equals(getString(R.string.favorite)))
					{
						current_category_index = categories_array.indexOf(category_item);
						break;
					}
				}

				current_category_item = categories_array.get(current_category_index);

				category_title.setText(categories_array.get(current_category_index).title);
				channels_list_adapter = new ChannelsListAdapter(MainActivity.this, data.get(categories_array.get(current_category_index)));
				channels_list.setAdapter(channels_list_adapter);

				if( getSupportActionBar().isShowing() )
					Utilities.showHideActionbar(MainActivity.this);
				

				next.clearFocus();
				previous.clearFocus();
				channels_list.requestFocus();

				logger.logEvent("favList");
			}
		});

		// Loading starts only when both connectivity checks pass. Otherwise a toast appears and
		// the lists stay empty until the update menu item is used.
		if (GetDatatask == null)
		{
			GetDatatask = new GetDataTask();

			if(Utilities.isOnline(MainActivity.this) && Utilities.isNetworkAvailable(MainActivity.this) )
				GetDatatask.execute();
			else
				Toast.makeText(MainActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
		}
		else
		{
			// A running task is cancelled and replaced, because one AsyncTask instance can execute
			// only once.
			GetDatatask.cancel(true);
			GetDatatask = new GetDataTask();
			if(Utilities.isOnline(MainActivity.this) && Utilities.isNetworkAvailable(MainActivity.this) )
				GetDatatask.execute();
			else
				Toast.makeText(MainActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public void onStart()
	{
	    super.onStart();

	    // Google Analytics
	    GoogleAnalytics.getInstance(MainActivity.this).reportActivityStart(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Stats logger for Facebook
		AppEventsLogger.activateApp(MainActivity.this);
	}

	@Override
	public void onStop()
	{
	    super.onStop();

	    // Google Analytics
	    GoogleAnalytics.getInstance(MainActivity.this).reportActivityStop(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The drawer is closed on pause, with its list unfocused, so the activity comes back with
		// the drawer shut.
		if (drawer_layout.isDrawerOpen(Gravity.START))
		{
			drawer_layout.closeDrawer(drawer_list_layout);
			channels_list.clearFocus();
		}

		AppEventsLogger.deactivateApp(MainActivity.this);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cancelling with true makes the framework skip onPostExecute, so neither task updates
		// views after destruction.
		if( GetDatatask != null )
			GetDatatask.cancel(true);

		if( GetVODtask != null )
			GetVODtask.cancel(true);
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	
	/**
	 * The center key hides the number bar while digits are being typed and otherwise toggles the
	 * drawer; only this key is reported as handled.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = false;

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_CENTER:
               if( channel_fragment != null && channel_fragment.channelNumber.getVisibility() == View.VISIBLE )
                   channel_fragment.HideNumberBar();  
               else
            	   showHideLeftDrawer();
                result = true;
                break;
              
                           
        }

        return result;
    }
	

	/**
	 * Keys are handled in three passes: digits, then menu and play/pause, then navigation, back
	 * and volume.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch( keyCode )
		{
			case KeyEvent.KEYCODE_0:case KeyEvent.KEYCODE_1:case KeyEvent.KEYCODE_2:case KeyEvent.KEYCODE_3:case KeyEvent.KEYCODE_4:case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:case KeyEvent.KEYCODE_7:case KeyEvent.KEYCODE_8:case KeyEvent.KEYCODE_9:
				// Digit keys are swallowed until a channel fragment exists.
				if( channel_fragment == null )
					return true;

				// Each digit is appended to the fragment's channelNumber text, so pressing 1 then
				// 2 leaves 12. The digit then falls through the later checks, and the method
				// returns false.
				channel_fragment.ShowHideNumberBar();

				switch( keyCode )
				{
					case KeyEvent.KEYCODE_0:
						channel_fragment.channelNumber.setText( channel_fragment.channelNumber.getText().toString() + "0");
						break;
						
					case KeyEvent.KEYCODE_1:
						channel_fragment.channelNumber.setText( channel_fragment.channelNumber.getText().toString() + "1");
						break;
					case KeyEvent.KEYCODE_2:
						channel_fragment.channelNumber.setText( channel_fragment.channelNumber.getText().toString() + "2");
						break;
					case KeyEvent.KEYCODE_3:
						channel_fragment.channelNumber.setText( channel_fragment.channelNumber.getText().toString() + "3");
						break;
					case KeyEvent.KEYCODE_4:
						channel_fragment.channelNumber.setText( channel_fragment.channelNumber.getText().toString() + "4");
						break;
					case KeyEvent.KEYCODE_5:
						channel_fragment.channelNumber.setText( channel_fragment.channelNumber.getText().toString() + "5");
						break;
					case KeyEvent.KEYCODE_6:
						channel_fragment.channelNumber.setText( channel_fragment.channelNumber.getText().toString() + "6");
						break;
					case KeyEvent.KEYCODE_7:
						channel_fragment.channelNumber.setText( channel_fragment.channelNumber.getText().toString() + "7");
						break;
					case KeyEvent.KEYCODE_8:
						channel_fragment.channelNumber.setText( channel_fragment.channelNumber.getText().toString() + "8");
						break;
					case KeyEvent.KEYCODE_9:
						channel_fragment.channelNumber.setText( channel_fragment.channelNumber.getText().toString() + "9");
						break;

					default:
						break;
				}

				break;

			default:
				break;
		}
		
		
		if( keyCode == KeyEvent.KEYCODE_MENU )
			openOptionsMenu();
	   
	    // Play/pause toggles the current channel in favorites.
	    if( keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) 
	    	addRemoveFavorite();

		switch( keyCode )
		{
			// Back closes an open drawer. Otherwise it hides a showing action bar, else returns
			// from archive playback to live, else asks whether to exit.
			case KeyEvent.KEYCODE_BACK:

				if( drawer_layout.isDrawerOpen(drawer_list_layout))
				{
					drawer_layout.closeDrawers();
					channels_list.clearFocus();
					
						if( getSupportActionBar().isShowing() )
							Utilities.showHideActionbar(MainActivity.this);
				}
				else
				{
					if( getSupportActionBar().isShowing() )
						Utilities.showHideActionbar(MainActivity.this);
					else if( channel_fragment != null && channel_fragment.is_archive )
						selectChannel( MainActivity.this , current_channel_index, 1 );
					else
						showExitAppDialog();
				}

				return false;

			// Down goes to the previous channel and up to the next, but only while the drawer is
			// closed; while it is open these keys are left to the list.
			case KeyEvent.KEYCODE_DPAD_DOWN:

				if( !drawer_layout.isDrawerOpen(drawer_list_layout))
					previousChannelClick(MainActivity.this);

				break;

			case KeyEvent.KEYCODE_DPAD_UP:

				if( !drawer_layout.isDrawerOpen(drawer_list_layout))
					nextChannelClick(MainActivity.this);

				break;



			// Left and right open the drawer at the current channel and page to the previous or
			// next category.
			case KeyEvent.KEYCODE_DPAD_LEFT:


				drawer_layout.openDrawer(drawer_list_layout);
				next.clearFocus();
				previous.clearFocus();
				channels_list.setSelection(current_channel_index);

				// Call previous category
				previousCategoryClick();

				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:

				drawer_layout.openDrawer(drawer_list_layout);
				next.clearFocus();
				previous.clearFocus();
				channels_list.setSelection(current_channel_index);

				// Call next category
				nextCategoryClick();

				break;

			// Volume keys, and Z and X on keyboards, go to the fragment's volume controls and are
			// always consumed, even when there is no fragment.
			case KeyEvent.KEYCODE_VOLUME_UP:
				if( channel_fragment != null )
					channel_fragment.volumeUp();
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if( channel_fragment != null )
					channel_fragment.volumeDown();
				return true;


			case KeyEvent.KEYCODE_Z:
				if( channel_fragment != null )
					channel_fragment.volumeDown();
				return true;

			case KeyEvent.KEYCODE_X:
				if( channel_fragment != null )
					channel_fragment.volumeUp();
				return true;
		}

		return false;
	}



	@Override
	public void openOptionsMenu()
	{
		super.openOptionsMenu();
		Configuration config = getResources().getConfiguration();
		// On screens larger than LARGE, such as XLARGE (size value 4 against 3), screenLayout
		// reports LARGE while the menu opens and is then restored.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			
			config.screenLayout = originalScreenLayout;
		}
		else
			super.openOptionsMenu();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);

		MenuItem action_alphabetical_sorting = menu.findItem(R.id.action_alphabetical_sorting);
		// The sorting item's check mark follows the saved alphabetical_sorting flag.
		action_alphabetical_sorting.setChecked(sharedPrefs.getBoolean("alphabetical_sorting", false));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Checking sorts by title (case 2) and unchecking sorts by id (case 1). save is true, so
		// both indexes are recomputed for the new order and stored.
		if( id == R.id.action_alphabetical_sorting )
        {
			item.setChecked(!item.isChecked());
        	sharedPrefs.edit().putBoolean("alphabetical_sorting", item.isChecked()).commit();
        	sortData( ((item.isChecked()) ? 2 : 1) , true);
        	return true;
        }
		else if( id == R.id.action_my_profile )
        {
            Intent intent = new Intent(MainActivity.this, MyProfileActivity.class);
            startActivity(intent);
            return true;
        }
		else if (id == R.id.action_update_channels)
		{
			// Reloads every list; the new task's onPreExecute replaces data, categories and
			// packages with empty collections before fetching.
			if (GetDatatask == null)
			{
				GetDatatask = new GetDataTask();
				if(Utilities.isOnline(MainActivity.this) && Utilities.isNetworkAvailable(MainActivity.this) )
					GetDatatask.execute();
				else
					Toast.makeText(MainActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			}
			else
			{
				GetDatatask.cancel(true);
				GetDatatask = new GetDataTask();
				if(Utilities.isOnline(MainActivity.this) && Utilities.isNetworkAvailable(MainActivity.this) )
					GetDatatask.execute();
				else
					Toast.makeText(MainActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.action_exit)
			showExitAppDialog();	
		else if (id == R.id.action_support)
		{
			Intent intent = new Intent(MainActivity.this, SupportActivity.class);
			startActivity(intent);
		}
		else if (id == R.id.action_add_remove_favorite)
			addRemoveFavorite();	
		else if (id == R.id.action_channel_archive)
			selectChannel( MainActivity.this , current_channel_index, 2 );	
		else if(id == R.id.action_logout )
		{
			// Logout clears every preference, including the stored login and saved indexes, before
			// the login screen opens.
			sharedPrefs.edit().clear().commit();

			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		else if( id == R.id.action_get_pro_version )
		{
			// Opens the store app's listing, or the web listing when no activity handles market
			// links.
			String appPackageName = "com.talririo.iptv_free_pro";
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			}
			catch (ActivityNotFoundException anfe)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		    }
		}


		// Items that did not return above reach the drawer toggle, which consumes the home button.
		if (drawer_toggle.onOptionsItemSelected(item))
			return true;

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Runs before each menu display. Archive is hidden for VOD items, and the favorite item's
	 * title depends on whether the stored favorites contain the current channel, judged by
	 * ChannelItem.equals.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		if(current_category_item != null && current_channel_item != null && current_channel_item.category.equals(vod_category))
			menu.findItem(R.id.action_channel_archive).setVisible(false);
		else
			menu.findItem(R.id.action_channel_archive).setVisible(true);

		ArrayList<ChannelItem> favArray = Globals.getFavorites(MainActivity.this);

		if( favArray != null && current_channel_item != null &&  favArray.contains(current_channel_item))
			menu.findItem(R.id.action_add_remove_favorite).setTitle(getString(R.string.action_remove_favorite));
		else
			menu.findItem(R.id.action_add_remove_favorite).setTitle(getString(R.string.action_add_favorite));

		return true;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		drawer_toggle.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Matches the drawer icon to the drawer state restored during creation.
		drawer_toggle.syncState();
	}
	
 	
	/**
	 * Plays current_channel_item, not the item at position, so callers must set it and the indexes
	 * first. Arguments carry the item as Gson JSON; video_type 2 adds archive=true, 3 adds
	 * vod=true, and 1 or any other value sends only the channel.
	 */
	public static void selectChannel( Activity activity, int position, int video_type )
	{
		// Nothing happens before loading has set both current items.
		if( current_category_item == null || current_channel_item == null )
			return;

		// The indexes are stored so a later launch restores this position.
		sharedPrefs.edit().putInt("current_category_index", current_category_index).commit();
		sharedPrefs.edit().putInt("current_channel_index", current_channel_index).commit();

		channels_list.setSelection(position);
		channels_list_adapter.notifyDataSetChanged();

		drawer_layout.closeDrawer(drawer_list_layout);
		channels_list.clearFocus();

		switch (video_type)
		{
				case 1:
					
					channel_fragment = new ChannelFragment();
					Bundle bdl = new Bundle(1);
					bdl.putString("channel", new Gson().toJson(current_channel_item));
					channel_fragment.setArguments(bdl);
					// commitAllowingStateLoss lets the fragment swap go through even after the
					// activity has saved its state.
					fragmentManager.beginTransaction().replace(R.id.content_frame, channel_fragment).commitAllowingStateLoss();
					break;

				case 2:
				
					channel_fragment = new ChannelFragment();
					Bundle bdl_archive = new Bundle(1);
					bdl_archive.putString("channel", new Gson().toJson(current_channel_item));
					bdl_archive.putBoolean("archive", true);
					channel_fragment.setArguments(bdl_archive);
					fragmentManager.beginTransaction().replace(R.id.content_frame, channel_fragment).commitAllowingStateLoss();
					break;

				case 3:
					
					channel_fragment = new ChannelFragment();
					Bundle bdl_vod = new Bundle(1);
					bdl_vod.putString("channel", new Gson().toJson(current_channel_item));
					bdl_vod.putBoolean("vod", true);
					channel_fragment.setArguments(bdl_vod);
					fragmentManager.beginTransaction().replace(R.id.content_frame, channel_fragment).commitAllowingStateLoss();
					break;
					
				default:
					
					channel_fragment = new ChannelFragment();
					Bundle bdl_default = new Bundle(1);
					bdl_default.putString("channel", new Gson().toJson(current_channel_item));
					channel_fragment.setArguments(bdl_default);
					fragmentManager.beginTransaction().replace(R.id.content_frame, channel_fragment).commitAllowingStateLoss();
					break;
		}
	}
	

	/**
	 * Moves forward in the current category and wraps to the first channel: stepping past the end
	 * makes get throw, and the catch restarts at 0. For example, in a list of 5, index 4 becomes
	 * 5, fails and becomes 0. VOD categories play as type 3, others as type 1.
	 */
	public static void nextChannelClick(Activity activity)
	{
		// Requires a fragment that has been shown and a current category with at least one
		// channel.
		if( categories_array != null && channel_fragment != null && categories_array.size() != 0 && data.get(categories_array.get(current_category_index)).size() != 0 )
		{
			try
			{
				current_channel_index++;
				current_channel_item = data.get(categories_array.get(current_category_index)).get(current_channel_index);

				// VOD items are played as VOD
				if( current_category_item.title.equals( activity.getString(R.string.vod)))
					selectChannel(activity, current_channel_index, 3 );
				else
					selectChannel( activity, current_channel_index, 1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				current_channel_index = 0;
				current_channel_item = data.get(categories_array.get(current_category_index)).get(current_channel_index);

				// VOD items are played as VOD
				if( current_category_item.title.equals( activity.getString(R.string.vod)))
					selectChannel(activity, current_channel_index, 3 );
				else
					selectChannel( activity, current_channel_index, 1);
			}

			if( ((ActionBarActivity) activity).getSupportActionBar().isShowing() )
				Utilities.showHideActionbar(activity);
		}
	}


	/**
	 * Mirrors nextChannelClick: from index 0 the step to -1 throws, and the catch jumps to the
	 * last channel, index 4 in a list of 5.
	 */
	public static void previousChannelClick(Activity activity)
	{
		if( categories_array != null && channel_fragment != null && categories_array.size() != 0 && data.get(categories_array.get(current_category_index)).size() != 0 )
		{
			try
			{
				current_channel_index--;
				current_channel_item = data.get(categories_array.get(current_category_index)).get(current_channel_index);

				// VOD items are played as VOD
				if( current_category_item.title.equals( activity.getString(R.string.vod)))
					selectChannel(activity, current_channel_index, 3 );
				else
					selectChannel( activity, current_channel_index, 1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				current_channel_index = data.get(categories_array.get(current_category_index)).size()-1;
				current_channel_item = data.get(categories_array.get(current_category_index)).get(current_channel_index);

				// VOD items are played as VOD
				if( current_category_item.title.equals( activity.getString(R.string.vod)))
					selectChannel(activity, current_channel_index, 3 );
				else
					selectChannel( activity, current_channel_index, 1);
			}

			if( ((ActionBarActivity) activity).getSupportActionBar().isShowing() )
				Utilities.showHideActionbar(activity);
		}
	}


	/**
	 * Pages forward through categories, wrapping from the last to 0, and shows that category's
	 * channels without changing what plays.
	 */
	private void nextCategoryClick()
	{
		if( categories_array != null && categories_array.size() != 0  )
		{
			if(current_category_index < categories_array.size()-1)
				current_category_index++;
			else
				current_category_index = 0;

			current_category_item = categories_array.get(current_category_index);

			category_title.setText(categories_array.get(current_category_index).title);
			channels_list_adapter = new ChannelsListAdapter( MainActivity.this, data.get(categories_array.get(current_category_index)));
			channels_list.setAdapter(channels_list_adapter);

			if( getSupportActionBar().isShowing() )
				Utilities.showHideActionbar(MainActivity.this);
			
			next.clearFocus();
			previous.clearFocus();
			channels_list.requestFocus();
		}
	}


	/**
	 * Pages backward, wrapping from 0 to the last category, e.g. index 0 of 6 categories becomes
	 * 5.
	 */
	private void previousCategoryClick()
	{
		if( categories_array != null && categories_array.size() != 0  )
		{
			if(current_category_index > 0)
				current_category_index--;
			else
				current_category_index = categories_array.size()-1;

			current_category_item = categories_array.get(current_category_index);
			category_title.setText(categories_array.get(current_category_index).title);
			channels_list_adapter = new ChannelsListAdapter( MainActivity.this, data.get(categories_array.get(current_category_index)));
			channels_list.setAdapter(channels_list_adapter);

			if( getSupportActionBar().isShowing() )
				Utilities.showHideActionbar(MainActivity.this);
			
			next.clearFocus();
			previous.clearFocus();
			channels_list.requestFocus();
		}
	}


	/**
	 * Toggles current_channel_item in the stored favorites and shows a toast for the result.
	 */
	private void addRemoveFavorite()
	{
		if( current_channel_item != null)
		{
			ArrayList<ChannelItem> favArray = Globals.getFavorites(MainActivity.this);
			if(  favArray != null && favArray.contains(current_channel_item))
			{
				Globals.removeFromFavorites(MainActivity.this, current_channel_item);
				Toast.makeText(MainActivity.this, getString(R.string.removed_from_fav), Toast.LENGTH_LONG).show();
			}
			else
			{
				Globals.addToFavorites(MainActivity.this, current_channel_item);
				Toast.makeText(MainActivity.this, getString(R.string.added_to_fav), Toast.LENGTH_LONG).show();
			}
		}
	}


	private void showExitAppDialog()
	{
		// The dialog can't be closed by back or an outside tap; only the yes button closes the
		// app.
		new AlertDialog.Builder(MainActivity.this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.confirmation).setMessage(R.string.confirmation_close_application)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	Utilities.closeApplication(MainActivity.this);
		    }
		}).setNegativeButton(R.string.no, null).show();
	}
	
	
	/**
	 * Opening moves focus off the paging buttons and scrolls the list to the current channel.
	 */
	private void showHideLeftDrawer()
	{

		if (drawer_layout.isDrawerOpen(drawer_list_layout))
		{
			drawer_layout.closeDrawer(drawer_list_layout);
			channels_list.clearFocus();
		} 
		else
		{
			drawer_layout.openDrawer(drawer_list_layout);
			next.clearFocus();
			previous.clearFocus();
			channels_list.setSelection(current_channel_index);
		}
	}
	
	
	/**
	 * Shows the current VOD item's card image, title and scrollable description; play starts it as
	 * type 3 and closes the dialog. current_channel_item must be set before the call.
	 */
	private void showVODDialog()
	{
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.setContentView(R.layout.dialog_vod);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView disc = (TextView) dialog.findViewById(R.id.disc);
		ImageView video_image = (ImageView) dialog.findViewById(R.id.video_image);
		ImageButton play = (ImageButton) dialog.findViewById(R.id.play);
		
		Utilities.setTypeFace(MainActivity.this, title, "fonts/regular-font.ttf");
		Utilities.setTypeFace(MainActivity.this, disc, "fonts/regular-font.ttf");

		Picasso.with(MainActivity.this).load(current_channel_item.card_url).into(video_image);

		title.setText(current_channel_item.title);
		disc.setText(current_channel_item.description);
		disc.setMovementMethod(new ScrollingMovementMethod() );



		play.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectChannel( MainActivity.this , current_channel_index, 3 );
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	
	/**
	 * Shown for inactive accounts: activate opens the activation screen and ends this one, and
	 * exit closes the app.
	 */
	private void showActivationDialog()
	{
		AlertDialog adialog = new AlertDialog.Builder(MainActivity.this)
		.setMessage(R.string.activate_email).setCancelable(false)
		.setPositiveButton(R.string.activate, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Intent intent = new Intent(MainActivity.this, ActivateActivity.class);
				startActivity(intent);
				finish();
			}
		}).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Utilities.closeApplication(MainActivity.this);
			}
		}).create();
		
		adialog.show();
	}
	
	
	/**
	 * Loads the account over HTTP and builds the category map. onPreExecute resets the shared
	 * collections and blocks touches, doInBackground parses on a worker thread, and onPostExecute
	 * publishes the first package's map, adds favorites and starts GetVODTask.
	 */
	private class GetDataTask extends AsyncTask<String, String, String>
	{
		/**
		 * Result handed to onPostExecute: success or failed.
		 */
		String status;

		protected void onPreExecute()
		{
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			// Touches stay blocked until onPostExecute clears this flag.
			MainActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

			// Fresh empty collections replace any earlier ones, so a reload starts empty.
			packages = new ArrayList<PackageItem>();
			categories_array = new ArrayList<CategoryItem>();
			data = new HashMap<CategoryItem, List<ChannelItem>>();

			status = "failed";
		}

		protected String doInBackground(String... s)
		{
			try
			{
				JSONParserObject jParser = new JSONParserObject();
				// Email and password from preferences are URL-encoded into the request path;
				// missing values become empty strings.
				JSONObject responseObject = jParser.makeJobjectHttpRequest(Globals.URL_USER +
						"email/" + URLEncoder.encode( sharedPrefs.getString("email", ""), "UTF-8")  + 
						"/passwd/" + URLEncoder.encode( sharedPrefs.getString("password", ""), "UTF-8") + 
						"/format/json", "GET", "");

				JSONArray responseArray_packages = null, responseArray_data = null, responseArray_channels = null;
				JSONObject responseObject_package_details = null;

				String package_title = "", package_price1 = "", package_price2 = "", package_price3 = "", package_price4 = "";
				int package_id;

				JSONObject responseObj_user;
				
				// Categories from every package are gathered into this one map, and the same map
				// is given to each PackageItem.
				HashMap<CategoryItem, List<ChannelItem>> p_data = new HashMap<CategoryItem, List<ChannelItem>>();
				ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
				
				
				// Without user_details nothing is parsed, yet the status still becomes success, so
				// onPostExecute sees empty packages.
				if (responseObject != null && responseObject.has("user_details"))
				{
					responseObj_user =  responseObject.getJSONObject("user_details");
					
					if(responseObj_user.has("packages"))
						responseArray_packages = responseObj_user.getJSONArray("packages");
					
					if(responseObj_user.has("status"))
						activated = responseObj_user.getString("status").equals("1");

					// Packages are read only for an activated account, whose status is "1".
					if(responseArray_packages != null && responseArray_packages.length() != 0 && activated == true)
					{
						for (int i = 0; i < responseArray_packages.length(); i++)
						{
							// Package entries that lack package_details or id are skipped.
							if (responseArray_packages.getJSONObject(i).has("package_details"))
								responseObject_package_details = responseArray_packages.getJSONObject(i).getJSONObject("package_details");
							else
								continue;

							if(responseObject_package_details.has("id"))
								package_id = responseObject_package_details.getInt("id");
							else
								continue;
							
							if(responseObject_package_details.has("title"))
								package_title = responseObject_package_details.getString("title");
							if(responseObject_package_details.has("price_daily"))
								package_price1 = responseObject_package_details.getString("price_daily");
							if(responseObject_package_details.has("price_monthly"))
								package_price2 = responseObject_package_details.getString("price_monthly");
							if(responseObject_package_details.has("price_6months"))
								package_price3 = responseObject_package_details.getString("price_6months");
							if(responseObject_package_details.has("price_yearly"))
								package_price4 = responseObject_package_details.getString("price_yearly");
							if(responseObject_package_details.has("data"))
								responseArray_data = responseObject_package_details.getJSONArray("data");
							
							if(responseArray_data != null)
							{
								// data is an array of arrays; each inner element that has
								// category_details becomes one category.
								for (int j = 0; j < responseArray_data.length(); j++)
								{
									for (int m = 0; m < responseArray_data.getJSONArray(j).length(); m++)
									{
										JSONObject JSONObject_category;
										if( responseArray_data.getJSONArray(j).getJSONObject(m).has("category_details") )
										{
											JSONObject_category = responseArray_data.getJSONArray(j).getJSONObject(m).getJSONObject("category_details");
										}
										else
											continue;
										
										// A missing catid or cat_title leaves -1 or an empty
										// title.
										int category_id_int = -1;
										String category_title_string = "";
										ArrayList<ChannelItem> channels = new ArrayList<ChannelItem>();
										
	        							if(JSONObject_category.has("catid"))
	        								category_id_int = JSONObject_category.getInt("catid");
	        							if(JSONObject_category.has("cat_title"))
	        								category_title_string = JSONObject_category.getString("cat_title");
	        							// A category without channels_details gets an empty
	        							// channel list.
	        							if(JSONObject_category.has("channels_details"))
	        								responseArray_channels = JSONObject_category.getJSONArray("channels_details");
	        							else
	        								responseArray_channels = new JSONArray();
	        						    

	        							for (int k = 0; k < responseArray_channels.length(); k++)
	        							{
	        								JSONObject JSONObject_channel = responseArray_channels.getJSONObject(k);

	        								int channel_id = -1;
	        								String channel_title = "";
	        								String channel_description = "";
	        								ArrayList<String> channel_sources = new ArrayList<String>();
	        								String channel_card = "";
	        								String channel_background = "";
	        								String channel_studio = "";
	        								
	        								if(JSONObject_channel.has("chid"))
	        									channel_id = JSONObject_channel.getInt("chid");
	        								if(JSONObject_channel.has("title"))
	        									channel_title = JSONObject_channel.getString("title");
	        								if(JSONObject_channel.has("description"))
	        									channel_description = JSONObject_channel.getString("description");
	        									// Up to four stream sources are kept in the order
	        									// sources1 to sources4, skipping empty strings and
	        									// the literal text null.
	        									if(JSONObject_channel.has("sources1"))
											if(  (JSONObject_channel.getString("sources1") != null) && (!JSONObject_channel.getString("sources1").equals("")) && (!JSONObject_channel.getString("sources1").equals("null"))   )
	        										channel_sources.add( JSONObject_channel.getString("sources1"));
	        									if(JSONObject_channel.has("sources2"))
											if(  (JSONObject_channel.getString("sources2") != null) && (!JSONObject_channel.getString("sources2").equals("")) && (!JSONObject_channel.getString("sources2").equals("null"))   )
	        										channel_sources.add( JSONObject_channel.getString("sources2"));
	        									if(JSONObject_channel.has("sources3"))
											if(  (JSONObject_channel.getString("sources3") != null) && (!JSONObject_channel.getString("sources3").equals("")) && (!JSONObject_channel.getString("sources3").equals("null"))   )
	        										channel_sources.add( JSONObject_channel.getString("sources3"));
	        									if(JSONObject_channel.has("sources4"))
											if(  (JSONObject_channel.getString("sources4") != null) && (!JSONObject_channel.getString("sources4").equals("")) && (!JSONObject_channel.getString("sources4").equals("null"))   )
	        										channel_sources.add( JSONObject_channel.getString("sources4"));
	        								if(JSONObject_channel.has("card"))
	        									channel_card = JSONObject_channel.getString("card");
	        								if(JSONObject_channel.has("background"))
	        									channel_background = JSONObject_channel.getString("background");
	        								if(JSONObject_channel.has("studio"))
	        									channel_studio = JSONObject_channel.getString("studio");
	        								
	        									// A missing archive value leaves an empty string.
	        									String channel_archive_url = "";

	        									if(JSONObject_channel.has("archive"))
	        										channel_archive_url = JSONObject_channel.getString("archive");
	        									

	        								// Each channel gets its own CategoryItem with the
	        								// category's id and title, so category checks
	        								// elsewhere rely on CategoryItem.equals.
	        								channels.add(new ChannelItem(channel_id, channel_title, new CategoryItem(category_id_int, category_title_string), channel_description, channel_card, channel_background, channel_studio, channel_sources, channel_archive_url));
	        							}

										CategoryItem item = new CategoryItem(category_id_int, category_title_string);
	        							categories.add(item);
	        							p_data.put(item, channels);
									}
								}
							}

							packages.add( new PackageItem( package_id, package_title, package_price1, package_price2, package_price3, package_price4, p_data ) );
						}
					}
				}
				
				status = "success";
			}
			catch (Exception e)
			{
				// Any network or JSON error ends parsing with failed.
				e.printStackTrace();
				status = "failed";
			}

			return status;
		}

		protected void onProgressUpdate(String... progress)
		{
		}

		protected void onPostExecute(final String message)
		{
			// Only the first package's map is shown. Its keys come from a HashMap, so their order
			// is arbitrary until sortData runs.
			if( message.equals("success") && packages != null && packages.size() != 0 )
			{
				categories_array.addAll(packages.get(0).data.keySet());
				MainActivity.data = packages.get(0).data;

	    		ArrayList<ChannelItem> favArray = Globals.getFavorites(MainActivity.this);
	    		if( favArray == null )
	    			favArray = new ArrayList<ChannelItem>();

	    		// Favorites get the next id after the package categories, so 3 categories give id
	    		// 3. Its list comes from stored favorites, or is empty when none are stored.
	    		int id = categories_array.size();
	    	    fav_category = new CategoryItem( id, getString(R.string.favorite));
	    	    categories_array.add(fav_category);

	    	    MainActivity.data.put(fav_category, favArray);
	    	    
				if(data != null && data.size() != 0 && categories_array != null && categories_array.size() != 0 )
				{
					// The VOD load is chained here so it starts only after the categories exist.
					if (GetVODtask == null)
					{
						GetVODtask = new GetVODTask();
						if(Utilities.isOnline(MainActivity.this) && Utilities.isNetworkAvailable(MainActivity.this) )
							GetVODtask.execute();
						else
							Toast.makeText(MainActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
					}
					else
					{
						GetVODtask.cancel(true);
						GetVODtask = new GetVODTask();
						if(Utilities.isOnline(MainActivity.this) && Utilities.isNetworkAvailable(MainActivity.this) )
							GetVODtask.execute();
						else
							Toast.makeText(MainActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
					}
				}

			}
			else
			{
				// An inactive account, including one with no status or no user_details, gets the
				// activation dialog first.
				if( activated == false )
					showActivationDialog();
				else if( message.equals("Subscription expired"))
					Utilities.showMessage(MainActivity.this, getString(R.string.subscription_expired));
				else
				{
					if( message.equals("failed"))
						Utilities.showMessage(MainActivity.this, getString(R.string.error_loading));	
				}
			}
			
			// Progress and touch blocking end whether or not loading succeeded.
			progress.setVisibility(View.GONE);
			MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}
	
	

	/**
	 * Loads the VOD list for the saved user_id and appends it as the last category. It then sorts,
	 * restores the saved position and plays it.
	 */
	private class GetVODTask extends AsyncTask<String, String, String>
	{
		String status;

		protected void onPreExecute()
		{
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			MainActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			vod_array = new ArrayList<ChannelItem>();
			// The VOD id is the current category count, which already includes favorites: 3
			// package categories plus favorites give 4.
			int id = categories_array.size();
			vod_category = new CategoryItem( id, getString(R.string.vod));
		}

		protected String doInBackground(String... s)
		{
			status = "failed";
			JSONParserObject jParser = new JSONParserObject();
			// user_id defaults to -1 when not stored.
			JSONArray responseArray = jParser.makeJarrayHttpRequest(Globals.URL_VOD + sharedPrefs.getInt("user_id", -1) + "/format/json", "GET", "");

			if(responseArray != null)
			{
				try
				{
					for (int i = 0; i < responseArray.length(); i++)
					{
						int id =  -1;
						String title = "";
						ArrayList<String> channel_sources = new ArrayList<String>();
						String description = "";
						String image = "";
						
						JSONObject vod_item = responseArray.getJSONObject(i);
						if(vod_item.has("id"))
							id = vod_item.getInt("id");
						if(vod_item.has("title"))
							title = vod_item.getString("title");
						// Each item has a single source, url, kept only when it is not empty and
						// not the text null. image becomes the card, and the background, studio
						// and archive are empty.
						if(vod_item.has("url"))
							if( (vod_item.getString("url") != null) && (!vod_item.getString("url").equals("")) && (!vod_item.getString("url").equals("null"))   )
								channel_sources.add( vod_item.getString("url"));
						if(vod_item.has("description"))
							description = vod_item.getString("description");
						if(vod_item.has("image"))
							image = vod_item.getString("image");

						// Items point to vod_category itself, so onItemClick, onPrepareOptionsMenu
						// and the playback choice below recognise them as VOD.
						vod_array.add(new ChannelItem(id, title, vod_category, description, image, "", "", channel_sources, ""));
					}
					status = "success";
				}
				catch (Exception e)
				{
					e.printStackTrace();
					status = "failed";
				}
			}
			else
				status = "failed";

			return status;
		}

		protected void onProgressUpdate(String... progress)
		{
		}

		protected void onPostExecute(final String message)
		{

			// Also requires packages loaded by GetDataTask.
			if( message.equals("success") && packages != null && packages.size() != 0 && vod_array != null )
			{
				categories_array.add(vod_category);
				MainActivity.data.put(vod_category, vod_array);
				
				// save is false, so the sort doesn't replace the stored indexes; they are read
				// back next.
				sortData( ((sharedPrefs.getBoolean("alphabetical_sorting", false)) ? 2 : 1) , false);
				
				current_category_index = sharedPrefs.getInt("current_category_index", 3);
				current_channel_index = sharedPrefs.getInt("current_channel_index", 0);
				
				// Stored indexes may not fit the new lists, e.g. a saved channel 12 in a category
				// that now holds 8. get then throws, and the catch falls back.
				try {
					current_category_item = categories_array.get(current_category_index);
					MainActivity.current_channel_item = data.get(categories_array.get(current_category_index)).get(current_channel_index);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					current_category_index = 0;
					current_channel_index = 0;
					
					current_category_item = categories_array.get(current_category_index);
					// Scans from the first category for one with at least one channel; its channel
					// 0 becomes current.
					for( current_category_index = 0; current_category_index < categories_array.size(); current_category_index++)
						if(data.get(categories_array.get(current_category_index)).size() != 0)
						{
							MainActivity.current_channel_item = data.get(categories_array.get(current_category_index)).get(current_channel_index);
							current_category_item = categories_array.get(current_category_index);
							break;
						}

					// Saving the fallback means later launches start from a position that fits the
					// loaded lists.
					sharedPrefs.edit().putInt("current_category_index", current_category_index).commit();
					sharedPrefs.edit().putInt("current_channel_index", current_channel_index).commit();
				}
				
				category_title.setText(current_category_item.title);
				channels_list_adapter = new ChannelsListAdapter( MainActivity.this, data.get(categories_array.get(current_category_index)));
				channels_list.setAdapter(channels_list_adapter);

				// The restored channel starts playing: VOD items as type 3, others as type 1.
				if( current_channel_item.category.equals(vod_category))
					selectChannel( MainActivity.this , current_channel_index, 3 );
				else
					selectChannel( MainActivity.this , current_channel_index, 1 );
			}
			else
			{
				if( message.equals("failed"))
					Utilities.showMessage(MainActivity.this, getString(R.string.error_loading));	
			}
			
			progress.setVisibility(View.GONE);
			MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}
	
	
	/**
	 * Sorts categories, then sorts each category's channel list in place with the same key. Case 2
	 * compares titles ignoring case; 1 or any other value compares ids as decimal text, so ids 2,
	 * 9 and 10 come out as 10, 2, 9.
	 */
	private void sortData( final int sort_case, boolean save )
	{
		if( categories_array == null )
			return;

        Collections.sort(categories_array, new Comparator<CategoryItem>()
        {
        	public int compare(CategoryItem s1, CategoryItem s2)
        	{
        		switch (sort_case)
        		{
        			case 1:
        	            return String.valueOf(s1.id).compareToIgnoreCase(String.valueOf(s2.id));
        			case 2:
        	            return s1.title.compareToIgnoreCase(s2.title);

        			default:
        				return String.valueOf(s1.id).compareToIgnoreCase(String.valueOf(s2.id));
        		}
        	}
        });
        
        for(CategoryItem cat_item : categories_array)
        {
        	List<ChannelItem> list = data.get(cat_item);

        	// Missing or empty lists are skipped.
        	if(list == null || list.size() == 0 )
        		continue;

			Collections.sort(list, new Comparator<ChannelItem>()
			{
				public int compare(ChannelItem s1, ChannelItem s2)
				{
					switch (sort_case)
					{
	        			case 1:
	        	            return String.valueOf(s1.id).compareToIgnoreCase(String.valueOf(s2.id));
	        			case 2:
	        	            return s1.title.compareToIgnoreCase(s2.title);

						default:
							return String.valueOf(s1.id).compareToIgnoreCase(String.valueOf(s2.id));
					}
				}
			});
        	
        	data.put(cat_item, list);
        }

        // With save set, indexOf gives the current items' new positions. If sorting moves the
        // current category from 0 to 2, index 2 is stored.
        if( save && data.get(current_category_item) != null )
        {
        	current_category_index = categories_array.indexOf(current_category_item);
			current_channel_index = data.get(current_category_item).indexOf(current_channel_item);
			sharedPrefs.edit().putInt("current_category_index", current_category_index).commit();
			sharedPrefs.edit().putInt("current_channel_index", current_channel_index).commit();
        }
	}
}
