/*
 * Serializable reason record tied to a payee and type, with a total field; a new one has rowid -1.
 */
package com.zalsara.moneyTrial;

import java.io.Serializable;

public class DatReason implements Serializable
{
	public String payee;
	public String reason;
	public String note;
	public int type;
	public long total;
	public long rowid;
	
	public DatReason()
	{
		this.payee = "";
		this.reason = "";
		this.note = "";
		this.rowid = -1;
	}
}
