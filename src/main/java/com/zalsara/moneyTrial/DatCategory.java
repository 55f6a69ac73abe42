/*
 * Serializable category record with its most recent subcategory. A new one has empty text and
 * rowid -1; toString gives the category name.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatCategory implements Serializable
{
	public String category;
	public String note;
	public String recentSubcategory;
	public long rowid;
	public int state;
	
	public DatCategory()
	{
		this.category = "";
		this.note = "";
		this.recentSubcategory = "";
		this.rowid = -1;
		this.state = 0;
	}

	public String toString()
	{
		return category;
	}
}
