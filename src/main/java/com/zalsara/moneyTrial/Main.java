/*
 * Application class that keeps the program's shared state in public static fields and sets it up
 * once per process. onCreate loads stored preferences through getSettings and opens the Database.
 * It then scales the density-independent sizes and, when newDb is set, seeds currencies,
 * categories, targets, accounts and payees. After that it builds the paints and localized lists
 * and applies theme colors; setColors must come after the paints exist. setSettings writes the
 * fields back under the same keys getSettings reads. getCurrencyAccount and getCurrencyTarget
 * cache the chosen account or target with its currency record, and the show helpers fall back to a
 * Toast on the application context.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

// Main App
public class Main extends Application
{
	public final static String LOG = "gbaMoney";								// Log tag
	public final static String mainQueue = "gbaMoney";
	public final static String SETTINGS_NAME = "com.zalsara.moneyTrial";
	public final static String IMAGE_LBL = "Photo: ";
		
//	Result codes
	public final static int RESULT_OK = -1;										// Result OK
    /**
     * These match Activity.RESULT_OK (-1) and Activity.RESULT_CANCELED (0), so results set with
     * either constant compare equal to the platform's own codes.
     */
    public final static int RESULT_CANCELED = 0;								// Result Cancel
    
//	Request codes
	public final static int REQUEST_CODE_EDIT = 1;
	public final static int REQUEST_CODE_INSERT = 2;
	public final static int REQUEST_CODE_VIEW = 4;

	/**
	 * Request codes run from 1 to 17 with no repeats, so each launched screen can be told apart
	 * when its result comes back.
	 */
	public final static int REQUEST_CODE_LIST = 3;
	public final static int REQUEST_CODE_ACCOUNT = 5;
	public final static int REQUEST_CODE_PAYEE = 6;
	public final static int REQUEST_CODE_REASON = 7;
	public final static int REQUEST_CODE_TARGET = 8;
	public final static int REQUEST_CODE_CATEGORY = 9;
	public final static int REQUEST_CODE_SUBCATEGORY = 10;
	public final static int REQUEST_CODE_CURRENCY = 11;
	public final static int REQUEST_CODE_SPLIT = 12;
	public final static int REQUEST_CODE_FROM = 13;
	public final static int REQUEST_CODE_TO = 14;
	public final static int REQUEST_CODE_CAMERA = 15;
	public final static int REQUEST_CODE_POST = 16;
	public final static int REQUEST_CODE_REMINDER = 17;

	/**
	 * Values 2 to 5 lie above Activity.RESULT_FIRST_USER (1), so they cannot be confused with the
	 * platform's OK and cancel codes.
	 */
	public final static int RESULT_NOTFOUND = 2;								// Result - not found
	public final static int RESULT_NOREFRESH = 3;								// Result - no refresh required
    public final static int RESULT_EXIT = 4;									// Result - exit
    public final static int RESULT_REFRESH = 5;									// Result - refresh
    
	/**
	 * Set first thing in onCreate. Static helpers such as the Toast fallbacks and the
	 * resource-based showMessage read it, so they need onCreate to have run.
	 */
	public static Main main;													// Main application class
	public static Resources res;												// Resources
	/**
	 * Created in onCreate after getSettings has run. The currency lookups and the init helpers all
	 * go through it.
	 */
	public static Database db;													// Database class
	public static boolean c=true;
	public static boolean cc;
	
//	License Key
	public static String unlockKey = "";
	/**
	 * Read from preferences. setTheme maps 0 to 4 to styles, and setColors handles 0 to 3.
	 */
	public static int theme;													// Theme
	public static int updateVersion = 0;
	public static boolean newDb = false;										// TRUE if new database
	public static long licenseKey = 0;											// License key
	public static boolean licenseAgreed = false;								// True if license agreed
	public static String ownerName = "";										// Name of owner
	public static String ownerLocation = "";									// Location of owner
	public static String ownerCountry = "";										// Country of owner	
	/**
	 * Persisted under the preference key "maxDays2", not under a name of its own.
	 */
	public static int reg;
	public static int unlimitedDays = 10000;									// Days for unlimited number of entries
	public static int maxDays = 32;
	public static boolean sendEmail = true;
	
//	Current database 
	public static String dbName = "";
	
//	Default Currency
	public static String defaultCurrency = "USD";
	/**
	 * Scale and symbol used when getCurrencyAccount or getCurrencyTarget has to build a currency
	 * record that the database does not hold.
	 */
	public static int 	defaultScale = 2;
	public static String defaultSymbol = "$";

//	Error state
	public static String errorMessage = null;
	/**
	 * Cleared together with errorMessage by resetError.
	 */
	public static Throwable errorThrowable = null;
	
//	User Settings
	public static String timezone;												// Default time zone
	public static String locale;												// Default locale
	/**
	 * Set from the locale in getSettings and then overridden by the stored value. An empty stored
	 * value is replaced by ".".
	 */
	public static String decimalPoint;											// Decimal point
	/**
	 * Holds TIME_24H_ON (0) or TIME_24H_OFF (1). Its start value of 0 means 24-hour until
	 * getSettings picks a value from the locale.
	 */
	public static int time24h = 0;												// 24h time format
	public static boolean smallView = false;									// Small view
	public static boolean adjustBalance = false;								// Adjust balance
	public static boolean onlyNew = false;										// Import only new items
	public static boolean deleteItems = false;									// Delete items that do not exist
	public static boolean qifPayeeDescr = true;									// QIF use payee in description
	public static boolean withoutClass = false;									// QIF without class
	public static boolean focusInput = false;									// Focus input on large screens
	public static String  clearedChar = "*";									// Cleared character
	public static int 	  importDecimalPoint = 0;								// Import decimal point
	public static int 	  importDateFormat = 0;									// Import date format
	public static int 	  importCharset = 0;									// Import character set
	
	
