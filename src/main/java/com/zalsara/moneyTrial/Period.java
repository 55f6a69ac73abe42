/*
 * Holds one static reporting period as two yyyymmdd ints plus a mode (day range, month, year or
 * all), and turns it into labels, file-name suffixes, picker values and moves forward or back.
 * setMonth and setYear store sentinel ends (day 00 or 99, month 99, year 9999), which
 * getIdDateFrom and getIdDateTo resolve into real dates in the public year, month and day fields.
 * A picked date comes back through setDate, which turns the period into a free day range. Month
 * and year moves use plain integer arithmetic, while day ranges go through the shared
 * Format.calendar.
 */
package com.zalsara.moneyTrial;

import java.util.Calendar;

public class Period 
{
	private static final int TYPE_DAY = 1;
	private static final int TYPE_WEEK = 2;
	private static final int TYPE_MONTH = 3;
	private static final int TYPE_YEAR = 4;
	private static final int TYPE_ALL = 5;

	private static final int ID_FROM = 1;
	private static final int ID_TO = 2;
	
	private static int type;

	private static int dateFrom;
	private static int dateTo;

	public static int year;
	public static int month;
	public static int day;
	
	public static String getTextMonth()
	{
		switch (type)
		{
		case TYPE_DAY:
			return Format.formatDate(dateFrom);
		case TYPE_WEEK:
			return "";
		case TYPE_MONTH:
			// Month names sit one index past the month number, so dateFrom 20240300 gives
			// 300/100+1 = 4.
			return Main.listMonths.elementAt(dateFrom % 10000 / 100 + 1);
		case TYPE_YEAR:
			return Main.listMonths.elementAt(1);
		case TYPE_ALL:
			return Main.res.getString(R.string.month);
		default:			
			return "";
		}
	}
	
	public static String getTextYear()
	{
		switch (type)
		{
		case TYPE_DAY:
			return Format.formatDate(dateTo);
		case TYPE_WEEK:
			return "";
		case TYPE_MONTH:
		case TYPE_YEAR:
			return String.valueOf(dateFrom / 10000);
		case TYPE_ALL:
			return Main.res.getString(R.string.year);
		default:			
			return "";
		}
	}
	
	public static String getTextTitle()
	{
		switch (type)
		{
		case TYPE_MONTH:			
			return " - " + Main.listMonths.elementAt(dateFrom % 10000 / 100 + 1) + " " + String.valueOf(dateFrom / 10000);
		
		case TYPE_YEAR:			
			return " - " + String.valueOf(dateFrom / 10000);
		
		default:
			return "";
		}
	}
	
	/**
	 * For example, a day range 20240301 to 20240307 gives "-20240301-20240307", and March 2024 in
	 * month mode gives "-202403".
	 */
	public static String getSuffix()
	{
		switch (type)
		{
		case TYPE_DAY:
			// dateFrom and dateTo
			return "-" + String.valueOf(dateFrom) + "-" + String.valueOf(dateTo);
		
		case TYPE_WEEK:
			return "";
		
		case TYPE_MONTH:
			// year & month from dateFrom
			return "-" + String.valueOf(dateFrom / 100);
		
		case TYPE_YEAR:
			// year from dateFrom
			return "-" + String.valueOf(dateFrom / 10000);
		default:
			return "";
		}
	}
	
	/**
	 * Splits dateFrom into year, month and day, then replaces the sentinels. A month period starts
	 * on day 1, a year period on January 1, and the all mode on January 1 of the current year.
	 * Returns ID_FROM for the caller to pass back to setDate.
	 */
	public static int getIdDateFrom()
	{
		getDateFrom();
		switch (type)
		{
		case TYPE_DAY:
			break;
		
		case TYPE_WEEK:
			break;
		
		case TYPE_MONTH:
			day = 1;
			break;
		
		case TYPE_YEAR:
			day = 1;
			month = 1;
			break;
			
		case TYPE_ALL:
			Format.getDateNow();
			year = Format.year;
			month = 1;
			day = 1;
		}
		return ID_FROM;
	}
	
