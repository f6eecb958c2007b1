/*
 * Keeps app-wide constants and shared flags, builds a device id from hashes of two platform
 * identifiers, checks email format, and stores favorite channels as JSON in default shared
 * preferences. The favorites helpers read the saved list, change it and write it back. They then
 * put it into MainActivity's category map and, when the favorites category is showing, replace the
 * list adapter so the screen reflects the change. They rely on MainActivity's static adapter, list
 * view and category fields being set before they run.
 */
package com.talririo.iptv_4k.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.talririo.iptv_4k.MainActivity;
import com.talririo.iptv_4k.adapters.ChannelsListAdapter;
import com.talririo.iptv_4k.items.ChannelItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Globals {

	
	
	/**
	 * Both timeouts are written as seconds times 1000, giving 3000 and 30000.
	 */
	public static final int REGISTRATION_TIMEOUT=3 * 1000; 
	public static final int WAIT_TIMEOUT=30 * 1000; 
	public static boolean AD_TURN=false;

	public static boolean shortcut_visible=false;

	public static int RETRY_COUNT=0;
	
	public static String URL_VOD="http://tv-backend.example/iptvm/index.php/api/example/videos/user/";
	public static String URL_VIRSION="http://tv-backend.example/iptvm/index.php/api/example/version/format/json";
	public static String URL_USER="http://tv-backend.example/iptvm/index.php/api/example/usercategories/";
	public static String URL_CHANNEL_LINK1="http://tv-backend.example/iptvm/api/example/link1/";
	public static String URL_CHANNEL_LINK2="http://tv-backend.example/iptvm/api/example/link2/";
	public static String URL_TOKEN_LOGIN="http://tv-backend.example/iptvm/index.php/renew/code/";
	public static String URL_REGISTER="http://tv-backend.example/iptvm/index.php/api/example/registration/";
	public static String URL_PAYMENT="http://tv-backend.example/paypal/index.php";
	/**
	 * Prepended to each channel's card path to form the image URL in ChannelsListAdapter.
	 */
	public static String URL_IMG_PREFEX="http://tv-backend.example/iptvm/assets/website/backend/channels_images/";
	public static String URL_AD="http://tv-backend.example/iptvm/api/example/videoadv/";
	public static String URL_RESEND_ACTIVATION_CODE="http://tv-backend.example/iptvm/index.php/mail/send_code/";
	public static String URL_ACTIVATE="http://tv-backend.example/iptvm/index.php/mail/activate_account/";
	public static String URL_CHECK_ACTIVATION="http://tv-backend.example/iptvm/index.php/mail/check_account_status/";
	
	public static String URL_AD_PREFEX="http://tv-backend.example/";
	
	public static String URL_IP_API="http://checkip.amazonaws.com/";
	public static String URL_PLACES_AUTOCOMPLETE="http://maps.googleapis.com/maps/api/place/autocomplete/json?input=";
	

	
    // Builds a device id from the hashes of the Android id and the telephony device id.
    public static String getDeviceSecretId(Context context)
    {
    	// These fallback texts stay in place when an identifier is null or reading it throws, so
    	// the hashing below always has a string.
    	String androidId="NoAndroidId";
    	String imei="NoTelephonyId";
         
    	try{
    		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		imei=tm.getDeviceId();
    		if (imei==null)
    		{
    			imei="NoTelephonyId";
    		}
    	}catch (Exception e)
    	{
    	}
    	
    	
    	
    	
		try {
			androidId = android.provider.Settings.Secure.getString(
					context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			if (androidId==null)
			{
				androidId="NoAndroidId";
			}
		} catch (Exception e) {
		}
		

    	
    	String id="0000-0000-1111-1111";
    	try{
    		// The Android id hash gives the first two four-digit groups and the telephony id hash
    		// gives the last two, in the shape xxxx-xxxx-xxxx-xxxx.
    		id=   getStringIntegerHexBlocks(    androidId.hashCode()   )  +"-" + getStringIntegerHexBlocks(    imei.hashCode()   ); 
    	}catch (Exception e)
    	{
    	}
    	
    	
        return id;
    }
    
   
    
    // Formats the value as eight zero-padded hex digits in dash-separated groups of four.
    public static String getStringIntegerHexBlocks(int k)
    {
    	String res="";
    	int count=0;

    	// toHexString gives a negative number all eight two's-complement digits, so padding is
    	// only needed for non-negative values.
    	String v=Integer.toHexString(k);

    	int remain=8-v.length();
    	char array[]=new char[remain];
    	Arrays.fill(array, '0');
    	v=new String(array)+v;


    	// Walks from the last digit and puts a dash before every fourth; for 255, "000000ff"
    	// becomes "-0000-00ff", and the leading dash is then stripped to "0000-00ff".
    	for(int j=v.length()-1;j>=0;j--)
    	{

    		count++;

    		res=v.substring(j, j+1)+res;

    		if (count==4)
    		{
    			res="-"+res;
    			count=0;

    		}


    	}
    	if (res.startsWith("-"))
    	{
    		res=res.substring(1, res.length());
    	}



    	return res;
    }
    
	public final static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
	/**
	 * Replaces the whole stored favorites list with the JSON of the given list.
	 */
	public static void saveFavorites(Context context, List<ChannelItem> favorites) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    Gson gson = new Gson();
	    String jsonFavorites = gson.toJson(favorites);

	    editor.putString("favChannels", jsonFavorites);

	    // commit writes synchronously, so a following getFavorites sees the new list.
	    editor.commit();
	}
	
	
	public static ArrayList<ChannelItem> getFavorites(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    List<ChannelItem> favorites = null;

	    // Without the key the method returns null, which both callers below check.
	    if (prefs.contains("favChannels")) {
	        String jsonFavorites = prefs.getString("favChannels", null);
	        Gson gson = new Gson();
	        ChannelItem[] favoriteItems = gson.fromJson(jsonFavorites,ChannelItem[].class);

	        favorites = Arrays.asList(favoriteItems);
	        // Copied into an ArrayList because Arrays.asList is fixed-size and callers add and
	        // remove entries.
	        favorites = new ArrayList<ChannelItem>(favorites);
	    } 

	    return (ArrayList<ChannelItem>) favorites;
	}
	
	 public static void addToFavorites(Activity activity, ChannelItem favitem) {
		    List<ChannelItem> favorites = getFavorites(activity);
		    if (favorites == null)
		       favorites = new ArrayList<ChannelItem>();
		    // There is no duplicate check, so adding a channel already in favorites stores it
		    // twice.
		    favorites.add(favitem);
		    saveFavorites(activity, favorites);

		    MainActivity.channels_list_adapter.notifyDataSetChanged();

		    if (MainActivity.data!=null)
		    {
		    	// Must run before the adapter is rebuilt, since the new adapter reads this map
		    	// entry.
		    	MainActivity.data.put(MainActivity.fav_category, favorites);
		    }
		    
		    // When favorites are on screen, a fresh adapter on the updated list is attached so the
		    // list view shows it.
		    if (MainActivity.current_category_item.equals(MainActivity.fav_category))
		    {
		    	MainActivity.channels_list_adapter  = new ChannelsListAdapter(activity, MainActivity.data.get(MainActivity.fav_category));
		    	MainActivity.channels_list.setAdapter(MainActivity.channels_list_adapter);
		    }


		}
	
	 public static void removeFromFavorites(Activity activity, ChannelItem favitem) {
		    List<ChannelItem> favorites = getFavorites(activity);
		    if (favorites != null) {
		      // Removes the first entry equal by id, title and sources, so an item from another
		      // list matches its saved copy.
		      favorites.remove(favitem);
		      saveFavorites(activity, favorites);
			  MainActivity.channels_list_adapter.notifyDataSetChanged();
			  
			  if (MainActivity.data!=null)
			    {
			    	MainActivity.data.put(MainActivity.fav_category, favorites);
			    }
			    
			    if (MainActivity.current_category_item.equals(MainActivity.fav_category))
			    {
			    	MainActivity.channels_list_adapter  = new ChannelsListAdapter(activity, MainActivity.data.get(MainActivity.fav_category));
			    	MainActivity.channels_list.setAdapter(MainActivity.channels_list_adapter);
			    }
		    }
		  }
	
}
