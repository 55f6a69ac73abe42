/*
 * Serializable payee record with the last target, category, subcategory and reason used with it.
 * TYPE_TRANSFER marks transfer payees, whose recentReason ActTransfer uses to fill the reason.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatPayee implements Serializable
{
	public final static int TYPE_TRANSFER = 3; 
	
	public String payee;
	public String note;
	public String recentTarget;
	public String recentCategory;
	public String recentSubcategory;
	public String recentReason;
	public int type;
	public long rowid;
	
	public DatPayee()
	{
		this.payee = "";
		this.note = "";
		this.recentTarget = "";
		this.recentCategory = "";
		this.recentSubcategory = "";
		this.recentReason = "";
		this.rowid = -1;
	}
}
