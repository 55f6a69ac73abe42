/*
 * Draws a bar chart with one column per entry of a DatTotal's list, in one of two modes: history,
 * with periods along the bottom and a net difference label, or category, with a name along each
 * bar. setTotal must run first: it fixes the column count and width from Main.screenWidth and the
 * scale that turns stored amounts into whole units. onMeasure then derives the bar geometry from
 * that width. onDraw scales each expense, budget and income bar against the larger of the overall
 * income and expense. In a history chart, a horizontal swipe asks the hosting ActChartHist to
 * shift by the number of columns crossed.
 */
package com.zalsara.moneyTrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class ViewChartBar extends View 
{
	public static final int CHART_TYPE_HISTORY = 0;
	public static final int CHART_TYPE_CATEGORY = 1;
	
	private int chartType;
	
	private Context context;
	
	private long maxTotal;
	private DatTotal datTotal = null;
	private String name;
	
	private int budgetType;
	private int deciScale;

	// width of viewChartBar column and number of columns
	private int columnWidth = 0;
	private int cols;

	private int barWidth = 0;
	private int barOffset = 0;
	private int textOffset = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int barBottom = 0;
	private int barHeight = 0;
	
	private float left;
	private float right;
	private float top;
	private float budgetOffset;
	
	private Path path = new Path();
	
	private float posX;

	public ViewChartBar(Context ctx) 
	{
		super(ctx);
		context = ctx;
	}
	
	protected void setTotal(DatTotal dat, int type, int budType)
	{
		datTotal = dat;
		chartType = type;
		budgetType = budType;
		
		// set width of viewChartBar column and number of columns
		cols = datTotal.list.size();
		if (cols < 1) cols = 1; 
		columnWidth = Main.screenWidth / cols;
		
		// Every bar is scaled against this maximum. A zero becomes 1, so empty data draws flat
		// bars instead of dividing by zero.
		maxTotal = Math.max(datTotal.totalIncome, datTotal.totalExpense);
		if (maxTotal == 0) maxTotal = 1;

		deciScale = 1;
		Main.getCurrencyTarget(dat.target);
		// deciScale is 10 to the power of the currency's scale; with scale 2 it is 100, so a
		// stored 12345 is labelled "123".
		for (int i = Main.datCurrencyTarget.scale; i > 0; i--) deciScale *= 10;	    		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		Main.screenWidth = MeasureSpec.getSize(widthMeasureSpec);
		Main.screenHeight = MeasureSpec.getSize(heightMeasureSpec);
		Main.smallScreen = Main.screenWidth <= 320 && Main.screenHeight <= 320;
		
		// set fixed width of viewChartBar column
		barWidth = columnWidth * 4 / 5;
		// A 100 px column gives an 80 px bar inset 10 px on each side.
		barOffset = (columnWidth - barWidth) / 2;
		
		viewWidth = Main.screenWidth;
		viewHeight = Main.screenHeight;
		barBottom = viewHeight - (chartType == CHART_TYPE_CATEGORY ? Main.dip30 : Main.dip20); //barBottom position 
		barHeight = barBottom - Main.dip10; //barHeight is number of pixels, which equals maxTotal
		
		Paint.FontMetrics fm = Main.paintTextTotal.getFontMetrics(); 
		// Equals barWidth/2 plus a third of the font ascent, which is negative, so the vertical
		// label sits near the middle of the bar.
		textOffset = barOffset + (int)(barWidth + fm.ascent * 2 / 3) / 2; 
		budgetOffset = - barHeight / 4;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
    protected void onDraw(Canvas canvas) 
    {		    	
        super.onDraw(canvas);

        if (datTotal == null) return;
		
        name = "";

		for (int i = 0; i < datTotal.list.size(); i++) 
        {        		
        	DatTotal dat = datTotal.list.elementAt(i);        	
        	
    		left = i * columnWidth;
    		right = left + barOffset + barWidth;

    		// text on path
    		path.rewind();
    		// The path runs downward through the bar, and every label of this column is drawn as
    		// vertical text along it. The offsets below space those labels apart.
    		path.moveTo(left + textOffset, barBottom - barHeight);
    		path.lineTo(left + textOffset, barBottom - Main.dip5);
    		
    		if (chartType == CHART_TYPE_CATEGORY)
    		{
    			if (dat.subcategory != null && dat.subcategory.length() > 0) name = dat.subcategory;
    			else if (dat.category != null && dat.category.length() > 0) name = dat.category;
    			else name = dat.target;
    		}

    		// total expense
    		float off = 0;
    		if (dat.totalExpense > 0)
    		{
	      			// For example, barHeight 400 px, maxTotal 1000 and an expense of 250 put the
	      			// top 100 px above barBottom.
	      			top = barBottom - dat.totalExpense * barHeight / maxTotal;
	       			canvas.drawRect(left + barOffset, top, right, barBottom, Main.paintRectTotal);
	       			canvas.drawTextOnPath(String.valueOf(dat.totalExpense / deciScale), 
	       					path, 0, 0, Main.paintTextTotal);
	       			off = - barHeight / 4;
    		}

    		// budget
        	if (budgetType == DatTotal.BUDGET_TYPE_MONTHLY && dat.budgetMonth >= 0)
        	{
        		top = barBottom - dat.budgetMonth * barHeight / maxTotal;
   				// The budget bar is drawn after the expense bar and one pixel narrower, so it
   				// overlays it.
   				canvas.drawRect(left + barOffset, top, right - 1, barBottom, Main.paintRectBudget);
   				canvas.drawTextOnPath(String.valueOf(dat.budgetMonth  / deciScale), 
   						path, budgetOffset, 0, Main.paintTextBudget);
   				off = - barHeight / 2;
        	}
        	
        	if (budgetType == DatTotal.BUDGET_TYPE_YEARLY && dat.budgetYear >= 0)
        	{
        		top = barBottom - dat.budgetYear * barHeight / maxTotal;
   				canvas.drawRect(left + barOffset, top, right - 1, barBottom, Main.paintRectBudget);
   				canvas.drawTextOnPath(String.valueOf(dat.budgetYear / deciScale), 
   						path, budgetOffset, 0, Main.paintTextBudget);
   				off = - barHeight / 2;
        	}
        	
    		// total income
    		if (dat.totalIncome > 0)
    		{
	    			// Income is drawn last. Its label is shifted along the path by off: 0 when
	    			// alone, a quarter of barHeight after an expense label, and half after a
	    			// budget label.
	    			top = barBottom - dat.totalIncome * barHeight / maxTotal;
	     			canvas.drawRect(left + barOffset, top, right, barBottom, Main.paintRectIncome);
	 				canvas.drawTextOnPath(String.valueOf(dat.totalIncome / deciScale), 
	 						path, off, 0, Main.paintTextIncome);
	    	}    			

    		// period
    		if (chartType == CHART_TYPE_HISTORY)
    		{
    			// The difference label appears only when both totals are positive and unequal,
    			// coloured by whichever side is larger.
    			if (dat.totalExpense > dat.totalIncome && dat.totalIncome > 0)
    			{
    				String s = String.valueOf((dat.totalExpense - dat.totalIncome) / deciScale);
       				canvas.drawTextOnPath(s, path, -barHeight + barHeight / 4, 0, Main.paintTextTotal);    				
    			}
    			else if (dat.totalExpense < dat.totalIncome && dat.totalExpense > 0)
    			{
    				String s = String.valueOf((dat.totalIncome - dat.totalExpense) / deciScale);
       				canvas.drawTextOnPath(s, path, -barHeight + barHeight / 4, 0, Main.paintTextIncome);    				
    			}
    			
    			canvas.drawText(dat.period, left + columnWidth / 2, viewHeight - Main.dip5, Main.paintTextFooter);
    		}
    		
    		// category name
    		else if (chartType == CHART_TYPE_CATEGORY)	    		
        		canvas.drawTextOnPath(name, path, 0, 0, Main.paintTextName);
        }
		
		if (chartType == CHART_TYPE_CATEGORY) 
			canvas.drawText(datTotal.period, viewWidth / 2, viewHeight - Main.dip10, Main.paintTextHeader);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	// Other hosts get no swipe handling, but returning true still consumes the event.
    	if (!(context instanceof ActChartHist)) return true;
    	
    	switch  (event.getAction()) 
    	{
	    	case MotionEvent.ACTION_DOWN: 
	    		posX = event.getX();
	    		break;    		
	    	case MotionEvent.ACTION_UP:
	    		// Positive when the finger moves left. With columnWidth 80, a press at 300 and
	    		// release at 100 gives 2 columns; a move shorter than one column gives 0 and is
	    		// ignored.
	    		int colsMoved = (int)(posX - event.getX()) / columnWidth;
	    	     		
	            if (colsMoved != 0) 
	            {
	            	((ActChartHist)context).refresh(colsMoved);
	            	invalidate();
	            }
	            break;
    	}
    	// Returning true for ACTION_DOWN is what lets the view receive the matching ACTION_UP.
    	return true;		
	}
}
