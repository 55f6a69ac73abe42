/*
 * Draws one row of horizontal bars for a single DatTotal: expense first, then income over it, then
 * the chosen budget. Each bar's length is proportional to the totalMax passed by the caller.
 * setTotal computes the fixed row size that onMeasure reports, so it must run before the view is
 * measured or drawn. The budget label divides by ten to the scale of whichever currency
 * Main.datCurrencyTarget holds at that moment.
 */
package com.zalsara.moneyTrial;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ViewHorizBar extends View 
{
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int screenWidth = 0;
	
	private int textOffset = 0;
	private int bottom = 0;
	
	private float left;
	private float right;
	private float top;
	
	private int budgetType;
	private int deciScale;
	private DatTotal datTotal = null;
	
	private long totalMax;
	private long totalExpense;
	private long totalIncome;
	
	public ViewHorizBar(Context context) 
	{
		super(context);
	}

	public ViewHorizBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public ViewHorizBar(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	protected void setTotal(DatTotal dat, int budType, long max, int width)
	{
		datTotal = dat;
		budgetType = budType;
		totalMax = max;	
		screenWidth = width;
		
		viewHeight = Main.dip30;
		viewWidth = screenWidth - Main.dip75;
		bottom = viewHeight - 5;
		top = Main.dip5;
		left = Main.dip60;
		deciScale = 1;
		textOffset = Main.dip65;
		totalExpense = 0;
		totalIncome = 0;
		
		// Small screens use a lower row, and the bar bottom moves up with it.
		if (Main.smallScreen)
		{
    		viewHeight = Main.dip23;
    		bottom = viewHeight - 5 - Main.dip2;
		}
		
		// A negative amount is moved to the other side, so an expense of -500 adds 500 to income.
		if (dat.totalExpense < 0)
			totalIncome -= dat.totalExpense;
		else totalExpense += dat.totalExpense;
		if (dat.totalIncome < 0)
			totalExpense -= dat.totalIncome;
		else totalIncome += dat.totalIncome;

		for (int i = Main.datCurrencyTarget.scale; i > 0; i--) deciScale *= 10;	    		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		setMeasuredDimension(screenWidth, viewHeight);
	}
	
	@Override
    protected void onDraw(Canvas canvas) 
    {		    	
		// Draws nothing until the shared paints exist.
		if (Main.paintRectBudget == null) return;
		
        if (totalExpense > 0 && totalMax != 0) 
        {
   			// The length is computed in whole numbers before it becomes a float. For example,
   			// expense 3 with viewWidth 200 and totalMax 1000 gives 0, which is raised to 1 px so a
   			// tiny amount stays visible.
   			right = (totalExpense * viewWidth) / totalMax;
   			if (right == 0) right = 1;
  			canvas.drawRect(left, top, left + right, bottom, Main.paintRectTotal);
       	}    			

        if (totalIncome > 0 && totalMax != 0) 
        {
   			right = (totalIncome * viewWidth) / totalMax;
   			if (right == 0) right = 1;
  			canvas.drawRect(left, top, left + right, bottom, Main.paintRectIncome);
       	}
		
       	if (budgetType == DatTotal.BUDGET_TYPE_MONTHLY && datTotal.budgetMonth >= 0) 
       	{
       		if (totalMax != 0)
       		{
       			right = (datTotal.budgetMonth * viewWidth) / totalMax;
   				if (right == 0) right = 1;
   				canvas.drawRect(left, top, left + right, bottom - 1, Main.paintRectBudget);
       		}
   				
   			// The budget label is drawn even when totalMax is 0 and no bar is shown.
   			canvas.drawText(String.valueOf(datTotal.budgetMonth  / deciScale),
 					textOffset, bottom - Main.dip5, Main.paintTextBudget2);
       	}   
       	
       	if (budgetType == DatTotal.BUDGET_TYPE_YEARLY && datTotal.budgetYear >= 0) 
       	{
       		if (totalMax != 0)
       		{
       			right = (datTotal.budgetYear * viewWidth) / totalMax;
   				if (right == 0) right = 1;
   				canvas.drawRect(left, top, left + right, bottom - 1, Main.paintRectBudget);
       		}
   				
   			canvas.drawText(String.valueOf(datTotal.budgetYear / deciScale),
 					textOffset, bottom - Main.dip5, Main.paintTextBudget2);
       	}
    }
}
