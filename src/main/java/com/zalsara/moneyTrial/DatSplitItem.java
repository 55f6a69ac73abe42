/*
 * Serializable split entry with text fields, a type and an amount; strings start empty, amount at
 * 0 and rowid at -1.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatSplitItem implements Serializable {

  public int type;
  public String payee = "";
  public String reason = "";
  public String reasonItem = "";
  public String target = "";
  public String category = "";
  public String subcategory = "";
  public String note = "";
  public long amount = 0;
  public long rowid = -1;

}