//	Screen Settings
	public 		static int  screenWidth;										// Width of window
	public 		static int  screenHeight;										// Height of window
	public 		static boolean smallScreen 		= false;						// True on small screens
	
//	Colors
	public static   int colorNormal = 0xffd0d0d0;								// Grey				
	public static   int colorIncome = 0xff20ff20;								// Green
	public static   int colorExpense = 0xffff3030;								// Red
	public static   int colorIncome2 = 0xff000000;								// Selected income
	public static   int colorExpense2 = 0xffffffff;								// Selected expense
	public 	static  int colorBack = 0xff000000;									// Black
	
	/**
	 * ARGB values. setColors overwrites colorText and colorTextIncome for themes 0 to 3, setting
	 * all three income entries to one color. colorBar, colorTitle and colorTitle2 are never
	 * changed here.
	 */
	public 	static	int[] colorText = 			{0xffffff00,0xffffcc40,0xff40ddff};
	public  static	int[] colorTextIncome = 	{0xff66ee20,0xff99dd30,0xffaacc40};
	public  static	int[] colorBar = 			{0xffe1a900,0xff195299,0xff3c831a,0xffe15600,0xffc11c00};
	/**
	 * Entries 1 to 5 carry alpha 0xcc, so they are partly transparent, while colorTitle2 keeps the
	 * same slots fully opaque.
	 */
	public  static	int[] colorTitle = 			{0xff000000,0xcc3972b9,0xcc5ca33a,0xcce1a900,0xcce15600,0xccff1c00};
	public  static	int[] colorTitle2 =			{0xff000000,0xff195299,0xff3c831a,0xffe1a900,0xffe15600,0xffff1c00};
			
//	Paints
	public	static Paint paintTextFooter;
	/**
	 * Null until onCreate builds the paints; setColors recolors them for the theme.
	 */
	public	static Paint paintTextHeader;
	public	static Paint paintTextTotal;
	public	static Paint paintTextName;
	public	static Paint paintTextIncome;
	public	static Paint paintTextBudget;
	public	static Paint paintTextBudget2;
	
	public	static Paint paintRectIncome;										// Income rectangle	
	public	static Paint paintRectTotal;										// Expense rectangle
	public  static Paint paintRectBudget;										// Budget rectangle
	
	/**
	 * Created when the class loads, so they exist before onCreate builds the paints that use
	 * typefaceNormal.
	 */
	public  static Typeface typefaceNormal = Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL); 
	public  static Typeface typefaceBold   = Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD); 
	
	public final static int  TIME_24H_ON	= 0;								// English
	public final static int  TIME_24H_OFF	= 1;								// US
	
//	Repeat section	
	public static String[]       strRepUnit = new String[4];					// Repeat Types	
	/**
	 * Filled in onCreate with 14 entries: one fromDate2 label and then month_00 through month_12.
	 */
	public static Vector<String>  listMonths = new Vector<String>();			// List months
	public static Vector<String>  listYears = new Vector<String>();				// List years
	public static int currentYear;												// Current year
	public static int currentMonth;												// Current month
	
//	Export Format
	public    static String   exportFile = "gbaMoney";							// File for export/import into external storage
	/**
	 * exportFile and exportDir are persisted; exportPath and dirName are not written anywhere in
	 * this class.
	 */
	public    static String   exportDir  = "gbaMoney";							// Folder for export/import into external storage
	public    static String   exportPath = null;								// Path for export/import
	public    static String   dirName = null;									// Directory for export/import
	
	/**
	 * Final only fixes the reference. onCreate replaces both elements with localized strings, so
	 * these literals hold only until then.
	 */
	public final static String[]     exportDirs = {"data","sdcard"};			// Paths for export
	
	public static Vector<String> 		exportFileTypes = new Vector<String>();	// List of export file types
	public static Vector<String> 		importFileTypes = new Vector<String>();	// List of import file types
	/**
	 * The index order .dat, .csv, .qif is the same order in which onCreate fills exportFileTypes
	 * and importFileTypes.
	 */
	public static String[] 		exportFileExtensions = {".dat",".csv",".qif"};		// File extensions export/import
	/**
	 * Charset names in the form java.nio.charset.Charset accepts.
	 */
	public static String[]		   listCharsets	   = {"UTF-8","ISO-8859-1","ISO-8859-7","macintosh","windows-1252","windows-1253"};
	
	public static String       exportAccount = "";								// Last export account
	public static String  		  exportFileType = "";							// Last export file type
	public static String       importAccount = "";								// Last import account
	public static String		  importFileType = "";							// Last import file type
	public static String		  importTarget	 = "";							// Last import Target
	
	/**
	 * 36 characters: the letters a to z followed by the digits 0 to 9.
	 */
	public final static char[]	 keyChars = {'a' ,'b' ,'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
			  					             'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
			                               '0','1','2','3','4','5','6','7','8','9'};

