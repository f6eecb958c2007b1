/*
 * Feeds an AutoCompleteTextView with place descriptions fetched for the typed text. The filter
 * calls autocomplete on the filter's worker thread. autocomplete requests the places URL with the
 * text URL-encoded and collects each prediction's description. publishResults then swaps in the
 * new list on the UI thread. getCount and getItem read only resultList, never the ArrayAdapter's
 * own list, so items added through the superclass are not shown.
 */
package com.talririo.iptv_4k.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.talririo.iptv_4k.utilities.Globals;
import com.talririo.iptv_4k.utilities.JSONParserObject;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

// Suggests the places that the places lookup finds for the typed text.
public class GooglePlacesAutocompleteAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Replaced whole by each nonempty result. An empty result leaves the previous suggestions
     * here.
     */
    private ArrayList<String> resultList = new ArrayList<String>();

    public GooglePlacesAutocompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at 0, so publishResults only invalidates.
                if (constraint != null) {
                    ArrayList<String> places = autocomplete(constraint.toString());
                    filterResults.values = places;
                    filterResults.count = places.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a nonempty result replaces resultList. Otherwise the old list stays, and
                // the view is told its data is invalid.
                if (results != null && results.count > 0) {
                    resultList = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private static ArrayList<String> autocomplete(String input) {
        ArrayList<String> places = new ArrayList<String>();
        try {
            // A failed request makes makeJobjectHttpRequest return null, so getJSONArray throws
            // and an empty list comes back. For example, "new york" is sent as "new+york". If a
            // prediction lacks "description", the loop stops there and keeps the ones before it.
            JSONArray predictions = new JSONParserObject().makeJobjectHttpRequest(
                    Globals.URL_PLACES_AUTOCOMPLETE + URLEncoder.encode(input, "UTF-8"), "GET", "").getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++)
                places.add(predictions.getJSONObject(i).getString("description"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return places;
    }
}