	public static int getIdDateTo()
	{
		getDateTo();
		// Only the all mode's end 99999999 has year 9999, and it becomes December 31 of the
		// current year. A year end such as 20249999 has month 99 and becomes December 31. A month
		// end such as 20240399 has day 99 and becomes the month's last day, taken from the
		// calendar.
		if (year == 9999)
		{
			Format.getDateNow();
			year = Format.year;
			month = 12;
			day = 31;
		}
		else if (month == 99)
		{
			month = 12;
			day = 31;
		}
		else if (day == 99)
		{
			Format.calendar.set(year, month - 1, 1);
			day = Format.calendar.getActualMaximum(Calendar.DATE);
		}
		return ID_TO;

	}
	
	/**
	 * Stores the picked end. In month, year and all modes it also moves the other end to keep the
	 * same month or year; for example, picking from 2024-03-10 in month mode sets dateTo to
	 * 20240331. Afterwards the period is always a free day range.
	 */
	public static void setDate(int id, int year, int month, int day)
	{
		if (id == ID_FROM)
		{
			dateFrom = year * 10000 + month * 100 + day;
			 
			switch (type)
			{
			case TYPE_DAY: 
				break;
			
			case TYPE_WEEK: 
				break;
			
			case TYPE_MONTH: 				
				Format.calendar.set(year, month - 1, 1);		
				dateTo = year * 10000 + month * 100 + Format.calendar.getActualMaximum(Calendar.DATE);				
				break;
				
			case TYPE_YEAR:
			case TYPE_ALL:	 
				dateTo = year * 10000 + 1231;
			}
		}
		else
		{
			dateTo = year * 10000 + month * 100 + day; 
			
			switch (type)
			{
			case TYPE_DAY: 
				break;
				
			case TYPE_WEEK: 
				break;
				
			case TYPE_MONTH:
				dateFrom = year * 10000 + month * 100 + 1;
				break;
				
			case TYPE_YEAR:
			case TYPE_ALL:	 
				dateFrom = year * 10000 + 101;				
			}			
		}
		type = TYPE_DAY;
	}
	
	public static void setYear(int year)
	{
		// A negative year selects the all mode, and zero keeps the year already in dateFrom.
		if (year < 0)
		{
			type = TYPE_ALL;
			dateFrom = 0;
			dateTo = 99999999;
		}
		else
		{
			type = TYPE_YEAR;	
			if (year > 0)
				dateFrom = year * 10000;
			else
				dateFrom = dateFrom / 10000 * 10000;
			dateTo = dateFrom + 9999;
		}
	}
	
	public static void setMonth(int year, int month)
	{
		type = TYPE_MONTH;
		if (year > 0)
			dateFrom = year * 10000;
		else
			dateFrom = dateFrom / 10000 * 10000;
		dateFrom += month * 100;
		// Days 00 and 99 bracket every day of the month, so March 2024 becomes 20240300 to
		// 20240399.
		dateTo = dateFrom + 99;
	}

	// separate values dateFrom or dateTo to year, month & day int values
	public static int getDateFrom()
	{
		year = dateFrom / 10000;
		month = dateFrom / 100 % 100;
		day = dateFrom % 100;
		
		return dateFrom;
	}

	public static int getDateTo()
	{
		year = dateTo / 10000;
		month = dateTo / 100 % 100;
		day = dateTo % 100;
		
		return dateTo;
	}