//	Files & Filters
	final static public String[]  tabDecimalPoint = {".",","};					// Decimal point
	/**
	 * Three digit-order codes for day, month and year.
	 */
	final static public String   		  tabDateFormat[] = {"MMDDYY","DDMMYY","YYMMDD"};
	public static String 				 searchText = "";						// Search Text
	public static String		 		 searchTitle= "";						// Search Title 
	public static String                 title = "";							// Title
	
	/**
	 * Cached currency records for the current account and target, kept so repeated lookups skip
	 * the database while the currency code stays the same.
	 */
	public static DatCurrency            datCurrencyAccount   = null;
	public static DatCurrency            datCurrencyTarget    = null;
	
	public  static boolean changed = false;										// Changed flag
	
//	Transactions
	public static DatAccount				datAccount = null;						// Selected account
	/**
	 * Cached by getCurrencyTarget, which reloads it only when a different target name is asked
	 * for.
	 */
	public static DatTarget					datTarget = null;						// Selected target
	public static Vector<DatSplitItem>   	listSplitItem = null;					// List Split Items
	public static Vector<DatCurrencyRate> 	listCurrencyRates = null;				// List Currency Rates
	public static long						totalSplit = 0;							// Total of split items

	/**
	 * Each recent field below is read and written by getSettings and setSettings, except
	 * recentDate, which is not persisted.
	 */
	public static String  recentPayee = "";										// Recent Payee
	public static String  recentPayee2 = "";									// Recent Payee2
	public static String  recentCategory = "";									// Recent Category
	public static String  recentSubcategory = "";								// Recent Subcategory
	public static String  recentTarget = "";									// Recent Target
	public static String  recentReason = "";									// Recent Reason
	public static String  recentAccount = "";									// Recent Account
	public static String  recentAccountFrom = "";								// Recent Account From
	public static String  recentReasonTo = "";									// Recent Reason To
	public static String  recentAccountTo = "";									// Recent Account To

	public static String  recentCategory2 = "";									// Recent Category
	public static String  recentSubcategory2 = "";								// Recent Subcategory
	public static String  recentTarget2 = "";									// Recent Target
	public static String  recentReason2 = "";									// Recent Reason
	public static String  recentAccount2 = "";									// Recent Account
	
	public static int	  recentDate = 0;										// Recent date

//	Email
	public static	 String   		emailTo = "";								// Last Email To 
	public static	 String   		emailCC = "";								// Last Email CC
		
//	Camera
	public static	 String			cameraDir = "/sdcard/DCIM/100MEDIA/IMAG";	// Camera directory
	
