/*
 * Moves the app's data between the database and files. It reads CSV, QIF and a tab-separated .dat
 * format into records through Main.db, and writes those three formats plus HTML reports of totals
 * and item details. Every method is static and shares class-level state: the counters count,
 * duplicate and lines, the last input line, the reused values array, and cached account, target,
 * category, subcategory, payee and reason records. importItem compares each new item with those
 * cached records to skip repeated database lookups, and importCSV and importQIF clear the cache
 * first. getImportFile and getExportFile resolve relative names under external storage and
 * Main.exportDir, and they set Main.dirName and Main.exportPath as a side effect.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class Files
{
	/**
	 * Quoting flag per CSV column, passed to putCSV on export. A true entry sends the field
	 * through quote checks and trailing-space trimming; a false entry is written verbatim. The
	 * false entries are the date, type and the three amount columns, so numbers are never quoted.
	 */
	private static final boolean[]	chartype			= { false, false, true, true, true, true, true, true,
	false, false, false, true, true														};
	/**
	 * Column names written as the first CSV row. Its 13 entries size values and line up with
	 * chartype. importCSV skips this row because its first field does not start with a digit.
	 */
	private static final String[]	header				= { "Date", "Type", "Account", "Payee", "Reason", "Class",
		"Category", "Subcategory", "Amount", "Expense", "Income", "Notes", "Currency"	};
	/**
	 * One buffer reused for every row in both directions: getCSV fills it on import and exportCSV
	 * fills it before putCSV. It has 13 slots, so a row with more fields throws inside getCSV,
	 * which then returns -2.
	 */
	private static String[]	values				= new String[header.length];
	/**
	 * Separator and quote character used by both getCSV and putCSV, so exported files read back
	 * with the same rules.
	 */
	private static char		charSep				= ',';
	private static char		charStr				= '"';

	/**
	 * Last records resolved during an import. importItem and importCSV reuse each one while
	 * consecutive items name the same entry, and query or insert only when the name changes.
	 */
	static private DatAccount	datAccount			= null;
	/**
	 * Account chosen by Main.importAccount at the start of importQIF; it stays null when that
	 * account does not exist.
	 */
	private static DatAccount	datImportAccount	= null;
	static private DatTarget	datTarget			= null;
	private static DatCategory	datCategory			= null;
	private static DatSubcategory		datSubcategory		= null;
	private static DatPayee		datPayee			= null;
	private static DatReason	datReason			= null;
	/**
	 * Currencies of the current item's account and counter side, set by getCurrencies and read for
	 * decimal scales and symbols.
	 */
	private static DatCurrency	datCurrencyAccount	= null;
	private static DatCurrency	datCurrencyTarget	= null;

	/**
	 * Appended by importDAT and exportDAT to a file name that contains no dot.
	 */
	public static String			DEFAULT_EXTENSION	= ".dat";
	/**
	 * Results for the caller. count holds records inserted or written, duplicate holds items
	 * insertItem reported as already present, and lines holds physical lines read from the input.
	 */
	public static int			count;
	public static int			duplicate;
	public static int			lines;
	/**
	 * Most recent input line. The import catch blocks copy it to Main.errorMessage so the line
	 * that failed can be shown.
	 */
	private static String		line;

	/**
	 * Reads a CSV file, such as one exportCSV wrote, into items. Each row with a digit-first date
	 * and at least 11 fields becomes a DatItem that is passed to importItem. Returns 0 on success.
	 * Returns -1 on a read error, a short row or an exception, or the negative code importItem
	 * gave, which also stops the loop.
	 */
	public static int importCSV( Activity context, String file, boolean onlyNew )
	{
		count = 0;
		duplicate = 0;
		lines = 0;
		// Main.decimalPoint is set to "." for the whole import, the same value exportCSV sets
		// while writing. The finally block restores it even after an exception.
		String decimalPointSaved = Main.decimalPoint;

		Main.decimalPoint = ".";

		// Cached records from an earlier import are dropped so a stale record is never matched
		// against this file's names.
		datAccount = null;
		datTarget = null;
		datCategory = null;
		datSubcategory = null;
		datPayee = null;
		datReason = null;

		int ret = 0;

		try
		{
			// Only a name with no dot at all gets ".csv". A name such as "dir.v/file" already
			// contains a dot and is used as given.
			if ( file.indexOf( '.' ) < 0 )
			{
				file += ".csv";
			}

			// Decodes with the charset selected by Main.importCharset, which exportCSV also uses
			// for writing.
			BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( Files.getImportFile( file ) ), Main.listCharsets[ Main.importCharset ] ) );

			while ( ret >= 0 )
			{
				// getCSV returns the field count, 0 for an empty line, -1 at end of file, -2 on an
				// exception, or -3 when the file ends inside quotes. Only -2 and -3 turn into an
				// error here; -1 ends the loop with ret unchanged.
				int num = getCSV( in, values );

				if ( num < 0 )
				{
					if ( num < -1 )
					{
						ret = -1;
					}
					break;
				}

				if ( num == 0 )
				{
					continue;
				}

				// Rows whose date field does not start with a digit, such as the header row, are
				// skipped. An empty first field throws instead, and the catch turns that into -1.
				if ( ( values[ 0 ].charAt( 0 ) < '0' ) || ( values[ 0 ].charAt( 0 ) > '9' ) )
				{
					continue;
				}

				DatItem datItem = new DatItem();

				// A row with fewer than 11 fields stops the whole import, with the row in
				// Main.errorMessage. Field 11 (the note) is optional, and field 12 (currency) is
				// never read.
				if ( num < 11 )
				{
					Main.errorMessage = "11 fields needed, " + num + " found.\n" + line;
					ret = -1;
					break;
				}

				// Dashes are removed from an ISO date, so yyyy-mm-dd becomes the integer yyyymmdd
				// used throughout the database.
				datItem.date = Integer.parseInt( values[ 0 ].replaceAll( "-", "" ) );
				datItem.setType( Integer.parseInt( values[ 1 ] ) );
				datItem.account = values[ 2 ].trim();
				datItem.payee = values[ 3 ].trim();
				datItem.reason = values[ 4 ].trim();
				datItem.target = values[ 5 ].trim();
				datItem.category = values[ 6 ].trim();
				datItem.subcategory = values[ 7 ].trim();

				// Looks up the account, or inserts it, only when the name differs from the cached
				// one, so getCurrencies below finds an existing account. An empty name leaves the
				// cache as it was, and this insert is not added to count.
				if ( ( datAccount == null ) || !datAccount.account.equals( datItem.account ) )
				{
					if ( datItem.account.length() > 0 )
					{
						datAccount = Main.db.getAccount( datItem.account );

						if ( datAccount == null )
						{
							datAccount = new DatAccount();
							datAccount.account = datItem.account;
							Main.db.insertAccount( datAccount );
						}
					}
				}

				// getCurrencies must run first. The account amount is parsed to the account
				// currency's scale, while expense and income use the counter side's scale.
				getCurrencies( datItem );
				datItem.amountAccount = Format.parseDecimal( values[ 8 ], datCurrencyAccount.scale );
				datItem.amountExpense = Format.parseDecimal( values[ 9 ], datCurrencyTarget.scale );
				datItem.amountIncome = Format.parseDecimal( values[ 10 ], datCurrencyTarget.scale );

				// The stored account amount takes its sign from expense and income, not from its
				// own column. A row with account 10.00 and expense -10.00 stores a negative
				// account amount; a row with account -10.00 and expense 10.00 stores a positive
				// one.
				if ( ( datItem.amountExpense < 0 ) || ( datItem.amountIncome < 0 ) )
				{
					if ( datItem.amountAccount > 0 )
					{
						datItem.amountAccount = -datItem.amountAccount;
					}

				}
				else if ( datItem.amountAccount < 0 )
				{
					datItem.amountAccount = -datItem.amountAccount;
				}

				if ( num > 11 )
				{
					// Backslashes become newlines, reversing what exportCSV does to multi-line
					// notes.
					datItem.note = values[ 11 ].trim().replace( "\\", "\n" );
				}

				// importItem returns 0 or a negative code, and a negative code ends the loop.
				ret = importItem( datItem, onlyNew );

			}

			in.close();
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			Main.errorMessage = line;
			ret = -1;
		}
		finally
		{
			Main.decimalPoint = decimalPointSaved;
		}

		return ret;
	}

	/**
	 * Section kinds selected by "!Type:" and "!Account" header lines; the current kind decides how
	 * each following field line is read.
	 */
	private static final char QIF_TYPE_UNKNOWN	= '?';
	private static final char QIF_TYPE_ACCOUNT	= 'A';
	private static final char QIF_TYPE_BANK		= 'T';
	private static final char QIF_TYPE_CATEGORY	= 'C';
	private static final char QIF_TYPE_MEMORIZED	= 'M';
	private static final char QIF_TYPE_CLASS		= 'L';

	/**
	 * Reads a QIF file line by line. It keeps the current section kind and one DatItem that field
	 * lines fill until "^" ends the record. Account, category and class sections create missing
	 * database records. Bank-like sections build items, and "S" lines collect splits that are
	 * imported as separate items. Returns 0 at end of file, -1 for an implausible month or an
	 * exception, or -2/-3 from a database insert, which also stops the loop.
	 */
	public static int importQIF( Activity context, String file, boolean onlyNew )
	{
		count = 0;
		duplicate = 0;
		lines = 0;
		datTarget = null;
		datCategory = null;
		datSubcategory = null;
		datPayee = null;
		datReason = null;
		datAccount = null;

		int qifType = QIF_TYPE_UNKNOWN;

		int ret = 0;

		// Up to three numeric groups of a "D" line, in the order they appear in the file.
		int[] date = new int[ 3 ];

		// Decimal separator for amount lines, chosen by the import setting. Other non-digit
		// characters except '-' are ignored, so thousands separators drop out.
		char cDecimalPoint = Main.tabDecimalPoint[ Main.importDecimalPoint ].charAt( 0 );

		// Payee of the current record, reused when a split line names a transfer.
		String sPayee = "";
		String account = "";
		int monthIndex = 0;
		int dayIndex;
		int yearIndex;
		DatItem datItem = null;
		// Target given to each item on its date line: Main.importTarget, or a target named "X"
		// created when that one does not exist.
		String importTarget = null;
		// Splits of the current record, null when it has none. Split field lines write into
		// datSplitItem, the split added last.
		Vector< DatSplitItem > vSplit = null;
		DatSplitItem datSplitItem = null;
		// Set by an "L[...]" line. At "^" it decides whether the record updates an account balance
		// instead of importing an item.
		boolean transfer = false;
		// Currency given to accounts created during this import: the import account's currency, or
		// the default when that account is missing.
		String currency = "";

		Log.d( "File", "importQIF started" );

		// monthIndex, dayIndex and yearIndex are the positions of month, day and year among the
		// parsed date groups.
		switch ( Main.importDateFormat )
		{
		case 1: // day/month/year
			monthIndex = 1;
			dayIndex = 0;
			yearIndex = 2;
			break;

		case 2: // year/month/day
			monthIndex = 1;
			dayIndex = 2;
			yearIndex = 0;
			break;

		default: // month/day/year
			monthIndex = 0;
			dayIndex = 1;
			yearIndex = 2;
			break;
		}

		// The chosen account serves as both the cache and the default. When it does not exist,
		// account stays empty and Main.defaultCurrency is used.
		datAccount = datImportAccount = Main.db.getAccount( Main.importAccount );

		if ( datImportAccount != null )
		{
			account = datImportAccount.account;
			currency = datImportAccount.currency;
		}
		else
		{
			currency = Main.defaultCurrency;
		}

		// Called before any amount is read, because the amount lines scale to
		// Main.datCurrencyAccount.scale.
		Main.getCurrencyAccount( account );

		try
		{
			if ( file.indexOf( '.' ) < 0 )
			{
				file += ".qif";
			}

			BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( Files.getImportFile( file ) ), Main.listCharsets[ Main.importCharset ] ) );

			while ( ret >= 0 )
			{
				// A fresh item starts after each "^". It is marked synched, and an onlyNew export
				// skips synched items.
				if ( datItem == null )
				{
					datItem = new DatItem();
					datItem.synched = true;
					datItem.account = Main.importAccount;
					// The target is fetched again for every record. If Main.importTarget is not
					// found, a target "X" in the current account currency is inserted and used
					// from then on.
					datTarget = Main.db.getTarget( Main.importTarget );

					if ( datTarget == null )
					{
						datTarget = new DatTarget();
						datTarget.target = "X";
						datTarget.currency = Main.datCurrencyAccount.currency;
						Main.db.insertTarget( datTarget );
					}

					importTarget = datTarget.target;
				}

				// End of file closes the reader and returns ret, which is non-negative here
				// because the loop condition already stopped on an error.
				line = in.readLine();

				if ( line == null )
				{
					in.close();
					return ret;
				}

				lines++;

				int len = line.length();
				// Replacing a character keeps the length, so len, taken just before, still
				// matches.
				line = line.replace( '\t', ' ' );

				// A header line only switches the section and is never parsed further. Unknown
				// "!Type:" kinds ignore their field lines until the next header, and blank lines
				// are skipped everywhere.
				if ( line.startsWith( "!Type:Cat" ) )
				{
					qifType = QIF_TYPE_CATEGORY;
					continue;
				}
				else if ( line.startsWith( "!Type:Class" ) )
				{
					qifType = QIF_TYPE_CLASS;
					continue;
				}
				else if ( line.startsWith( "!Type:Memorized" ) )
				{
					qifType = QIF_TYPE_MEMORIZED;
					continue;
				}
				else if ( line.startsWith( "!Type:Bank" ) || line.startsWith( "!Type:CCard" ) || line.startsWith( "!Type:Oth" ) || line.startsWith( "!Type:Invst" ) || line.startsWith( "!Type:Cash" ) )
				{
					qifType = QIF_TYPE_BANK;
					continue;
				}
				else if ( line.startsWith( "!Type:" ) )
				{
					qifType = QIF_TYPE_UNKNOWN;
					continue;
				}
				else if ( line.startsWith( "!Account" ) )
				{
					qifType = QIF_TYPE_ACCOUNT;
					continue;
				}
				else if ( len == 0 )
				{
					continue;
				}

				switch ( qifType )
				{
				case QIF_TYPE_MEMORIZED:
					break;

				case QIF_TYPE_ACCOUNT:
					switch ( line.charAt( 0 ) )
					{
					// An "N" line names the account. An existing record is reused; a new one is
					// built in memory only and inserted when the "^" line arrives. The account
					// name and its currency scale then apply to later items.
					case 'N':
						datAccount = Main.db.getAccount( line.substring( 1 ) );

						if ( datAccount == null )
						{
							datAccount = new DatAccount();
							datAccount.account = line.substring( 1 );
							datAccount.currency = currency;
						}

						account = datAccount.account;
						Main.getCurrencyAccount( account );
						break;

					case 'T':
						break;

					case '^':

						// Only a record with a negative rowid is inserted. Insert results used
						// throughout: 0 means new and counted, 1 means already present, 2 turns
						// into -2, and anything else into -3. A negative ret ends the read loop.
						if ( datAccount.rowid < 0 )
						{
							switch ( Main.db.insertAccount( datAccount ) )
							{
							case 0:
								count++;
								break;
							case 1:
								break;
							case 2:
								ret = -2;
								break;
							default:
								ret = -3;
								break;
							}
						}
						break;

					case 'D':
						datAccount.note = line.substring( 1 );
						break;
					case '/':
					case '$':
					case 'L':
						break;
					}

					break;

				case QIF_TYPE_CATEGORY:
					switch ( line.charAt( 0 ) )
					{
					case 'N':
						// Any colon splits the name, so "NFood:Dining" gives category "Food" and
						// subcategory "Dining". The colon can never be at index 0, which holds
						// 'N'.
						int colon = line.indexOf( ':' );
						String category = null;
						String subcategory = null;
						datSubcategory = null;

						if ( colon > 0 )
						{
							subcategory = line.substring( colon + 1, len );
							category = line.substring( 1, colon );
						}
						else
						{
							category = line.substring( 1 );
						}

						datCategory = Main.db.getCategory( category );

						if ( datCategory == null )
						{
							datCategory = new DatCategory();
							datCategory.category = category;
						}

						if ( subcategory != null )
						{
							// Subcategories are looked up by category and name together, because
							// the same name may sit under several categories.
							datSubcategory = Main.db.getSubcategory( category, subcategory );

							if ( datSubcategory == null )
							{
								datSubcategory = new DatSubcategory();
								datSubcategory.category = category;
								datSubcategory.subcategory = subcategory;
							}
						}

						break;

					case '^':

						// The category is inserted before its subcategory. A new subcategory is
						// not added to count.
						if ( datCategory.rowid < 0 )
						{
							switch ( Main.db.insertCategory( datCategory ) )
							{
							case 0:
								count++;
								break;
							case 1:
								break;
							case 2:
								ret = -2;
								break;
							default:
								ret = -3;
								break;
							}
						}

						if ( datSubcategory != null )
						{
							if ( datSubcategory.rowid < 0 )
							{
								switch ( Main.db.insertSubcategory( datSubcategory ) )
								{
								case 0:
									break;
								case 1:
									break;
								case 2:
									ret = -2;
									break;
								default:
									ret = -3;
									break;
								}
							}
						}

						break;

					case 'D':
						datCategory.note = line.substring( 1 );
						break;

					case 'T':
					case 'R':
						break;

					case 'I':
					case 'B':
						break;

					}

					break;

				case QIF_TYPE_CLASS:
					switch ( line.charAt( 0 ) )
					{
					case 'N':
						// A QIF class becomes a target. A new one takes the currency that
						// Main.getCurrencyAccount returns for the current account, and it is
						// inserted at "^".
						datTarget = Main.db.getTarget( line.substring( 1 ) );

						if ( datTarget == null )
						{
							datTarget = new DatTarget();
							datTarget.target = line.substring( 1 );
							datTarget.currency = Main.getCurrencyAccount( account );
						}

						break;

					case '^':

						if ( datTarget.rowid < 0 )
						{
							switch ( Main.db.insertTarget( datTarget ) )
							{
							case 0:
								count++;
								break;
							case 1:
								break;
							case 2:
								ret = -2;
								break;
							default:
								ret = -3;
								break;
							}
						}

						break;

					case 'D':
						datTarget.note = line.substring( 1 );
						break;
					}

					break;

				case QIF_TYPE_BANK:
					switch ( line.charAt( 0 ) )
					{
					case 'D':
						// Digits accumulate into the current group; a run of non-digits after a
						// digit moves on to the next group. "D3/15/24" gives the groups 3, 15 and
						// 24. A fourth group throws, and the catch turns that into -1.
						for ( int i = 0; i < 3; i++ )
						{
							date[ i ] = 0;
						}

						int digits = 0;
						int sep = 0;

						for ( int i = 1; i < len; i++ )
						{
							char c = line.charAt( i );

							if ( ( c >= '0' ) && ( c <= '9' ) )
							{
								date[ sep ] = date[ sep ] * 10 + c - '0';
								digits = 1;
							}
							else if ( digits != 0 )
							{
								sep++;
								digits = 0;
							}
						}

						// A month above 12 means the selected date format does not fit the file,
						// so the import stops at once with a hint in Main.errorMessage.
						if ( date[ monthIndex ] > 12 )
						{
							Main.errorMessage = "Select another date format.\n" + line;
							in.close();
							return -1;
						}

						// A single unbroken group such as yyyymmdd is taken as the whole date.
						if ( date[ 0 ] > 10000 ) // ISO 8601 format YYYYMMDD?
						{
							datItem.date = date[ 0 ];
						}
						else
						{
							// A two-digit year below 50 gets 2000 added and any other gets 1900,
							// so 49 becomes 2049 and 50 becomes 1950.
							if ( date[ yearIndex ] < 100 )
							{
								if ( date[ yearIndex ] < 50 )
								{
									date[ yearIndex ] += 2000;
								}
								else
								{
									date[ yearIndex ] += 1900;
								}
							}

							// Builds the yyyymmdd integer: year times 10000, plus month times 100,
							// plus day.
							datItem.date = date[ yearIndex ] * 10000 + date[ monthIndex ] * 100 + date[ dayIndex ];
						}

						// Target and account are assigned only here, so a record needs its date
						// line to carry them.
						datItem.target = importTarget;
						datItem.account = account;
						break;

					case 'P':

						int pos = line.indexOf( '/' );

						// With Main.qifPayeeDescr set, text after the first '/' becomes the reason
						// and the payee stops before it. "PShop/Bread" gives payee "Shop" and
						// reason "Bread"; a trailing slash alone is kept in the payee.
						if ( ( Main.qifPayeeDescr ) && ( pos > 0 ) && ( line.length() > ( pos + 1 ) ) )
						{
							datItem.reason = line.substring( pos + 1 ).trim();
							len = pos;
						}

						datItem.payee = line.substring( 1, len ).trim();
						sPayee = datItem.payee;
						break;

					case 'M':

						// The memo fills the reason when that is still empty, and otherwise
						// becomes the note.
						if ( datItem.reason.length() == 0 )
						{
							datItem.reason = line.substring( 1 );
						}
						else
						{
							datItem.note = line.substring( 1 );
						}

						break;

					case 'C':

						// Any visible character after 'C' marks the item cleared.
						if ( ( line.length() > 1 ) && ( line.charAt( 1 ) > ' ' ) )
						{
							datItem.cleared = true;
						}

						break;

					case '$':
					case 'T':
						long amount = 0;
						int sign = 1;
						int decimals = -1;

						// Digits build a whole number, the decimal separator starts counting
						// fraction digits, and a '-' anywhere makes the value negative. With '.'
						// as separator, "T-1,234.5" gives 12345 with 1 decimal and sign -1.
						for ( int i = 1; i < len; i++ )
						{
							char c = line.charAt( i );

							if ( ( c >= '0' ) && ( c <= '9' ) )
							{
								amount *= 10;
								amount += ( c - '0' );

								if ( decimals >= 0 )
								{
									decimals++;
								}
							}
							else if ( c == cDecimalPoint )
							{
								decimals = 0;
							}
							else if ( c == '-' )
							{
								sign = -1;
							}
						}

						if ( decimals < 0 )
						{
							decimals = 0;
						}

						// Rescales to the account currency's scale. At scale 2, 12345 with 1
						// decimal becomes 123450; "T7.125" gives 7125 with 3 decimals and
						// truncates to 712.
						while ( decimals < Main.datCurrencyAccount.scale )
						{
							amount *= 10;
							decimals++;
						}

						while ( decimals > Main.datCurrencyAccount.scale )
						{
							amount /= 10;
							decimals--;
						}

						// DatItem.TYPE_EXPENSE = expense, DatItem.TYPE_INCOME = income
						if ( vSplit == null )
						{
							// Without splits, the unsigned amount fills the account side and
							// either expense or income, and the sign alone chooses the item type.
							datItem.amountAccount = amount;

							if ( sign < 0 )
							{
								datItem.amountIncome = 0;
								datItem.amountExpense = amount;
								datItem.type = DatItem.TYPE_EXPENSE;
							}
							else
							{
								datItem.amountIncome = amount;
								datItem.amountExpense = 0;
								datItem.type = DatItem.TYPE_INCOME;
							}
						}
						else
						{
							// Once a split exists, amount lines set the last split's amount. A
							// split whose sign is opposite to the record's type, taken from the
							// earlier total line, is stored negative, so a +5.00 split in an
							// expense record becomes -500 at scale 2.
							if ( ( ( sign < 0 ) && ( datItem.type == DatItem.TYPE_INCOME ) ) || ( ( sign >= 0 ) && ( datItem.type == DatItem.TYPE_EXPENSE ) ) )
							{
								datSplitItem.amount = -amount;
							}
							else
							{
								datSplitItem.amount = amount;
							}
						}

						break;

					case '%':
						// A percentage split takes that share of the record's account amount, with
						// integer division truncating: 25 of 1000 gives 250. Text that is not a
						// whole number throws and ends the import with -1.
						long percent = Long.parseLong( line.substring( 1 ) );
						datSplitItem.amount = datItem.amountAccount * percent / 100;
						break;

					case '^':
						// An account still missing at record end is created from the item's
						// account name; this insert is not added to count.
						if ( datAccount == null )
						{
							datAccount = new DatAccount();
							datAccount.account = datItem.account;
							datAccount.currency = currency;
							Main.db.insertAccount( datAccount );
							Main.getCurrencyAccount( datAccount.account );
						}

						if ( vSplit == null )
						{
							if ( transfer && ( datItem.subcategory.equals( datItem.account ) ) ) // transfer basic record
							{
								// The record sets that account's balance from the amount, negative
								// for an expense, and imports no item.
								datAccount = Main.db.getAccount( datItem.account );

								if ( datItem.type == DatItem.TYPE_EXPENSE )
								{
									datAccount.balance = -datItem.amountAccount;
								}
								else
								{
									datAccount.balance = datItem.amountAccount;
								}

								Main.db.updateAccount( datAccount );
							}
							else
							{
								ret = importItem( datItem, onlyNew );
							}

						}
						else
						{
							// A split record first imports a parent item with zero expense and
							// income and empty target and category, so only its account amount
							// counts. Each non-zero split then becomes its own item with a zero
							// account amount, the split's target, category and subcategory, and
							// its memo as the note.
							datItem.amountIncome = 0;
							datItem.amountExpense = 0;
							datItem.account = account;
							datItem.target = "";
							datItem.category = "";
							datItem.subcategory = "";
							ret = importItem( datItem, onlyNew );

							for ( DatSplitItem splitItem : vSplit )
							{
								if ( splitItem.amount != 0 )
								{
									if ( datItem.type == DatItem.TYPE_INCOME )
									{
										datItem.amountIncome = splitItem.amount;
										datItem.amountExpense = 0;
									}
									else
									{
										datItem.amountExpense = splitItem.amount;
										datItem.amountIncome = 0;
									}

									datItem.note = splitItem.reasonItem;
									datItem.amountAccount = 0;
									datItem.target = splitItem.target;
									datItem.category = splitItem.category;
									datItem.subcategory = splitItem.subcategory;
									// A failed insert before keeps its error code.
									if ( ret >= 0 )
										ret = importItem( datItem, onlyNew );
								}
							}
						}

						// Logs progress when count is a multiple of 100. count also rises for
						// created lookup records, so the logs do not fall exactly every 100 items.
						if ( ( count % 100 ) == 0 )
						{
							Log.d( "File", count + " items" );
						}

						// Clearing these makes the next loop pass start a fresh item, with no
						// splits and no transfer flag.
						datItem = null;
						vSplit = null;
						transfer = false;
						break;

					case 'E':
						// Memo of the split added last.
						datSplitItem.reasonItem = line.substring( 1 );
						break;

					case 'S':
						if ( vSplit == null )
						{
							vSplit = new Vector< DatSplitItem >();
						}

						datSplitItem = new DatSplitItem();
						// A split defaults to the target set for this record.
						datSplitItem.target = datTarget.target;
						vSplit.add( datSplitItem );

						// A bracketed name marks a transfer split. Its subcategory is the account
						// in brackets, its target is empty, its payee is the localized transfer
						// label, and its category is the record's payee.
						if ( ( line.length() > 1 ) && ( line.charAt( 1 ) == '[' ) )
						{
							datItem.payee = sPayee;

							// Without a closing bracket, len keeps the line end, so the rest of
							// the line is the account name.
							pos = line.indexOf( ']' );

							if ( pos > 0 )
							{
								len = pos;
							}

							datSplitItem.target = "";
							datSplitItem.subcategory = line.substring( 2, len );
							datSplitItem.payee = Main.res.getString( R.string.transfer );
							datSplitItem.category = datItem.payee;
						}
						else
						{
							// A '/' introduces the class and a ':' splits category and
							// subcategory, so "SFood:Dining/Trip" gives category "Food",
							// subcategory "Dining" and target "Trip".
							pos = line.indexOf( ':' );
							int slash = line.indexOf( '/' );

							if ( slash > 0 )
							{
								datSplitItem.target = line.substring( slash + 1 );
								len = slash;
							}

							if ( pos > 0 )
							{
								datSplitItem.category = line.substring( 1, pos );
								datSplitItem.subcategory = line.substring( pos + 1, len );
							}
							else
							{
								datSplitItem.category = line.substring( 1, len );
							}
						}

						break;

					case 'L':
						// A bracketed category marks the whole record as a transfer to that
						// account. The subcategory holds the account, the target is empty, and
						// payee and category both become the transfer label.
						if ( line.charAt( 1 ) == '[' )
						{
							pos = line.indexOf( ']' );

							if ( pos > 0 )
							{
								len = pos;
							}

							datItem.target = "";
							datItem.subcategory = line.substring( 2, len );
							datItem.payee = Main.res.getString( R.string.transfer );
							datItem.category = datItem.payee;
							transfer = true;
						}
						else
						{
							// Same split into category, subcategory and class as for split lines.
							pos = line.indexOf( ':' );

							int slash = line.indexOf( '/' );

							if ( slash > 0 )
							{
								datItem.target = line.substring( slash + 1 );
								len = slash;
							}

							if ( pos > 0 )
							{
								datItem.category = line.substring( 1, pos );
								datItem.subcategory = line.substring( pos + 1, len );
							}
							else
							{
								datItem.category = line.substring( 1, len );
							}
						}
						break;

					case 'N':
						break;
					case 'U':
						break;
					}

					break;

				default:
					break;
				}
			}

			in.close();
		}
		catch ( Throwable t )
		{
			t.printStackTrace(); 
			Log.e( "File", t.toString() );
			Main.errorThrowable = t;
			Main.errorMessage = line;
			ret = -1;
		}

		Log.d( "File", "importQIF finished" );
		return ret;
	}

	/**
	 * Makes sure every name the item refers to exists, creating missing accounts, targets,
	 * categories, subcategories, payees and reasons, and then inserts the item. Each step queries
	 * only when the item's names differ from the cached record, so a run of similar items reuses
	 * them. Returns 0, -2 or -3. An error does not stop later steps, and the last error code seen
	 * is the one returned. count gains one for each new record and duplicate gains one when
	 * insertItem reports 1.
	 */
	public static int importItem( DatItem datItem, boolean onlyNew )
	{
		int ret = 0;

		if ( ( datAccount == null ) || !datAccount.account.equals( datItem.account ) )
		{
			if ( datItem.account.length() > 0 )
			{
				datAccount = Main.db.getAccount( datItem.account );

				if ( datAccount == null )
				{
					datAccount = new DatAccount();
					datAccount.account = datItem.account;
					// A new account gets whatever currency Main.getCurrencyAccount returns for its
					// name.
					datAccount.currency = Main.getCurrencyAccount( datAccount.account );

					switch ( Main.db.insertAccount( datAccount ) )
					{
					case 0:
						count++;
						break;
					case 1:
						break;
					case 2:
						ret = -2;
						break;
					default:
						ret = -3;
						break;
					}
				}
			}
		}

		if ( ( datTarget == null ) || !datTarget.target.equals( datItem.target ) )
		{
			if ( datItem.target.length() > 0 )
			{
				datTarget = Main.db.getTarget( datItem.target );

				if ( datTarget == null )
				{
					datTarget = new DatTarget();
					datTarget.target = datItem.target;

					switch ( Main.db.insertTarget( datTarget ) )
					{
					case 0:
						count++;
						break;
					case 1:
						break;
					case 2:
						ret = -2;
						break;
					default:
						ret = -3;
						break;
					}
				}
			}
		}

		if ( ( datCategory == null ) || !datCategory.category.equals( datItem.category ) )
		{
			// A category is created only when the item has a target. Target-less transfer items
			// carry the other account in subcategory, so no category or subcategory is made for
			// them.
			if ( ( datItem.category.length() > 0 ) && ( datItem.target.length() > 0 ) )
			{
				datCategory = Main.db.getCategory( datItem.category );

				if ( datCategory == null )
				{
					datCategory = new DatCategory();
					datCategory.category = datItem.category;

					switch ( Main.db.insertCategory( datCategory ) )
					{
					case 0:
						count++;
						break;
					case 1:
						break;
					case 2:
						ret = -2;
						break;
					default:
						ret = -3;
						break;
					}
				}
			}
		}

		// The cached subcategory matches only when both its category and its name match the item.
		if ( ( datSubcategory == null ) || !datSubcategory.category.equals( datItem.category ) || !datSubcategory.subcategory.equals( datItem.subcategory ) )
		{
			if ( ( datItem.subcategory.length() > 0 ) && ( datItem.category.length() > 0 ) && ( datItem.target.length() > 0 ) )
			{
				datSubcategory = Main.db.getSubcategory( datItem.category, datItem.subcategory );

				if ( datSubcategory == null )
				{
					datSubcategory = new DatSubcategory();
					datSubcategory.category = datItem.category;
					datSubcategory.subcategory = datItem.subcategory;

					switch ( Main.db.insertSubcategory( datSubcategory ) )
					{
					case 0:
						count++;
						break;
					case 1:
						break;
					case 2:
						ret = -2;
						break;
					default:
						ret = -3;
						break;
					}
				}
			}
		}

		// Payees are keyed by name and type, so the same name as expense and as income gives two
		// records.
		if ( ( datPayee == null ) || ( datPayee.type != datItem.type ) || !datPayee.payee.equals( datItem.payee ) )
		{
			if ( datItem.payee.length() > 0 )
			{
				datPayee = Main.db.getPayee( datItem.payee, datItem.type );

				if ( datPayee == null )
				{
					datPayee = new DatPayee();
					datPayee.payee = datItem.payee;
					datPayee.type = datItem.type;

					switch ( Main.db.insertPayee( datPayee ) )
					{
					case 0:
						count++;
						break;
					case 1:
						break;
					case 2:
						ret = -2;
						break;
					default:
						ret = -3;
						break;
					}
				}
			}
		}

		// Reasons are keyed by payee, type and reason text.
		if ( ( datReason == null ) || ( datReason.type != datItem.type ) || !datReason.payee.equals( datItem.payee ) || !datReason.reason.equals( datItem.reason ) )
		{
			if ( datItem.reason.length() > 0 )
			{
				datReason = Main.db.getReason( datItem.payee, datItem.type, datItem.reason );

				if ( datReason == null )
				{
					datReason = new DatReason();
					datReason.payee = datItem.payee;
					datReason.type = datItem.type;
					datReason.reason = datItem.reason;

					switch ( Main.db.insertReason( datReason ) )
					{
					case 0:
						count++;
						break;
					case 1:
						break;
					case 2:
						ret = -2;
						break;
					default:
						ret = -3;
						break;
					}
				}
			}
		}

		// 0 is a new item; 1 is an item already present, counted in duplicate and not treated as
		// an error.
		switch ( Main.db.insertItem( datItem, true, onlyNew, true ) )
		{
		case 0:
			count++;
			break;
		case 1:
			duplicate++;
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -3;
			break;
		}

		return ret;
	}

	/**
	 * Restores a .dat backup. Each tab-separated line starts with a record letter (A, T, C, S, B,
	 * P, R, M, X, Y or Z for master data, E for a preference) or, for an item, with its numeric
	 * date. Master records go to the matching import method, and a result of 1 adds to count.
	 * Items are inserted in batched database transactions. Preferences go to a SharedPreferences
	 * editor that is committed at the end, and Main.main.getSettings reloads them. Returns 0, -1
	 * on an exception, or the first negative code, which stops reading.
	 */
	public static int importDAT( Activity context, String file, boolean onlyNew )
	{
		count = 0;
		duplicate = 0;
		lines = 0;

		Log.d( "File", "importDAT started" );

		int ret = 0;
		int transactionCount = 0;

		try
		{
			if ( file.indexOf( '.' ) < 0 )
			{
				file += DEFAULT_EXTENSION;
			}

			// FileReader uses the platform default charset, as the FileWriter in exportDAT does,
			// not the selectable charset of the CSV and QIF paths.
			BufferedReader in = new BufferedReader( new FileReader( Files.getImportFile( file ) ) );

			SharedPreferences.Editor editor = Main.main.getSharedPreferences( "com.zalsara.moneyTrial", Context.MODE_PRIVATE ).edit();

			while ( ( ret >= 0 ) && ( ( line = in.readLine() ) != null ) )
			{
				lines++;

				// Backslashes become newlines before splitting, reversing how the export escapes
				// multi-line notes.
				String[] str = line.replace( "\\", "\n" ).split( "\t" );
				int num = str.length;

				if ( str[ 0 ].equals( "A" ) )
				{
					int val = importAccount( str, num );

					if ( val >= 0 )
					{
						count += val;
					}
					else
					{
						ret = val;
					}
				}
				else if ( str[ 0 ].equals( "T" ) )
				{
					int val = importTarget( str, num );

					if ( val >= 0 )
					{
						count += val;
					}
					else
					{
						ret = val;
					}
				}
				else if ( str[ 0 ].equals( "C" ) )
				{
					int val = importCategory( str, num );

					if ( val >= 0 )
					{
						count += val;
					}
					else
					{
						ret = val;
					}
				}
				else if ( str[ 0 ].equals( "S" ) )
				{
					int val = importSubcategory( str, num );

					if ( val >= 0 )
					{
						count += val;
					}
					else
					{
						ret = val;
					}
				}
				else if ( str[ 0 ].equals( "B" ) )
				{
					int val = importBudget( str, num );

					if ( val >= 0 )
					{
						count += val;
					}
					else
					{
						ret = val;
					}
				}
				else if ( str[ 0 ].equals( "P" ) )
				{
					int val = importPayee( str, num );

					if ( val >= 0 )
					{
						count += val;
					}
					else
					{
						ret = val;
					}
				}
				else if ( str[ 0 ].equals( "R" ) )
				{
					int val = importReason( str, num );

					if ( val >= 0 )
					{
						count += val;
					}
					else
					{
						ret = val;
					}
				}
				else if ( str[ 0 ].equals( "M" ) )
				{
					int val = importReminder( str, num );

					if ( val >= 0 )
					{
						count += val;
					}
					else
					{
						ret = val;
					}
				}
				else if ( str[ 0 ].equals( "X" ) )
				{
					int val = importSplitItem( str, num );

					if ( val >= 0 )
					{
						count += val;
					}
					else
					{
						ret = val;
					}
				}
				else if ( str[ 0 ].equals( "Y" ) )
				{
					int val = importCurrency( str, num );

					if ( val >= 0 )
					{
						count += val;
					}
					else
					{
						ret = val;
					}
				}
				else if ( str[ 0 ].equals( "Z" ) )
				{
					int val = importCurrencyRate( str, num );

					if ( val >= 0 )
					{
						count += val;
					}
					else
					{
						ret = val;
					}
				}
				else if ( str[ 0 ].equals( "E" ) )
				{
					if ( !str[ 2 ].equals( "updateVersion" ) )
					{
						if ( str[ 1 ].equals( "B" ) )
						{
							editor.putBoolean( str[ 2 ], Boolean.parseBoolean( str[ 3 ] ) );
						}
						else if ( str[ 1 ].equals( "I" ) )
						{
							editor.putInt( str[ 2 ], Integer.parseInt( str[ 3 ] ) );
						}
						else if ( str[ 1 ].equals( "L" ) )
						{
							editor.putLong( str[ 2 ], Long.parseLong( str[ 3 ] ) );
						}
						else
						{
							editor.putString( str[ 2 ], num > 3 ? str[ 3 ] : "" );
						}
					}

					count++;
				}
				else
				{
					DatItem datItem = new DatItem();
					// Item lines start with 11 fixed fields. The amounts go through
					// Integer.parseInt, so a value outside int range throws and the import returns
					// -1.
					datItem.date = Integer.parseInt( str[ 0 ] );
					datItem.setType( Integer.parseInt( str[ 1 ] ) );
					datItem.account = str[ 2 ].trim();
					datItem.payee = str[ 3 ].trim();
					datItem.reason = str[ 4 ].trim();
					datItem.target = str[ 5 ].trim();
					datItem.category = str[ 6 ].trim();
					datItem.subcategory = str[ 7 ].trim();
					datItem.amountAccount = Integer.parseInt( str[ 8 ] );
					datItem.amountExpense = Integer.parseInt( str[ 9 ] );
					datItem.amountIncome = Integer.parseInt( str[ 10 ] );

					if ( num > 11 )
					{
						datItem.note = str[ 11 ].trim();
					}

					// With more than 12 fields, the last one is the rowid, and fields in between
					// join the note with spaces. The 13 fields exportDAT writes give note str[11]
					// and rowid str[12]; 14 fields give note str[11] plus " " plus str[12], and
					// rowid str[13].
					if ( num > 12 )
					{
						for ( int i = 12; i < ( num - 1 ); i++ )
						{
							datItem.note += ( " " + str[ i ] );
						}

						datItem.rowid = Long.parseLong( str[ num - 1 ] );
					}

					// A transaction starts with the first item after each commit, using
					// Database.db directly.
					if ( transactionCount == 0 )
					{
						Database.db.beginTransaction();
					}

					switch ( Main.db.insertItem( datItem, false, onlyNew, false ) )
					{
					case 0:
						count++;

						// A batch is committed when the next successful insert finds 200 rows
						// already counted, so each batch holds up to 201 rows.
						if ( transactionCount >= 200 )
						{
							Database.db.setTransactionSuccessful();
							Database.db.endTransaction();
							Log.d( "File", count + " items" );
							transactionCount = 0;
							// continue skips the break; with the counter back at 0, the next item
							// opens a new transaction.
							continue;
						}
						else
						{
							transactionCount++;
						}

						break;
					case 1:
						duplicate++;
						// Duplicates count too, so the transaction begun for them is ended.
						transactionCount++;
						break;
					case 2:
						ret = -2;
						// Failed rows count too, so the transaction begun for them is ended.
						transactionCount++;
						break;
					default:
						ret = -3;
						transactionCount++;
						Log.d( "File", "error" );
						break;
					}
				}
			}

			in.close();

			// A pending batch is marked successful only when no error occurred. Ending it
			// otherwise rolls back that batch, while earlier committed batches stay.
			if ( transactionCount > 0 )
			{
				if ( ret >= 0 )
				{
					Database.db.setTransactionSuccessful();
				}

				Database.db.endTransaction();
			}

			// Preferences are committed and reloaded even when an item insert failed.
			editor.commit();
			Main.main.getSettings();
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			Log.e( "File", t.toString() );
			ret = -1;
		}
		finally
		{
			// Runs even after an exception, so currency data is reset after every import attempt.
			Main.resetCurrencies();
		}

		Log.d( "File", "importDAT finished" );
		return ret;
	}

	/**
	 * Reads "A" fields: name, balance, currency, recent payee and state, then an optional note and
	 * rowid. Returns 1 when inserted, 0 when already present, -2, or -1 for any other result.
	 */
	public static int importAccount( String[] str, int num )
	{
		int ret = 0;
		DatAccount datAccount = new DatAccount();
		datAccount.account = str[ 1 ];
		datAccount.balance = Integer.parseInt( str[ 2 ] );
		datAccount.currency = str[ 3 ];
		datAccount.recentPayee = str[ 4 ];
		datAccount.state = Integer.parseInt( str[ 5 ] );

		if ( num > 6 )
		{
			datAccount.note = str[ 6 ];
		}

		if ( num > 7 )
		{
			datAccount.rowid = Long.parseLong( str[ 7 ] );
		}

		switch ( Main.db.insertAccount( datAccount ) )
		{
		case 0:
			ret = 1;
			break;
		case 1:
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -1;
			break;
		}

		return ret;
	}

	/**
	 * Reads "B" fields: target, start date and amount, then an optional category, subcategory,
	 * note and rowid. Same return codes as importAccount.
	 */
	public static int importBudget( String[] str, int num )
	{
		int ret = 0;

		DatBudget datBudget = new DatBudget();
		datBudget.target = str[ 1 ];
		datBudget.fromDate = Integer.parseInt( str[ 2 ] );

		datBudget.amount = Integer.parseInt( str[ 3 ] );

		if ( num > 4 )
		{
			datBudget.category = str[ 4 ];
		}

		if ( num > 5 )
		{
			datBudget.subcategory = str[ 5 ];
		}

		if ( num > 6 )
		{
			datBudget.note = str[ 6 ];
		}

		if ( num > 7 )
		{
			datBudget.rowid = Long.parseLong( str[ 7 ] );
		}

		switch ( Main.db.insertBudget( datBudget ) )
		{
		case 0:
			ret = 1;
			break;
		case 1:
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -1;
			break;
		}

		return ret;
	}

	/**
	 * Reads "P" fields: name and type, then an optional recent target, category, subcategory,
	 * reason, note and rowid. Same return codes as importAccount.
	 */
	public static int importPayee( String[] str, int num )
	{
		int ret = 0;

		DatPayee datPayee = new DatPayee();
		datPayee.payee = str[ 1 ];
		datPayee.type = Integer.parseInt( str[ 2 ] );

		if ( num > 3 )
		{
			datPayee.recentTarget = str[ 3 ];
		}

		if ( num > 4 )
		{
			datPayee.recentCategory = str[ 4 ];
		}

		if ( num > 5 )
		{
			datPayee.recentSubcategory = str[ 5 ];
		}

		if ( num > 6 )
		{
			datPayee.recentReason = str[ 6 ];
		}

		// A type of 0 is stored as 1.
		if ( datPayee.type == 0 )
		{
			datPayee.type = 1;
		}

		if ( num > 7 )
		{
			datPayee.note = str[ 7 ];
		}

		if ( num > 8 )
		{
			datPayee.rowid = Long.parseLong( str[ 8 ] );
		}

		switch ( Main.db.insertPayee( datPayee ) )
		{
		case 0:
			ret = 1;
			break;
		case 1:
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -1;
			break;
		}

		return ret;
	}

	/**
	 * Reads "M" fields: date, type, status, repeat count and cycle, account, payee, reason,
	 * target, category, subcategory and three amounts, then an optional note and rowid. Same
	 * return codes as importAccount.
	 */
	public static int importReminder( String[] str, int num )
	{
		int ret = 0;

		DatReminder datReminder = new DatReminder();
		datReminder.date = Integer.parseInt( str[ 1 ] );
		datReminder.type = Integer.parseInt( str[ 2 ] );
		datReminder.status = Integer.parseInt( str[ 3 ] );
		datReminder.repCount = Integer.parseInt( str[ 4 ] );
		datReminder.repCycle = Integer.parseInt( str[ 5 ] );
		datReminder.account = str[ 6 ].trim();
		datReminder.payee = str[ 7 ].trim();
		datReminder.reason = str[ 8 ].trim();
		datReminder.target = str[ 9 ].trim();
		datReminder.category = str[ 10 ].trim();
		datReminder.subcategory = str[ 11 ].trim();
		datReminder.amountAccount = Integer.parseInt( str[ 12 ] );
		datReminder.amountExpense = Integer.parseInt( str[ 13 ] );
		datReminder.amountIncome = Integer.parseInt( str[ 14 ] );

		if ( num > 15 )
		{
			datReminder.note = str[ 15 ].trim();
		}

		if ( num > 16 )
		{
			datReminder.rowid = Long.parseLong( str[ 16 ] );
		}

		switch ( Main.db.insertReminder( datReminder, true ) )
		{ 
		case 0:
			ret = 1;
			break;
		case 1:
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -1;
			break;
		}

		return ret;
	}

	/**
	 * Reads "R" fields: payee, type and reason, then an optional note and rowid; a type of 0
	 * becomes 1. Same return codes as importAccount.
	 */
	public static int importReason( String[] str, int num )
	{
		int ret = 0;
		DatReason datReason = new DatReason();
		datReason.payee = str[ 1 ];
		datReason.type = Integer.parseInt( str[ 2 ] );
		datReason.reason = str[ 3 ];

		if ( datReason.type == 0 )
		{
			datReason.type = 1;
		}

		if ( num > 4 )
		{
			datReason.note = str[ 4 ];
		}

		if ( num > 5 )
		{
			datReason.rowid = Long.parseLong( str[ 5 ] );
		}

		switch ( Main.db.insertReason( datReason ) )
		{
		case 0:
			ret = 1;
			break;
		case 1:
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -1;
			break;
		}

		return ret;
	}

	/**
	 * Reads "T" fields: name, currency, recent category and state, then an optional note and
	 * rowid. Same return codes as importAccount.
	 */
	public static int importTarget( String[] str, int num )
	{
		int ret = 0;
		DatTarget datTarget = new DatTarget();
		datTarget.target = str[ 1 ];
		datTarget.currency = str[ 2 ];
		datTarget.recentCategory = str[ 3 ];
		datTarget.state = Integer.parseInt( str[ 4 ] );

		if ( num > 5 )
		{
			datTarget.note = str[ 5 ];
		}

		if ( num > 6 )
		{
			datTarget.rowid = Long.parseLong( str[ 6 ] );
		}

		switch ( Main.db.insertTarget( datTarget ) )
		{
		case 0:
			ret = 1;
			break;
		case 1:
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -1;
			break;
		}

		return ret;
	}

	/**
	 * Reads "C" fields: name, recent subcategory and state, then an optional note and rowid.
	 * Unlike the other readers, it returns 1 for an already present category as well as for a new
	 * one.
	 */
	public static int importCategory( String[] str, int num )
	{
		int ret = 0;
		DatCategory datCategory = new DatCategory();
		datCategory.category = str[ 1 ];
		datCategory.recentSubcategory = str[ 2 ];
		datCategory.state = Integer.parseInt( str[ 3 ] );

		if ( num > 4 )
		{
			datCategory.note = str[ 4 ];
		}

		if ( num > 5 )
		{
			datCategory.rowid = Long.parseLong( str[ 5 ] );
		}

		switch ( Main.db.insertCategory( datCategory ) )
		{
		case 0:
		case 1:
			ret = 1;
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -1;
			break;
		}

		return ret;
	}

	/**
	 * Reads "S" fields: category, name and state, then an optional note and rowid. Same return
	 * codes as importAccount.
	 */
	public static int importSubcategory( String[] str, int num )
	{
		int ret = 0;
		DatSubcategory datSubcategory = new DatSubcategory();
		datSubcategory.category = str[ 1 ];
		datSubcategory.subcategory = str[ 2 ];
		datSubcategory.state = Integer.parseInt( str[ 3 ] );

		if ( num > 4 )
		{
			datSubcategory.note = str[ 4 ];
		}

		if ( num > 5 )
		{
			datSubcategory.rowid = Long.parseLong( str[ 5 ] );
		}

		switch ( Main.db.insertSubcategory( datSubcategory ) )
		{
		case 0:
			ret = 1;
			break;
		case 1:
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -1;
			break;
		}

		return ret;
	}
	/**
	 * Reads "X" fields in the order exportSplitItems writes them: payee, type, reason, item
	 * reason, target, category, subcategory and amount, then an optional note and rowid. Same
	 * return codes as importAccount.
	 */
	public static int importSplitItem( String[] str, int num )
	{
		int ret = 0;
		DatSplitItem datSplitItem = new DatSplitItem();
		datSplitItem.payee = str[ 1 ];
		datSplitItem.type = Integer.parseInt( str[ 2 ] );
		datSplitItem.reason = str[ 3 ];
		datSplitItem.reasonItem = str[ 4 ];
		datSplitItem.target = str[ 5 ];
		datSplitItem.category = str[ 6 ];
		datSplitItem.subcategory = str[ 7 ];
		datSplitItem.amount = Integer.parseInt( str[ 8 ] );

		if ( num > 9 )
		{
			datSplitItem.note = str[ 9 ];
		}

		if ( num > 10 )
		{
			datSplitItem.rowid = Long.parseLong( str[ 10 ] );
		}

		switch ( Main.db.insertSplitItem( datSplitItem ) )
		{
		case 0:
			ret = 1;
			break;
		case 1:
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -1;
			break;
		}

		return ret;
	}

	/**
	 * Reads "Y" fields: code, symbol and scale, then an optional note and rowid. Same return codes
	 * as importAccount.
	 */
	public static int importCurrency( String[] str, int num )
	{
		int ret = 0;
		DatCurrency datCurrency = new DatCurrency();
		datCurrency.currency = str[ 1 ];
		datCurrency.symbol = str[ 2 ];
		datCurrency.scale = Integer.parseInt( str[ 3 ] );

		if ( num > 4 )
		{
			datCurrency.note = str[ 4 ];
		}

		if ( num > 5 )
		{
			datCurrency.rowid = Long.parseLong( str[ 5 ] );
		}

		switch ( Main.db.insertCurrency( datCurrency ) )
		{
		case 0:
			ret = 1;
			break;
		case 1:
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -1;
			break;
		}

		return ret;
	}

	/**
	 * Reads "Z" fields: from currency, to currency, start date, rate and scale, then an optional
	 * rowid; this record has no note field. Same return codes as importAccount.
	 */
	public static int importCurrencyRate( String[] str, int num )
	{
		int ret = 0;
		DatCurrencyRate datCurrencyRate = new DatCurrencyRate();
		datCurrencyRate.fromCurrency = str[ 1 ];
		datCurrencyRate.toCurrency = str[ 2 ];
		datCurrencyRate.fromDate = Integer.parseInt( str[ 3 ] );
		datCurrencyRate.rate = Long.parseLong( str[ 4 ] );
		datCurrencyRate.scale = Integer.parseInt( str[ 5 ] );

		if ( num > 6 )
		{
			datCurrencyRate.rowid = Long.parseLong( str[ 6 ] );
		}

		switch ( Main.db.insertCurrencyRate( datCurrencyRate ) )
		{
		case 0:
			ret = 1;
			break;
		case 1:
			break;
		case 2:
			ret = -2;
			break;
		default:
			ret = -1;
			break;
		}

		return ret;
	}

	/**
	 * Writes the items getItems returns for account, fromDate and toDate as CSV with a header row.
	 * onlyNew skips items already synched and afterwards marks every fetched item synched.
	 * removeNew instead deletes every fetched item, including skipped ones. Returns 0 or -1.
	 */
	public static int exportCSV( Activity context, String file, String account, int fromDate, int toDate, boolean onlyNew, boolean removeNew, boolean updateBalance  )
	{
		count = 0;
		Vector< DatItem > vItem = Main.db.getItems( account, fromDate, toDate );
		// Amounts are written with "." as the decimal point, as importCSV expects, and the finally
		// block restores the user's setting.
		String decimalPointSaved = Main.decimalPoint;

		Main.decimalPoint = ".";

		// Scratch object for the rate appended to the currency column. Its scale and scaleFactor
		// are whatever a new DatCurrencyRate holds.
		DatCurrencyRate datCurrencyRate = new DatCurrencyRate();

		try
		{
			// A bare name gets the account name, with spaces turned into underscores, and the
			// period suffix appended.
			if ( file.indexOf( '.' ) < 0 )
			{
				if ( account.length() > 0 )
				{
					file += "-" + account.replaceAll( " ", "_" );
				}

				// Period.setDates must run before getSuffix, which derives the suffix from that
				// range.
				Period.setDates( fromDate, toDate );
				file += Period.getSuffix() + ".csv";
			}

			BufferedWriter out;
			out = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( Files.getExportFile( file ) ), Main.listCharsets[ Main.importCharset ] ) );

			// With chartype null, every header name goes through the quoting rules.
			if ( putCSV( out, header, header.length, null ) < 0 )
			{
				return -1;
			}

			for ( DatItem datItem : vItem )
			{
				if ( onlyNew && datItem.synched )
				{
					continue;
				}

				getCurrencies( datItem );
				long amount = datItem.amountAccount;

				// Expenses are written with a negative account amount; importCSV takes the sign
				// from the expense and income columns, not from this one.
				if ( datItem.type == DatItem.TYPE_EXPENSE ) // expense
				{
					amount = -amount;
				}

				values[ 0 ] = Format.formatDateIso( datItem.date );
				values[ 1 ] = String.valueOf( datItem.getType() );
				values[ 2 ] = datItem.account;
				values[ 3 ] = datItem.payee;
				values[ 4 ] = datItem.reason;
				values[ 5 ] = datItem.target;
				values[ 6 ] = datItem.category;
				values[ 7 ] = datItem.subcategory;
				values[ 8 ] = Format.formatDecimal( amount, datCurrencyAccount.scale );

				// For a target-less item between accounts of different currencies, the income and
				// expense columns are written swapped.
				if ( ( datItem.target.length() <= 0 ) && !datCurrencyAccount.currency.equals( datCurrencyTarget.currency ) )
				{
					values[ 9 ] = Format.formatDecimal( datItem.amountIncome, datCurrencyTarget.scale );
					values[ 10 ] = Format.formatDecimal( datItem.amountExpense, datCurrencyTarget.scale );
				}
				else
				{
					values[ 9 ] = Format.formatDecimal( datItem.amountExpense, datCurrencyTarget.scale );
					values[ 10 ] = Format.formatDecimal( datItem.amountIncome, datCurrencyTarget.scale );
				}

				// Newlines become backslashes so each item stays on one physical line; importCSV
				// reverses this.
				values[ 11 ] = datItem.note.replace( "\n", "\\" );
				values[ 12 ] = datCurrencyAccount.currency;

				// Rate = counter amount × scaleFactor × 10^accountScale ÷ amountAccount ÷
				// 10^counterScale, made positive, with integer division at each step. With both
				// scales 2, 9000 against 10000 gives 0.9 × scaleFactor. A zero account amount
				// throws, and the export returns -1.
				if ( !datCurrencyAccount.currency.equals( datCurrencyTarget.currency ) )
				{
					if ( datItem.amountExpense != 0 )
					{
						datCurrencyRate.rate = datItem.amountExpense;
					}
					else
					{
						datCurrencyRate.rate = datItem.amountIncome;
					}

					datCurrencyRate.rate *= datCurrencyRate.scaleFactor;

					for ( int i = 0; i < datCurrencyAccount.scale; i++ )
					{
						datCurrencyRate.rate *= 10;
					}

					datCurrencyRate.rate /= datItem.amountAccount;

					for ( int i = 0; i < datCurrencyTarget.scale; i++ )
					{
						datCurrencyRate.rate /= 10;
					}

					if ( datCurrencyRate.rate < 0 )
					{
						datCurrencyRate.rate = -datCurrencyRate.rate;
					}

					String sRate = Format.formatDecimal( datCurrencyRate.rate, datCurrencyRate.scale );

					// strip trailing zeros and a trailing decimal separator
					for ( int i = sRate.length(); i > 0; i-- )
					{
						char c = sRate.charAt( i - 1 );

						// Trace: "1.2500" is cut to "1.25"; for "2.000" the zeros are skipped, the
						// separator steps i back once more, and the result is "2".
						if ( ( c == ',' ) || ( c == '.' ) )
						{
							i--;
						}
						else if ( c == '0' )
						{
							continue;
						}

						sRate = sRate.substring( 0, i );
						i = 0;
					}

					// The currency column becomes the account currency, "-", the counter currency,
					// a space and the rate.
					values[ 12 ] += ( "-" + datCurrencyTarget.currency + " " + sRate );
				}

				if ( putCSV( out, values, values.length, chartype ) < 0 )
				{
					return -1;
				}

				count++;
			}

			out.close();

			if ( removeNew )
			{
				for( DatItem datItem: vItem )
				{
					if ( Main.db.deleteItem( datItem.rowid, datItem, updateBalance, true, false ) < 0 )
					{
						return -1;
					}
				}
			}
			else if ( onlyNew )
			{
				for( DatItem datItem: vItem )
				{
					datItem.synched = true;
					if ( Main.db.updateItem( datItem, null, false ) < 0 )
					{
						return -1;
					}
				}
			}

			return 0;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
		finally
		{
			Main.decimalPoint = decimalPointSaved;
		}
	}

	/**
	 * Writes items as QIF. Whenever the account changes it writes an "!Account" block and a
	 * "!Type:Bank" header, then per item D, P, optional M and C, U and T, and either an L line or
	 * the item's split lines. Items with a zero account amount are skipped, and so are synched
	 * items when onlyNew is set. Returns 0 or -1; afterwards it deletes or marks items synched as
	 * exportCSV does.
	 */
	public static int exportQIF( Activity context, String file, String account, int fromDate, int toDate, boolean withoutClass, boolean onlyNew, boolean removeNew, boolean updateBalance )
	{
		count = 0;

		String decimalPointSaved = Main.decimalPoint;
		// Uses the decimal separator the QIF import setting names, which importQIF reads with, and
		// restores the previous setting in finally.
		Main.decimalPoint = Main.tabDecimalPoint[ Main.importDecimalPoint ];
		Vector< DatItem > vItem = Main.db.getItems( account, fromDate, toDate );
		Vector< DatSplitItem > vSplitItem;
		String accountSaved = "";

		try
		{
			if ( file.indexOf( '.' ) < 0 )
			{
				if ( account.length() > 0 )
				{
					file += "-" + account.replaceAll( " ", "_" );
				}

				Period.setDates( fromDate, toDate );
				file += Period.getSuffix() + ".qif";
			}

			BufferedWriter out = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( Files.getExportFile( file ) ), Main.listCharsets[ Main.importCharset ] ) );

			for ( DatItem datItem: vItem )
			{
				if ( ( onlyNew && datItem.synched ) || ( datItem.amountAccount == 0 ) )
				{
					continue;
				}

				// The header repeats each time the account differs from the previous item's
				// account, and Main.getCurrencyAccount then sets the scale used for its amounts.
				if ( !accountSaved.equals( datItem.account ) )
				{
					accountSaved = datItem.account;
					Main.getCurrencyAccount( accountSaved );
					out.append( "!Account\nN" );
					out.append( accountSaved );
					out.append( "\nTBank\n^\n" );
					out.append( "!Type:Bank\n" );
				}

				// Splits the yyyymmdd integer with /10000, %10000/100 and %100.
				int year = datItem.date / 10000;
				int month = ( datItem.date % 10000 ) / 100;
				int day = datItem.date % 100;

				out.append( "D" );
				// Format 0 writes m/d/y and format 1 writes d/m/y. Any other format writes the
				// bare yyyymmdd number, which importQIF reads as one group above 10000.
				switch ( Main.importDateFormat )
				{
				case 0: // month/day/year
					out.append( String.valueOf( month ) );
					out.append( "/" );
					out.append( String.valueOf( day ) );
					out.append( "/" );
					out.append( String.valueOf( year ) );
					break;

				case 1: // day/month/year
					out.append( String.valueOf( day ) );
					out.append( "/" );
					out.append( String.valueOf( month ) );
					out.append( "/" );
					out.append( String.valueOf( year ) );
					break;

				default:
					out.append( String.valueOf( datItem.date ) );
					break;
				}

				out.append( "\nP" );
				out.append( datItem.payee );
				// The reason goes after "/" only when the payee has no slash of its own, because
				// importQIF splits the payee at the first slash.
				if ( ( Main.qifPayeeDescr ) && ( datItem.reason.length() > 0 ) && !datItem.payee.contains( "/" ) )
				{
					out.append( "/" );
					out.append( datItem.reason );
				}
				// The memo carries the reason when it is not on the P line, then the note, with
				// newlines turned into spaces.
				if ( ( datItem.note.length() > 0 ) || ( ( datItem.reason.length() > 0 ) && !Main.qifPayeeDescr ) )
				{
					out.append( "\nM" );

					if ( ( datItem.reason.length() > 0 ) && !Main.qifPayeeDescr )
					{
						out.append( datItem.reason );

						if ( datItem.note.length() > 0 )
						{
							out.append( " " );
						}
					}

					if ( datItem.note.length() > 0 )
					{
						out.append( datItem.note.replaceAll( "\n", " " ) );
					}
				}

				if ( datItem.cleared )
				{
					out.append( "\nC" );
					out.append( Main.clearedChar );
				}

				long amount;
				if ( datItem.type == DatItem.TYPE_EXPENSE ) // expense
				{
					amount = -datItem.amountAccount;
				}
				else
				{
					amount = datItem.amountAccount;
				}

				int scale = Main.datCurrencyAccount.scale;

				// An item with zero expense and income is the parent of a split record, as
				// importQIF creates them; its parts come from getSplitItems.
				if ( ( datItem.amountExpense == 0 ) && ( datItem.amountIncome == 0 ) )
				{
					vSplitItem = Main.db.getSplitItems( datItem );
					out.append( "\nU" );
					out.append( Format.formatDecimal( amount, scale ) );
					out.append( "\nT" );
					out.append( Format.formatDecimal( amount, scale ) );
					boolean first = true;

					if ( vSplitItem != null )
					{
						for ( DatSplitItem datSplitItem: vSplitItem )
						{
							if ( datSplitItem.target.length() > 0 )
							{
								Main.getCurrencyTarget( datSplitItem.target );
							}

							DatCurrencyRate datCurrencyRate = null;
							
							// A rate is fetched only when the split's target currency differs from
							// the account currency, for the item's date.
							if ( !Main.datCurrencyAccount.currency.equals( Main.datCurrencyTarget.currency ) )
							{
								datCurrencyRate = Main.db.getCurrencyRate( Main.datCurrencyTarget.currency, Main.datCurrencyAccount.currency, datItem.date );
							}

							// The first split's category also fills the record's L line.
							if ( first )
							{
								out.append( "\nL" );
								out.append( datSplitItem.category );
								first = false;
							}

							out.append( "\nS" );
							out.append( datSplitItem.category );

							if ( datSplitItem.subcategory.length() > 0 )
							{
								out.append( ":" );
								out.append( datSplitItem.subcategory );
							}

							// The class is left off when withoutClass is set or when it is the
							// import target, which importQIF assigns by default.
							if ( !withoutClass && ( datSplitItem.target.length() > 0 ) && !datSplitItem.target.equals( Main.importTarget ) )
							{
								out.append( "/" );
								out.append( datSplitItem.target );
							}

							out.append( "\nE" );
							out.append( datSplitItem.reasonItem.replaceAll( "\n", "" ) );

							if ( datSplitItem.note.length() > 0 )
							{
								if ( datSplitItem.reasonItem.length() > 0 )
								{
									out.append( " " );
								}

								out.append( datSplitItem.note.replaceAll( "\n", " " ) );
							}

							long splitAmount;

							// Converts with a positive rate, dividing by scaleFactor when it is
							// positive: amount 500, rate 150 and scaleFactor 100 give 750.
							if ( ( datCurrencyRate != null ) && ( datCurrencyRate.rate > 0 ) )
							{
								splitAmount = datSplitItem.amount;
								splitAmount *= datCurrencyRate.rate;

								if ( datCurrencyRate.scaleFactor > 0 )
								{
									splitAmount /= datCurrencyRate.scaleFactor;
								}
							}
							else
							{
								splitAmount = datSplitItem.amount;
							}

							// Expense splits are negated to match the negative total written on
							// the T line.
							if ( datItem.type == DatItem.TYPE_EXPENSE )
							{
								splitAmount = -splitAmount;
							}

							out.append( "\n$" );
							out.append( Format.formatDecimal( splitAmount, Main.datCurrencyAccount.scale ) );
						}
					}
				}
				else
				{
					out.append( "\nU" );
					out.append( Format.formatDecimal( amount, Main.datCurrencyAccount.scale ) );
					out.append( "\nT" );
					out.append( Format.formatDecimal( amount, Main.datCurrencyAccount.scale ) );

					// A target-less item is written as a transfer "L[...]" naming the account kept
					// in its subcategory, which importQIF reads back as a transfer.
					if ( datItem.target.length() == 0 )
					{
						out.append( "\nL[" );
						out.append( datItem.subcategory );
						out.append( "]" );
					}
					else
					{
						out.append( "\nL" );
						out.append( datItem.category );

						if ( datItem.subcategory.length() > 0 )
						{
							out.append( ":" );
							out.append( datItem.subcategory );
						}

						if ( !withoutClass && ( datItem.target.length() > 0 ) && !datItem.target.equals( Main.importTarget ) )
						{
							out.append( "/" );
							out.append( datItem.target );
						}
					}
				}

				out.append( "\n^\n" );
				count++;
			}

			out.close();

			if ( removeNew )
			{
				for( DatItem datItem: vItem )
				{
					if ( Main.db.deleteItem( datItem.rowid, datItem, updateBalance, true, false ) < 0 )
					{
						return -1;
					}
				}
			}
			else if ( onlyNew )
			{
				for( DatItem datItem: vItem )
				{
					datItem.synched = true;
					if ( Main.db.updateItem( datItem, null, false ) < 0 )
					{
						return -1;
					}
				}
			}

			return 0;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
		finally
		{
			Main.decimalPoint = decimalPointSaved;
		}
	}

	/**
	 * Writes a full backup that importDAT reads. Sections follow a fixed order: accounts, targets,
	 * categories with subcategories, budgets, payees with reasons and splits, reminders,
	 * currencies and rates. Items come next and preferences last. After the first negative section
	 * result, the remaining sections and the items are left out, but preferences are still
	 * written. Returns 0, the negative section code, or -1 on an exception; count holds lines
	 * written.
	 */
	public static int exportDAT( Activity context, String file )
	{
		count = 0;
		// All filters are null and both dates are 0.
		Vector< DatItem > vItem = Main.db.getItems( null, null, null, null, 0, 0 );

		int ret = 0;

		try
		{
			if ( file.indexOf( '.' ) < 0 )
			{
				file += DEFAULT_EXTENSION;
			}

			BufferedWriter out = new BufferedWriter( new FileWriter( Files.getExportFile( file ) ) );
			int cnt;

			// A non-negative result is a line count and is folded into count, so ret goes back to
			// 0.
			if ( ( ret = exportAccounts( out ) ) >= 0 )
			{
				count += ret;
				ret = 0;
			}

			if ( ret >= 0 )
			{
				if ( ( cnt = exportTargets( out ) ) < 0 )
				{
					ret = cnt;
				}
				else
				{
					count += cnt;
				}
			}

			if ( ret >= 0 )
			{
				if ( ( cnt = exportCategories( out ) ) < 0 )
				{
					ret = cnt;
				}
				else
				{
					count += cnt;
				}
			}

			if ( ret >= 0 )
			{
				if ( ( cnt = exportBudgets( out ) ) < 0 )
				{
					ret = cnt;
				}
				else
				{
					count += cnt;
				}
			}

			if ( ret >= 0 )
			{
				if ( ( cnt = exportPayees( out ) ) < 0 )
				{
					ret = cnt;
				}
				else
				{
					count += cnt;
				}
			}

			if ( ret >= 0 )
			{
				if ( ( cnt = exportReminders( out ) ) < 0 )
				{
					ret = cnt;
				}
				else
				{
					count += cnt;
				}
			}

			if ( ret >= 0 )
			{
				if ( ( cnt = exportCurrencies( out ) ) < 0 )
				{
					ret = cnt;
				}
				else
				{
					count += cnt;
				}
			}

			if ( ret >= 0 )
			{
				if ( ( cnt = exportCurrencyRates( out ) ) < 0 )
				{
					ret = cnt;
				}
				else
				{
					count += cnt;
				}
			}

			if ( ret >= 0 )
			{
				for ( DatItem datItem: vItem )
				{
					// Item lines have 13 fields with the rowid last, the layout importDAT parses.
					out.append( String.valueOf( datItem.date ) );
					out.append( '\t' );
					out.append( String.valueOf( datItem.getType() ) );
					out.append( '\t' );
					out.append( datItem.account );
					out.append( '\t' );
					out.append( datItem.payee );
					out.append( '\t' );
					out.append( datItem.reason );
					out.append( '\t' );
					out.append( datItem.target );
					out.append( '\t' );
					out.append( datItem.category );
					out.append( '\t' );
					out.append( datItem.subcategory );
					out.append( '\t' );
					out.append( String.valueOf( datItem.amountAccount ) );
					out.append( '\t' );
					out.append( String.valueOf( datItem.amountExpense ) );
					out.append( '\t' );
					out.append( String.valueOf( datItem.amountIncome ) );
					out.append( '\t' );
					out.append( datItem.note.replace( "\n", "\\" ) );
					out.append( '\t' );
					out.append( String.valueOf( datItem.rowid ) );
					out.newLine();
					count++;
				}
			}

			SharedPreferences prefs = Main.main.getSharedPreferences( "com.zalsara.moneyTrial", Context.MODE_PRIVATE );
			Map< String, ? > map = prefs.getAll();
			Iterator< ? > it = map.entrySet().iterator();
			Map.Entry< ?,? > e;

			while ( it.hasNext() )
			{
				e = ( Map.Entry< ?,? > ) it.next();
				if ( !( ( String ) e.getKey() ).equals( "unlockKey" ) && !( ( String ) e.getKey() ).equals( "exportFileType" ) && !( ( String ) e.getKey() ).equals( "importFileType" ) )
				{
					out.append( 'E' );
					out.append( '\t' );
					out.append( e.getValue().getClass().getSimpleName().substring( 0, 1 ) );
					out.append( '\t' );
					out.append( ( CharSequence ) e.getKey() );
					out.append( '\t' );
					out.append( e.getValue().toString() );
					out.newLine();
					count++;
				}
			}

			out.close();
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			ret = -1;
		}

		return ret;
	}

	/**
	 * Writes one "A" line per account in the field order importAccount reads, with notes escaped
	 * and the rowid last. Returns the line count, or -1 with Main.errorThrowable set.
	 */
	public static int exportAccounts( BufferedWriter out )
	{
		Vector< DatAccount > vDat = Main.db.getAccounts( true );

		try
		{
			int cnt = 0;

			for ( DatAccount datAccount: vDat )
			{
				out.append( 'A' );
				out.append( '\t' );
				out.append( datAccount.account );
				out.append( '\t' );
				out.append( String.valueOf( datAccount.balance ) );
				out.append( '\t' );
				out.append( datAccount.currency );
				out.append( '\t' );
				out.append( datAccount.recentPayee );
				out.append( '\t' );
				out.append( String.valueOf( datAccount.state ) );
				out.append( '\t' );
				out.append( datAccount.note.replace( "\n", "\\" ) );
				out.append( '\t' );
				out.append( String.valueOf( datAccount.rowid ) );
				out.newLine();
				cnt++;
			}

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes one "T" line per target in the field order importTarget reads. Returns the line
	 * count, or -1 with Main.errorThrowable set.
	 */
	public static int exportTargets( BufferedWriter out )
	{
		Vector< DatTarget > vDat = Main.db.getTargets( true );

		try
		{
			int cnt = 0;

			for ( DatTarget datTarget: vDat )
			{
				out.append( 'T' );
				out.append( '\t' );
				out.append( datTarget.target );
				out.append( '\t' );
				out.append( datTarget.currency );
				out.append( '\t' );
				out.append( datTarget.recentCategory );
				out.append( '\t' );
				out.append( String.valueOf( datTarget.state ) );
				out.append( '\t' );
				out.append( datTarget.note.replace( "\n", "\\" ) );
				out.append( '\t' );
				out.append( String.valueOf( datTarget.rowid ) );
				out.newLine();
				cnt++;
			}

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes each category as a "C" line followed by its subcategories. The count includes those
	 * lines, and a subcategory failure returns -1.
	 */
	public static int exportCategories( BufferedWriter out )
	{
		Vector< DatCategory > vDat = Main.db.getCategories( true );

		try
		{
			int cnt = 0;

			for ( DatCategory datCategory: vDat )
			{
				out.append( 'C' );
				out.append( '\t' );
				out.append( datCategory.category );
				out.append( '\t' );
				out.append( datCategory.recentSubcategory );
				out.append( '\t' );
				out.append( String.valueOf( datCategory.state ) );
				out.append( '\t' );
				out.append( datCategory.note.replace( "\n", "\\" ) );
				out.append( '\t' );
				out.append( String.valueOf( datCategory.rowid ) );
				out.newLine();
				cnt++;

				int newcnt = exportSubcategories( out, datCategory.category );

				if ( newcnt >= 0 )
				{
					cnt += newcnt;
				}
				else
				{
					return -1;
				}
			}

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes one "Y" line per currency in the order importCurrency reads. Returns the line count
	 * or -1.
	 */
	public static int exportCurrencies( BufferedWriter out )
	{
		Vector< DatCurrency > vDat = Main.db.getCurrencies();

		try
		{
			int cnt = 0;

			for ( DatCurrency datCurrency: vDat )
			{
				out.append( 'Y' );
				out.append( '\t' );
				out.append( datCurrency.currency );
				out.append( '\t' );
				out.append( datCurrency.symbol );
				out.append( '\t' );
				out.append( String.valueOf( datCurrency.scale ) );
				out.append( '\t' );
				out.append( datCurrency.note.replace( "\n", "\\" ) );
				out.append( '\t' );
				out.append( String.valueOf( datCurrency.rowid ) );
				out.newLine();
				cnt++;
			}

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes one "Z" line per rate in the order importCurrencyRate reads, with no note field.
	 * Returns the line count or -1.
	 */
	public static int exportCurrencyRates( BufferedWriter out )
	{
		Vector< DatCurrencyRate > vDat = Main.db.getCurrencyRates( null );

		try
		{
			int cnt = 0;

			for ( DatCurrencyRate datCurrencyRate: vDat )
			{
				out.append( 'Z' );
				out.append( '\t' );
				out.append( datCurrencyRate.fromCurrency );
				out.append( '\t' );
				out.append( datCurrencyRate.toCurrency );
				out.append( '\t' );
				out.append( String.valueOf( datCurrencyRate.fromDate ) );
				out.append( '\t' );
				out.append( String.valueOf( datCurrencyRate.rate ) );
				out.append( '\t' );
				out.append( String.valueOf( datCurrencyRate.scale ) );
				out.append( '\t' );
				out.append( String.valueOf( datCurrencyRate.rowid ) );
				out.newLine();
				cnt++;
			}

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes the "S" lines of one category. Returns the line count or -1.
	 */
	public static int exportSubcategories( BufferedWriter out, String category )
	{
		Vector< DatSubcategory > vDat = Main.db.getSubcategories( category, true );

		try
		{
			int cnt = 0;

			for ( DatSubcategory datSubcategory: vDat )
			{
				out.append( 'S' );
				out.append( '\t' );
				out.append( datSubcategory.category );
				out.append( '\t' );
				out.append( datSubcategory.subcategory );
				out.append( '\t' );
				out.append( String.valueOf( datSubcategory.state ) );
				out.append( '\t' );
				out.append( datSubcategory.note.replace( "\n", "\\" ) );
				out.append( '\t' );
				out.append( String.valueOf( datSubcategory.rowid ) );
				out.newLine();
				cnt++;
			}

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes each payee as a "P" line followed by its reasons and their splits. The count includes
	 * the nested lines, and a nested failure returns -1.
	 */
	public static int exportPayees( BufferedWriter out )
	{
		Vector< DatPayee > vDat = Main.db.getPayees( -1, null );

		try
		{
			int cnt = 0;

			for ( DatPayee datPayee: vDat )
			{
				out.append( 'P' );
				out.append( '\t' );
				out.append( datPayee.payee );
				out.append( '\t' );
				out.append( String.valueOf( datPayee.type ) );
				out.append( '\t' );
				out.append( datPayee.recentTarget );
				out.append( '\t' );
				out.append( datPayee.recentCategory );
				out.append( '\t' );
				out.append( datPayee.recentSubcategory );
				out.append( '\t' );
				out.append( datPayee.recentReason );
				out.append( '\t' );
				out.append( datPayee.note.replace( "\n", "\\" ) );
				out.append( '\t' );
				out.append( String.valueOf( datPayee.rowid ) );
				out.newLine();
				cnt++;

				int newcnt = exportReasons( out, datPayee.payee, datPayee.type );

				if ( newcnt >= 0 )
				{
					cnt += newcnt;
				}
				else
				{
					return -1;
				}
			}

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes one "B" line per budget in the order importBudget reads. Returns the line count or
	 * -1.
	 */
	public static int exportBudgets( BufferedWriter out )
	{
		Vector< DatBudget > vDat = Main.db.getBudgets( null, null, null );

		try
		{
			int cnt = 0;

			for ( DatBudget datBudget: vDat )
			{
				out.append( 'B' );
				out.append( '\t' );
				out.append( datBudget.target );
				out.append( '\t' );
				out.append( String.valueOf( datBudget.fromDate ) );
				out.append( '\t' );
				out.append( String.valueOf( datBudget.amount ) );
				out.append( '\t' );
				out.append( datBudget.category );
				out.append( '\t' );
				out.append( datBudget.subcategory );
				out.append( '\t' );
				out.append( datBudget.note.replace( "\n", "\\" ) );
				out.append( '\t' );
				out.append( String.valueOf( datBudget.rowid ) );
				out.newLine();
				cnt++;
			}

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes the "R" lines for one payee and type, each followed by that reason's split lines.
	 * Returns the total line count or -1.
	 */
	public static int exportReasons( BufferedWriter out, String payee, int type )
	{
		Vector< DatReason > vDat = Main.db.getReasons( payee, type );

		try
		{
			int cnt = 0;

			for ( DatReason datReason: vDat )
			{
				out.append( 'R' );
				out.append( '\t' );
				out.append( datReason.payee );
				out.append( '\t' );
				out.append( String.valueOf( datReason.type ) );
				out.append( '\t' );
				out.append( datReason.reason );
				out.append( '\t' );
				out.append( datReason.note.replace( "\n", "\\" ) );
				out.append( '\t' );
				out.append( String.valueOf( datReason.rowid ) );
				out.newLine();
				cnt++;

				int newcnt = exportSplitItems( out, payee, type, datReason.reason );

				if ( newcnt >= 0 )
				{
					cnt += newcnt;
				}
				else
				{
					return -1;
				}
			}

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes the "X" lines of one reason in the order importSplitItem reads. A null list gives 0.
	 */
	public static int exportSplitItems( BufferedWriter out, String payee, int type, String reason )
	{
		Vector< DatSplitItem > vDat = Main.db.getSplitItems( payee, type, reason );
		int cnt = 0;

		if ( vDat != null )
		{
			try
			{
				for ( DatSplitItem datSplitItem: vDat )
				{
					out.append( 'X' );
					out.append( '\t' );
					out.append( payee );
					out.append( '\t' );
					out.append( String.valueOf( type ) );
					out.append( '\t' );
					out.append( reason );
					out.append( '\t' );
					out.append( datSplitItem.reasonItem );
					out.append( '\t' );
					out.append( datSplitItem.target );
					out.append( '\t' );
					out.append( datSplitItem.category );
					out.append( '\t' );
					out.append( datSplitItem.subcategory );
					out.append( '\t' );
					out.append( String.valueOf( datSplitItem.amount ) );
					out.append( '\t' );
					out.append( datSplitItem.note.replace( "\n", "\\" ) );
					out.append( '\t' );
					out.append( String.valueOf( datSplitItem.rowid ) );
					out.newLine();
					cnt++;
				}
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
				Main.errorThrowable = t;
				return -1;
			}
		}

		return cnt;
	}

	/**
	 * Writes one "M" line per reminder in the order importReminder reads. Returns the line count
	 * or -1.
	 */
	public static int exportReminders( BufferedWriter out )
	{
		Vector< DatReminder > vDat = Main.db.getReminders( true );

		try
		{
			int cnt = 0;

			for ( DatReminder datReminder: vDat )
			{
				out.append( 'M' );
				out.append( '\t' );
				out.append( String.valueOf( datReminder.date ) );
				out.append( '\t' );
				out.append( String.valueOf( datReminder.type ) );
				out.append( '\t' );
				out.append( String.valueOf( datReminder.status ) );
				out.append( '\t' );
				out.append( String.valueOf( datReminder.repCount ) );
				out.append( '\t' );
				out.append( String.valueOf( datReminder.repCycle ) );
				out.append( '\t' );
				out.append( datReminder.account );
				out.append( '\t' );
				out.append( datReminder.payee );
				out.append( '\t' );
				out.append( datReminder.reason );
				out.append( '\t' );
				out.append( datReminder.target );
				out.append( '\t' );
				out.append( datReminder.category );
				out.append( '\t' );
				out.append( datReminder.subcategory );
				out.append( '\t' );
				out.append( String.valueOf( datReminder.amountAccount ) );
				out.append( '\t' );
				out.append( String.valueOf( datReminder.amountExpense ) );
				out.append( '\t' );
				out.append( String.valueOf( datReminder.amountIncome ) );
				out.append( '\t' );
				out.append( datReminder.note.replace( "\n", "\\" ) );
				out.append( '\t' );
				out.append( String.valueOf( datReminder.rowid ) );
				out.newLine();
				cnt++;
			}

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes an HTML table with one row per node of each totals tree. It returns the row count
	 * writeTotal reports, or -1. count is reset because writeTotal uses it as the running row
	 * index.
	 */
	public static int exportTotals( Activity context, String title, String filename, Vector< DatTotal > vTotal )
	{
		try
		{
			FileOutputStream fos = new FileOutputStream( Files.getExportFile( filename ) );
			BufferedWriter out = new BufferedWriter( new FileWriter( fos.getFD() ) );
			Html html = new Html( title );
			html.createH1( title );
			Html table = html.createTable( Html.HTML_HIDE_EMPTY_CELLS );
			int cnt = 0;
			count = 0;

			for ( DatTotal totals: vTotal )
			{
				cnt += writeTotal( table, totals );
			}

			html.write( out );
			out.close();
			fos.close();

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes the items matching params, fromDate and toDate as an HTML table; empty fields of
	 * params act as no filter. Each item without noTotalItem opens a group with a date header
	 * holding the group totals, and row numbering restarts there.
	 */
	public static int exportDetails( Activity context, String title, String filename, DatTotal params, int fromDate, int toDate )
	{
		if ( params == null )
		{
			// A missing params acts as an empty filter.
			params = new DatTotal();
		}

		try
		{
			FileOutputStream fos = new FileOutputStream( Files.getExportFile( filename ) );
			BufferedWriter out = new BufferedWriter( new FileWriter( fos.getFD() ) );
			Html html = new Html( title );
			html.createH1( title );
			Html table = html.createTable( Html.HTML_SHOW_EMPTY_CELLS );
			int cnt = 0;
			// An empty filter field is passed as null.
			Vector< DatItem > vItem = Main.db.getItems( params.target.length() > 0 ? params.target: null, params.category.length() > 0 ? params.category: null,
					params.subcategory.length() > 0 ? params.subcategory: null, params.payee.length() > 0 ? params.payee: null, fromDate, toDate );
			String sp;
			String photo;
			Html tr;
			int photoPos;
			boolean images = false;

			for ( DatItem datItem: vItem )
			{
				getCurrencies( datItem );

				if ( !datItem.noTotalItem )
				{
					count = 0;
					// An empty row spanning 10 columns separates groups. The date header then
					// spans 5 columns, followed by the group's income and expense totals.
					table.createTR( 0 ).createTH( Html.HTML_EMPTY, 10 );
					tr = table.createTR( 0 );
					tr.createTH( Format.formatDateLong( datItem.date ), 5 );
					tr.createTH( Html.HTML_RIGHT, datItem.totalIncome == 0 ? "" : Format.formatDecimal( datItem.totalIncome, datCurrencyTarget.scale ) );
					tr.createTH( Html.HTML_RIGHT, datItem.totalExpense == 0 ? "" : Format.formatDecimal( datItem.totalExpense, datCurrencyTarget.scale ) );
				}

				// Items with zero income and expense, such as split parents, add nothing beyond
				// their group header.
				if ( ( datItem.amountIncome == 0 ) && ( datItem.amountExpense == 0 ) )
				{
					continue;
				}

				tr = table.createTR( count++ );
				tr.createTD( Format.formatDate( datItem.date ) );
				tr.createTD( datItem.account );
				tr.createTD( datItem.target );
				tr.createTD( datItem.category );
				tr.createTD( datItem.subcategory );

				sp = "";

				// When the account amount differs from the amount shown, it is added below in the
				// account currency; income 9000 against an account amount of 10000 shows both.
				if ( ( datItem.amountAccount != 0 ) && ( datItem.amountAccount != ( datItem.amountIncome + datItem.amountExpense ) ) )
				{
					sp = "<br>" + datCurrencyAccount.symbol + " " + Format.formatDecimal( datItem.amountAccount, datCurrencyAccount.scale );
				}

				tr.createTD( Html.HTML_RIGHT, datItem.amountIncome == 0 ? "" : datCurrencyTarget.symbol + " " + Format.formatDecimal( datItem.amountIncome,
						datCurrencyTarget.scale ) + sp );
				tr.createTD( Html.HTML_RIGHT, datItem.amountExpense == 0 ? "" : datCurrencyTarget.symbol + " " + Format.formatDecimal( datItem.amountExpense,
						datCurrencyTarget.scale ) + sp );
				tr.createTD( datItem.payee );

				sp = datItem.note;
				photo = null;

				if ( sp.length() > 0 )
				{
					// Text after Main.IMAGE_LBL ("Photo: ") in the note is taken as an image name;
					// the text before it stays the note.
					if ( ( photoPos = sp.indexOf( Main.IMAGE_LBL ) ) >= 0 )
					{
						photo = sp.substring( photoPos + 7 );
						sp = sp.substring( 0, photoPos );
						images = true;
					}
				}

				// The reason is shown only together with a note; with an empty note, neither
				// appears.
				if ( ( datItem.reason.length() > 0 ) && ( sp.length() > 0 ) )
				{
					sp = datItem.reason + "\n" + sp;
				}

				if ( sp.length() > 0 )
				{
					sp = sp.replaceAll( "\n", "<br>" );
					tr.createTD( sp );
				}
				else
				{
					tr.createTD( Html.HTML_EMPTY );
				}

				if ( photo == null )
				{
					tr.createTD( Html.HTML_EMPTY );
				}
				else
				{
					tr.createTDimg( photo );
				}

				cnt++;
			}

			// An explanatory paragraph is added once when any row carries an image.
			if ( images )
			{
				html.createP( Main.res.getString( R.string.infoImages ) );
			}

			html.write( out );
			out.close();
			fos.close();

			return cnt;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -1;
		}
	}

	/**
	 * Writes one row for totals, then its children depth-first. A row shows the target only when
	 * it has no category, the category only when it has no subcategory, and the subcategory only
	 * when it has no payee, so each row names its deepest level.
	 */
	public static int writeTotal( Html table, DatTotal totals ) throws Throwable
	{
		// Sets Main.datCurrencyTarget, whose symbol and scale format this row.
		Main.getCurrencyTarget( totals.target );
		Html tr = table.createTR( count++ );
		tr.createTD( Html.HTML_LEFT, totals.category.length() > 0 ? "" : totals.target );
		tr.createTD( Html.HTML_LEFT, totals.subcategory.length() > 0 ? "" : totals.category );
		tr.createTD( Html.HTML_LEFT, totals.payee.length() > 0 ? totals.payee : totals.subcategory );
		tr.createTD( Html.HTML_RIGHT, totals.totalIncome == 0 ? "" : Main.datCurrencyTarget.symbol + " " + Format.formatDecimal( totals.totalIncome, Main.datCurrencyTarget.scale ) );
		tr.createTD( Html.HTML_RIGHT, totals.totalExpense == 0 ? "" : Main.datCurrencyTarget.symbol + " " + Format.formatDecimal( totals.totalExpense, Main.datCurrencyTarget.scale ) );
		// Counts this row plus every row written for its children.
		int cnt = 1;

		if ( totals.list != null )
		{
			for ( DatTotal child: totals.list )
			{
				cnt += writeTotal( table, child );
			}
		}

		return cnt;
	}

	/**
	 * Parses one logical CSV record into values. Quoted fields may hold separators, doubled quotes
	 * and line breaks; a line break makes the parser read more physical lines. Returns the field
	 * count, -1 at end of file, -2 on an exception such as more fields than values holds, or -3
	 * when the file ends inside quotes. lines counts only the record's first physical line, and
	 * line is left holding the last one read.
	 */
	public static int getCSV( BufferedReader in, String[] values )
	{
		int ival = 0;
		int lastIndex = 0;
		boolean quotes = false;
		String value = "";
		int istart = 0;
		int iend = 0;

		try
		{
			line = in.readLine();

			if ( line == null )
			{
				return -1;
			}

			lastIndex = line.length() - 1;
			lines++;

			int i;

			for ( i = 0; i <= lastIndex; i++ )
			{
				if ( line.charAt( i ) == charStr )
				{
					if ( !quotes )
					{
						// Field content starts after the opening quote.
						istart = i + 1;
						quotes = true;
					}
					else
					{
						// For a doubled quote, text before the first quote is kept, and the field
						// resumes at the second quote, so one quote survives: "a""b" yields a"b.
						if ( ( i < ( lastIndex - 1 ) ) && ( line.charAt( i + 1 ) == charStr ) )
						{
							value += line.substring( istart, i );
							i++;
							istart = i;
						}
						else
						{
							iend = i;
							quotes = false;
						}
					}
				}

				// A quote still open at line end appends the text so far and a newline, then reads
				// the next non-empty line. Blank lines in between each add another newline, and
				// scanning restarts at index 0.
				if ( quotes && ( i == lastIndex ) )
				{
					value += line.substring( istart, iend > 0 ? iend: i + 1 );
					istart = 0;
					iend = 0;

					while ( true )
					{
						value += "\n";
						line = in.readLine();

						if ( line == null )
						{
							return -3;
						}

						lastIndex = line.length() - 1;

						if ( lastIndex >= 0 )
						{
							break;
						}
					}

					i = -1;
				}
				else if ( ( line.charAt( i ) == charSep ) && !quotes || ( i == lastIndex ) )
				{
					if ( ( i == lastIndex ) && ( line.charAt( i ) != charSep ) )
					{
						i++;
					}

					value += line.substring( istart, iend > 0 ? iend: i );
					values[ ival++ ] = value;
					value = "";
					istart = i + 1;

					// Spaces after a separator are skipped before the next field starts.
					while ( istart < lastIndex && line.charAt( istart ) == ' ' )
					{
						istart++;
						i++;
					}

					istart = i + 1;
					iend = 0;
				}
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -2;
		}

		return ival;
	}

	/**
	 * Writes len fields joined by charSep and ends the row with CRLF. When chartype is null or
	 * true for a field, the field is quoted if it holds the quote, separator or newline; its
	 * quotes are doubled and trailing spaces trimmed. Returns len, or -2 on a write error.
	 */
	public static int putCSV( BufferedWriter out, String[] values, int len, boolean chartype[] )
	{
		int i;

		try
		{
			for ( i = 0; i < len; i++ )
			{
				if ( i > 0 )
				{
					out.write( charSep );
				}

				if ( chartype == null || chartype[ i ] )
				{
					boolean needsQuotes = false;

					if (
					( values[ i ].indexOf( charStr ) >= 0 ) || ( values[ i ].indexOf( charSep ) >= 0 ) ||
					( values[ i ].indexOf( '\n' ) >= 0 ) )
					{
						needsQuotes = true;
					}

					if ( needsQuotes )
					{
						out.write( charStr );
					}

					int istart = 0;
					int quotePos;

					// double every quote character
					while ( ( quotePos = values[ i ].indexOf( charStr, istart ) ) >= 0 )
					{
						// Writes up to and including each quote and then one more, so ab"c becomes
						// ab""c.
						out.write( values[ i ].substring( istart, quotePos + 1 ) );
						out.write( charStr );
						istart = quotePos + 1;
					}

					int end = values[ i ].length();

					// Only the text after the last quote is trimmed of trailing spaces.
					while ( end > istart && values[ i ].charAt( end - 1 ) == ' ' )
					{
						end--;
					}

					if ( end > istart )
					{
						out.write( values[ i ].substring( istart, end ) );
					}

					if ( needsQuotes )
					{
						out.write( charStr );
					}
				}
				else
				{
					out.write( values[ i ] );
				}
			}

			out.write( "\r\n" );
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			Main.errorThrowable = t;
			return -2;
		}

		return i;
	}

	/**
	 * Returns true when the export file of this name exists. Otherwise it moves the newest file
	 * from Main.cameraDir to that name. When cameraDir is not a directory, it is split at its last
	 * File.pathSeparatorChar into a directory and a file name prefix. Returns false when no
	 * candidate exists or the rename fails.
	 */
	public static boolean isImageOk( String name )
	{
		File dst = Files.getExportFile( name );

		if ( dst.isFile() )
		{
			return true;
		}

		String pattern = "";
		File dir = new File( Main.cameraDir );

		if ( !dir.isDirectory() )
		{
			for ( int i = Main.cameraDir.length() - 1; i >= 0; i-- )
			{
				if ( Main.cameraDir.charAt( i ) == File.pathSeparatorChar )
				{
					pattern = Main.cameraDir.substring( i + 1 );
					dir = new File( Main.cameraDir.substring( 0, i ) );
					i = -1;
				}
			}
		}

		File[] files = dir.listFiles();

		if ( files == null )
		{
			return false;
		}

		File src = null;
		long newestDate = 0;

		for ( File file: files )
		{
			long date;

			if ( file.isFile() && ( ( pattern.length() == 0 ) || file.getName().startsWith( pattern ) ) )
			{
				// Keeps the file with the latest modification time; files with time 0 are never
				// chosen.
				if ( ( date = file.lastModified() ) > newestDate )
				{
					src = file;
					newestDate = date;
				}
			}
		}

		boolean ret = false;

		// renameTo moves rather than copies, and it returns false when the move is not possible,
		// for instance across file systems.
		if ( ( src != null ) && src.renameTo( dst ) )
		{
			ret = true;
		}

		return ret;
	}

	/**
	 * Resolves an import name. An absolute name is used as is. A relative name is tried first at
	 * the external storage root, then under Main.exportDir, which is either absolute or relative
	 * to that root. The second candidate is returned even if it does not exist, and Main.dirName
	 * is left as the directory tried last.
	 */
	public static File getImportFile( String name )
	{
		File file;

		if ( name.charAt( 0 ) == File.separatorChar )
		{
			Main.dirName = "";
			file = new File( name );
		}
		else
		{
			Main.dirName = Environment.getExternalStorageDirectory().toString();
			file = new File( Main.dirName, name );

			if ( file.isFile() )
			{
				return file;
			}

			if ( Main.exportDir.length() > 0 )
			{
				if ( Main.exportDir.charAt( 0 ) == File.separatorChar )
				{
					Main.dirName = Main.exportDir;
				}
				else
				{
					Main.dirName += "/" + Main.exportDir;
				}

				file = new File( Main.dirName, name );
			}
		}

		return file;
	}

	/**
	 * Resolves an export name like getImportFile but without the storage-root fallback. It creates
	 * Main.exportDir when it is set and records the absolute result in Main.exportPath.
	 */
	public static File getExportFile( String name )
	{
		File file;
		Main.dirName = "";

		if ( name.charAt( 0 ) == File.separatorChar )
		{
			file = new File( name );
		}
		else
		{
			Main.dirName = Environment.getExternalStorageDirectory().toString();

			if ( Main.exportDir.length() > 0 )
			{
				if ( Main.exportDir.charAt( 0 ) == File.separatorChar )
				{
					Main.dirName = Main.exportDir;
				}
				else
				{
					Main.dirName += "/" + Main.exportDir;
				}

				file = new File( Main.dirName );
				file.mkdirs();
			}

			file = new File( Main.dirName, name );
		}

		Main.exportPath = file.getAbsolutePath();

		return file;
	}

	/**
	 * Sets datCurrencyAccount and datCurrencyTarget for an item, reading Main's current currency
	 * right after each lookup. A target-less item takes its counter currency from the account
	 * named in its subcategory, which holds the transfer's other account.
	 */
	public static void getCurrencies( DatItem datItem )
	{
		Main.getCurrencyAccount( datItem.account );
		datCurrencyAccount = Main.datCurrencyAccount;

		if ( datItem.target.length() > 0 )
		{
			Main.getCurrencyTarget( datItem.target );
			datCurrencyTarget = Main.datCurrencyTarget;
		}
		else
		{
			Main.getCurrencyAccount( datItem.subcategory );
			datCurrencyTarget = Main.datCurrencyAccount;
		}
	}
}
