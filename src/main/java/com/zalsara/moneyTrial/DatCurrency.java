/*
 * Serializable currency record holding the code, the display symbol, and the scale Format uses for
 * amounts.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatCurrency implements Serializable
{
	public String currency;
	public String symbol;
	public int scale;

	public String note;

	public long rowid;

	public DatCurrency()
	{
		this.currency = "";
		this.symbol = "";
		this.note = "";

		this.rowid = -1;
	}
}
