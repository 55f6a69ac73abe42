/*
 * Serializable subcategory record under a category, whose toString returns only the subcategory
 * text.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatSubcategory implements Serializable {

  public String category = "";
  public String subcategory = "";
  public String note = "";
  public long rowid = -1;
  public int state = 0;
  
  public String toString() {
    return subcategory;
  }
  
}
