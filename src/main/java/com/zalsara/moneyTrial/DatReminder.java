/*
 * Serializable reminder record holding the fields copied from a DatItem or another DatReminder,
 * plus a repetition cycle packed into one int, totals, a balance, and priority and status codes
 * from the constants below. getRepUnit, getRepPeriod and setRepCycle read and write the packed
 * cycle. isSplitItemsHeader tests whether the record has no target and no amounts.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatReminder implements Serializable {

  /**
   * Priority codes rise with urgency; Format.getPriorityDates fills indices 2 to 5 of its result
   * with limit dates for these codes.
   */
  public static final int PRIORITY_UNDEFINED = 0;
  public static final int PRIORITY_NONE = 1;
  public static final int PRIORITY_LOW = 2;
  public static final int PRIORITY_NORMAL = 3;
  public static final int PRIORITY_HIGH = 4;
  public static final int PRIORITY_URGENT = 5;

  public static final int STATUS_TEMPORARY = -1;
  public static final int STATUS_NOT_POSTABLE = 0;
  public static final int STATUS_ONLY_PLANNING = 1;
  public static final int STATUS_POSTABLE = 2;

  public String account = "";
  public String target = "";
  public String category = "";
  public String subcategory = "";
  public String payee = "";
  public String reason = "";
  public String note = "";
  public int date = 0;
  /**
   * Packed as unit * 10000 + period, so the default 20001 means unit 2, period 1.
   */
  public int repCycle = 2 * 10000 + 1;
  public int repCount = 0;
  public long amountAccount = 0;
  public long amountIncome = 0;
  public long amountExpense = 0;
  public boolean cleared = false;

  public int type;
  public String currency;
  public long rowid = -1;
  public long totalIncome = -1;
  public long totalExpense = -1;
  public long totalAccount = -1;
  public long balance = 0;
  
  public int titlePriority = -1;
  
  public int status;
  
  // Initialization methods
  
  public DatReminder() {}

  /**
   * Both copy constructors take over only these fields and type; rowid, repCycle, repCount,
   * currency, totals, balance, titlePriority and status keep their defaults.
   */
  public DatReminder(DatItem item) {
    account = item.account;
    target = item.target;
    category = item.category;
    subcategory = item.subcategory;
    payee = item.payee;
    reason = item.reason;
    note = item.note;
    date = item.date;
    amountAccount = item.amountAccount;
    amountExpense = item.amountExpense;
    amountIncome = item.amountIncome;
    cleared = item.cleared;
    type = item.type;
  }
  
  public DatReminder(DatReminder r) {
    account = r.account;
    target = r.target;
    category = r.category;
    subcategory = r.subcategory;
    payee = r.payee;
    reason = r.reason;
    note = r.note;
    date = r.date;
    amountAccount = r.amountAccount;
    amountExpense = r.amountExpense;
    amountIncome = r.amountIncome;
    cleared = r.cleared;
    type = r.type;
  }
  
  // Access methods
  
  public int getRepPeriod() {
    // Correct only while the period stays within 0 to 9999; a larger period would spill into the
    // unit.
    return repCycle % 10000;
  }
  
  public int getRepUnit() {
    return repCycle / 10000;
  }

  public void setRepCycle(int unit, int period) {
    repCycle = unit * 10000 + period;
  }

  public boolean isSplitItemsHeader() {
    return target.length() == 0 && amountExpense == 0 && amountIncome == 0;
  }

}
