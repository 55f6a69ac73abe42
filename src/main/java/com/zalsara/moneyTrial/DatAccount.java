/*
 * Serializable account record passed in intent extras. A new one has empty text,
 * Main.defaultCurrency and rowid -1 for not yet stored; toString gives only the name.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatAccount implements Serializable
{
	public String account;
	public String currency;
	public long balance;
	public String recentPayee;
	public String note;
	public long rowid;
	public int state;
	public int date;
	
	public DatAccount()			// Add Account.
	{
		this.account = "";
		this.currency = Main.defaultCurrency;
		this.recentPayee = "";
		this.note = "";
		this.rowid = -1;
		this.state = 0;
		this.date = 0;
	}	
	
	public String toString()
	{
		return account;
	}
}
