/*
 * Holds a category id and title; equals and hashCode both use those two fields, so equal
 * categories work as HashMap keys.
 */
package com.talririo.iptv_4k.items;

public class CategoryItem {

	public int id=-1;
	public String title="";

	public CategoryItem(int idd,String t)
	{
		id=idd;
		title=t;
	}
	

	
	public boolean equals(Object o)
	{
		boolean eq=false;
		if (o instanceof CategoryItem)
		{
			CategoryItem cat=(CategoryItem)o;
			if ((id==cat.id)&&(title.equals(cat.title)))
			{
				eq=true;
			}

		}
		return eq;
	}

	public int hashCode()
	{
		return 31 * id + title.hashCode();
	}
	
}