	public static void next()
	{
		int days;

		switch (type)
		{
		case TYPE_DAY:
			days = getDays(dateFrom, dateTo);
			
			// getDays leaves Format.calendar on dateTo, so adding one day gives the day after the
			// current end. The range keeps its length: 20240301-20240307 moves to
			// 20240308-20240314.
			Format.calendar.add(Calendar.DAY_OF_YEAR, 1);

			year = Format.calendar.get(Calendar.YEAR);
			month = Format.calendar.get(Calendar.MONTH) + 1;
			day = Format.calendar.get(Calendar.DATE);
			dateFrom = year * 10000 + month * 100 + day;
			if (days > 1)
				Format.calendar.add(Calendar.DATE, days - 1);
			year = Format.calendar.get(Calendar.YEAR);
			month = Format.calendar.get(Calendar.MONTH) + 1;
			day = Format.calendar.get(Calendar.DATE);
			dateTo = year * 10000 + month * 100 + day;
			break;
			
		case TYPE_WEEK: 
			break;
			
		case TYPE_MONTH:
			month = dateFrom % 10000 / 100;
			if (month == 12)
			{
				// Adding 8900 turns December into January of the next year (20241200 becomes
				// 20250100) and keeps the day sentinels intact.
				dateFrom += 8900;
				dateTo += 8900;
			}
			else
			{
				dateFrom += 100;
				dateTo += 100;
			}	
			break;
			
		case TYPE_YEAR:
			dateFrom += 10000;
			dateTo += 10000;
			break;
			
		case TYPE_ALL:
			type = TYPE_YEAR;
			// Leaving the all mode opens the year stored at index 2 of Main.listYears.
			dateFrom = Integer.parseInt(Main.listYears.elementAt(2)) * 10000;
			dateTo = dateFrom + 9999;
		}
	}
	
	public static void previous()
	{
		int days;

		switch (type)
		{
		case TYPE_DAY:
			days = getDays(dateFrom, dateTo);
			
			// Steps back from dateFrom. The day before it becomes the new end, and the new start
			// lies days-1 earlier, so the length is kept.
			Format.calendar.set(dateFrom / 10000, (dateFrom % 10000) / 100 - 1, dateFrom % 100);
        	Format.calendar.add(Calendar.DAY_OF_YEAR, - 1);

			year = Format.calendar.get(Calendar.YEAR);
			month = Format.calendar.get(Calendar.MONTH) + 1;
			day = Format.calendar.get(Calendar.DATE);
			dateTo = year * 10000 + month * 100 + day;
			if (days > 1)
				Format.calendar.add(Calendar.DAY_OF_YEAR, - (days - 1));
			year = Format.calendar.get(Calendar.YEAR);
			month = Format.calendar.get(Calendar.MONTH) + 1;
			day = Format.calendar.get(Calendar.DATE);			
			dateFrom = year * 10000 + month * 100 + day;
			break;
			
		case TYPE_WEEK: 
			break;
			
		case TYPE_MONTH: // should display 1 month
			month = dateFrom % 10000 / 100;
			if (month == 1)
			{
				// Subtracting 8900 turns January into December of the year before, so 20250100
				// becomes 20241200.
				dateFrom -= 8900;
				dateTo -= 8900;
			}
			else
			{
				dateFrom -= 100;
				dateTo -= 100;
			}	
			break;
			
		case TYPE_YEAR: // should display 1 year
			dateFrom -= 10000;
			dateTo -= 10000;
			break;
			
		case TYPE_ALL:
			type = TYPE_YEAR;
			dateFrom = Integer.parseInt(Main.listYears.lastElement()) * 10000;
			dateTo = dateFrom + 9999;
		}
	}

	// get number of days in period
	public static int getDays(int dFrom, int dTo)
	{
		Format.calendar.set(dFrom / 10000, (dFrom % 10000) / 100 - 1, dFrom % 100);
		// Days between the two dates, rounded over a daylight-saving hour; the result counts both
		// ends, so equal dates give 1.
		long from = Format.calendar.getTimeInMillis();
		// The calendar is left set to dTo after this call, and next relies on that.
		Format.calendar.set(dTo / 10000, (dTo % 10000) / 100 - 1, dTo % 100);
		long to = Format.calendar.getTimeInMillis();
		return (int)Math.round((to - from) / 86400000.0) + 1;
	}
	
	public static void setDates(int fromDate, int toDate)
	{
		dateFrom = fromDate;
		dateTo = toDate;
		type = TYPE_DAY;
	}
}
