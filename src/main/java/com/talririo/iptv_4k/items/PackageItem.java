/*
 * Holds a package's id, title, four price strings and its channels grouped by category.
 */
package com.talririo.iptv_4k.items;

import java.util.HashMap;
import java.util.List;

public class PackageItem {

	public int id=-1;
	public String title="";
	public String price1="";
	public String price2="";
	public String price3="";
	public String price4="";
	
	
	/**
	 * Keyed by CategoryItem, whose equals and hashCode use id and title.
	 */
	public HashMap<CategoryItem,List<ChannelItem> > data;


	public PackageItem(int idd,String t,String p1,String p2,String p3,String p4,HashMap<CategoryItem,List<ChannelItem> > datad)
	{
		id=idd;
		title=t;
		price1=p1;
		price2=p2;
		price3=p3;
		price4=p4;
		data=datad;
	}
	
	
}
