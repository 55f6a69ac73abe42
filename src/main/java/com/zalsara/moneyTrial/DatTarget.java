/*
 * Serializable target record; currency takes Main.defaultCurrency as it stands when the instance
 * is made, and toString returns the target name.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatTarget implements Serializable {

  public String target = "";
  public String currency = Main.defaultCurrency;
  public String recentCategory = "";
  public String note = "";
  public long rowid = -1;
  public int state = 0;

  public String toString() {
    return target;
  }
  
}
