/*
 * Serializable budget entry. toString builds target:category/subcategory, for example A:B/C, and
 * drops the subcategory whenever the category is empty.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatBudget implements Serializable
{
	public String target;
	public String category;
	public String subcategory;
	public String note;
	
	public int fromDate;
	public long amount;
	
	public long rowid;
	
	public DatBudget()
	{
		target = "";
		category = "";
		subcategory = "";
		note = "";
		fromDate = 0;
		amount = 0;
		rowid = -1;
	}
	
	public String toString()
	{
		String s = target;
		if (category.length() > 0)
		{
			s = s + ":" + category;
			if (subcategory.length() > 0)
			{
				s = s + "/" + subcategory;
			}	
		}	
		return s;
	}
}
