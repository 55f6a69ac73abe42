/*
 * Restricts a numeric text field to a signed decimal number. It is a NumberKeyListener that
 * accepts digits, '.', ',' and '-', and its filter lets at most one separator and one leading
 * minus into the field. getInstance hands out one shared listener and reloads the separator from
 * Main.decimalPoint on every call. getFilters wraps that same listener in a cached one-element
 * filter array, so one object acts as both key listener and input filter.
 */
package com.zalsara.moneyTrial;

import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

public class InputDecimal extends NumberKeyListener
{
	private static char [] mAccepted = new char [] {'.', '0', '1', '2', 
		'3', '4', '5', '6', '7', '8', '9', '-', ','};
	private static char decimalPoint;
	private static InputDecimal sInstance = null;
	private static InputFilter[] filters = null;

	@Override
	protected char[] getAcceptedChars() 
	{
		return mAccepted;
	}

	public static InputDecimal getInstance() 
	{
		// decimalPoint is refreshed here on each call, so a changed Main.decimalPoint takes effect
		// even though the instance is created only once.
		decimalPoint = Main.decimalPoint.charAt(0);
		if (sInstance == null) 
			sInstance = new InputDecimal();
		return sInstance;
	}
	
	public static InputFilter[] getFilters()
	{
		if (filters == null)
		{
			filters = new InputFilter[1];
			filters[0] = getInstance();
		}
		return filters;
	}
	
	@Override
	public int getInputType() { return InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL + InputType.TYPE_NUMBER_FLAG_SIGNED; }

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
	{		
		// inplace replace comma
	    String replacement = null;
	    
	    if(source != null && source.length() > 0)
	    {
	    	// When typed text starts with the separator the locale does not use, such as '.' while
	    	// decimalPoint is ',', replacement becomes the same text starting with ','. It is
	    	// returned only when none of the changes below apply.
	    	if ((source.charAt(0) == '.' || source.charAt(0) == ',') && source.charAt(0) != decimalPoint)
	    		replacement = decimalPoint + source.subSequence(1, source.length()).toString();
	    }

		CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
		if (filtered != null)
		{
			source = filtered;
			start = 0;
			end = filtered.length();
		}
		
		int dl = dest.length();
		int minusPos = -1;
		int pointPos = -1;
		 
		for (int i=0; i<dstart; i++) 
		{
			char c = dest.charAt(i);
			if (c == '-') minusPos = i;
			else if (c == '.' || c == ',') pointPos = i;
		}

	    for (int i=dend; i<dl; i++) 
	    {
	    	char c = dest.charAt(i);
	    	// A minus after the edit point means the new text would land before the sign, so the
	    	// whole insertion is refused.
	    	if (c == '-') return "";
	    	else if (c == '.' || c == ',') pointPos = i;
	    }

	    SpannableStringBuilder sourceSpan = null;
	    
		// Walks the inserted text backwards. A minus survives only as the first inserted character
		// at the start of the field with no earlier minus, and a separator only if the field has
		// none. For example, typing "." into "12.5" finds pointPos 2, so that single character is
		// refused with "".
		for (int i=end-1; i>=start; i--) 
		{
			boolean remove = false;
			char c = source.charAt(i);
			if (c == '-') 
			{
				if (i == start && dstart == 0 && minusPos < 0) minusPos = i;
				else remove = true;
			}
			else if (c == '.' || c == ',') 
			{
				if (pointPos >= 0) remove = true;
				else pointPos = i;
			}
			
			if (remove) {
				if (end - start == 1) return "";

				if (sourceSpan == null) sourceSpan = new SpannableStringBuilder(source, start, end);

				sourceSpan.delete(i-start, i+1-start);
			}
		}

		if (sourceSpan != null) return sourceSpan;
		else if (filtered != null) return filtered;
		// null tells the framework to keep the source as typed.
		return replacement;
	}
}
