/*
 * Income and expense totals for a target, category, subcategory and payee; budgets start at -1,
 * period at null, and list can hold nested DatTotal rows.
 */
package com.zalsara.moneyTrial;

import java.util.Vector;

public class DatTotal {

  public static final int BUDGET_TYPE_NONE = 0;
  public static final int BUDGET_TYPE_MONTHLY = 1;
  public static final int BUDGET_TYPE_YEARLY = 2;

  public String target = "";
  public String category = "";
  public String subcategory = "";
  public String payee = "";
  public long totalIncome = 0;
  public long totalExpense = 0;
  public long budgetYear = -1;
  public long budgetMonth = -1;
  public String period = null;
  
  public Vector<DatTotal> list = null;

}
