/*
 * Serializable exchange rate from one currency to another from a given date, kept as a long with a
 * scale. By default the scale is 9 and the scale factor 10^9.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatCurrencyRate implements Serializable
{
	public String fromCurrency;
	public String toCurrency;
	public long rate;
	public int scale;
	public long scaleFactor;
	public int fromDate;
	
	public long rowid;
	
	public DatCurrencyRate()
	{
		fromCurrency = "";
		toCurrency = "";
		scale = 9;
		scaleFactor = 1000000000L;	// 10 ^ scale
		fromDate = 0;
		
		rowid = -1;
	}
	
}
