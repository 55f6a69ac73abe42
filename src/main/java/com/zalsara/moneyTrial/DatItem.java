/*
 * Serializable ledger item used for both sides of a transfer and for split rows. The type field
 * holds only the kind (expense 1, income 2). getType packs cleared as +100 and synched as +1000
 * into one int, and setType unpacks it. The copy constructors carry text, date, amounts and flags
 * but leave totals, balance and rowid at their defaults, so a copy is an unstored item. New items
 * start with rowid -1 and totals at -1.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatItem implements Serializable
{
	public int type;
	public String account;
	public String target;
	public String category;
	public String subcategory;
	public String payee;
	public String reason;
	public String note;

	public int date;

	public long amountAccount;	
	public long amountIncome;
	public long amountExpense;
	public boolean cleared;
	
	public boolean synched;
	public long totalIncome;
	public long totalExpense;
	public long totalAccount;
	public long balance;
	public boolean noTotalItem;
	
	public long rowid;

	public final static int TYPE_EXPENSE = 1;
	public final static int TYPE_INCOME = 2;

	public DatItem()															// Add item.
	{
		this.account = "";
		this.target = "";
		this.category = "";
		this.subcategory = "";
		this.payee = "";
		this.reason = "";
		this.note = "";
		this.date = 0;
		this.amountAccount = 0;
		this.amountIncome = 0;
		this.amountExpense = 0;
		this.cleared = false;

		this.synched = false;
		this.totalIncome = -1;
		this.totalExpense = -1;
		this.totalAccount = -1;
		this.balance = 0;
		this.noTotalItem = true;
		
		this.rowid = -1;
	}

	public DatItem(DatItem datItem)												// New from existing item.
	{
		this();
		this.account = datItem.account;
		this.target = datItem.target;
		this.category = datItem.category;
		this.subcategory = datItem.subcategory;
		this.payee = datItem.payee;
		this.reason = datItem.reason;
		this.note = datItem.note;

		this.date = datItem.date;

		this.amountAccount = datItem.amountAccount;
		this.amountExpense = datItem.amountExpense;
		this.amountIncome = datItem.amountIncome;

		this.cleared = datItem.cleared;
		this.setType(datItem.getType());
	}

	public DatItem(DatReminder datReminder)										// New item from reminder.
	{
		this();
		this.account = datReminder.account;
		this.target = datReminder.target;
		this.category = datReminder.category;
		this.subcategory = datReminder.subcategory;
		this.payee = datReminder.payee;
		this.reason = datReminder.reason;
		this.note = datReminder.note;

		this.date = datReminder.date;

		this.amountAccount = datReminder.amountAccount;
		this.amountExpense = datReminder.amountExpense;
		this.amountIncome = datReminder.amountIncome;

		this.cleared = datReminder.cleared;
		this.setType(datReminder.type);
	}

	/**
	 * Example: 1102 gives type 2, cleared true (102 / 100 = 1) and synched true (1102 / 1000 = 1).
	 */
	public void setType(int type)
	{
		this.type = type % 100;
		this.cleared = (type % 1000) / 100 >= 1;
		this.synched = (type / 1000) > 0;
	}

	public int getType()
	{
		int type = this.type;
		if (this.cleared)
			type += 100;
		if (this.synched)
			type += 1000;
		return type;
	}

	/**
	 * A split header has no target and no income or expense amount.
	 */
	public boolean isSplitItemsHeader()
	{
		return target.length() == 0 && amountExpense == 0 && amountIncome == 0;
	}
}
