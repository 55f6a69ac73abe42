package com.zalsara.moneyTrial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

/**
 * History chart of one total over a run of periods ending at the current period
 */
public class ActChartHist extends Activity
{
	//number of periods shown
	private final static int COLUMNS = 6;
	
	//fields
	private String target;                        //target
	private String category;                      //category
	private String subcategory;                   //subcategory
	private String payee;                         //payee
	private int budgetType;                       //budget of the period kind
	private int shift = 0;                        //periods moved from the current one
	private ViewChartBar chart;
	
	/**
	 * Called when the activity is first created
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		Main.setTheme(this);
		Intent intent = getIntent();        //get intent

		//get parameters
		target = intent.getStringExtra("target");
		category = intent.getStringExtra("category");
		subcategory = intent.getStringExtra("subcategory");
		payee = intent.getStringExtra("payee");
		budgetType = intent.getIntExtra("budgetType", DatTotal.BUDGET_TYPE_NONE);
		
		//compute title
		String title = target;
		if(category.length() > 0)
			title += " - " + category;
		if(subcategory.length() > 0)
			title += " - " + subcategory;
		if(payee.length() > 0)
			title += " - " + payee;
		setTitle(Main.title + title);
		
		//create chart
		chart = new ViewChartBar(this);
		setContentView(chart);
		refresh(0);
	}
	
	/**
	 * Move the periods shown by cols (positive: later) and read the totals again
	 */
	public void refresh(int cols)
	{
		shift += cols;
		
		//go to first period shown
		int steps = shift - (COLUMNS - 1);
		move(steps);
		
		//chart total holds the largest values
		DatTotal datTotal = new DatTotal();
		datTotal.target = target;
		datTotal.list = new Vector<DatTotal>();
		
		//one total a period
		for(int i = 0; i < COLUMNS; i++)
		{
			if(i > 0)
			{
				Period.next();
				steps++;
			}
			
			DatTotal dat = Main.db.getTotal(target, category, subcategory, payee, Period.getDateFrom(), Period.getDateTo());
			dat.period = budgetType == DatTotal.BUDGET_TYPE_YEARLY ? Period.getTextYear() : Period.getTextMonth();
			datTotal.list.add(dat);
			
			datTotal.totalIncome = Math.max(datTotal.totalIncome, dat.totalIncome);
			datTotal.totalExpense = Math.max(datTotal.totalExpense, dat.totalExpense);
			if(budgetType == DatTotal.BUDGET_TYPE_MONTHLY)
				datTotal.totalExpense = Math.max(datTotal.totalExpense, dat.budgetMonth);
			if(budgetType == DatTotal.BUDGET_TYPE_YEARLY)
				datTotal.totalExpense = Math.max(datTotal.totalExpense, dat.budgetYear);
		}
		
		//leave period where the user left it
		move(-steps);
		
		chart.setTotal(datTotal, ViewChartBar.CHART_TYPE_HISTORY, budgetType);
		chart.invalidate();
	}
	
	/**
	 * Move period by steps (positive: later)
	 */
	private static void move(int steps)
	{
		for(; steps > 0; steps--)
			Period.next();
		for(; steps < 0; steps++)
			Period.previous();
	}
}