// Density scale and scaled dimensions
	public static 	  float scale = 0;
	/**
	 * Sizes in dp until onCreate multiplies them by the density, after which they hold pixels.
	 */
	public static 	  int dip2 = 2;
	public static 	  int dip5=5, dip10=10, dip12=12, dip15=15, dip18=18, dip20=20, dip23=23, dip30=30, dip50=50, 
			     		  dip60=60, dip65=65, dip75=75;

	public static 	  Drawable drawableClose;
	public static 	  Drawable drawableOpen;
	public static 	  Drawable drawableView;
	
	@Override
	public void onCreate() 
	{
		 // The platform requires the superclass call before the application does any work.
		 super.onCreate();
		 // Published before anything else so that code reached from the steps below can already
		 // use Main.main.
		 main = this;
		 
		 // Preferences come first because theme, dbName and the currency defaults must be known
		 // before the database, the title and setColors use them.
		 getSettings();
		 db = new Database(this);
		 
		 res = getResources();		// Get Resources
		 // With a stored dbName of "Home" the title becomes "Home: ". With an empty dbName it
		 // stays "".
		 title = "";
	     if (dbName.length() > 0) title += dbName + ": ";
		    
		 DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		    scale = metrics.density;   
		    // Pixel size divided by density gives dp. A 1600 px side at density 1.5 is about 1067
		    // dp, which is above 900, so focusInput becomes true. Smaller screens keep whatever
		    // value it already had.
		    if (metrics.heightPixels/scale > 900 || metrics.widthPixels/scale > 900)
		    	focusInput = true;
		    
		    // Rounds to the nearest pixel. At density 1.5, dip10 becomes (int)(15 + 0.5) = 15; at
		    // 1.33 it becomes (int)(13.3 + 0.5) = 13. Densities up to 1.1 leave the dp values
		    // unchanged.
		    if (scale > 1.1f)
		    {
		            dip2  = (int) (dip2*scale+0.5f);
		            dip5  = (int) (dip5*scale+0.5f);
		            dip10 = (int) (dip10*scale+0.5f);
		            dip12 = (int) (dip12*scale+0.5f);
		            dip15 = (int) (dip15*scale+0.5f);
		            dip18 = (int) (dip18*scale+0.5f);
		            dip20 = (int) (dip20*scale+0.5f);
		            dip23 = (int) (dip23*scale+0.5f);
		            dip30 = (int) (dip30*scale+0.5f);
		            dip50 = (int) (dip50*scale+0.5f);
		            dip60 = (int) (dip60*scale+0.5f);		            
		            dip65 = (int) (dip65*scale+0.5f);		            
		            dip75 = (int) (dip75*scale+0.5f);		            
		    }

		 // New Database
		 if (newDb)
		 {
			// Seeds three currencies with scale 2, then fifteen category resources. After that
			// come targets, accounts and payees, each read from one colon-separated resource.
			initCurrency("USD","$","US Dollar",2);
			initCurrency("EUR","\u20ac","Euro",2);
			initCurrency("GBP","\u00a3","British Pound",2);
			
			initCategory(res.getString(R.string.initCategory01));
			initCategory(res.getString(R.string.initCategory02));
			initCategory(res.getString(R.string.initCategory03));
			initCategory(res.getString(R.string.initCategory04));
			initCategory(res.getString(R.string.initCategory05));
			initCategory(res.getString(R.string.initCategory06));
			initCategory(res.getString(R.string.initCategory07));
			initCategory(res.getString(R.string.initCategory08));
			initCategory(res.getString(R.string.initCategory09));
			initCategory(res.getString(R.string.initCategory10));
			initCategory(res.getString(R.string.initCategory11));
			initCategory(res.getString(R.string.initCategory12));
			initCategory(res.getString(R.string.initCategory13));
			initCategory(res.getString(R.string.initCategory14));
			initCategory(res.getString(R.string.initCategory15));
			
			initTargets(res.getString(R.string.initTargets));
			initAccounts(res.getString(R.string.initAccounts));
			initPayees(res.getString(R.string.initPayees));
		 }
		 
		 // This step comes after seeding, so a fresh database already has its currencies when the
		 // cached currency records are first filled.
		 getCurrencyAccount("");  // Setup a default currency if none exists
		 getCurrencyTarget("");   // Setup a default currency if none exists
		 
		 // Drawables are loaded once here and shared through the static fields.
		 drawableOpen  = res.getDrawable(R.drawable.open);
		 drawableClose = res.getDrawable(R.drawable.close);
		 drawableView  = res.getDrawable(R.drawable.view);
		 
//		 SETUP PAINTS
		 paintTextFooter = new Paint();
		 // Text sizes use the dip values already scaled above, so the paints must be built after
		 // that step. Footer text is 12, header and name text 18, and the totals and budget text
		 // 15.
		 paintTextFooter.setColor(0xffffffff);
		 paintTextFooter.setTextAlign(Align.CENTER);
		 paintTextFooter.setAntiAlias(true);
		 paintTextFooter.setTypeface(typefaceNormal);
		 paintTextFooter.setTextSize(dip12);
		 
		 paintTextHeader = new Paint();				
		 paintTextHeader.setColor(0xffffffff);
		 paintTextHeader.setTextAlign(Align.CENTER);
		 paintTextHeader.setAntiAlias(true);
		 paintTextHeader.setTypeface(typefaceNormal);
		 paintTextHeader.setTextSize(dip18);
		 
		 paintTextName = new Paint();				
		 paintTextName.setColor(0xffffffff);
		 paintTextName.setTextAlign(Align.LEFT);
		 paintTextName.setAntiAlias(true);
		 paintTextName.setTypeface(typefaceNormal);
		 paintTextName.setTextSize(dip18);
		 
		 paintTextTotal = new Paint();				
		 paintTextTotal.setColor(0xffffffff);
		 paintTextTotal.setTextAlign(Align.RIGHT);
		 paintTextTotal.setAntiAlias(true);
		 paintTextTotal.setTypeface(typefaceNormal);
		 paintTextTotal.setTextSize(dip15);
		 
		 paintTextIncome = new Paint();				
		 paintTextIncome.setColor(colorIncome);
		 paintTextIncome.setTextAlign(Align.RIGHT);
		 paintTextIncome.setAntiAlias(true);
		 paintTextIncome.setTypeface(typefaceNormal);
		 paintTextIncome.setTextSize(dip15);
		 
		 paintTextBudget = new Paint();				
		 paintTextBudget.setColor(0xffffff20);
		 paintTextBudget.setTextAlign(Align.RIGHT);
		 paintTextBudget.setAntiAlias(true);
		 paintTextBudget.setTypeface(typefaceNormal);
		 paintTextBudget.setTextSize(dip15);
		 
		 paintTextBudget2 = new Paint();				
		 paintTextBudget2.setColor(0xffffff20);
		 paintTextBudget2.setTextAlign(Align.LEFT);
		 paintTextBudget2.setAntiAlias(true);
		 paintTextBudget2.setTypeface(typefaceNormal);
		 paintTextBudget2.setTextSize(dip15);
		 
		 paintRectIncome = new Paint();		  
		 // The alpha byte 0x70 makes the income fill translucent. The total fill uses 0xb0, and
		 // the budget rectangle is drawn as an outline only.
		 paintRectIncome.setColor(0x7020ff20); 
		 paintRectIncome.setStyle(Style.FILL);
		 paintRectTotal = new Paint();		  
		 paintRectTotal.setColor(0xb0ff2020); 
		 paintRectTotal.setStyle(Style.FILL);
		 paintRectBudget = new Paint();		  
		 paintRectBudget.setColor(0xffffff20); 
		 paintRectBudget.setStyle(Style.STROKE);
		 
		 // Four repeat-unit labels, indexed 0 to 3.
		 strRepUnit[0] = res.getString(R.string.repUnit0);
		 strRepUnit[1] = res.getString(R.string.repUnit1);
		 strRepUnit[2] = res.getString(R.string.repUnit2);
		 strRepUnit[3] = res.getString(R.string.repUnit3);
		 
		 // Index 0 holds the fromDate2 label, so the month strings start at index 1.
		 listMonths.add(	  res.getString(R.string.fromDate2));
		 listMonths.add(	  res.getString(R.string.month_00));
		 listMonths.add(	  res.getString(R.string.month_01));
		 listMonths.add(	  res.getString(R.string.month_02));
		 listMonths.add(	  res.getString(R.string.month_03));
		 listMonths.add(	  res.getString(R.string.month_04));
		 listMonths.add(	  res.getString(R.string.month_05));
		 listMonths.add(	  res.getString(R.string.month_06));
		 listMonths.add(	  res.getString(R.string.month_07));
		 listMonths.add(	  res.getString(R.string.month_08));
		 listMonths.add(	  res.getString(R.string.month_09));
		 listMonths.add(	  res.getString(R.string.month_10));
		 listMonths.add(	  res.getString(R.string.month_11));
		 listMonths.add(	  res.getString(R.string.month_12));
		 
		 // Writes into the final array with localized names.
		 exportDirs[0] = res.getString(R.string.exportDirs0);
		 exportDirs[1] = res.getString(R.string.exportDirs1);

		 // Export and import offer the same three types, in the same order as
		 // exportFileExtensions.
		 exportFileTypes.add(res.getString(R.string.typeDAT));
		 exportFileTypes.add(res.getString(R.string.typeCSV));
		 exportFileTypes.add(res.getString(R.string.typeQIF));
		 
		 importFileTypes.add(res.getString(R.string.typeDAT));
		 importFileTypes.add(res.getString(R.string.typeCSV));
		 importFileTypes.add(res.getString(R.string.typeQIF));
		 
		 // A default is applied only when no value was stored. Both type lists are built from the
		 // same three resources in the order of exportFileExtensions.
		 if (importFileType.length()==0) importFileType = importFileTypes.elementAt(0);
		 if (exportFileType.length()==0) exportFileType = exportFileTypes.elementAt(0);
		 
		{							// Get Current dates
			// The quotient is read as the digit pattern YYYYMMDD. Dividing by 10000 leaves the
			// year digits, and dividing by 100 and then taking %100 leaves the two month digits.
			long dateTimeNow = Format.getDateTimeNow() / 100000000;
			currentYear  = (int) (dateTimeNow / 10000);
			currentMonth = (int) (dateTimeNow / 100) %100;
		

			// For a current year Y the list becomes toDate2, allYears, Y, Y-1, Y-2, Y-3, Y-4:
			// seven entries in all.
			listYears.add(res.getString(R.string.toDate2));
			listYears.add(res.getString(R.string.allYears));
			for (int i=0, year=currentYear ; i < 5 ; i++, year--)
				listYears.add(String.valueOf(year));
		}
		
		// Must stay last, because setColors calls setColor on the paints created above and those
		// are null before then.
		setColors();
	}	
	
		
	/**
	 * Applies defaults taken from the device locale first, then overrides each field with its
	 * stored preference when one exists.
	 */
	public void getSettings()
	{
		 timezone= TimeZone.getDefault().toString();
		 locale  = Locale.getDefault().toString();
		 // The en_GB test must come before the plain en test, since en_GB also starts with "en".
		 // en_GB gives 24-hour time, "." and GBP; en_US gives 12-hour time, "." and USD; a locale
		 // such as de_DE gives 24-hour time, "," and EUR.
		 if (locale.startsWith("en_GB"))
		 {
			 time24h = TIME_24H_ON;
			 decimalPoint = ".";
			 defaultCurrency = "GBP";
			 defaultSymbol = "\u00a3";
		 }
		 else if (locale.startsWith("en"))
		 {
			 time24h = TIME_24H_OFF;
			 decimalPoint = ".";
			 defaultCurrency = "USD";
			 defaultSymbol = "$";
		 }
		 else
		 {
			 time24h = TIME_24H_ON;
			 decimalPoint = ",";
			 defaultCurrency = "EUR";
			 defaultSymbol = "\u20ac";
		 }
		 
		 // Most reads pass the current field as the default, so a key that was never stored keeps
		 // the value set above.
		 SharedPreferences settings = getSharedPreferences(SETTINGS_NAME,MODE_PRIVATE);
		 
		 recentAccount   = settings.getString("recentAccount","");
		 recentCategory  = settings.getString("recentCategory","");
		 recentSubcategory  = settings.getString("recentSubcategory","");
		 recentTarget = settings.getString("recentTarget","");
		 recentPayee  = settings.getString("recentPayee","");
		 recentReason = settings.getString("recentReason","");
		 
		 recentAccount2   = settings.getString("recentAccount2","");
		 recentCategory2  = settings.getString("recentCategory2","");
		 recentSubcategory2  = settings.getString("recentSubcategory2","");
		 recentTarget2 = settings.getString("recentTarget2","");
		 recentPayee2  = settings.getString("recentPayee2","");
		 recentReason2 = settings.getString("recentReason2","");
		 
		 recentReasonTo = settings.getString("recentReasonTo","");
		 recentAccountFrom = settings.getString("recentAccountFrom","");
		 recentAccountTo = settings.getString("recentAccountTo","");
		 
		 // Unlike most reads, this one defaults to "" rather than the current field.
		 unlockKey = settings.getString("unlockKey","");
		 decimalPoint = settings.getString("decimalPoint",decimalPoint);
		 if (decimalPoint.length()==0) decimalPoint = ".";
		 
		 time24h   = settings.getInt("timeFormat",time24h);
		 maxDays   = settings.getInt("maxDays",maxDays);
		 reg   = settings.getInt("maxDays2",reg);
		 
		 // Defaults to a literal false rather than the field, so a missing key always reads as not
		 // agreed.
		 licenseAgreed = settings.getBoolean("licenseAgreed", false);
		 ownerName = settings.getString("ownerName",ownerName);
		 ownerLocation = settings.getString("ownerLocation",ownerLocation);
		 ownerCountry = settings.getString("ownerCountry",ownerCountry);
		 licenseKey = settings.getLong("licenseKey",licenseKey);

		 dbName = settings.getString("dbName", dbName);
		 sendEmail = settings.getBoolean("sendEmail", sendEmail);
		 importDateFormat = settings.getInt("importDateFormat",importDateFormat);
		 importDecimalPoint = settings.getInt("importDecimalPoint",importDecimalPoint);
		 importCharset = settings.getInt("importCharset", importCharset);
		 
		 exportFile = settings.getString("exportFile", exportFile);
		 exportDir = settings.getString("exportDir", exportDir);

		 exportAccount  = settings.getString("exportAccount",exportAccount);
		 exportFileType = settings.getString("exportFileType",exportFileType);
		 importFileType = settings.getString("importFileType",importFileType);
		 importTarget = settings.getString("importTarget",importTarget);
		 importAccount= settings.getString("importAccount",importAccount);

		 emailTo = settings.getString("emailTo", emailTo);
		 emailCC = settings.getString("emailCC", emailCC);
		 cameraDir = settings.getString("cameraDir", cameraDir);
		 
		 smallView = settings.getBoolean("smallView", smallView);
		 deleteItems = settings.getBoolean("deleteItems", deleteItems);
		 onlyNew = settings.getBoolean("onlyNew", onlyNew);
		 adjustBalance = settings.getBoolean("adjustBalance", adjustBalance);
		 withoutClass = settings.getBoolean("withoutClass", withoutClass);
		 qifPayeeDescr = settings.getBoolean("qifPayeeDescr", qifPayeeDescr);
		 updateVersion = settings.getInt("updateVersion", updateVersion);

		 // A stored currency and symbol replace the locale-derived ones above.
		 defaultCurrency = settings.getString("defaultCurrency", defaultCurrency);
		 defaultSymbol = settings.getString("defaultSymbol", defaultSymbol);
		 clearedChar = settings.getString("clearedChar", clearedChar);
		 theme = settings.getInt("theme", theme);
	
	}

	
	/**
	 * Writes every key that getSettings reads except none, so a key renamed in one method must be
	 * renamed in the other.
	 */
	public void setSettings()
	{
		// Save Preferences
		 SharedPreferences.Editor settings = getSharedPreferences(SETTINGS_NAME,MODE_PRIVATE).edit();

		 settings.putString("recentAccount",recentAccount);
		 settings.putString("recentCategory",recentCategory);
		 settings.putString("recentSubcategory",recentSubcategory);
		 settings.putString("recentTarget",recentTarget);
		 settings.putString("recentPayee",recentPayee);
		 settings.putString("recentReason",recentReason);
		 
		 settings.putString("recentAccount2",recentAccount2);
		 settings.putString("recentCategory2",recentCategory2);
		 settings.putString("recentSubcategory2",recentSubcategory2);
		 settings.putString("recentTarget2",recentTarget2);
		 settings.putString("recentPayee2",recentPayee2);
		 settings.putString("recentReason2",recentReason2);
		 
		 settings.putString("recentReasonTo",recentReasonTo);
		 settings.putString("recentAccountFrom",recentAccountFrom);
		 settings.putString("recentAccountTo",recentAccountTo);
		 
		 settings.putString("unlockKey", unlockKey);
		 settings.putString("decimalPoint", decimalPoint);
		 settings.putInt("timeFormat", time24h);
		 settings.putInt("maxDays", maxDays);
		 // Stored under "maxDays2", matching the read in getSettings.
		 settings.putInt("maxDays2", reg);
		 
		 settings.putBoolean("licenseAgreed", licenseAgreed);
		 settings.putString("ownerName", ownerName);
		 settings.putString("ownerLocation", ownerLocation);
		 settings.putString("ownerCountry", ownerCountry);
		 settings.putLong("licenseKey", licenseKey);
		 
		 settings.putString("dbName", dbName);
		 settings.putBoolean("sendEmail", sendEmail);
		 settings.putInt("importCharset", importCharset);
		 settings.putInt("importDateFormat", importDateFormat);
		 settings.putInt("importDecimalPoint", importDecimalPoint);
		 
		 settings.putString("exportFile", exportFile);
		 settings.putString("exportDir", exportDir);
		 settings.putString("exportAccount",exportAccount);
		 settings.putString("importAccount",importAccount);
		 settings.putString("importTarget", importTarget);
		 settings.putString("exportFileType",exportFileType);
		 settings.putString("importFileType",importFileType);
		 
		 
		 settings.putString("emailTo", emailTo);
		 settings.putString("emailCC", emailCC);
		 settings.putString("cameraDir", cameraDir);
		 
		 settings.putBoolean("smallView", smallView);
		 settings.putBoolean("deleteItems", deleteItems);
		 settings.putBoolean("onlyNew", onlyNew);
		 settings.putBoolean("adjustBalance", adjustBalance);
		 settings.putBoolean("withoutClass", withoutClass);
		 settings.putBoolean("qifPayeeDescr", qifPayeeDescr);
		 settings.putInt("updateVersion", updateVersion);
		 
		 settings.putString("defaultCurrency", defaultCurrency);
		 settings.putString("defaultSymbol", defaultSymbol);
		 settings.putString("clearedChar", clearedChar);
		 
		 settings.putInt("theme", theme);
		
		 // commit writes to storage synchronously before returning, unlike apply.
		 settings.commit();
	}
	
	
	/**
	 * Saves nothing; the preferences reach storage only when setSettings is called.
	 */
	@Override
	public void onTerminate() 
	{
	}

	
	/**
	 * Clears both error fields together, so a stale throwable is never left paired with a newer
	 * message.
	 */
	public static void resetError()
	{
		errorThrowable = null;
		errorMessage = null;
	}
	
	
	/**
	 * Prints the full trace to standard error, but returns only the exception's toString plus its
	 * top stack frame on a second line. A trace with no frames returns toString alone.
	 */
	public static String getStackMessage(Throwable e)
	{
		e.printStackTrace();
		
		String msg = e.toString();
		StackTraceElement[] stackTrace = e.getStackTrace();
		if (stackTrace.length > 0)
			msg += "\n" + stackTrace[0].toString();
		
		return msg;
	}
	
	
	/**
	 * Starts the help screen by its class name string, so that string must change if the class is
	 * renamed. The topic extra is added only when topic is not null.
	 */
	public static void showHelp(Activity activity, String topic)
    {
		Intent i = new Intent();
		if (topic != null) 
			i.putExtra("topic", topic);
		i.setClassName(activity.getBaseContext(), "com.zalsara.moneyTrial.ActHelp");
		activity.startActivity(i);
    }
	
	
	// Show info message
	public static void showInfo(Context ctx, String title, String msg)
	{
		try
		{
			// Any Throwable while building or showing the dialog drops to the Toast below, which
			// uses the application context instead of ctx.
			AlertDialog alert = new AlertDialog.Builder(ctx).create();
			alert.setIcon(android.R.drawable.ic_dialog_info);
			alert.setMessage(msg);
			alert.setTitle(title);
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
		catch (Throwable e)
		{
	     	// Main.main must already be set by onCreate.
	     	Toast.makeText(Main.main, title + ": " + msg, Toast.LENGTH_LONG).show();
	    }
	} 	
	
	
	// Show Message
	public static void showMessage(Context ctx, String title, String msg)
	{
		try
		{
			// Same as showInfo but with no icon.
			AlertDialog alert = new AlertDialog.Builder(ctx).create();
			alert.setMessage(msg);
			alert.setTitle(title);
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
		catch (Throwable e)
		{
	     	Toast.makeText(Main.main, title + ": " + msg, Toast.LENGTH_LONG).show();
	    }
	} 	
	

	// Show message from string resources
	public static void showMessage(Context ctx, int title, int msg)
	{
		// Resources are fetched before the try, so this call depends on Main.main already being
		// set. A failed lookup inside the catch is not caught.
		Resources res = Main.main.getResources();
		
		try
		{
			AlertDialog alert = new AlertDialog.Builder(ctx).create();
			alert.setMessage(res.getString(msg));
			alert.setTitle(res.getString(title));
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
		catch (Throwable e)
		{
	     	Toast.makeText(Main.main, res.getString(title) + ": " + res.getString(msg), Toast.LENGTH_LONG).show();
	    }
	} 	
	

	/**
	 * Reloads the account only when the name differs from the cached one, and uses its currency
	 * when non-empty, else defaultCurrency. For example, an account whose currency is "" while
	 * defaultCurrency is "EUR" returns "EUR". The currency record is reloaded only when its code
	 * changes, and if the database has none, an in-memory record is built with defaultSymbol and
	 * defaultScale. Always returns the currency code.
	 */
	public static String getCurrencyAccount(String account)
	{
		String currency;
		
		currency = defaultCurrency;
		if (datAccount == null || !datAccount.account.equals(account))
			datAccount = db.getAccount(account);
		
		if (datAccount != null)	
			if (datAccount.currency.length() > 0) 
				currency = datAccount.currency;
		
		// The cached record is kept while its code matches, so repeated calls for accounts with
		// the same currency make no database call.
		if (datCurrencyAccount == null || !datCurrencyAccount.currency.equals(currency))
			datCurrencyAccount = db.getCurrency(currency);

		if (datCurrencyAccount == null)
		{
			datCurrencyAccount  = new DatCurrency();
			datCurrencyAccount.currency = currency;
			datCurrencyAccount.symbol = defaultSymbol;
			datCurrencyAccount.scale = defaultScale;
		}
		
		return currency;
	}
	
	
	/**
	 * Works like getCurrencyAccount but fills datTarget and datCurrencyTarget, so account and
	 * target each keep their own cached currency.
	 */
	public static String getCurrencyTarget(String target)
	{
		String currency;
		
		currency = defaultCurrency;
		if (datTarget == null || !datTarget.target.equals(target))
			datTarget = db.getTarget(target);
		
		if (datTarget != null)	
			if (datTarget.currency.length() > 0) 
				currency = datTarget.currency;
		
		if (datCurrencyTarget == null || !datCurrencyTarget.currency.equals(currency))
			datCurrencyTarget = db.getCurrency(currency);

		if (datCurrencyTarget == null)
		{
			datCurrencyTarget  = new DatCurrency();
			datCurrencyTarget.currency = currency;
			datCurrencyTarget.symbol = defaultSymbol;
			datCurrencyTarget.scale = defaultScale;
		}
		
		return currency;
	}

	
//	Initialisations
	public static void initCurrency(String currency, String symbol, String note, int scale)
	{
		// Builds one currency row and inserts it; onCreate passes scale 2 for each seeded
		// currency.
		DatCurrency dat;
		
		dat = new DatCurrency();
		dat.currency = currency;
		dat.note = note;
		dat.symbol = symbol;
		dat.scale = scale;
		db.insertCurrency(dat);
	}
	
	
	// First item is the category, the following items are its subcategories
	public static void initCategory(String category)
	{
		String[]  tab;
		DatCategory datCategory = null; 
		DatSubcategory datSubcategory; 
		
		// "Car:Fuel:Repair" makes category Car with subcategories Fuel and Repair. split drops
		// trailing empty strings, so "Car:" makes only Car, while an empty string makes one
		// category with an empty name.
		tab = category.split(":");
		for (String item : tab)
		{
			if (datCategory == null)
			{
				datCategory = new DatCategory();
				datCategory.category = item;
				db.insertCategory(datCategory);
			}
			else
			{
				datSubcategory = new DatSubcategory();
				datSubcategory.category = datCategory.category;
				datSubcategory.subcategory = item;
				db.insertSubcategory(datSubcategory);
			}
		}
		
		
	}
	
	public static void initTargets(String targets)
	{
		DatTarget dat;
		String[] tab;
		
		// Each colon-separated item becomes one target row; for example "A:B" inserts two.
		tab = targets.split(":");
		for(String item : tab)
		{
			dat = new DatTarget();
			dat.target = item;
			db.insertTarget(dat);
		}
	}
	
	public static void initPayees(String payees)
	{
		DatPayee dat;
		String[] tab;
		
		// Each item becomes one payee row, with type set to 1.
		tab = payees.split(":");
		for(String item : tab)
		{
			dat = new DatPayee();
			dat.payee = item;
			dat.type = 1;
			db.insertPayee(dat);
		}
	}
	
	
	public static void initAccounts(String accounts)
	{
		DatAccount dat;
		String[] tab;
		
		// Each item becomes one account row; no currency is set here, so the accounts fall back to
		// defaultCurrency in getCurrencyAccount.
		tab = accounts.split(":");
		for(String item : tab)
		{
			dat = new DatAccount();
			dat.account = item;
			db.insertAccount(dat);
		}
	}
		
	
	/**
	 * Dropping both cached currency records forces a database reload on the calls below.
	 * datAccount and datTarget stay cached when their names equal "".
	 */
	public static void resetCurrencies()
	{
		datCurrencyAccount = null;
		datCurrencyTarget = null;
		getCurrencyAccount("");
		getCurrencyTarget("");
	}
	
	
	public static void setTheme(Activity act)
	{
		// Theme values outside 0 to 4 leave the activity's theme unchanged.
		switch (theme)	
		{	
			case 0 : act.setTheme(R.style.ThemeDark);	break;
			case 1 : act.setTheme(R.style.ThemeLight);	break;
			case 2 : act.setTheme(R.style.ThemeDark5);	break;
			case 3 : act.setTheme(R.style.ThemeLight5);  break;
			case 4 : act.setTheme(R.style.ThemeLightBold);	break;
		}
	}
	
	
	public static void setColors()
	{
		// Themes 0 and 2 get the dark palette and themes 1 and 3 the light one. Any other value, 4
		// included, leaves the current colors as they are. Because the fields are static,
		// switching back to a dark theme restores the dark values explicitly.
		switch (theme)	
		{	
			case 0 : 
			case 2 : 
			colorNormal  =  0xffd0d0d0;			// Grey				
			colorIncome  =  0xff20ff20;			// Green
			colorIncome2 =  0xff000000;			// Selected income
			colorExpense =  0xffff3030;			// Red
			colorExpense2 = 0xffffffff;			// Selected expense
			colorBack     = 0xff000000;
			colorText[0] =   	0xffffff00;	colorText[1] = 	0xffffcc40;	colorText[2] = 0xff40ddff;
			colorTextIncome[0] = 0xff66ee20;
			colorTextIncome[1] = 0xff66ee20;
			colorTextIncome[2] = 0xff66ee20;
			paintTextFooter.setColor(0xffffffff);
			paintTextHeader.setColor(0xffffffff);
			paintTextName.setColor(0xffffffff);
			paintTextTotal.setColor(0xffffffff);
			paintTextIncome.setColor(colorIncome);
			paintTextBudget.setColor(0xffffff20);
			paintTextBudget2.setColor(0xffffff20);
			paintRectIncome.setColor(0x7020ff20); 
			paintRectTotal.setColor(0xb0ff2020); 
			paintRectBudget.setColor(0xffffff20); 
		break;
		case 1 : 
		case 3 : 
			colorNormal = 0xffC0C0C0;
			colorIncome = 0xff3c831a;
			colorIncome2 =0xff000000;
			colorExpense2 =0xffffffff;
			colorExpense = 0xffc11c00;
			colorBack =   0xff000000;
			colorText[0] = 	0xff9a6d00;	colorText[1] = 	0xffe1a900;	colorText[2] = 0xff195299;
			colorTextIncome[0] = 0xff3c831a;
			colorTextIncome[1] = 0xff3c831a;
			colorTextIncome[2] = 0xff3c831a;
			paintTextFooter.setColor(0xffffffff);
			paintTextHeader.setColor(0xffffffff);
			
			paintTextName.setColor(0xffffffff);
			paintTextTotal.setColor(0xffffffff);
			paintTextIncome.setColor(colorIncome);
			paintTextBudget.setColor(0xffffff20);
			paintTextBudget2.setColor(0xffe1a900);
			paintRectIncome.setColor(0xb03c831a); 
			paintRectTotal.setColor(0xb0c11c00); 
			paintRectBudget.setColor(0xffe1a900); 
		break;
		
		}
	
	}
	
}
