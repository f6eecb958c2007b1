/*
 * Holds one channel's id, title, category, descriptive text, image and archive paths and its list
 * of stream sources.
 */
package com.talririo.iptv_4k.items;

import java.util.ArrayList;

public class ChannelItem {

	public int id=-1;
	public String title="";
	public String description="";
	public String card_url="";
	public String background_url="";
	public String channel_archive_url="";
	public String studio_url="";
	public CategoryItem category;
	public ArrayList<String> channel_sources=new ArrayList<String>();


	public ChannelItem(int id_,String title_,CategoryItem category_,String description_,
			String card_url_,String background_url_,String studio_url_,ArrayList<String> channel_sources_,String channel_archive_url_)
	{
		id=id_;
		category=category_;
		title=title_;
		description=description_;
		card_url=card_url_;
		background_url=background_url_;
		studio_url=studio_url_;
		// Stores the caller's list itself, so later changes to that list show here.
		channel_sources=channel_sources_;
		channel_archive_url=channel_archive_url_;
	}
	

	
	public boolean equals(Object o)
	{
		boolean eq=false;
		if (o instanceof ChannelItem)
		{
			ChannelItem item=(ChannelItem)o;

			// Two channels are equal when id, title and sources match element by element;
			// description, image paths and category are ignored, so items rebuilt from saved JSON
			// still match.
			if ((id==item.id)&&title.equals(item.title)&&channel_sources.equals(item.channel_sources))
			{
				eq=true;
			}
		}
		return eq;
	}
}
