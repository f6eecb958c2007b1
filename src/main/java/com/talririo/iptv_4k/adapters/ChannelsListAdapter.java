/*
 * Fills channel list rows with a 1-based number, the title in a bundled font, a Picasso-loaded
 * card image and a highlight for the channel MainActivity marks as current. It holds the caller's
 * list, so changes show after notifyDataSetChanged or after a new adapter is set, as the Globals
 * favorites helpers do.
 */
package com.talririo.iptv_4k.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talririo.iptv_4k.MainActivity;
import com.talririo.iptv_4k.R;
import com.talririo.iptv_4k.items.ChannelItem;
import com.talririo.iptv_4k.utilities.Globals;
import com.talririo.iptv_4k.utilities.Utilities;

import java.util.List;

public class ChannelsListAdapter extends BaseAdapter {
    private Activity activity;
    private List<ChannelItem> data;

    public ChannelsListAdapter(Activity a, List<ChannelItem> list_channels) {
        data = list_channels;
        activity = a;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // convertView is reused when one is given, so each field below is reset on every call.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_row_channel, parent, false);
        }

        LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.layout);


        TextView number = (TextView) rowView.findViewById(R.id.number);
        number.setText((position + 1) + ".");
        TextView title = (TextView) rowView.findViewById(R.id.title);

        title.setText(data.get(position).title);

        Utilities.setTypeFace(activity, number, "fonts/regular-font.ttf");
        Utilities.setTypeFace(activity, title, "fonts/regular-font.ttf");

        ImageView image = (ImageView) rowView.findViewById(R.id.image);

        // An empty card path or the text "null" hides the image; INVISIBLE keeps its space, so
        // titles stay aligned.
        if (data.get(position).card_url.equals("") || data.get(position).card_url.equals("null")) {
            image.setVisibility(View.INVISIBLE);
        } else {
            image.setVisibility(View.VISIBLE);

            Picasso.with(activity).load(Globals.URL_IMG_PREFEX + data.get(position).card_url).into(image);
        }


        // Compared with ChannelItem.equals (id, title, sources), so a copy read back from
        // favorites still matches; both branches set a color because a recycled row may keep the
        // old highlight.
        if (data.get(position).equals(MainActivity.current_channel_item)) {
            layout.setBackgroundColor(Color.parseColor("#861b4b"));
        } else {
            layout.setBackgroundColor(Color.TRANSPARENT);
        }


        return rowView;
    }
}
