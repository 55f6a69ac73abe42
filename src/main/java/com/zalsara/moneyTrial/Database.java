/*
 * Stores and reads all of the app's money data in one SQLite file: accounts, targets, categories,
 * subcategories, payees, reasons, split templates, currencies and rates, budgets, items and
 * reminders. Every method works through the static db handle opened by the constructor and the
 * shared static scratch fields values, where and the whereArgs arrays, which each method
 * overwrites, so a method must finish with them before calling another method here. Most writes
 * run in their own transaction and return 0 or an error code, while reads return null or whatever
 * they collected; both record failures in lastError. Renames and deletes of a named record carry
 * through to the tables that name it, item writes keep ACCOUNT.BALANCE in step, and split entries
 * are stored as a header row followed by zero-amount line rows, found again by ROWID order.
 * Several writes also update the recent choices held in fields of Main.
 */
package com.zalsara.moneyTrial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Vector;

public class Database extends SQLiteOpenHelper {

	/**
	 * The file opened when Main.dbName is empty; a non-empty name such as "home" opens "home.db"
	 * instead.
	 */
	private static final String DATABASE_NAME = "gbaMoney.db";
	/**
	 * Version handed to SQLiteOpenHelper. onUpgrade is empty, so an existing file opened under a
	 * higher number keeps its tables as they are.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Stored in Main.updateVersion only when onCreate builds a fresh file.
	 */
	private static final int UPDATE_VERSION = 2;

	/**
	 * Codes the write methods return. 0 is success, and any other Throwable gives -1 with its
	 * stack message in lastError. The three LOGIC codes are returned by no method here.
	 */
	public static final int DB_ERROR_CONSTRAINT = 1;
	public static final int DB_ERROR_FULL = 2;
	public static final int DB_ERROR_LOGIC1 = 3;
	public static final int DB_ERROR_LOGIC2 = 4;
	public static final int DB_ERROR_LOGIC3 = 5;

	/**
	 * Static, so the handle opened by the most recent constructor call serves every instance of
	 * this class.
	 */
	public static SQLiteDatabase db;

	/**
	 * One ContentValues reused by every write. Each method clears it before filling it, because a
	 * column left over from the previous call would otherwise be written too.
	 */
	private static ContentValues values = new ContentValues();
	/**
	 * Income minus expense over every row read by the last getItems(target, ...) or
	 * getItemsAccount call; both reset it to 0 before reading.
	 */
	public static long balance;
	/**
	 * Selection text shared by all methods. Each sets it just before its query, so nothing may
	 * rely on it across a call to another method here.
	 */
	private static String where;
	/**
	 * Preallocated argument arrays for one to five placeholders. A method picks the array whose
	 * length equals the count of ? in its selection, because the platform binds every entry and an
	 * extra one is out of range.
	 */
	private static String[] whereArgs1 = new String[1];
	private static String[] whereArgs2 = new String[2];
	private static String[] whereArgs3 = new String[3];
	private static String[] whereArgs4 = new String[4];
	private static String[] whereArgs5 = new String[5];
	/**
	 * Points at whichever array above matches the current selection, or is null when the selection
	 * has no placeholders.
	 */
	private static String[] whereArgs;
	/**
	 * Letter index for the payee list: getPayees rebuilds it on every call, one DatSection per run
	 * of payees whose names share a first character.
	 */
	public Vector<DatSection> sectionList;
	/**
	 * Stack message of the last Throwable caught by any method; a later success does not clear it.
	 */
	public static String lastError = "";
	/**
	 * Zero until getRowid first needs a new id; from then on it holds the next id to hand out.
	 */
	private static long rowidNew = 0;

	/**
	 * Opens or creates the database file and keeps the writable handle in the static db. On a new
	 * file getWritableDatabase runs onCreate before returning, so the tables exist once the
	 * constructor ends.
	 */
	public Database(Context context) {
		super(context, Main.dbName.length() > 0 ? Main.dbName + ".db" : DATABASE_NAME, null,
				DATABASE_VERSION);
		db = getWritableDatabase();
	}

	/**
	 * Builds every table and its indexes. No table declares a primary key, so rows are addressed
	 * by the implicit ROWID that the insert methods set through getRowid. The unique indexes on
	 * natural keys raise SQLiteConstraintException for duplicates, which the insert methods report
	 * and several update methods catch to merge rows.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Marks in Main that this open created the file.
		Main.newDb = true;
		db.execSQL("CREATE TABLE ACCOUNT (ACCOUNT TEXT,STATE INTEGER,BALANCE INTEGER,"
				+ "CURRENCY TEXT,RECENT_PAYEE TEXT,NOTE TEXT);");
		// Account names are unique; updateAccount relies on this index to detect a rename onto an
		// existing account.
		db.execSQL("CREATE UNIQUE INDEX ACCOUNT_PRI ON ACCOUNT (ACCOUNT);");
		db.execSQL("CREATE TABLE TARGET (TARGET TEXT,STATE INTEGER,CURRENCY TEXT,"
				+ "RECENT_CATEGORY TEXT,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX TARGET_PRI ON TARGET (TARGET);");
		db.execSQL("CREATE TABLE CATEGORY (CATEGORY TEXT,TYPE INTEGER,STATE INTEGER,"
				+ "RECENT_SUBCATEGORY TEXT,NOTE TEXT);");
		// Uniqueness is on the pair (CATEGORY, TYPE); insertCategory always writes TYPE 0, which
		// keeps names unique for the rows it inserts.
		db.execSQL("CREATE UNIQUE INDEX CATEGORY_PRI ON CATEGORY (CATEGORY, TYPE);");
		db.execSQL("CREATE TABLE SUBCATEGORY (CATEGORY TEXT,SUBCATEGORY TEXT,STATE INTEGER,"
				+ "NOTE TEXT);");
		// A subcategory name is unique only within its category, so the same name may sit under
		// two categories.
		db.execSQL("CREATE UNIQUE INDEX SUBCATEGORY_PRI ON SUBCATEGORY (CATEGORY, SUBCATEGORY);");
		// TYPE: INCOME=2,EXPENSE=1
		db.execSQL("CREATE TABLE ITEM (ACCOUNT TEXT,DATE INTEGER,TYPE INTEGER,"
				+ "AMOUNT_ACCOUNT INTEGER,AMOUNT_INCOME INTEGER,AMOUNT_EXPENSE INTEGER,"
				+ "PAYEE TEXT,REASON TEXT,TARGET TEXT,CATEGORY TEXT,SUBCATEGORY TEXT,NOTE TEXT);");
		// These four indexes serve the item lookups by target, category and subcategory with a
		// date range, and the newest-first listing.
		db.execSQL("CREATE INDEX ITEM_I01 ON ITEM (TARGET, DATE);");
		db.execSQL("CREATE INDEX ITEM_I02 ON ITEM (TARGET, CATEGORY, DATE);");
		db.execSQL("CREATE INDEX ITEM_I03 ON ITEM (TARGET, CATEGORY, SUBCATEGORY, DATE);");
		db.execSQL("CREATE INDEX ITEM_I04 ON ITEM (DATE DESC);");
		// TYPE: INCOME=2,EXPENSE=1,TRANSFER=3
		db.execSQL("CREATE TABLE PAYEE (PAYEE TEXT,TYPE INTEGER,RECENT_TARGET TEXT,"
				+ "RECENT_CATEGORY TEXT,RECENT_SUBCATEGORY TEXT,RECENT_REASON TEXT,NOTE TEXT);");
		// One row per name and type, so the same payee can have an expense row, an income row and
		// the transfer row written by setPayeeTransfer side by side.
		db.execSQL("CREATE UNIQUE INDEX PAYEE_PRI ON PAYEE (PAYEE, TYPE);");
		db.execSQL("CREATE TABLE REASON (PAYEE TEXT,TYPE INTEGER,REASON TEXT,NOTE TEXT);");
		// Reasons are unique per payee and type; updatePayee moves them by the exact (PAYEE, TYPE)
		// pair.
		db.execSQL("CREATE UNIQUE INDEX REASON_PRI ON REASON (PAYEE, TYPE, REASON);");
		db.execSQL("CREATE TABLE SPLIT_ITEM (PAYEE TEXT,TYPE INTEGER,REASON TEXT,"
				+ "REASON_ITEM TEXT,TARGET TEXT,CATEGORY TEXT,SUBCATEGORY TEXT,"
				+ "AMOUNT INTEGER,NOTE TEXT);");
		// Split template lines: one row per line name (REASON_ITEM) inside a template named by
		// PAYEE, TYPE and REASON.
		db.execSQL("CREATE UNIQUE INDEX SPLIT_ITEM_PRI ON SPLIT_ITEM (PAYEE, TYPE, REASON, REASON_ITEM);");
		db.execSQL("CREATE TABLE CURRENCY (CURRENCY TEXT,SYMBOL TEXT,SCALE INTEGER,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX CURRENCY_PRI ON CURRENCY (CURRENCY);");
		db.execSQL("CREATE TABLE CURRENCY_RATE (FROM_CURRENCY TEXT,TO_CURRENCY TEXT,"
				+ "FROM_DATE INTEGER,RATE INTEGER,SCALE INTEGER);");
		// One rate per currency pair and start date; getCurrencyRate picks the newest start on or
		// before a given date.
		db.execSQL("CREATE UNIQUE INDEX CURRENCY_RATE_PRI ON CURRENCY_RATE (FROM_CURRENCY, TO_CURRENCY, FROM_DATE);");
		db.execSQL("CREATE TABLE BUDGET (TARGET TEXT,CATEGORY TEXT,SUBCATEGORY TEXT,FROM_DATE INTEGER,AMOUNT INTEGER,"
				+ "NOTE TEXT);");
		// One budget per key and start date. getBudgets reads a FROM_DATE divisible by 10000 as a
		// yearly budget and any other as a monthly one.
		db.execSQL("CREATE UNIQUE INDEX BUDGET_PRI ON BUDGET (TARGET, CATEGORY, SUBCATEGORY, FROM_DATE);");
		// TYPE: INCOME=2,EXPENSE=1
		db.execSQL("CREATE TABLE REMINDER (DATE INTEGER,REP_CYCLE INTEGER,REP_COUNT INTEGER,TYPE INTEGER,"
				+ "STATUS INTEGER,AMOUNT_ACCOUNT INTEGER,AMOUNT_INCOME INTEGER,AMOUNT_EXPENSE INTEGER,"
				+ "ACCOUNT TEXT,PAYEE TEXT,REASON TEXT,TARGET TEXT,CATEGORY TEXT,SUBCATEGORY TEXT,NOTE TEXT);");
		// No unique index on reminders, so a header and its split lines can share date, payee and
		// reason.
		db.execSQL("CREATE INDEX REMINDER_I01 ON REMINDER (DATE, PAYEE);");

		// Main.updateVersion gets the current level only for a freshly built file.
		Main.updateVersion = UPDATE_VERSION;

	}

	/**
	 * Empty: a file created under an older version is opened unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * No work is done when the file is opened.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {

	}

	/**
	 * Inserts one account in its own transaction. A duplicate name trips ACCOUNT_PRI and returns
	 * DB_ERROR_CONSTRAINT; setTransactionSuccessful is then skipped, so endTransaction rolls the
	 * insert back.
	 */
	public int insertAccount(DatAccount datAccount) {
		int err = 0;

		try {
			db.beginTransaction();
			values.clear();
			// A rowid above zero is kept, so a caller may set the id itself; zero or less asks
			// getRowid for a new one.
			values.put("ROWID", getRowid(datAccount.rowid));
			values.put("ACCOUNT", datAccount.account);
			values.put("CURRENCY", datAccount.currency);
			values.put("RECENT_PAYEE", datAccount.recentPayee);
			values.put("NOTE", datAccount.note);
			// BALANCE is written as given; after this, the item insert, update and delete methods
			// here adjust it.
			values.put("BALANCE", datAccount.balance);
			values.put("STATE", datAccount.state);
			db.insertOrThrow("ACCOUNT", null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Edits an account by ROWID. If the new name already exists, the edited row is deleted and its
	 * items and balance go to the existing account, merging the two. The old row must exist;
	 * otherwise the dereference below fails, -1 is returned and nothing is committed.
	 */
	public int updateAccount(DatAccount datAccount) {
		DatAccount oldAccount;
		int err = 0;

		// The stored name is needed after the update, to find the ITEM rows and the Main recents
		// that still use the old name.
		oldAccount = getAccount(datAccount.rowid);

		try {
			db.beginTransaction();

			values.clear();
			values.put("ACCOUNT", datAccount.account);
			values.put("CURRENCY", datAccount.currency);
			values.put("RECENT_PAYEE", datAccount.recentPayee);
			values.put("NOTE", datAccount.note);
			values.put("BALANCE", datAccount.balance);
			values.put("STATE", datAccount.state);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datAccount.rowid);

			try {
				// If another account already owns the new name, ACCOUNT_PRI rejects this update
				// and the catch merges the two instead.
				db.update("ACCOUNT", values, where, whereArgs1);
			} catch (SQLiteConstraintException ex) {
				// Example: renaming Cash2 (balance 50) onto an existing Cash (balance 100) deletes
				// the Cash2 row and leaves Cash at 150; the ITEM rename below then moves Cash2's
				// items to Cash.
				db.delete("ACCOUNT", where, whereArgs1);
				// The surviving account takes over the balance of the merged one.
				db.execSQL("UPDATE ACCOUNT SET BALANCE=BALANCE+? WHERE ACCOUNT=?",
						new Object[] { datAccount.balance, datAccount.account });
			}

			// Items follow only a real rename; an edit that keeps the name leaves ITEM untouched.
			if (!oldAccount.account.equals(datAccount.account)) {

				values.clear();
				values.put("ACCOUNT", datAccount.account);
				where = "ACCOUNT=?";
				whereArgs1[0] = String.valueOf(oldAccount.account);

				db.update("ITEM", values, where, whereArgs1);

			}

			if (!oldAccount.account.equals(datAccount.account)) {

				// Each remembered account still pointing at the old name moves to the new one
				// before setSettings runs, while the transaction is still open.
				if (Main.recentAccount.equals(oldAccount.account))
					Main.recentAccount = datAccount.account;
				if (Main.recentAccount2.equals(oldAccount.account))
					Main.recentAccount2 = datAccount.account;
				if (Main.recentAccountFrom.equals(oldAccount.account))
					Main.recentAccountFrom = datAccount.account;
				if (Main.recentAccountTo.equals(oldAccount.account))
					Main.recentAccountTo = datAccount.account;

				Main.main.setSettings();

			}

			// Committed only after the ITEM rename and the Main updates have both finished without
			// throwing.
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes the account row by ROWID and every ITEM row booked to datAccount.account in one
	 * transaction. The name comes from the caller's object, not from the stored row, so it must
	 * match what is stored. Any failure returns -1 and rolls back both deletes.
	 */
	public int deleteAccount(DatAccount datAccount) {

		try {
			db.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datAccount.rowid);
			db.delete("ACCOUNT", where, whereArgs1);
			where = "ACCOUNT=?";
			whereArgs1[0] = datAccount.account;
			// Items of the account are removed outright, while deleteTarget and deleteCategory
			// only blank the name on items.
			db.delete("ITEM", where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (Throwable tr) {
			lastError = Main.getStackMessage(tr);
			return -1;
		} finally {
			db.endTransaction();
		}

		return 0;
	}

	/**
	 * Inserts one target in its own transaction; a duplicate name returns DB_ERROR_CONSTRAINT with
	 * nothing written.
	 */
	public int insertTarget(DatTarget datTarget) {
		int err = 0;

		try {
			db.beginTransaction();
			values.clear();
			values.put("ROWID", getRowid(datTarget.rowid));
			values.put("TARGET", datTarget.target);
			values.put("CURRENCY", datTarget.currency);
			values.put("RECENT_CATEGORY", datTarget.recentCategory);
			values.put("NOTE", datTarget.note);
			values.put("STATE", datTarget.state);
			db.insertOrThrow("TARGET", null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Edits a target by ROWID and carries a new name into ITEM, BUDGET, SPLIT_ITEM and
	 * PAYEE.RECENT_TARGET. If the new name already exists, the edited row is deleted and the
	 * existing target keeps its own settings; targets hold no balance, so nothing is added to the
	 * survivor.
	 */
	public int updateTarget(DatTarget datTarget) {
		DatTarget oldTarget;
		int err = 0;

		// Must find a row: a null result fails at the name comparison below and returns -1 with
		// everything rolled back.
		oldTarget = getTarget(datTarget.rowid);

		try {
			db.beginTransaction();

			values.clear();
			values.put("TARGET", datTarget.target);
			values.put("CURRENCY", datTarget.currency);
			values.put("RECENT_CATEGORY", datTarget.recentCategory);
			values.put("NOTE", datTarget.note);
			values.put("STATE", datTarget.state);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datTarget.rowid);

			try {
				// A clash on TARGET_PRI means the new name exists; the catch deletes the edited
				// row so its references merge into the existing target.
				db.update("TARGET", values, where, whereArgs1);
			} catch (SQLiteConstraintException ex) {
				db.delete("TARGET", where, whereArgs1);
			}

			if (!oldTarget.target.equals(datTarget.target)) {

				values.clear();
				values.put("TARGET", datTarget.target);
				where = "TARGET=?";
				whereArgs1[0] = oldTarget.target;

				db.update("ITEM", values, where, whereArgs1);
				// A clash here is swallowed. SQLite's default ABORT handling undoes that one
				// UPDATE statement, so every BUDGET row of the old target keeps the old name while
				// the rest of the rename goes on.
				try {
					db.update("BUDGET", values, where, whereArgs1);
				} catch (SQLiteConstraintException ex) {
				}
				// Same for split template lines: a clash leaves all of them under the old target.
				try {
					db.update("SPLIT_ITEM", values, where, whereArgs1);
				} catch (SQLiteConstraintException ex) {
				}

				values.clear();
				values.put("RECENT_TARGET", datTarget.target);
				where = "RECENT_TARGET=?";
				whereArgs1[0] = oldTarget.target;

				// Payees whose last choice was the old target now point at the new name.
				db.update("PAYEE", values, where, whereArgs1);

				// Main's remembered expense and income targets follow the rename; they change
				// before the commit below.
				if (Main.recentTarget.equals(oldTarget.target))
					Main.recentTarget = datTarget.target;
				if (Main.recentTarget2.equals(oldTarget.target))
					Main.recentTarget2 = datTarget.target;

			}

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes the target row and blanks its name wherever it is referenced, so items, split lines
	 * and budgets stay but without a target. Blanking BUDGET rows can clash with an existing
	 * blank-target budget of the same key; that raises SQLiteConstraintException, rolls back the
	 * whole delete and returns DB_ERROR_CONSTRAINT.
	 */
	public int deleteTarget(DatTarget datTarget) {
		int err = 0;

		try {
			db.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datTarget.rowid);
			db.delete("TARGET", where, whereArgs1);
			values.clear();
			values.put("TARGET", "");
			where = "TARGET=?";
			// The name comes from the caller's object, so it must equal the stored name for the
			// references to be found.
			whereArgs1[0] = datTarget.target;
			db.update("ITEM", values, where, whereArgs1);
			db.update("SPLIT_ITEM", values, where, whereArgs1);
			db.update("BUDGET", values, where, whereArgs1);
			values.clear();
			values.put("RECENT_TARGET", "");
			where = "RECENT_TARGET=?";
			whereArgs1[0] = datTarget.target;
			db.update("PAYEE", values, where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Inserts a category in its own transaction; a duplicate name returns DB_ERROR_CONSTRAINT.
	 */
	public int insertCategory(DatCategory datCategory) {
		int err = 0;

		try {
			db.beginTransaction();
			values.clear();
			values.put("ROWID", getRowid(datCategory.rowid));
			values.put("CATEGORY", datCategory.category);
			// A set TYPE lets CATEGORY_PRI refuse a second category of the same name.
			values.put("TYPE", 0);
			values.put("RECENT_SUBCATEGORY", datCategory.recentSubcategory);
			values.put("NOTE", datCategory.note);
			values.put("STATE", datCategory.state);
			db.insertOrThrow("CATEGORY", null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Edits a category by ROWID; TYPE is not among the new values, so the stored TYPE stays. A new
	 * name is carried into ITEM, SUBCATEGORY, BUDGET, SPLIT_ITEM and the RECENT_CATEGORY of TARGET
	 * and PAYEE, and a name that already exists merges into that category as in updateTarget.
	 */
	public int updateCategory(DatCategory datCategory) {
		DatCategory oldCategory;
		int err = 0;

		oldCategory = getCategory(datCategory.rowid);

		try {
			db.beginTransaction();

			values.clear();
			values.put("CATEGORY", datCategory.category);
			values.put("RECENT_SUBCATEGORY", datCategory.recentSubcategory);
			values.put("NOTE", datCategory.note);
			values.put("STATE", datCategory.state);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datCategory.rowid);

			try {
				// CATEGORY_PRI rejects a name already used with the same TYPE; the catch removes
				// the edited row.
				db.update("CATEGORY", values, where, whereArgs1);
			} catch (SQLiteConstraintException ex) {
				db.delete("CATEGORY", where, whereArgs1);
			}

			if (!oldCategory.category.equals(datCategory.category)) {

				values.clear();
				values.put("CATEGORY", datCategory.category);
				where = "CATEGORY=?";
				whereArgs1[0] = oldCategory.category;

				db.update("ITEM", values, where, whereArgs1);
				// Subcategories are keyed by (CATEGORY, SUBCATEGORY). If both categories hold a
				// subcategory of the same name the statement is undone, and all of the old
				// category's subcategories keep the old category name.
				try {
					db.update("SUBCATEGORY", values, where, whereArgs1);
				} catch (SQLiteConstraintException ex) {
				}
				try {
					db.update("BUDGET", values, where, whereArgs1);
				} catch (SQLiteConstraintException ex) {
				}
				try {
					db.update("SPLIT_ITEM", values, where, whereArgs1);
				} catch (SQLiteConstraintException ex) {
				}

				values.clear();
				values.put("RECENT_CATEGORY", datCategory.category);
				where = "RECENT_CATEGORY=?";
				whereArgs1[0] = oldCategory.category;

				// Targets and payees whose last category was the old name now show the new one.
				db.update("TARGET", values, where, whereArgs1);
				db.update("PAYEE", values, where, whereArgs1);

				// Main's remembered categories follow the rename before the commit.
				if (Main.recentCategory.equals(oldCategory.category))
					Main.recentCategory = datCategory.category;
				if (Main.recentCategory2.equals(oldCategory.category))
					Main.recentCategory2 = datCategory.category;

			}

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes a category together with its subcategories and budgets. Items and split lines are
	 * kept but lose both category and subcategory, and payees whose recent category matched lose
	 * both recent fields. One transaction, so any error rolls back every step.
	 */
	public int deleteCategory(DatCategory datCategory) {
		int err = 0;

		try {
			db.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datCategory.rowid);
			db.delete("CATEGORY", where, whereArgs1);
			where = "CATEGORY=?";
			whereArgs1[0] = String.valueOf(datCategory.category);
			db.delete("SUBCATEGORY", where, whereArgs1);
			db.delete("BUDGET", where, whereArgs1);
			values.clear();
			values.put("CATEGORY", "");
			values.put("SUBCATEGORY", "");
			where = "CATEGORY=?";
			whereArgs1[0] = datCategory.category;
			db.update("ITEM", values, where, whereArgs1);
			db.update("SPLIT_ITEM", values, where, whereArgs1);
			values.clear();
			values.put("RECENT_CATEGORY", "");
			values.put("RECENT_SUBCATEGORY", "");
			where = "RECENT_CATEGORY=?";
			whereArgs1[0] = datCategory.category;
			db.update("PAYEE", values, where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Inserts a subcategory in its own transaction; a pair already present returns
	 * DB_ERROR_CONSTRAINT.
	 */
	public int insertSubcategory(DatSubcategory datSubcategory) {
		int err = 0;

		try {
			db.beginTransaction();
			values.clear();
			values.put("ROWID", getRowid(datSubcategory.rowid));
			values.put("CATEGORY", datSubcategory.category);
			values.put("SUBCATEGORY", datSubcategory.subcategory);
			values.put("NOTE", datSubcategory.note);
			values.put("STATE", datSubcategory.state);
			db.insertOrThrow("SUBCATEGORY", null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Edits a subcategory by ROWID and may move it to another category. When either part of the
	 * pair changes, the pair is rewritten in ITEM, SPLIT_ITEM, BUDGET and PAYEE and the category's
	 * RECENT_SUBCATEGORY is adjusted. A pair that already exists merges as in updateTarget.
	 */
	public int updateSubcategory(DatSubcategory datSubcategory) {
		DatSubcategory oldSubcategory;
		int err = 0;

		oldSubcategory = getSubcategory(datSubcategory.rowid);

		try {
			db.beginTransaction();

			values.clear();
			values.put("CATEGORY", datSubcategory.category);
			values.put("SUBCATEGORY", datSubcategory.subcategory);
			values.put("NOTE", datSubcategory.note);
			values.put("STATE", datSubcategory.state);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datSubcategory.rowid);

			try {
				db.update("SUBCATEGORY", values, where, whereArgs1);
			} catch (SQLiteConstraintException ex) {
				db.delete("SUBCATEGORY", where, whereArgs1);
			}

			// Either half differing counts as a change, since references are matched by the full
			// pair.
			if (!oldSubcategory.category.equals(datSubcategory.category)
					|| !oldSubcategory.subcategory.equals(datSubcategory.subcategory)) {

				values.clear();
				values.put("CATEGORY", datSubcategory.category);
				values.put("SUBCATEGORY", datSubcategory.subcategory);
				where = "CATEGORY=? AND SUBCATEGORY=?";
				whereArgs2[0] = oldSubcategory.category;
				whereArgs2[1] = oldSubcategory.subcategory;

				db.update("ITEM", values, where, whereArgs2);
				// Clashes on the split and budget keys are swallowed; that statement is undone and
				// those rows keep the old pair.
				try {
					db.update("SPLIT_ITEM", values, where, whereArgs2);
				} catch (SQLiteConstraintException ex) {
				}
				try {
					db.update("BUDGET", values, where, whereArgs2);
				} catch (SQLiteConstraintException ex) {
				}

				values.clear();
				values.put("RECENT_CATEGORY", datSubcategory.category);
				values.put("RECENT_SUBCATEGORY", datSubcategory.subcategory);
				where = "RECENT_CATEGORY=? AND RECENT_SUBCATEGORY=?";
				whereArgs2[0] = oldSubcategory.category;
				whereArgs2[1] = oldSubcategory.subcategory;

				// Only payees whose recent pair equals the old pair change, so a payee that
				// recalled the same subcategory name under another category is left alone.
				db.update("PAYEE", values, where, whereArgs2);

				values.clear();
				where = "CATEGORY=? AND RECENT_SUBCATEGORY=?";
				whereArgs2[0] = oldSubcategory.category;
				whereArgs2[1] = oldSubcategory.subcategory;
				// A recent subcategory must lie in its category. Example: renaming Food/Lunch to
				// Food/Meals sets Food's recent to Meals, while moving Food/Lunch to Work/Lunch
				// blanks Food's recent, because Lunch no longer belongs to Food.
				if (oldSubcategory.category.equals(datSubcategory.category))
					values.put("RECENT_SUBCATEGORY", datSubcategory.subcategory);
				else
					values.put("RECENT_SUBCATEGORY", "");

				// Only rows of the old category change; the new category's recent subcategory is
				// left as it was.
				db.update("CATEGORY", values, where, whereArgs2);

				// Matched by subcategory name alone, then both Main's category and subcategory are
				// set from the new pair.
				if (Main.recentSubcategory.equals(oldSubcategory.subcategory)) {
					Main.recentCategory = datSubcategory.category;
					Main.recentSubcategory = datSubcategory.subcategory;

				}
				if (Main.recentSubcategory2.equals(oldSubcategory.subcategory)) {
					Main.recentCategory2 = datSubcategory.category;
					Main.recentSubcategory2 = datSubcategory.subcategory;

				}

			}

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes a subcategory and its budgets. Items and split lines keep their category but get a
	 * blank subcategory, and payees whose recent pair matched lose only the recent subcategory.
	 */
	public int deleteSubcategory(DatSubcategory datSubcategory) {
		int err = 0;

		try {
			db.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datSubcategory.rowid);
			db.delete("SUBCATEGORY", where, whereArgs1);
			where = "CATEGORY=? AND SUBCATEGORY=?";
			whereArgs2[0] = String.valueOf(datSubcategory.category);
			whereArgs2[1] = String.valueOf(datSubcategory.subcategory);
			db.delete("BUDGET", where, whereArgs2);
			values.clear();
			values.put("SUBCATEGORY", "");
			where = "CATEGORY=? AND SUBCATEGORY=?";
			whereArgs2[0] = datSubcategory.category;
			whereArgs2[1] = datSubcategory.subcategory;
			// The full pair must match, so rows of another category that share the subcategory
			// name stay as they are.
			db.update("ITEM", values, where, whereArgs2);
			db.update("SPLIT_ITEM", values, where, whereArgs2);
			values.clear();
			values.put("RECENT_SUBCATEGORY", "");
			where = "RECENT_CATEGORY=? AND RECENT_SUBCATEGORY=?";
			whereArgs2[0] = datSubcategory.category;
			whereArgs2[1] = datSubcategory.subcategory;
			db.update("PAYEE", values, where, whereArgs2);

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Inserts a budget in its own transaction; the same key and start date returns
	 * DB_ERROR_CONSTRAINT.
	 */
	public int insertBudget(DatBudget datBudget) {
		int err = 0;

		try {
			db.beginTransaction();
			values.clear();
			values.put("ROWID", getRowid(datBudget.rowid));
			values.put("TARGET", datBudget.target);
			values.put("CATEGORY", datBudget.category);
			values.put("SUBCATEGORY", datBudget.subcategory);
			values.put("NOTE", datBudget.note);
			values.put("FROM_DATE", datBudget.fromDate);
			values.put("AMOUNT", datBudget.amount);
			db.insertOrThrow("BUDGET", null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Rewrites every field of a budget by ROWID. There is no merge here: a key that already exists
	 * returns DB_ERROR_CONSTRAINT and the row keeps its old values.
	 */
	public int updateBudget(DatBudget datBudget) {
		int err = 0;

		try {
			db.beginTransaction();

			values.clear();
			values.put("TARGET", datBudget.target);
			values.put("CATEGORY", datBudget.category);
			values.put("SUBCATEGORY", datBudget.subcategory);
			values.put("NOTE", datBudget.note);
			values.put("FROM_DATE", datBudget.fromDate);
			values.put("AMOUNT", datBudget.amount);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datBudget.rowid);
			// No row with that ROWID updates nothing and still returns 0.
			db.update("BUDGET", values, where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes one budget by ROWID; any error returns -1.
	 */
	public int deleteBudget(DatBudget datBudget) {

		try {
			db.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datBudget.rowid);
			db.delete("BUDGET", where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (Throwable tr) {
			lastError = Main.getStackMessage(tr);
			return -1;
		} finally {
			db.endTransaction();
		}

		return 0;
	}

	/**
	 * Inserts a payee for one type; the same name and type returns DB_ERROR_CONSTRAINT.
	 */
	public int insertPayee(DatPayee datPayee) {
		int err = 0;

		try {
			db.beginTransaction();
			values.clear();
			values.put("ROWID", getRowid(datPayee.rowid));
			values.put("PAYEE", datPayee.payee);
			values.put("RECENT_TARGET", datPayee.recentTarget);
			values.put("RECENT_CATEGORY", datPayee.recentCategory);
			values.put("RECENT_SUBCATEGORY", datPayee.recentSubcategory);
			values.put("RECENT_REASON", datPayee.recentReason);
			values.put("NOTE", datPayee.note);
			values.put("TYPE", datPayee.type);
			db.insertOrThrow("PAYEE", null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Edits a payee by ROWID. When the name or type changes, its reasons move by the exact (PAYEE,
	 * TYPE) pair, and the payee name is rewritten on ITEM and SPLIT_ITEM rows of the old name
	 * whose type ends in the same digit. A name and type that already exist merge as in
	 * updateTarget.
	 */
	public int updatePayee(DatPayee datPayee) {
		DatPayee oldPayee;
		int err = 0;

		// Must find a row; a null result fails below and returns -1 after rollback.
		oldPayee = getPayee(datPayee.rowid);

		try {
			db.beginTransaction();

			values.clear();
			values.put("PAYEE", datPayee.payee);
			values.put("RECENT_TARGET", datPayee.recentTarget);
			values.put("RECENT_CATEGORY", datPayee.recentCategory);
			values.put("RECENT_SUBCATEGORY", datPayee.recentSubcategory);
			values.put("RECENT_REASON", datPayee.recentReason);
			values.put("NOTE", datPayee.note);
			values.put("TYPE", datPayee.type);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datPayee.rowid);

			try {
				db.update("PAYEE", values, where, whereArgs1);
			} catch (SQLiteConstraintException ex) {
				db.delete("PAYEE", where, whereArgs1);
			}

			if (!oldPayee.payee.equals(datPayee.payee) || oldPayee.type != datPayee.type) {

				values.clear();
				values.put("PAYEE", datPayee.payee);
				values.put("TYPE", datPayee.type);
				where = "PAYEE=? AND TYPE=?";
				whereArgs2[0] = String.valueOf(oldPayee.payee);
				whereArgs2[1] = String.valueOf(oldPayee.type);

				// REASON rows move by exact type. If the new payee already has a reason of the
				// same name, REASON_PRI rejects the statement and the whole edit returns
				// DB_ERROR_CONSTRAINT.
				db.update("REASON", values, where, whereArgs2);

				values.clear();
				values.put("PAYEE", datPayee.payee);
				where = "PAYEE=? AND (TYPE%10)=CAST(? AS INTEGER)";
				// TYPE%10 is an expression without column affinity, so compared with the bound
				// text it would never be equal; CAST turns the argument into an integer. Example:
				// old type 1 matches stored ITEM types 1 and 11.
				whereArgs2[0] = String.valueOf(oldPayee.payee);
				whereArgs2[1] = String.valueOf(oldPayee.type);

				// Only PAYEE changes on items; their TYPE stays, so after a type change old items
				// keep the old type under the new name.
				db.update("ITEM", values, where, whereArgs2);
				db.update("SPLIT_ITEM", values, where, whereArgs2);

				// Main's remembered payees follow the rename, matched by name only.
				if (Main.recentPayee.equals(oldPayee.payee))
					Main.recentPayee = datPayee.payee;
				if (Main.recentPayee2.equals(oldPayee.payee))
					Main.recentPayee2 = datPayee.payee;

			}

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes a payee by ROWID and its reasons with the same name and type; items and split lines
	 * keep the payee name.
	 */
	public int deletePayee(DatPayee datPayee) {

		try {
			db.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datPayee.rowid);
			db.delete("PAYEE", where, whereArgs1);
			where = "PAYEE=? AND TYPE=?";
			whereArgs2[0] = datPayee.payee;
			whereArgs2[1] = String.valueOf(datPayee.type);
			db.delete("REASON", where, whereArgs2);

			db.setTransactionSuccessful();
		} catch (Throwable tr) {
			lastError = Main.getStackMessage(tr);
			return -1;
		} finally {
			db.endTransaction();
		}

		return 0;
	}

	/**
	 * Inserts a reason; the same payee, type and reason returns DB_ERROR_CONSTRAINT.
	 */
	public int insertReason(DatReason datReason) {
		int err = 0;

		try {
			db.beginTransaction();
			values.clear();
			values.put("ROWID", getRowid(datReason.rowid));
			values.put("PAYEE", datReason.payee);
			values.put("REASON", datReason.reason);
			values.put("NOTE", datReason.note);
			values.put("TYPE", datReason.type);
			db.insertOrThrow("REASON", null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Edits a reason by ROWID and rewrites matching ITEM, SPLIT_ITEM and PAYEE.RECENT_REASON rows.
	 * These follow-up updates run even when nothing was renamed, in which case they write the same
	 * values back. A reason that already exists merges as in updateTarget.
	 */
	public int updateReason(DatReason datReason) {
		DatReason oldReason;
		int err = 0;

		// Must find a row; a null result fails below and returns -1 after rollback.
		oldReason = getReason(datReason.rowid);

		try {
			db.beginTransaction();

			values.clear();
			values.put("PAYEE", datReason.payee);
			values.put("REASON", datReason.reason);
			values.put("NOTE", datReason.note);
			values.put("TYPE", datReason.type);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datReason.rowid);

			try {
				db.update("REASON", values, where, whereArgs1);
			} catch (SQLiteConstraintException ex) {
				db.delete("REASON", where, whereArgs1);
			}

			values.clear();
			values.put("REASON", datReason.reason);
			values.put("PAYEE", datReason.payee);
			where = "REASON=? AND PAYEE=? AND (TYPE%10)=CAST(? AS INTEGER)";
			// Items are matched on the old reason, the old payee and the last digit of the old
			// type, and get both the new reason and the new payee.
			whereArgs3[0] = oldReason.reason;
			whereArgs3[1] = oldReason.payee;
			whereArgs3[2] = String.valueOf(oldReason.type);

			db.update("ITEM", values, where, whereArgs3);
			db.update("SPLIT_ITEM", values, where, whereArgs3);

			values.clear();
			values.put("RECENT_REASON", datReason.reason);
			where = "RECENT_REASON=? AND PAYEE=? AND TYPE=?";
			whereArgs3[0] = oldReason.reason;
			whereArgs3[1] = oldReason.payee;
			whereArgs3[2] = String.valueOf(oldReason.type);

			// PAYEE.TYPE has INTEGER affinity, so the text argument is converted before the
			// comparison and no CAST is needed here.
			db.update("PAYEE", values, where, whereArgs3);

			// Success is marked before Main changes. An exception in the updates below still
			// returns -1, but endTransaction then commits the database work.
			db.setTransactionSuccessful();

			if (!oldReason.payee.equals(datReason.payee)
					|| !oldReason.reason.equals(datReason.reason)) {

				// Matched by reason text only; the remembered payee is replaced along with it.
				if (Main.recentReason.equals(oldReason.reason)) {
					Main.recentReason = datReason.reason;
					Main.recentPayee = datReason.payee;

				}
				if (Main.recentReason2.equals(oldReason.reason)) {
					Main.recentReason2 = datReason.reason;
					Main.recentPayee2 = datReason.payee;

				}
				if (Main.recentReasonTo.equals(oldReason.reason)) {
					Main.recentReasonTo = datReason.reason;

				}

			}
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes a reason by ROWID and blanks REASON on every ITEM row with that text, whatever its
	 * payee or type. Split lines and PAYEE.RECENT_REASON are left as they are.
	 */
	public int deleteReason(DatReason datReason) {
		int err = 0;

		try {
			db.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datReason.rowid);
			db.delete("REASON", where, whereArgs1);
			values.clear();
			values.put("REASON", "");
			where = "REASON=?";
			whereArgs1[0] = datReason.reason;
			db.update("ITEM", values, where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Inserts a currency; a duplicate code returns DB_ERROR_CONSTRAINT.
	 */
	public int insertCurrency(DatCurrency datCurrency) {
		int err = 0;

		try {
			db.beginTransaction();
			values.clear();
			values.put("ROWID", getRowid(datCurrency.rowid));
			values.put("CURRENCY", datCurrency.currency);
			values.put("SYMBOL", datCurrency.symbol);
			values.put("NOTE", datCurrency.note);
			values.put("SCALE", datCurrency.scale);
			db.insertOrThrow("CURRENCY", null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Edits a currency by ROWID with no merge path: a code already in use returns
	 * DB_ERROR_CONSTRAINT. A new code is carried into both columns of CURRENCY_RATE and into
	 * ACCOUNT and TARGET. Changing SCALE here rescales no amounts; updateScale is the method that
	 * rescales stored amounts.
	 */
	public int updateCurrency(DatCurrency datCurrency) {
		DatCurrency oldCurrency;
		int err = 0;

		oldCurrency = getCurrency(datCurrency.rowid);

		try {
			db.beginTransaction();

			values.clear();
			values.put("CURRENCY", datCurrency.currency);
			values.put("SYMBOL", datCurrency.symbol);
			values.put("NOTE", datCurrency.note);
			values.put("SCALE", datCurrency.scale);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datCurrency.rowid);
			db.update("CURRENCY", values, where, whereArgs1);

			if (!oldCurrency.currency.equals(datCurrency.currency)) {

				values.clear();
				values.put("FROM_CURRENCY", datCurrency.currency);
				where = "FROM_CURRENCY=?";
				whereArgs1[0] = oldCurrency.currency;

				// A renamed rate that would duplicate an existing pair and start date fails
				// CURRENCY_RATE_PRI and rolls back the whole edit.
				db.update("CURRENCY_RATE", values, where, whereArgs1);

				values.clear();
				values.put("TO_CURRENCY", datCurrency.currency);
				where = "TO_CURRENCY=?";
				whereArgs1[0] = oldCurrency.currency;

				db.update("CURRENCY_RATE", values, where, whereArgs1);

				values.clear();
				values.put("CURRENCY", datCurrency.currency);
				where = "CURRENCY=?";
				whereArgs1[0] = oldCurrency.currency;

				db.update("ACCOUNT", values, where, whereArgs1);
				db.update("TARGET", values, where, whereArgs1);

			}

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes a currency and every rate from or to it. Accounts and targets keep the code;
	 * getCurrency(String) then answers for it with symbol "?" and scale 2.
	 */
	public int deleteCurrency(DatCurrency datCurrency) {
		int err = 0;

		try {
			db.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datCurrency.rowid);
			db.delete("CURRENCY", where, whereArgs1);
			where = "FROM_CURRENCY=?";
			whereArgs1[0] = datCurrency.currency;
			db.delete("CURRENCY_RATE", where, whereArgs1);
			where = "TO_CURRENCY=?";
			whereArgs1[0] = datCurrency.currency;
			db.delete("CURRENCY_RATE", where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Inserts a rate; the same pair and start date returns DB_ERROR_CONSTRAINT.
	 */
	public int insertCurrencyRate(DatCurrencyRate datCurrencyRate) {
		int err = 0;

		try {
			db.beginTransaction();
			values.clear();
			values.put("ROWID", getRowid(datCurrencyRate.rowid));
			values.put("FROM_CURRENCY", datCurrencyRate.fromCurrency);
			values.put("TO_CURRENCY", datCurrencyRate.toCurrency);
			values.put("FROM_DATE", datCurrencyRate.fromDate);
			values.put("RATE", datCurrencyRate.rate);
			values.put("SCALE", datCurrencyRate.scale);
			db.insertOrThrow("CURRENCY_RATE", null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Rewrites a rate by ROWID; a clash with another row's pair and date returns
	 * DB_ERROR_CONSTRAINT.
	 */
	public int updateCurrencyRate(DatCurrencyRate datCurrencyRate) {
		int err = 0;

		try {
			db.beginTransaction();

			values.clear();
			values.put("FROM_CURRENCY", datCurrencyRate.fromCurrency);
			values.put("TO_CURRENCY", datCurrencyRate.toCurrency);
			values.put("FROM_DATE", datCurrencyRate.fromDate);
			values.put("RATE", datCurrencyRate.rate);
			values.put("SCALE", datCurrencyRate.scale);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datCurrencyRate.rowid);
			db.update("CURRENCY_RATE", values, where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Changes only RATE on the row keyed by pair and start date. No matching row means no change,
	 * 0 is still returned and nothing is inserted.
	 */
	public int updateCurrencyRate(String baseCurrency, String currency, int date, long rate) {
		int err = 0;

		try {
			db.beginTransaction();

			values.clear();
			values.put("RATE", rate);
			where = "FROM_CURRENCY=? AND TO_CURRENCY=? AND FROM_DATE=?";
			whereArgs3[0] = String.valueOf(baseCurrency);
			whereArgs3[1] = String.valueOf(currency);
			whereArgs3[2] = String.valueOf(date);
			// FROM_DATE has INTEGER affinity, so the text date is compared as a number.
			db.update("CURRENCY_RATE", values, where, whereArgs3);

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes one rate by ROWID; any error returns -1.
	 */
	public int deleteCurrencyRate(DatCurrencyRate datCurrencyRate) {

		try {
			db.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datCurrencyRate.rowid);
			db.delete("CURRENCY_RATE", where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (Throwable tr) {
			lastError = Main.getStackMessage(tr);
			return -1;
		} finally {
			db.endTransaction();
		}

		return 0;
	}

	/**
	 * Renames a split template by its REASON text across every payee and type in SPLIT_ITEM. A
	 * rename onto a template that already has a line of the same name fails SPLIT_ITEM_PRI and
	 * returns DB_ERROR_CONSTRAINT with nothing changed.
	 */
	public int updateSplit(String split, String newSplit) {
		int err = 0;

		try {
			db.beginTransaction();

			values.clear();
			values.put("REASON", newSplit);
			where = "REASON=?";
			whereArgs1[0] = split;
			db.update("SPLIT_ITEM", values, where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes every template line whose REASON equals split, for all payees and types.
	 */
	public int deleteSplit(String split) {

		try {
			db.beginTransaction();

			where = "REASON=?";
			whereArgs1[0] = split;
			db.delete("SPLIT_ITEM", where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (Throwable tr) {
			lastError = Main.getStackMessage(tr);
			return -1;
		} finally {
			db.endTransaction();
		}

		return 0;
	}

	/**
	 * Inserts one template line; the same payee, type, reason and line name returns
	 * DB_ERROR_CONSTRAINT.
	 */
	public int insertSplitItem(DatSplitItem datSplitItem) {
		int err = 0;

		try {
			db.beginTransaction();
			values.clear();
			values.put("ROWID", getRowid(datSplitItem.rowid));
			values.put("PAYEE", datSplitItem.payee);
			values.put("REASON", datSplitItem.reason);
			values.put("REASON_ITEM", datSplitItem.reasonItem);
			values.put("TARGET", datSplitItem.target);
			values.put("CATEGORY", datSplitItem.category);
			values.put("SUBCATEGORY", datSplitItem.subcategory);
			values.put("NOTE", datSplitItem.note);
			values.put("TYPE", datSplitItem.type);
			values.put("AMOUNT", datSplitItem.amount);
			db.insertOrThrow("SPLIT_ITEM", null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Rewrites a template line by ROWID; TYPE is not among the new values, so a line keeps its
	 * type.
	 */
	public int updateSplitItem(DatSplitItem datSplitItem) {
		int err = 0;

		try {
			db.beginTransaction();

			values.clear();
			values.put("PAYEE", datSplitItem.payee);
			values.put("REASON", datSplitItem.reason);
			values.put("REASON_ITEM", datSplitItem.reasonItem);
			values.put("TARGET", datSplitItem.target);
			values.put("CATEGORY", datSplitItem.category);
			values.put("SUBCATEGORY", datSplitItem.subcategory);
			values.put("NOTE", datSplitItem.note);
			values.put("AMOUNT", datSplitItem.amount);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datSplitItem.rowid);
			db.update("SPLIT_ITEM", values, where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes one template line by ROWID; any error returns -1.
	 */
	public int deleteSplitItem(DatSplitItem datSplitItem) {

		try {
			db.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datSplitItem.rowid);
			db.delete("SPLIT_ITEM", where, whereArgs1);

			db.setTransactionSuccessful();
		} catch (Throwable tr) {
			lastError = Main.getStackMessage(tr);
			return -1;
		} finally {
			db.endTransaction();
		}

		return 0;
	}

	/**
	 * Saves one entry with its split lines. No lines gives one item; one line is folded into a
	 * single item; several give a header row that carries the account amount and no target, then
	 * one zero-amount row per line, all in one transaction. getSplitItems(DatItem), getItemHeader
	 * and deleteItem find the lines again as the following ROWIDs with the same date, type digit,
	 * account, payee and reason, which holds because getRowid hands out rising ids.
	 */
	public int insertItems(DatItem datItem, Vector<DatSplitItem> vectorSplitItems) {
		int err = 0;

		// remove summary from vectorSplitItems if exists
		if (vectorSplitItems != null && vectorSplitItems.size() > 0
				&& vectorSplitItems.lastElement().rowid < 0) {
			// A last element with a negative rowid is a summary row, not a line to save; it is
			// removed from the caller's own vector.
			vectorSplitItems.remove(vectorSplitItems.size() - 1);
		}

		if (vectorSplitItems == null || vectorSplitItems.size() == 0)
			return insertItem(datItem, true, false, true);

		// inserted as an Item
		else if (vectorSplitItems.size() == 1) {
			// Single line: its target, category and subcategory replace the item's.
			DatSplitItem datSplitItem = vectorSplitItems.firstElement();
			datItem.target = datSplitItem.target;
			datItem.category = datSplitItem.category;
			datItem.subcategory = datSplitItem.subcategory;
			String originalNote = datItem.note;
			// The note becomes line name, line note and previous item note, each on its own line,
			// skipping empty parts. Example: line Bread, empty line note and item note weekly give
			// "Bread\nweekly"; getSplitItems(DatItem) later splits at the first newline.
			datItem.note = datSplitItem.reasonItem;
			if (datSplitItem.note.length() > 0)
				datItem.note += "\n" + datSplitItem.note;
			if (originalNote.length() > 0)
				datItem.note += "\n" + originalNote;
			// The line amount becomes the account amount and goes to the side given by type; other
			// types keep the income and expense they had.
			datItem.amountAccount = datSplitItem.amount;
			switch (datItem.type) {
			case 1: // Expense
				datItem.amountIncome = 0;
				datItem.amountExpense = datSplitItem.amount;
				break;
			case 2: // Income
				datItem.amountIncome = datSplitItem.amount;
				datItem.amountExpense = 0;
				break;
			}
			// An empty target after folding marks a transfer, so a mirror income item is added to
			// the receiving account. The two inserts commit separately.
			if ((err = insertItem(datItem, true, false, true)) == 0 && datItem.target.length() == 0)
				err = insertItemTo(datItem);
			return err;
		}

		// inserted as Items with SplitItems
		else
			try {

				// Header, lines and mirrors share this transaction. insertItem is called with
				// updateDate false so it opens none; insertItemTo calls insertItem with updateDate
				// true, which nests inside this one, and the platform folds nested transactions
				// into the outer commit or rollback.
				db.beginTransaction();

				// The header keeps amountAccount, so the balance moves once, but has no income,
				// expense or target; totals then count only the lines.
				datItem.amountIncome = datItem.amountExpense = 0;
				datItem.target = datItem.category = datItem.subcategory = "";
				Vector<DatItem> vectorTransfer = new Vector<DatItem>();
				err = insertItem(datItem, false, false, true);
				// insert SplitItems
				if (err == 0)
					for (DatSplitItem datSplitItem : vectorSplitItems) {
						// Each line becomes its own item with the header's account, payee, reason,
						// date and type.
						DatItem datItemSplit = new DatItem();
						datItemSplit.account = datItem.account;
						datItemSplit.payee = datItem.payee;
						datItemSplit.reason = datItem.reason;
						datItemSplit.target = datSplitItem.target;
						datItemSplit.category = datSplitItem.category;
						datItemSplit.subcategory = datSplitItem.subcategory;
						datItemSplit.note = datSplitItem.reasonItem;
						if (datSplitItem.note.length() > 0)
							datItemSplit.note += "\n" + datSplitItem.note;
						// A zero account amount makes insertItem skip the balance update for the
						// line, and marks it as a line for every reader that stops at the next
						// nonzero AMOUNT_ACCOUNT.
						datItemSplit.amountAccount = 0;
						datItemSplit.date = datItem.date;
						datItemSplit.type = datItem.type;
						switch (datItem.type) {
						case 1: // Expense
							// An expense line with no target is a transfer; it is queued so its
							// mirror income rows are inserted after all lines, which is the order
							// deleteItem expects when it removes them.
							datItemSplit.amountExpense = datSplitItem.amount;
							// save for later insertion
							if (datItemSplit.target.length() == 0)
								vectorTransfer.add(datItemSplit);
							break;
						case 2: // Income
							// Income lines never produce mirrors.
							datItemSplit.amountIncome = datSplitItem.amount;
							break;
						}
						// The first failing line stops the loop; a nonzero err then skips
						// setTransactionSuccessful, so the header and earlier lines roll back.
						if ((err = insertItem(datItemSplit, false, false, true)) != 0)
							break;
					}
				// Mirrors are added only after every line, so their ROWIDs follow the last line of
				// the entry.
				if (err == 0) {
					// insert transfer target items
					for (DatItem transferItem : vectorTransfer)
						if ((err = insertItemTo(transferItem)) != 0)
							break;
				}
				if (err == 0)
					db.setTransactionSuccessful();
			} catch (Throwable tr) {
				lastError = Main.getStackMessage(tr);
				return -1;
			} finally {
				db.endTransaction();
			}

		return err;
	}

	/**
	 * Inserts one ITEM row. updateDate says whether this call owns the transaction; when true it
	 * also commits and refreshes TARGET.RECENT_CATEGORY and CATEGORY.RECENT_SUBCATEGORY. subItem
	 * true skips the balance, the payee and Main recents, and Main.recentDate. With updateDate
	 * false and a failure, the error code is returned and the caller must not mark its transaction
	 * successful.
	 */
	public int insertItem(DatItem datItem, boolean updateDate, boolean subItem, boolean convert) {
		int err = 0;

		// Conversion rewrites the caller's amountIncome and amountExpense into target currency
		// before the insert; amountAccount stays in account currency.
		if (convert)
			convertCurrency(datItem);

		try {

			if (updateDate)
				db.beginTransaction();
			values.clear();
			values.put("ROWID", getRowid(datItem.rowid));
			values.put("ACCOUNT", datItem.account);
			values.put("TARGET", datItem.target);
			values.put("PAYEE", datItem.payee);
			values.put("REASON", datItem.reason);
			values.put("CATEGORY", datItem.category);
			values.put("SUBCATEGORY", datItem.subcategory);
			values.put("NOTE", datItem.note);
			values.put("DATE", datItem.date);
			// TYPE is stored through getType(), while the balance and recents below read the plain
			// type field; other queries compare TYPE%10 with type.
			values.put("TYPE", datItem.getType());
			values.put("AMOUNT_ACCOUNT", datItem.amountAccount);
			values.put("AMOUNT_INCOME", datItem.amountIncome);
			values.put("AMOUNT_EXPENSE", datItem.amountExpense);
			db.insertOrThrow("ITEM", null, values);

			// Only rows that move money touch the balance: split lines carry amountAccount 0, and
			// sub items are left to the caller.
			if (!subItem && datItem.amountAccount != 0) {

				// update account balance
				values.clear();
				// Read and rewritten inside the same transaction; income adds and any other type
				// subtracts. Example: balance 1000 with an expense of 250 becomes 750, while an
				// income of 250 would make it 1250. A name with no account row changes no balance.
				DatAccount datAccount = getAccount(datItem.account);
				if (datAccount != null) {

					values.clear();
					values.put("BALANCE", datAccount.balance
							+ (datItem.type == 2 ? datItem.amountAccount : -datItem.amountAccount));
					where = "ACCOUNT=?";
					whereArgs1[0] = datItem.account;
					db.update("ACCOUNT", values, where, whereArgs1);

				}

				// update payees' transactions recent
				if (datItem.target.length() > 0 || !datItem.category.equals(datItem.payee)) {

					// Reaching here needs a target, or a category that differs from the payee;
					// insertItemTo builds its mirror rows with payee equal to category, so those
					// stay out unless they carry a target.
					values.clear();
					values.put("RECENT_TARGET", datItem.target);
					values.put("RECENT_CATEGORY", datItem.category);
					values.put("RECENT_SUBCATEGORY", datItem.subcategory);
					values.put("RECENT_REASON", datItem.reason);
					where = "PAYEE=? AND TYPE=?";
					whereArgs2[0] = datItem.payee;
					// PAYEE.TYPE has INTEGER affinity, so the text type is compared as a number.
					whereArgs2[1] = String.valueOf(datItem.type);

					db.update("PAYEE", values, where, whereArgs2);

					// The account remembers the payee for its next new entry.
					values.clear();
					values.put("RECENT_PAYEE", datItem.payee);
					where = "ACCOUNT=?";
					whereArgs1[0] = datItem.account;
					db.update("ACCOUNT", values, where, whereArgs1);

					// Type 1 fills Main's expense recents and type 2 its income recents; other
					// types change neither set.
					switch (datItem.type) {
					case 1: // EXPENSE
						Main.recentAccount = datItem.account;
						Main.recentTarget = datItem.target;
						Main.recentCategory = datItem.category;
						Main.recentSubcategory = datItem.subcategory;
						Main.recentPayee = datItem.payee;
						Main.recentReason = datItem.reason;
						break;
					case 2: // INCOME
						Main.recentAccount2 = datItem.account;
						Main.recentTarget2 = datItem.target;
						Main.recentCategory2 = datItem.category;
						Main.recentSubcategory2 = datItem.subcategory;
						Main.recentPayee2 = datItem.payee;
						Main.recentReason2 = datItem.reason;
						break;
					}

				}

			}

			if (updateDate) {

				// A row without a target leaves the TARGET and CATEGORY recents alone, since there
				// is no target row to update.
				if (!subItem && datItem.target.length() > 0) {

					// update category's recent
					values.clear();
					values.put("RECENT_CATEGORY", datItem.category);
					where = "TARGET=?";
					whereArgs1[0] = datItem.target;
					db.update("TARGET", values, where, whereArgs1);
					// update subcategory's recent
					values.clear();
					values.put("RECENT_SUBCATEGORY", datItem.subcategory);
					where = "CATEGORY=?";
					whereArgs1[0] = datItem.category;
					// Every CATEGORY row of that name is updated, whatever its TYPE.
					db.update("CATEGORY", values, where, whereArgs1);

				}

				db.setTransactionSuccessful();

			}

			// Runs for non-sub rows even when the caller owns the transaction, and before that
			// transaction commits.
			if (!subItem)
				// update recent date
				Main.recentDate = datItem.date;

		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			// Only the call that began the transaction ends it; otherwise the caller's
			// endTransaction decides the outcome.
			if (updateDate)
				db.endTransaction();
		}

		return err;
	}

	/**
	 * Deletes one item and, when asked, what hangs on it. datItem may be passed in or is read by
	 * ROWID; updateBalance reverses its effect on the account; remove also deletes the split lines
	 * and transfer mirrors saved after it; subItem true runs inside the caller's transaction. Any
	 * Throwable returns -1, and with subItem false everything rolls back.
	 */
	public int deleteItem(long itemRowid, DatItem datItem, boolean updateBalance, boolean remove,
			boolean subItem) {
		Cursor cursor;
		String[] columns = new String[] { "ROWID", "AMOUNT_ACCOUNT", "TARGET", "TYPE" };

		try {

			if (datItem == null)
				datItem = getItem(itemRowid);
			if (!subItem)
				db.beginTransaction();
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(itemRowid);
			db.delete("ITEM", where, whereArgs1);

			// Only rows that moved money lead to more work; deleting a single split line touches
			// nothing else.
			if (datItem != null && datItem.amountAccount != 0) {

				// update account balance
				if (updateBalance) {
					DatAccount datAccount = getAccount(datItem.account);
					if (datAccount != null) {
						values.clear();
						// The reverse of insertItem: income subtracts and other types add.
						// Example: a balance of 750 after a 250 expense returns to 1000.
						values.put("BALANCE",
								datAccount.balance
										+ (datItem.type == 2 ? -datItem.amountAccount
												: datItem.amountAccount));
						where = "ACCOUNT=?";
						whereArgs1[0] = datItem.account;

						db.update("ACCOUNT", values, where, whereArgs1);
					}
				}

				if (remove) {
					// remove split items
					where = "DATE=" + datItem.date + " AND (TYPE%10)=" + datItem.type
							+ " AND ACCOUNT=? AND PAYEE=? AND REASON=? AND ROWID>" + datItem.rowid;
					// Date and type are written into the selection as numbers, while account,
					// payee and reason are bound. Lines are read in ROWID order from just after
					// the header.
					whereArgs3[0] = datItem.account;
					whereArgs3[1] = datItem.payee;
					whereArgs3[2] = datItem.reason;
					cursor = db.query("ITEM", columns, where, whereArgs3, null, null, "ROWID");
					int transferSplitCount = 0;
					if (cursor.moveToFirst()) {
						do {
							// A nonzero account amount is the next entry's header, so the scan
							// stops there and leaves that entry's lines alone.
							if (cursor.getLong(1) != 0)
								break;
							// Lines without a target are transfers; each left one mirror income
							// row to remove below.
							if (cursor.getString(2).length() == 0)
								transferSplitCount++;
							where = "ROWID=?";
							whereArgs1[0] = String.valueOf(cursor.getLong(0));
							db.delete("ITEM", where, whereArgs1);
						} while (cursor.moveToNext());
					}
					cursor.close();

					// remove Transfer Target items if any
					if (transferSplitCount > 0) {
						where = "DATE=" + datItem.date + " AND ROWID>" + datItem.rowid;
						// Mirrors were inserted after all lines on the same date, so later rows of
						// that date are scanned in ROWID order. Each row with no target, type
						// digit 2 and a nonzero amount is a mirror; any other row ends the scan.
						// Example: two transfer lines give transferSplitCount 2, and the scan
						// stops after removing two mirrors.
						cursor = db.query("ITEM", columns, where, null, null, null, "ROWID");
						int type;
						long rowid;
						long amountAccount;
						String target;
						if (cursor.moveToFirst()) {
							do {
								if (transferSplitCount <= 0)
									break;
								rowid = cursor.getLong(0);
								amountAccount = cursor.getLong(1);
								target = cursor.getString(2);
								type = cursor.getInt(3) % 10;
								// transfer target item
								if (target.length() == 0 && type == 2 && amountAccount != 0) {
									// The recursive call with subItem true joins this transaction
									// and, with updateBalance, takes the amount back off the
									// receiving account; remove false stops further recursion.
									deleteItem(rowid, null, updateBalance, false, true);
									transferSplitCount--;
								} else {
									transferSplitCount = 0;
								}
							} while (cursor.moveToNext());
						}
						cursor.close();
					}

				}

			}
			// Only the owning call marks success; a sub call leaves that to its caller.
			if (!subItem)
				db.setTransactionSuccessful();
		} catch (Throwable tr) {
			lastError = Main.getStackMessage(tr);
			return -1;
		} finally {
			if (!subItem)
				db.endTransaction();
		}

		return 0;
	}

	/**
	 * Edits an entry. Without split lines the row is updated in place. With lines the old entry,
	 * its lines and its mirrors are deleted and the entry is inserted again; the delete and the
	 * insert each commit on their own.
	 */
	public int updateItems(DatItem newDatItem, Vector<DatSplitItem> vectorSplitItems) {
		int err = 0;
		DatItem oldDatItem;

		// Read before any change so deleteItem can reverse the old balance and find the old lines.
		oldDatItem = getItem(newDatItem.rowid);

		if (vectorSplitItems == null || vectorSplitItems.size() == 0)
			return updateItem(newDatItem, oldDatItem, true);

		else {
			if ((err = deleteItem(newDatItem.rowid, oldDatItem, true, true, false)) == 0) {
				// Zero makes getRowid issue a fresh, higher id, so the new lines again follow
				// their header.
				newDatItem.rowid = 0;
				err = insertItems(newDatItem, vectorSplitItems);
			}
		}

		return err;
	}

	/**
	 * Overwrites one item by ROWID after converting its amounts. With updateBalance, the old row's
	 * effect is taken off the old account and the new effect put on the new account, each read
	 * fresh, so moving an item between accounts works too. Example: one account at 1000, old
	 * expense 200, new expense 300: reverting gives 1200, applying gives 900. Split lines are not
	 * touched.
	 */
	public int updateItem(DatItem datItem, DatItem oldItem, boolean updateBalance) {
		int err = 0;

		convertCurrency(datItem);

		try {
			db.beginTransaction();
			values.clear();
			values.put("ACCOUNT", datItem.account);
			values.put("TARGET", datItem.target);
			values.put("PAYEE", datItem.payee);
			values.put("REASON", datItem.reason);
			values.put("CATEGORY", datItem.category);
			values.put("SUBCATEGORY", datItem.subcategory);
			values.put("NOTE", datItem.note);
			values.put("DATE", datItem.date);
			values.put("TYPE", datItem.getType());
			values.put("AMOUNT_ACCOUNT", datItem.amountAccount);
			values.put("AMOUNT_INCOME", datItem.amountIncome);
			values.put("AMOUNT_EXPENSE", datItem.amountExpense);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datItem.rowid);
			db.update("ITEM", values, where, whereArgs1);

			if (updateBalance) {

				// With no old row there is nothing to revert, and only the new effect is applied.
				if (oldItem != null) {
					// revert account balance
					DatAccount datAccount = getAccount(oldItem.account);
					if (datAccount != null) {
						values.clear();
						values.put("BALANCE", datAccount.balance
								+ (oldItem.type == 2 ? -oldItem.amountAccount : oldItem.amountAccount));
						where = "ACCOUNT=?";
						whereArgs1[0] = oldItem.account;

						db.update("ACCOUNT", values, where, whereArgs1);
					}
				}

				// update account balance
				DatAccount datAccount = getAccount(datItem.account);
				if (datAccount != null) {
					values.clear();
					values.put("BALANCE",
							datAccount.balance
									+ (datItem.type == 2 ? datItem.amountAccount
											: -datItem.amountAccount));
					where = "ACCOUNT=?";
					whereArgs1[0] = datItem.account;

					db.update("ACCOUNT", values, where, whereArgs1);
				}

			}

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = Database.DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = Database.DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Rewrites only TYPE, from getType(), on one row; the numeric rowid is written into the
	 * selection. Any error other than a full disk returns -1.
	 */
	public int updateItemStatus(DatItem datItem) {
		int err = 0;

		try {
			db.beginTransaction();

			values.clear();
			values.put("TYPE", datItem.getType());
			where = "ROWID=" + String.valueOf(datItem.rowid);
			db.update("ITEM", values, where, null);

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Builds the receiving side of a transfer and saves it in its own transaction. The source's
	 * subcategory names the receiving account and the source's account becomes the mirror's
	 * subcategory, so getItemTo can pair them. Example: an expense of 500 from Bank with
	 * subcategory Cash gives an income of 500 in Cash with subcategory Bank, raising Cash's
	 * balance by 500.
	 */
	public int insertItemTo(DatItem datItemFrom) {

		DatItem datItem = new DatItem();

		datItem.type = 2;
		datItem.account = datItemFrom.subcategory;
		datItem.subcategory = datItemFrom.account;
		datItem.reason = datItemFrom.reason;
		datItem.payee = datItem.category = datItemFrom.category;
		datItem.note = datItemFrom.note;
		datItem.date = datItemFrom.date;
		// The source's income is used when nonzero, else its expense; insertItem then runs
		// convertCurrency on the mirror.
		if (datItemFrom.amountIncome != 0) {
			datItem.amountAccount = datItem.amountIncome = datItemFrom.amountIncome;
			datItem.amountExpense = datItemFrom.amountExpense;
		} else {
			datItem.amountAccount = datItem.amountIncome = datItemFrom.amountExpense;
			datItem.amountExpense = 0;
		}

		return insertItem(datItem, true, false, true);
	}

	/**
	 * Lists accounts by name; without all, rows with STATE 1 are left out. On an error the
	 * accounts read so far are returned.
	 */
	public Vector<DatAccount> getAccounts(boolean all) {
		Cursor cursor;
		DatAccount datAccount;
		Vector<DatAccount> vectorAccounts = new Vector<DatAccount>();
		String[] columns = new String[] { "ACCOUNT", "CURRENCY", "RECENT_PAYEE", "NOTE", "BALANCE",
				"STATE", "ROWID" };

		where = null;
		if (!all)
			where = "STATE <> 1";

		try {
			cursor = db.query("ACCOUNT", columns, where, null, null, null, "ACCOUNT");
			if (cursor.moveToFirst()) {
				do {
					datAccount = new DatAccount();
					datAccount.account = cursor.getString(0);
					datAccount.currency = cursor.getString(1);
					datAccount.recentPayee = cursor.getString(2);
					datAccount.note = cursor.getString(3);
					datAccount.balance = cursor.getLong(4);
					datAccount.state = cursor.getInt(5);
					datAccount.rowid = cursor.getLong(6);
					vectorAccounts.add(datAccount);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorAccounts;
	}

	/**
	 * Names only. With all, the first entry is the localized all-accounts label, which
	 * getItems(account, ...) reads as no account filter.
	 */
	public Vector<String> getAccountStrings(boolean all) {
		Cursor cursor;
		Vector<String> vectorAccounts = new Vector<String>();
		String[] columns = new String[] { "ACCOUNT" };

		if (all)
			vectorAccounts.add(Main.res.getString(R.string.allAccounts1));

		try {
			cursor = db.query("ACCOUNT", columns, null, null, null, null, "ACCOUNT");
			if (cursor.moveToFirst()) {
				do {
					vectorAccounts.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorAccounts;
	}

	/**
	 * One account by ROWID, or null when there is none.
	 */
	public DatAccount getAccount(long rowid) {
		Cursor cursor;
		DatAccount datAccount = null;
		String[] columns = new String[] { "ACCOUNT", "CURRENCY", "RECENT_PAYEE", "NOTE", "BALANCE",
				"STATE" };

		try {
			cursor = db.query("ACCOUNT", columns, "ROWID=" + rowid, null, null, null, null);
			if (cursor.moveToFirst()) {
				datAccount = new DatAccount();
				datAccount.account = cursor.getString(0);
				datAccount.currency = cursor.getString(1);
				datAccount.recentPayee = cursor.getString(2);
				datAccount.note = cursor.getString(3);
				datAccount.balance = cursor.getLong(4);
				datAccount.state = cursor.getInt(5);
				datAccount.rowid = rowid;
			} else {
				datAccount = null;
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datAccount;
	}

	/**
	 * One account by name, or null when there is none.
	 */
	public DatAccount getAccount(String account) {
		Cursor cursor;
		DatAccount datAccount = null;
		String[] columns = new String[] { "ACCOUNT", "CURRENCY", "RECENT_PAYEE", "NOTE", "BALANCE",
				"STATE", "ROWID" };

		try {
			where = "ACCOUNT=?";
			whereArgs1[0] = account;
			cursor = db.query("ACCOUNT", columns, where, whereArgs1, null, null, null);

			if (cursor.moveToFirst()) {
				datAccount = new DatAccount();
				datAccount.account = cursor.getString(0);
				datAccount.currency = cursor.getString(1);
				datAccount.recentPayee = cursor.getString(2);
				datAccount.note = cursor.getString(3);
				datAccount.balance = cursor.getLong(4);
				datAccount.state = cursor.getInt(5);
				datAccount.rowid = cursor.getLong(6);
			}

			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datAccount;
	}

	/**
	 * Lists targets by name; without all, only rows with STATE 0 or 2.
	 */
	public Vector<DatTarget> getTargets(boolean all) {
		Cursor cursor;
		DatTarget datTarget;
		Vector<DatTarget> vectorTargets = new Vector<DatTarget>();
		String[] columns = new String[] { "TARGET", "CURRENCY", "RECENT_CATEGORY", "NOTE", "STATE",
				"ROWID" };

		where = null;
		if (!all)
			where = "STATE=0 OR STATE=2";

		try {
			cursor = db.query("TARGET", columns, where, null, null, null, "TARGET");
			if (cursor.moveToFirst()) {
				do {
					datTarget = new DatTarget();
					datTarget.target = cursor.getString(0);
					datTarget.currency = cursor.getString(1);
					datTarget.recentCategory = cursor.getString(2);
					datTarget.note = cursor.getString(3);
					datTarget.state = cursor.getInt(4);
					datTarget.rowid = cursor.getLong(5);
					vectorTargets.add(datTarget);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorTargets;
	}

	/**
	 * One target by ROWID, or null.
	 */
	public DatTarget getTarget(long rowid) {
		Cursor cursor;
		DatTarget datTarget = null;
		String[] columns = new String[] { "TARGET", "CURRENCY", "RECENT_CATEGORY", "NOTE", "STATE" };

		try {
			cursor = db.query("TARGET", columns, "ROWID=" + rowid, null, null, null, null);
			if (cursor.moveToFirst()) {
				datTarget = new DatTarget();
				datTarget.target = cursor.getString(0);
				datTarget.currency = cursor.getString(1);
				datTarget.recentCategory = cursor.getString(2);
				datTarget.note = cursor.getString(3);
				datTarget.state = cursor.getInt(4);
				datTarget.rowid = rowid;
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datTarget;
	}

	/**
	 * One target by name, or null.
	 */
	public DatTarget getTarget(String target) {
		Cursor cursor;
		DatTarget datTarget = null;
		String[] columns = new String[] { "TARGET", "CURRENCY", "RECENT_CATEGORY", "NOTE", "STATE",
				"ROWID" };

		try {
			where = "TARGET=?";
			whereArgs1[0] = target;
			cursor = db.query("TARGET", columns, where, whereArgs1, null, null, null);
			if (cursor.moveToFirst()) {
				datTarget = new DatTarget();
				datTarget.target = cursor.getString(0);
				datTarget.currency = cursor.getString(1);
				datTarget.recentCategory = cursor.getString(2);
				datTarget.note = cursor.getString(3);
				datTarget.state = cursor.getInt(4);
				datTarget.rowid = cursor.getLong(5);
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datTarget;
	}

	/**
	 * Target names; with all, a leading empty string stands for no target.
	 */
	public Vector<String> getTargetStrings(boolean all) {
		Cursor cursor;
		Vector<String> vectorTargets = new Vector<String>();
		String[] columns = new String[] { "TARGET" };

		if (all)
			vectorTargets.add("");

		try {
			cursor = db.query("TARGET", columns, null, null, null, null, "TARGET");
			if (cursor.moveToFirst()) {
				do {
					vectorTargets.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorTargets;
	}

	/**
	 * Lists categories by name. GROUP BY CATEGORY shows a name once even if it has rows of several
	 * TYPE values, taking the other columns from one of those rows. Without all, only STATE 0.
	 */
	public Vector<DatCategory> getCategories(boolean all) {
		Cursor cursor;
		DatCategory datCategory;
		Vector<DatCategory> vectorCategories = new Vector<DatCategory>();
		String[] columns = new String[] { "CATEGORY", "RECENT_SUBCATEGORY", "NOTE", "STATE", "ROWID" };

		where = null;
		if (!all)
			where = "STATE=0";

		try {
			cursor = db.query("CATEGORY", columns, where, null, "CATEGORY", null, "CATEGORY");
			if (cursor.moveToFirst()) {
				do {
					datCategory = new DatCategory();
					datCategory.category = cursor.getString(0);
					datCategory.recentSubcategory = cursor.getString(1);
					datCategory.note = cursor.getString(2);
					datCategory.state = cursor.getInt(3);
					datCategory.rowid = cursor.getLong(4);
					vectorCategories.add(datCategory);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorCategories;
	}

	/**
	 * First category row of that name, whatever its TYPE, or null.
	 */
	public DatCategory getCategory(String category) {
		Cursor cursor;
		DatCategory datCategory = null;
		String[] columns = new String[] { "RECENT_SUBCATEGORY", "NOTE", "STATE", "ROWID" };

		try {
			where = "CATEGORY=?";
			whereArgs1[0] = category;
			cursor = db.query("CATEGORY", columns, where, whereArgs1, null, null, null);
			if (cursor.moveToFirst()) {
				datCategory = new DatCategory();
				datCategory.category = category;
				datCategory.recentSubcategory = cursor.getString(0);
				datCategory.note = cursor.getString(1);
				datCategory.state = cursor.getInt(2);
				datCategory.rowid = cursor.getLong(3);
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datCategory;
	}

	/**
	 * One category by ROWID, or null.
	 */
	public DatCategory getCategory(long rowid) {
		Cursor cursor;
		DatCategory datCategory = null;
		String[] columns = new String[] { "CATEGORY", "RECENT_SUBCATEGORY", "NOTE", "STATE" };

		try {
			cursor = db.query("CATEGORY", columns, "ROWID=" + rowid, null, null, null, null);
			if (cursor.moveToFirst()) {
				datCategory = new DatCategory();
				datCategory.category = cursor.getString(0);
				datCategory.recentSubcategory = cursor.getString(1);
				datCategory.note = cursor.getString(2);
				datCategory.state = cursor.getInt(3);
				datCategory.rowid = rowid;
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datCategory;
	}

	/**
	 * Subcategories of one category by name; without all, only STATE 0.
	 */
	public Vector<DatSubcategory> getSubcategories(String category, boolean all) {
		Cursor cursor;
		DatSubcategory datSubcategory;
		Vector<DatSubcategory> vectorSubcategories = new Vector<DatSubcategory>();
		String[] columns = new String[] { "SUBCATEGORY", "NOTE", "STATE", "ROWID" };

		where = "CATEGORY=?";
		whereArgs1[0] = category;

		if (!all)
			where += " AND STATE=0";

		try {
			cursor = db.query("SUBCATEGORY", columns, where, whereArgs1, null, null, "SUBCATEGORY");
			if (cursor.moveToFirst()) {
				do {
					datSubcategory = new DatSubcategory();
					datSubcategory.category = category;
					datSubcategory.subcategory = cursor.getString(0);
					datSubcategory.note = cursor.getString(1);
					datSubcategory.state = cursor.getInt(2);
					datSubcategory.rowid = cursor.getLong(3);
					vectorSubcategories.add(datSubcategory);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorSubcategories;
	}

	/**
	 * One subcategory by ROWID, or null.
	 */
	public DatSubcategory getSubcategory(long rowid) {
		Cursor cursor;
		DatSubcategory datSubcategory = null;
		String[] columns = new String[] { "CATEGORY", "SUBCATEGORY", "NOTE", "STATE" };

		try {
			cursor = db.query("SUBCATEGORY", columns, "ROWID=" + rowid, null, null, null, null);
			if (cursor.moveToFirst()) {
				datSubcategory = new DatSubcategory();
				datSubcategory.category = cursor.getString(0);
				datSubcategory.subcategory = cursor.getString(1);
				datSubcategory.note = cursor.getString(2);
				datSubcategory.state = cursor.getInt(3);
				datSubcategory.rowid = rowid;
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datSubcategory;
	}

	/**
	 * Budgets ordered by key and start date. The filter narrows from the left only: category
	 * counts only with a target, and subcategory only with a category. category and subcategory
	 * must not be null once the level above them is set, since their length is read.
	 */
	public Vector<DatBudget> getBudgets(String target, String category, String subcategory) {
		Cursor cursor;
		DatBudget datBudget;
		Vector<DatBudget> vectorBudgets = new Vector<DatBudget>();
		String[] columns = new String[] { "TARGET", "CATEGORY", "SUBCATEGORY", "NOTE", "FROM_DATE",
				"AMOUNT", "ROWID" };

		where = null;
		whereArgs = null;
		if (target != null && target.length() > 0) {
			where = "TARGET=?";
			whereArgs = whereArgs1;
			whereArgs[0] = target;

			if (category.length() > 0) {
				where += " AND CATEGORY=?";
				whereArgs = whereArgs2;
				whereArgs[0] = target;
				whereArgs[1] = category;

				if (subcategory.length() > 0) {
					where += " AND SUBCATEGORY=?";
					whereArgs = whereArgs3;
					whereArgs[0] = target;
					whereArgs[1] = category;
					whereArgs[2] = subcategory;
				}

			}

		}

		try {
			cursor = db.query("BUDGET", columns, where, whereArgs, null, null,
					"TARGET, CATEGORY, SUBCATEGORY, FROM_DATE");
			if (cursor.moveToFirst()) {
				do {
					datBudget = new DatBudget();
					datBudget.target = cursor.getString(0);
					datBudget.category = cursor.getString(1);
					datBudget.subcategory = cursor.getString(2);
					datBudget.note = cursor.getString(3);
					datBudget.fromDate = cursor.getInt(4);
					datBudget.amount = cursor.getLong(5);
					datBudget.rowid = cursor.getLong(6);
					vectorBudgets.add(datBudget);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorBudgets;
	}

	/**
	 * Fills datTotal's monthly and yearly budgets from rows for its exact key that start on or
	 * before keyDate. Rows come in rising FROM_DATE, so the last monthly and the last yearly row
	 * win. Example: rows at 30000 (divisible by 10000, yearly) and 30105 (monthly) each set one
	 * field. Returns -1 on error.
	 */
	public int getBudgets(DatTotal datTotal, int keyDate) {
		Cursor cursor;
		where = "TARGET=? AND CATEGORY=? AND SUBCATEGORY=? AND FROM_DATE <=?";
		whereArgs = whereArgs4;
		whereArgs[0] = datTotal.target;
		whereArgs[1] = datTotal.category;
		whereArgs[2] = datTotal.subcategory;
		// Bound as text but compared as a number, because FROM_DATE has INTEGER affinity.
		whereArgs[3] = String.valueOf(keyDate);
		long amount;

		try {
			cursor = db.query("BUDGET", new String[] { "FROM_DATE", "AMOUNT" }, where, whereArgs,
					null, null, "FROM_DATE");
			if (cursor.moveToFirst()) {
				do {
					int fromDate = cursor.getInt(0);
					amount = cursor.getLong(1);
					if (fromDate % 10000 != 0)
						datTotal.budgetMonth = amount;
					else
						datTotal.budgetYear = amount;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
			return -1;
		}

		return 0;
	}

	/**
	 * Merges budgets into a list of totals that must be sorted by target, category and subcategory
	 * in String.compareTo order. A budget row whose key is found sets that total's budget;
	 * otherwise a new total is inserted at its sorted place, but only when the row's depth equals
	 * keyLevel. Only budgets starting on or before keyDate are read.
	 */
	public int getBudgets(Vector<DatTotal> vectorTotals, String target, String category,
			int keyDate, int keyLevel) {
		Cursor cursor;
		int fromDate;
		String rowTarget;
		String rowCategory;
		String rowSubcategory;
		boolean found;
		DatTotal datTotal;
		int level;
		where = "FROM_DATE <= " + keyDate;
		// Category is filtered only together with a target; a null category means every category
		// of that target.
		whereArgs = null;
		if (target != null && target.length() > 0) {
			where += " AND TARGET=?";
			whereArgs = whereArgs1;
			whereArgs[0] = target;

			if (category != null) {
				where += " AND CATEGORY=?";
				whereArgs = whereArgs2;
				whereArgs[0] = target;
				whereArgs[1] = category;

			}

		}

		long amount;

		try {
			cursor = db.query("BUDGET", new String[] { "TARGET", "CATEGORY", "SUBCATEGORY",
					"FROM_DATE", "AMOUNT" }, where, whereArgs, null, null, "TARGET, CATEGORY, "
					+ "SUBCATEGORY, FROM_DATE");
			if (cursor.moveToFirst()) {
				do {
					rowTarget = cursor.getString(0);
					rowCategory = cursor.getString(1);
					rowSubcategory = cursor.getString(2);
					fromDate = cursor.getInt(3);
					amount = cursor.getLong(4);
					// Depth counts filled key parts: a subcategory gives 3, a category 2, a target
					// 1, all blank 0.
					if (rowSubcategory.length() > 0)
						level = 3;
					else if (rowCategory.length() > 0)
						level = 2;
					else if (rowTarget.length() > 0)
						level = 1;
					else
						level = 0;
					int index = 0;
					found = true;
					// Walks the sorted totals until an equal key or the first larger one, so index
					// ends as the insert position. Each total passed with a non-empty part sets
					// keyLevel to its own depth, overriding the argument from then on.
					for (DatTotal tot : vectorTotals) {

						int cmpTarget = tot.target.compareTo(rowTarget);
						int cmpCategory = tot.category.compareTo(rowCategory);
						int cmpSubcategory = tot.subcategory.compareTo(rowSubcategory);
						if (cmpTarget == 0) {
							if (cmpCategory == 0) {
								if (cmpSubcategory == 0) {
									// total already exists: set its budget
									if (fromDate % 10000 != 0)
										tot.budgetMonth = amount;
									else
										tot.budgetYear = amount;
									// found false means the total already existed, so no new one
									// is added.
									found = false;
									break;
								} else if (cmpSubcategory > 0)
									break;
							} else if (cmpCategory > 0)
								break;
						} else if (cmpTarget > 0)
							break;
						if (tot.subcategory.length() > 0)
							keyLevel = 3;
						else if (tot.category.length() > 0)
							keyLevel = 2;
						else if (tot.target.length() > 0)
							keyLevel = 1;
						index++;
					}
					if (found && level == keyLevel) {
						datTotal = new DatTotal();
						datTotal.target = cursor.getString(0);
						datTotal.category = cursor.getString(1);
						datTotal.subcategory = cursor.getString(2);
						// The new total gets only this row's budget; its sums stay at DatTotal's
						// defaults.
						if (fromDate % 10000 != 0)
							datTotal.budgetMonth = amount;
						else
							datTotal.budgetYear = amount;
						vectorTotals.add(index, datTotal);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
			return -1;
		}

		return 0;
	}

	/**
	 * One budget by ROWID, or null.
	 */
	public DatBudget getBudget(long rowid) {
		Cursor cursor;
		DatBudget datBudget = null;
		String[] columns = new String[] { "TARGET", "CATEGORY", "SUBCATEGORY", "NOTE", "FROM_DATE",
				"AMOUNT" };

		try {
			cursor = db.query("BUDGET", columns, "ROWID=" + rowid, null, null, null, null);
			if (cursor.moveToFirst()) {
				datBudget = new DatBudget();
				datBudget.target = cursor.getString(0);
				datBudget.category = cursor.getString(1);
				datBudget.subcategory = cursor.getString(2);
				datBudget.note = cursor.getString(3);
				datBudget.fromDate = cursor.getInt(4);
				datBudget.amount = cursor.getLong(5);
				datBudget.rowid = rowid;
			} else {
				datBudget = null;
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datBudget;
	}

	/**
	 * One subcategory by its pair, or null.
	 */
	public DatSubcategory getSubcategory(String category, String subcategory) {
		Cursor cursor;
		DatSubcategory datSubcategory = null;
		String[] columns = new String[] { "NOTE", "STATE", "ROWID" };

		where = "CATEGORY=? AND SUBCATEGORY=?";
		whereArgs = whereArgs2;
		whereArgs[0] = category;
		whereArgs[1] = subcategory;

		try {
			cursor = db.query("SUBCATEGORY", columns, where, whereArgs, null, null, null);
			if (cursor.moveToFirst()) {
				datSubcategory = new DatSubcategory();
				datSubcategory.category = category;
				datSubcategory.subcategory = subcategory;
				datSubcategory.note = cursor.getString(0);
				datSubcategory.state = cursor.getInt(1);
				datSubcategory.rowid = cursor.getLong(2);
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datSubcategory;
	}

	/**
	 * One payee by name and exact type, or null.
	 */
	public DatPayee getPayee(String payee, int type) {
		Cursor cursor;
		DatPayee datPayee = null;
		String[] columns = new String[] { "RECENT_TARGET", "RECENT_CATEGORY", "RECENT_SUBCATEGORY",
				"RECENT_REASON", "NOTE", "ROWID" };

		where = "PAYEE=? AND TYPE=?";
		whereArgs = whereArgs2;
		whereArgs[0] = payee;
		whereArgs[1] = String.valueOf(type);

		try {
			cursor = db.query("PAYEE", columns, where, whereArgs, null, null, null);
			if (cursor.moveToFirst()) {
				datPayee = new DatPayee();
				datPayee.payee = payee;
				datPayee.type = type;
				datPayee.recentTarget = cursor.getString(0);
				datPayee.recentCategory = cursor.getString(1);
				datPayee.recentSubcategory = cursor.getString(2);
				datPayee.recentReason = cursor.getString(3);
				datPayee.note = cursor.getString(4);
				datPayee.rowid = cursor.getLong(5);
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datPayee;
	}

	/**
	 * One payee by ROWID, or null.
	 */
	public DatPayee getPayee(long rowid) {
		Cursor cursor;
		DatPayee datPayee = null;
		String[] columns = new String[] { "PAYEE", "RECENT_TARGET", "RECENT_CATEGORY",
				"RECENT_SUBCATEGORY", "RECENT_REASON", "NOTE", "TYPE" };

		try {
			cursor = db.query("PAYEE", columns, "ROWID=" + rowid, null, null, null, null);
			if (cursor.moveToFirst()) {
				datPayee = new DatPayee();
				datPayee.payee = cursor.getString(0);
				datPayee.recentTarget = cursor.getString(1);
				datPayee.recentCategory = cursor.getString(2);
				datPayee.recentSubcategory = cursor.getString(3);
				datPayee.recentReason = cursor.getString(4);
				datPayee.note = cursor.getString(5);
				datPayee.type = cursor.getInt(6);
				datPayee.rowid = rowid;
			} else {
				datPayee = null;
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datPayee;
	}

	/**
	 * type > 0 lists that type only; 0 lists all types but TYPE_TRANSFER; a negative type
	 * includes TYPE_TRANSFER as well. DatPayee.TYPE_TRANSFER rows hold the last transfer per
	 * source payee, written by setPayeeTransfer.
	 * searchText only switches filtering on; the text matched is Main.searchText, compared with
	 * lowercased payee and note. Also rebuilds sectionList.
	 */
	public Vector<DatPayee> getPayees(int type, String searchText) {
		Cursor cursor;
		DatPayee datPayee;
		Vector<DatPayee> vectorPayees = new Vector<DatPayee>();
		sectionList = new Vector<DatSection>();
		String[] columns = new String[] { "PAYEE", "RECENT_TARGET", "RECENT_CATEGORY",
				"RECENT_SUBCATEGORY", "RECENT_REASON", "NOTE", "TYPE", "ROWID" };

		where = null;
		// Positive types are filtered in SQL; zero and negative types read every row and are
		// filtered in the loop.
		if (type > 0) {
			where = "TYPE=" + String.valueOf(type);
		}

		DatSection datSection = null;
		int index = -1;
		try {
			cursor = db.query("PAYEE", columns, where, null, null, null, "PAYEE");
			if (cursor.moveToFirst()) {
				do {
					datPayee = new DatPayee();
					datPayee.payee = cursor.getString(0);
					datPayee.recentTarget = cursor.getString(1);
					datPayee.recentCategory = cursor.getString(2);
					datPayee.recentSubcategory = cursor.getString(3);
					datPayee.recentReason = cursor.getString(4);
					datPayee.note = cursor.getString(5);
					datPayee.type = cursor.getInt(6);
					datPayee.rowid = cursor.getLong(7);
					// && binds tighter than ||, so this skips transfer rows unless type is
					// negative, and any row with a null or empty name whatever its type.
					if (datPayee.type == DatPayee.TYPE_TRANSFER && type >= 0 || datPayee.payee == null
							|| datPayee.payee.length() <= 0)
						continue;
					// The stored text is lowercased but Main.searchText is used as given, so it
					// must already be lowercase to match.
					if (searchText != null
							&& searchText.length() != 0
							&& !datPayee.payee.toLowerCase().contains(Main.searchText)
							&& !datPayee.note.toLowerCase().contains(Main.searchText))
						continue;
					// add the payee to list
					vectorPayees.add(datPayee);
					index++;
					// add the section to be indexed
					if (datSection == null || datSection.letter != datPayee.payee.charAt(0)) {
						datSection = new DatSection(datPayee.payee.charAt(0), index);
						sectionList.add(datSection);
					}

				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorPayees;
	}

	/**
	 * One reason by payee, type and text, with total set to the sum of its template lines, or
	 * null.
	 */
	public DatReason getReason(String payee, int type, String reason) {
		Cursor cursor;
		DatReason datReason = null;
		String[] columns = new String[] { "NOTE", "ROWID" };

		where = "PAYEE=? AND REASON=? AND TYPE=" + String.valueOf(type);
		whereArgs = whereArgs2;
		whereArgs[0] = payee;
		whereArgs[1] = reason;

		try {
			cursor = db.query("REASON", columns, where, whereArgs, null, null, null);
			if (cursor.moveToFirst()) {
				datReason = new DatReason();
				datReason.payee = payee;
				datReason.type = type;
				datReason.reason = reason;
				datReason.note = cursor.getString(0);
				datReason.rowid = cursor.getLong(1);
				// getSplitItemsTotal reassigns whereArgs, after this query has already used it.
				datReason.total = getSplitItemsTotal(payee, type, reason);
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datReason;
	}

	/**
	 * One reason by ROWID with its template total, or null.
	 */
	public DatReason getReason(long rowid) {
		Cursor cursor;
		DatReason datReason = null;
		String[] columns = new String[] { "PAYEE", "REASON", "NOTE", "TYPE" };

		try {
			cursor = db.query("REASON", columns, "ROWID=" + rowid, null, null, null, null);
			if (cursor.moveToFirst()) {
				datReason = new DatReason();
				datReason.payee = cursor.getString(0);
				datReason.reason = cursor.getString(1);
				datReason.note = cursor.getString(2);
				datReason.type = cursor.getInt(3);
				datReason.rowid = rowid;
				datReason.total = getSplitItemsTotal(datReason.payee, datReason.type,
						datReason.reason);
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datReason;
	}

	/**
	 * Reasons of one payee and type by name; each costs one more query for its template total.
	 */
	public Vector<DatReason> getReasons(String payee, int type) {
		Cursor cursor;
		DatReason datReason;
		Vector<DatReason> vectorReasons = new Vector<DatReason>();
		String[] columns = new String[] { "REASON", "NOTE", "ROWID" };

		where = "PAYEE=? AND TYPE=" + String.valueOf(type);
		whereArgs = whereArgs1;
		whereArgs[0] = payee;

		try {
			cursor = db.query("REASON", columns, where, whereArgs, null, null, "REASON");
			if (cursor.moveToFirst()) {
				do {
					datReason = new DatReason();
					datReason.payee = payee;
					datReason.type = type;
					datReason.reason = cursor.getString(0);
					datReason.note = cursor.getString(1);
					datReason.rowid = cursor.getLong(2);
					datReason.total = getSplitItemsTotal(payee, type, datReason.reason);
					vectorReasons.add(datReason);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorReasons;
	}

	/**
	 * Lists items newest first, filtered by a chain of keys, and fills per-date totals and the
	 * static balance. target leads to category, then subcategory, then payee; without a target,
	 * category leads to subcategory; with neither, payee alone. A toDate above 0 adds an inclusive
	 * date range.
	 */
	public Vector<DatItem> getItems(String target, String category, String subcategory,
			String payee, int fromDate, int toDate) {
		Cursor cursor;
		DatItem datItem;
		DatItem datItemFirst = null;
		Vector<DatItem> vectorItems = new Vector<DatItem>();
		String[] columns = new String[] { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY",
				"SUBCATEGORY", "NOTE", "DATE", "TYPE", "AMOUNT_ACCOUNT", "AMOUNT_INCOME",
				"AMOUNT_EXPENSE", "ROWID" };

		String where_ = "";
		// and_ joins the date range to a key filter; with no key it stays empty so the range
		// stands alone.
		String and_ = "";
		where = where_;
		whereArgs = null;
		balance = 0;

		if (target != null) {
			where = where_ = "TARGET=?";
			and_ = " AND ";
			whereArgs = whereArgs1;
			whereArgs[0] = target;

			if (category != null) {
				where = where_ += " AND CATEGORY=?";
				and_ = " AND ";
				whereArgs = whereArgs2;
				whereArgs[0] = target;
				whereArgs[1] = category;

				if (subcategory != null) {
					where = where_ += " AND SUBCATEGORY=?";
					and_ = " AND ";
					whereArgs = whereArgs3;
					whereArgs[0] = target;
					whereArgs[1] = category;
					whereArgs[2] = subcategory;

					if (payee != null) {
						where = where_ += " AND PAYEE=?";
						and_ = " AND ";
						whereArgs = whereArgs4;
						whereArgs[0] = target;
						whereArgs[1] = category;
						whereArgs[2] = subcategory;
						whereArgs[3] = payee;

					}

				}

			}

		} else if (category != null) {
			where = where_ = "CATEGORY=?";
			and_ = " AND ";
			whereArgs = whereArgs1;
			whereArgs[0] = category;

			if (subcategory != null) {
				where = where_ += " AND SUBCATEGORY=?";
				and_ = " AND ";
				whereArgs = whereArgs2;
				whereArgs[0] = category;
				whereArgs[1] = subcategory;

			}

		} else if (payee != null) {
			where = where_ = "PAYEE=?";
			and_ = " AND ";
			whereArgs = whereArgs1;
			whereArgs[0] = payee;

		}

		// fromDate and toDate are written into the selection as numbers.
		if (toDate > 0)
			where = where_ += and_ + "DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			cursor = db.query("ITEM", columns, where, whereArgs, null, null,
					"DATE DESC, PAYEE, REASON");
			if (cursor.moveToFirst()) {
				do {
					datItem = new DatItem();
					datItem.account = cursor.getString(0);
					datItem.target = cursor.getString(1);
					datItem.reason = cursor.getString(2);
					datItem.payee = cursor.getString(3);
					datItem.category = cursor.getString(4);
					datItem.subcategory = cursor.getString(5);
					datItem.note = cursor.getString(6);
					datItem.date = cursor.getInt(7);
					datItem.setType(cursor.getInt(8));
					datItem.amountAccount = cursor.getLong(9);
					datItem.amountIncome = cursor.getLong(10);
					datItem.amountExpense = cursor.getLong(11);
					datItem.rowid = cursor.getLong(12);
					vectorItems.add(datItem);
					// Rows of one date are adjacent because of DATE DESC; the first row of each
					// date carries that date's totals, which are reset here.
					if (datItemFirst == null || datItem.date != datItemFirst.date) {
						datItem.totalExpense = 0;
						datItem.totalIncome = 0;
						datItem.totalAccount = 0;
						datItem.noTotalItem = false;
						datItemFirst = datItem;
					}
					balance += datItem.amountIncome;
					balance -= datItem.amountExpense;
					datItemFirst.totalExpense += datItem.amountExpense;
					datItemFirst.totalIncome += datItem.amountIncome;
					// Income rows add their account amount and other rows subtract it; split lines
					// add 0. Example: one date with an income of 300 and an expense of 100 gives
					// totalIncome 300, totalExpense 100 and totalAccount 200.
					if (datItem.amountIncome != 0)
						datItemFirst.totalAccount += datItem.amountAccount;
					else
						datItemFirst.totalAccount -= datItem.amountAccount;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorItems;
	}

	/**
	 * Lists items oldest first for one account, or for all accounts when account is null, empty or
	 * the all-accounts label; the label also sorts by account first. A toDate above 0 adds an
	 * inclusive range. No totals are filled.
	 */
	public Vector<DatItem> getItems(String account, int fromDate, int toDate) {
		Cursor cursor;
		DatItem datItem;
		Vector<DatItem> vectorItems = new Vector<DatItem>();

		String[] columns = new String[] { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY",
				"SUBCATEGORY", "NOTE", "DATE", "TYPE", "AMOUNT_ACCOUNT", "AMOUNT_INCOME",
				"AMOUNT_EXPENSE", "ROWID" };

		String where_ = "";
		String and_ = "";
		where = where_;
		whereArgs = null;
		String orderBy = "DATE, PAYEE, REASON";

		if (account != null) {
			if (account.equals(Main.res.getString(R.string.allAccounts1))) {
				// The label is replaced with an empty name so the account filter below is skipped.
				account = "";
				orderBy = "ACCOUNT, DATE, PAYEE, REASON";
			}
		}

		if (account != null && account.length() > 0) {
			where = where_ = "ACCOUNT=?";
			and_ = " AND ";
			whereArgs = whereArgs1;
			whereArgs[0] = account;
		}

		if (toDate > 0)
			where = where_ += and_ + "DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			cursor = db.query("ITEM", columns, where, whereArgs, null, null, orderBy);
			if (cursor.moveToFirst()) {
				do {
					datItem = new DatItem();
					datItem.account = cursor.getString(0);
					datItem.target = cursor.getString(1);
					datItem.reason = cursor.getString(2);
					datItem.payee = cursor.getString(3);
					datItem.category = cursor.getString(4);
					datItem.subcategory = cursor.getString(5);
					datItem.note = cursor.getString(6);
					datItem.date = cursor.getInt(7);
					datItem.setType(cursor.getInt(8));
					datItem.amountAccount = cursor.getLong(9);
					datItem.amountIncome = cursor.getLong(10);
					datItem.amountExpense = cursor.getLong(11);
					datItem.rowid = cursor.getLong(12);
					vectorItems.add(datItem);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorItems;
	}

	/**
	 * Lists rows that move money, newest first, for one account, one payee or all, filtered by
	 * Main.searchText, and fills per-date totals, the static balance and each date head's balance
	 * offset. A negative toDate turns fromDate into a count of dates to return, with no date
	 * range.
	 */
	public Vector<DatItem> getItemsAccount(String account, String payee, int fromDate, int toDate) {
		Cursor cursor;
		DatItem datItem;
		DatItem datItemFirst = null;
		String and_;
		int count;
		boolean found;
		int entries = 0;
		long amountAccount = 0;

		// Example: fromDate 7 with toDate -1 asks for the 7 newest dates; a toDate of 0 or more
		// means no count.
		if (toDate >= 0)
			entries = -1;
		else
			entries = fromDate;

		Vector<DatItem> vectorItems = new Vector<DatItem>();
		String[] columns = new String[] { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY",
				"SUBCATEGORY", "NOTE", "DATE", "TYPE", "AMOUNT_ACCOUNT", "AMOUNT_INCOME",
				"AMOUNT_EXPENSE", "ROWID" };

		String where_ = "";
		where = null;
		whereArgs = null;
		String limit = null;
		// A count below Main.unlimitedDays also caps the rows read at ten per requested date, so 7
		// dates read at most 70 rows.
		if (entries > 0 && entries < Main.unlimitedDays)
			limit = String.valueOf(entries * 10);
		balance = 0;

		if (account != null) {
			where = where_ = "ACCOUNT=?";
			and_ = "";
			whereArgs = whereArgs1;
			whereArgs[0] = account;

		} else if (payee != null) {
			where = where_ = "PAYEE=?";
			and_ = " AND ";
			whereArgs = whereArgs1;
			whereArgs[0] = payee;
		} else
			and_ = "";

		// For one account only the lower bound goes into SQL; the upper bound is checked per row
		// below, so rows after toDate are still read and feed the running offset without being
		// listed. For a payee or no filter the whole range goes into SQL.
		if (toDate > 0)
			if (account != null)
				where = where_ += " AND DATE > " + fromDate;
			else
				where = where_ += and_ + "DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			// AMOUNT_ACCOUNT DESC puts positive account amounts ahead of the zero-amount split
			// lines of the same date.
			cursor = db.query("ITEM", columns, where, where == null ? null : whereArgs, null, null,
					"DATE DESC, AMOUNT_ACCOUNT DESC", limit);
			count = 0;
			found = true;
			if (cursor.moveToFirst()) {
				do {
					if (entries > 0) {
						if (count >= entries)
							break;
					}
					datItem = new DatItem();
					datItem.account = cursor.getString(0);
					datItem.target = cursor.getString(1);
					datItem.reason = cursor.getString(2);
					datItem.payee = cursor.getString(3);
					datItem.category = cursor.getString(4);
					datItem.subcategory = cursor.getString(5);
					datItem.note = cursor.getString(6);
					datItem.date = cursor.getInt(7);
					datItem.setType(cursor.getInt(8));
					datItem.amountAccount = cursor.getLong(9);
					datItem.amountIncome = cursor.getLong(10);
					datItem.amountExpense = cursor.getLong(11);
					datItem.rowid = cursor.getLong(12);
					// Listed only if it moves money and, for one account, falls on or before
					// toDate; split lines with amount 0 are never listed here. found keeps its
					// last value for rows not tested.
					if (datItem.amountAccount != 0
							&& (account == null || toDate <= 0 || datItem.date <= toDate)) {
						// Stored text is lowercased while Main.searchText is used as given.
						if (Main.searchText.length() == 0
								|| datItem.payee.toLowerCase().contains(Main.searchText)
								|| datItem.reason.toLowerCase().contains(Main.searchText)
								|| datItem.note.toLowerCase().contains(Main.searchText)) {
							found = true;
							vectorItems.add(datItem);
						} else {
							found = false;
						}
					}
					// Each date head gets the offset built from all newer rows read; for one
					// account, adding it to the current balance gives the balance at the end of
					// that date. Example: newest an expense of 50, then an income of 200 on an
					// earlier date: the first head gets 0, the second 50.
					if (datItemFirst == null || datItem.date != datItemFirst.date) {
						datItem.balance = amountAccount;
						datItem.totalExpense = 0;
						datItem.totalIncome = 0;
						datItem.totalAccount = 0;
						datItem.noTotalItem = false;
						datItemFirst = datItem;
						// A date counts toward the requested number only when found is true as its
						// first row is read.
						if (found)
							count++;
					}
					balance += datItem.amountIncome;
					balance -= datItem.amountExpense;
					datItemFirst.totalExpense += datItem.amountExpense;
					datItemFirst.totalIncome += datItem.amountIncome;
					if (datItem.amountIncome != 0)
						datItemFirst.totalAccount += datItem.amountAccount;
					else
						datItemFirst.totalAccount -= datItem.amountAccount;
					// Undoes each row's effect going back in time: income lowers the offset,
					// anything else raises it.
					if (datItem.type == DatItem.TYPE_INCOME)
						amountAccount -= datItem.amountAccount;
					else
						amountAccount += datItem.amountAccount;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorItems;
	}

	/**
	 * One item by ROWID, or null.
	 */
	public DatItem getItem(long itemRowid) {
		Cursor cursor;
		DatItem datItem = null;
		String[] columns = new String[] { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY",
				"SUBCATEGORY", "NOTE", "DATE", "TYPE", "AMOUNT_ACCOUNT", "AMOUNT_INCOME",
				"AMOUNT_EXPENSE" };

		try {
			cursor = db.query("ITEM", columns, "ROWID=" + itemRowid, null, null, null, null);
			if (cursor.moveToFirst()) {
				datItem = new DatItem();
				datItem.account = cursor.getString(0);
				datItem.target = cursor.getString(1);
				datItem.reason = cursor.getString(2);
				datItem.payee = cursor.getString(3);
				datItem.category = cursor.getString(4);
				datItem.subcategory = cursor.getString(5);
				datItem.note = cursor.getString(6);
				datItem.date = cursor.getInt(7);
				datItem.setType(cursor.getInt(8));
				datItem.amountAccount = cursor.getLong(9);
				datItem.amountIncome = cursor.getLong(10);
				datItem.amountExpense = cursor.getLong(11);
				datItem.rowid = itemRowid;
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datItem;
	}

	/**
	 * For a split line (account amount 0), returns the nearest earlier row with the same date,
	 * account, payee and reason that moves money, which is the header insertItems wrote before it.
	 * A row that already moves money, or a line with no such header, is returned as passed in.
	 */
	public DatItem getItemHeader(DatItem item) {
		Cursor cursor;
		DatItem datItem = item;
		String[] columns = new String[] { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY",
				"SUBCATEGORY", "NOTE", "DATE", "TYPE", "AMOUNT_ACCOUNT", "AMOUNT_INCOME",
				"AMOUNT_EXPENSE", "ROWID" };

		if (datItem.amountAccount != 0)
			return item;

		where = "DATE=? AND ACCOUNT=? AND PAYEE=? AND REASON=? AND AMOUNT_ACCOUNT <> 0 AND ROWID<?";
		// Date and rowid are bound as text; DATE and ROWID are compared as numbers through their
		// integer affinity.
		whereArgs5[0] = String.valueOf(datItem.date);
		whereArgs5[1] = datItem.account;
		whereArgs5[2] = datItem.payee;
		whereArgs5[3] = datItem.reason;
		whereArgs5[4] = String.valueOf(datItem.rowid);

		try {
			// ROWID DESC makes the first match the nearest one.
			cursor = db.query("ITEM", columns, where, whereArgs5, null, null, "ROWID DESC", null);
			if (cursor.moveToFirst()) {
				datItem = new DatItem();
				datItem.account = cursor.getString(0);
				datItem.target = cursor.getString(1);
				datItem.reason = cursor.getString(2);
				datItem.payee = cursor.getString(3);
				datItem.category = cursor.getString(4);
				datItem.subcategory = cursor.getString(5);
				datItem.note = cursor.getString(6);
				datItem.date = cursor.getInt(7);
				datItem.setType(cursor.getInt(8));
				datItem.amountAccount = cursor.getLong(9);
				datItem.amountIncome = cursor.getLong(10);
				datItem.amountExpense = cursor.getLong(11);
				datItem.rowid = cursor.getLong(12);
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datItem;
	}

	/**
	 * Finds the row insertItemTo wrote for a transfer. It is a later row with the same target and
	 * category whose subcategory is this row's account, of type DatItem.TYPE_INCOME, and whose
	 * account is this row's subcategory.
	 */
	public DatItem getItemTo(DatItem datItemFrom) {
		Cursor cursor;
		DatItem datItem = null;
		String[] columns = new String[] { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY",
				"SUBCATEGORY", "NOTE", "DATE", "TYPE", "AMOUNT_ACCOUNT", "AMOUNT_INCOME",
				"AMOUNT_EXPENSE", "ROWID" };

		int i = 100;
		where = "TARGET=? AND CATEGORY=? AND SUBCATEGORY=? AND ROWID>?";
		// SUBCATEGORY must equal the source's account, since insertItemTo stores the source
		// account there; the rest of the pairing is checked per row below.
		whereArgs4[0] = datItemFrom.target;
		whereArgs4[1] = datItemFrom.category;
		whereArgs4[2] = datItemFrom.account;
		whereArgs4[3] = String.valueOf(datItemFrom.rowid);

		try {
			cursor = db.query("ITEM", columns, where, whereArgs4, null, null, "ROWID");
			if (cursor.moveToFirst()) {
				while (true) {
					// after 100 items the last one read is returned
					if (i-- <= 0)
						break;
					datItem = new DatItem();
					datItem.account = cursor.getString(0);
					datItem.target = cursor.getString(1);
					datItem.reason = cursor.getString(2);
					datItem.payee = cursor.getString(3);
					datItem.category = cursor.getString(4);
					datItem.subcategory = cursor.getString(5);
					datItem.note = cursor.getString(6);
					datItem.date = cursor.getInt(7);
					datItem.setType(cursor.getInt(8));
					datItem.amountAccount = cursor.getLong(9);
					datItem.amountIncome = cursor.getLong(10);
					datItem.amountExpense = cursor.getLong(11);
					datItem.rowid = cursor.getLong(12);
					// Rows of other types, or whose account is not the source's subcategory, are
					// passed over.
					if (datItem.type == DatItem.TYPE_INCOME) {
						if (datItem.account.equals(datItemFrom.subcategory)
								&& datItem.subcategory.equals(datItemFrom.account)
								&& datItem.target.equals(datItemFrom.target)
								&& datItem.category.equals(datItemFrom.category)) {
							break;
						}
					}
					if (!cursor.moveToNext()) {
						// no matching transfer item
						datItem = null;
						break;
					}
				}
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datItem;
	}

	/**
	 * Saves a reminder with its split lines in the same shape as insertItems: none, one line
	 * folded in, or a header plus one row per line in one transaction. There are no transfer
	 * mirrors and no currency conversion, and TYPE is stored as is.
	 */
	public int insertReminders(DatReminder datReminder, Vector<DatSplitItem> vectorSplitItems) {
		int err = 0;

		// remove summary from vectorSplitItems if exists
		if (vectorSplitItems != null && vectorSplitItems.size() > 0
				&& vectorSplitItems.lastElement().rowid < 0) {
			// A last element with a negative rowid is a summary row; it is removed from the
			// caller's vector.
			vectorSplitItems.remove(vectorSplitItems.size() - 1);
		}

		if (vectorSplitItems == null || vectorSplitItems.size() == 0)
			return insertReminder(datReminder, true);

		// inserted as a Reminder
		else if (vectorSplitItems.size() == 1) {
			DatSplitItem datSplitItem = vectorSplitItems.firstElement();
			datReminder.target = datSplitItem.target;
			datReminder.category = datSplitItem.category;
			datReminder.subcategory = datSplitItem.subcategory;
			String originalNote = datReminder.note;
			// The note is built as in insertItems: line name, line note and previous note, each on
			// its own line, skipping empty parts.
			datReminder.note = datSplitItem.reasonItem;
			if (datSplitItem.note.length() > 0)
				datReminder.note += "\n" + datSplitItem.note;
			if (originalNote.length() > 0)
				datReminder.note += "\n" + originalNote;
			datReminder.amountAccount = datSplitItem.amount;
			switch (datReminder.type) {
			case DatItem.TYPE_EXPENSE:
				datReminder.amountIncome = 0;
				datReminder.amountExpense = datSplitItem.amount;
				break;
			case DatItem.TYPE_INCOME:
				datReminder.amountIncome = datSplitItem.amount;
				datReminder.amountExpense = 0;
				break;
			}
			return insertReminder(datReminder, true);
		}

		// inserted as Reminders with SplitItems
		else
			try {

				// insertReminder with updateDate false joins this transaction; the first failure
				// skips the commit and rolls back the header and earlier lines.
				db.beginTransaction();

				// The header keeps amountAccount and loses income, expense and target, so the sums
				// in getReminders count only the lines.
				datReminder.amountIncome = datReminder.amountExpense = 0;
				datReminder.target = datReminder.category = datReminder.subcategory = "";
				err = insertReminder(datReminder, false);
				// insert SplitItems
				if (err == 0)
					for (DatSplitItem datSplitItem : vectorSplitItems) {
						DatReminder datReminderSplit = new DatReminder();
						datReminderSplit.account = datReminder.account;
						datReminderSplit.payee = datReminder.payee;
						datReminderSplit.reason = datReminder.reason;
						datReminderSplit.target = datSplitItem.target;
						datReminderSplit.category = datSplitItem.category;
						datReminderSplit.subcategory = datSplitItem.subcategory;
						datReminderSplit.note = datSplitItem.reasonItem;
						if (datSplitItem.note.length() > 0)
							datReminderSplit.note += "\n" + datSplitItem.note;
						// Zero marks the row as a line: deleteReminder and
						// getSplitItems(DatReminder) stop at the next nonzero amount.
						datReminderSplit.amountAccount = 0;
						datReminderSplit.date = datReminder.date;
						datReminderSplit.type = datReminder.type;
						switch (datReminder.type) {
						case DatItem.TYPE_EXPENSE:
							datReminderSplit.amountExpense = datSplitItem.amount;
							break;
						case DatItem.TYPE_INCOME:
							datReminderSplit.amountIncome = datSplitItem.amount;
							break;
						}
						if ((err = insertReminder(datReminderSplit, false)) != 0)
							break;
					}
				if (err == 0)
					db.setTransactionSuccessful();
			} catch (Throwable tr) {
				lastError = Main.getStackMessage(tr);
				return -1;
			} finally {
				db.endTransaction();
			}

		return err;
	}

	/**
	 * Inserts one REMINDER row; updateDate only decides whether this call owns the transaction.
	 * With updateDate false the caller must not commit after a nonzero result.
	 */
	public int insertReminder(DatReminder datReminder, boolean updateDate) {
		int err = 0;

		try {

			if (updateDate)
				db.beginTransaction();
			values.clear();
			values.put("ROWID", getRowid(datReminder.rowid));
			values.put("ACCOUNT", datReminder.account);
			values.put("TARGET", datReminder.target);
			values.put("PAYEE", datReminder.payee);
			values.put("REASON", datReminder.reason);
			values.put("CATEGORY", datReminder.category);
			values.put("SUBCATEGORY", datReminder.subcategory);
			values.put("NOTE", datReminder.note);
			values.put("DATE", datReminder.date);
			values.put("TYPE", datReminder.type);
			values.put("STATUS", datReminder.status);
			values.put("REP_CYCLE", datReminder.repCycle);
			values.put("REP_COUNT", datReminder.repCount);
			values.put("AMOUNT_ACCOUNT", datReminder.amountAccount);
			values.put("AMOUNT_INCOME", datReminder.amountIncome);
			values.put("AMOUNT_EXPENSE", datReminder.amountExpense);
			db.insertOrThrow("REMINDER", null, values);
			if (updateDate)
				db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			if (updateDate)
				db.endTransaction();
		}

		return err;
	}

	/**
	 * Rewrites a reminder by ROWID. A keyDate above 0 is the header's previous date: its split
	 * lines still stored under that date, with the same type, account, payee and reason and a
	 * later ROWID, are moved to the new date so getSplitItems(DatReminder) still finds them. Every
	 * later row matching these keys moves.
	 */
	public int updateReminder(DatReminder datReminder, int keyDate) {
		int err = 0;

		try {
			db.beginTransaction();
			values.clear();
			values.put("ACCOUNT", datReminder.account);
			values.put("TARGET", datReminder.target);
			values.put("PAYEE", datReminder.payee);
			values.put("REASON", datReminder.reason);
			values.put("CATEGORY", datReminder.category);
			values.put("SUBCATEGORY", datReminder.subcategory);
			values.put("NOTE", datReminder.note);
			values.put("DATE", datReminder.date);
			values.put("TYPE", datReminder.type);
			values.put("STATUS", datReminder.status);
			values.put("REP_CYCLE", datReminder.repCycle);
			values.put("REP_COUNT", datReminder.repCount);
			values.put("AMOUNT_ACCOUNT", datReminder.amountAccount);
			values.put("AMOUNT_INCOME", datReminder.amountIncome);
			values.put("AMOUNT_EXPENSE", datReminder.amountExpense);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(datReminder.rowid);
			db.update("REMINDER", values, where, whereArgs1);

			if (keyDate > 0) {

				values.clear();
				values.put("DATE", datReminder.date);
				where = "DATE=" + keyDate + " AND TYPE=" + datReminder.type
						+ " AND ACCOUNT=? AND PAYEE=? AND REASON=? AND ROWID>" + datReminder.rowid;
				whereArgs3[0] = datReminder.account;
				whereArgs3[1] = datReminder.payee;
				whereArgs3[2] = datReminder.reason;

				db.update("REMINDER", values, where, whereArgs3);

			}

			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
			err = DB_ERROR_FULL;
		} catch (SQLiteConstraintException ex) {
			err = DB_ERROR_CONSTRAINT;
		} catch (Throwable tr) {
			err = -1;
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}

		return err;
	}

	/**
	 * Edits a reminder. && binds tighter than ||: the old entry is deleted and reinserted when the
	 * old reminder had no target or new lines were given; otherwise it is updated in place. The
	 * old reminder must exist, since its target is read.
	 */
	public int updateReminders(DatReminder newDatReminder, Vector<DatSplitItem> vectorSplitItems) {
		int err = 0;
		DatReminder oldDatReminder;

		oldDatReminder = getReminder(newDatReminder.rowid);

		// do not delete SplitItems if Reminder has no SplitItems (no Target)
		if (oldDatReminder.target.length() == 0 || vectorSplitItems != null
				&& vectorSplitItems.size() > 0) {
			// Delete and reinsert each commit on their own.
			if ((err = deleteReminder(newDatReminder.rowid, oldDatReminder)) == 0)
				err = insertReminders(newDatReminder, vectorSplitItems);
		} else
			err = updateReminder(newDatReminder, 0);

		return err;
	}

	/**
	 * Deletes a reminder and, if it moves money, its split lines up to the next row that moves
	 * money, in one transaction; reminders carry no balance. datReminder may be passed in or is
	 * read by ROWID.
	 */
	public int deleteReminder(long reminderRowid, DatReminder datReminder) {
		Cursor cursor;
		DatReminder oldReminder;
		String[] columns = new String[] { "ROWID", "AMOUNT_ACCOUNT", };

		if (datReminder == null)
			oldReminder = getReminder(reminderRowid);
		else
			oldReminder = datReminder;

		try {
			db.beginTransaction();
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(reminderRowid);
			db.delete("REMINDER", where, whereArgs1);

			if (oldReminder != null && oldReminder.amountAccount != 0) {

				// remove split items
				where = "DATE=" + oldReminder.date + " AND TYPE=" + oldReminder.type
						+ " AND ACCOUNT=? AND PAYEE=? AND REASON=? AND ROWID>" + oldReminder.rowid;
				whereArgs3[0] = oldReminder.account;
				whereArgs3[1] = oldReminder.payee;
				whereArgs3[2] = oldReminder.reason;
				// Lines follow the header in ROWID order with the same date, type, account, payee
				// and reason; the scan stops at the next nonzero amount.
				cursor = db.query("REMINDER", columns, where, whereArgs3, null, null, "ROWID");
				if (cursor.moveToFirst()) {
					do {
						if (cursor.getLong(1) != 0)
							break;
						where = "ROWID=?";
						whereArgs1[0] = String.valueOf(cursor.getLong(0));
						db.delete("REMINDER", where, whereArgs1);
					} while (cursor.moveToNext());
				}
				cursor.close();

			}
			db.setTransactionSuccessful();
		} catch (Throwable tr) {
			lastError = Main.getStackMessage(tr);
			return -1;
		} finally {
			db.endTransaction();
		}

		return 0;
	}

	/**
	 * One reminder by ROWID, or null.
	 */
	public DatReminder getReminder(long rowid) {
		Cursor cursor;
		DatReminder datReminder = null;
		String[] columns = new String[] { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY",
				"SUBCATEGORY", "NOTE", "DATE", "TYPE", "STATUS", "REP_CYCLE", "REP_COUNT",
				"AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE" };

		try {
			cursor = db.query("REMINDER", columns, "ROWID=" + rowid, null, null, null, null);
			if (cursor.moveToFirst()) {
				datReminder = new DatReminder();
				datReminder.account = cursor.getString(0);
				datReminder.target = cursor.getString(1);
				datReminder.reason = cursor.getString(2);
				datReminder.payee = cursor.getString(3);
				datReminder.category = cursor.getString(4);
				datReminder.subcategory = cursor.getString(5);
				datReminder.note = cursor.getString(6);
				datReminder.date = cursor.getInt(7);
				datReminder.type = cursor.getInt(8);
				datReminder.status = cursor.getInt(9);
				datReminder.repCycle = cursor.getInt(10);
				datReminder.repCount = cursor.getInt(11);
				datReminder.amountAccount = cursor.getLong(12);
				datReminder.amountIncome = cursor.getLong(13);
				datReminder.amountExpense = cursor.getLong(14);
				datReminder.rowid = rowid;
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datReminder;
	}

	/**
	 * Lists reminders by date. A row that moves money and starts a new date or currency becomes
	 * the group head. It sums the income and expense of its group and gets titlePriority: the
	 * highest i from PRIORITY_URGENT down to 1 whose dateArray[i] is on or after its date, else
	 * PRIORITY_NONE. dateArray needs at least six entries. Split rows are listed only with
	 * allPayees or before the first head. Rows dropped by the search count into no sum.
	 */
	public Vector<DatReminder> getReminders(boolean allPayees) {
		Cursor cursor;
		DatReminder datReminder;
		DatReminder datReminderFirst = null;
		Vector<DatReminder> vectorReminders = new Vector<DatReminder>();
		String[] columns = new String[] { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY",
				"SUBCATEGORY", "NOTE", "DATE", "TYPE", "STATUS", "REP_CYCLE", "REP_COUNT",
				"AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE", "ROWID" };

		int[] dateArray = Format.getPriorityDates();

		try {
			cursor = db.query("REMINDER", columns, null, null, null, null,
					"DATE, ACCOUNT, PAYEE, REASON");
			if (cursor.moveToFirst()) {
				do {
					datReminder = new DatReminder();
					datReminder.account = cursor.getString(0);
					datReminder.target = cursor.getString(1);
					datReminder.reason = cursor.getString(2);
					datReminder.payee = cursor.getString(3);
					datReminder.category = cursor.getString(4);
					datReminder.subcategory = cursor.getString(5);
					datReminder.note = cursor.getString(6);
					datReminder.date = cursor.getInt(7);
					datReminder.type = cursor.getInt(8);
					datReminder.status = cursor.getInt(9);
					datReminder.repCycle = cursor.getInt(10);
					datReminder.repCount = cursor.getInt(11);
					datReminder.amountAccount = cursor.getLong(12);
					datReminder.amountIncome = cursor.getLong(13);
					datReminder.amountExpense = cursor.getLong(14);
					datReminder.rowid = cursor.getLong(15);

					if (!allPayees && Main.searchText.length() != 0
							&& !datReminder.payee.toLowerCase().contains(Main.searchText)
							&& !datReminder.reason.toLowerCase().contains(Main.searchText)
							&& !datReminder.note.toLowerCase().contains(Main.searchText))
						continue;
					// Currency comes from the account, or from the target for rows without one; a
					// change of currency starts a new group even on the same date.
					if (datReminder.account.length() > 0)
						datReminder.currency = Main.getCurrencyAccount(datReminder.account);
					else
						datReminder.currency = Main.getCurrencyTarget(datReminder.target);
					if ((datReminder.amountAccount != 0)
							&& (datReminderFirst == null || datReminder.date != datReminderFirst.date || !datReminder.currency
									.equals(datReminderFirst.currency))) {
						datReminder.totalExpense = 0;
						datReminder.totalIncome = 0;
						datReminder.totalAccount = 0;
						datReminder.titlePriority = DatReminder.PRIORITY_NONE;
						for (int i = DatReminder.PRIORITY_URGENT; i > 0; i--) {
							if (datReminder.date <= dateArray[i]) {
								datReminder.titlePriority = i;
								break;
							}
						}
						datReminderFirst = datReminder;
					}
					// Every row after the first head that passed the search adds to the current
					// head's sums. Example: a header with 0 income and expense followed by expense
					// lines of 30 and 20 leaves the head's totalExpense at 50.
					if (datReminderFirst != null) {
						datReminderFirst.totalExpense += datReminder.amountExpense;
						datReminderFirst.totalIncome += datReminder.amountIncome;
					}
					if (datReminder.amountAccount != 0 || allPayees || datReminderFirst == null)
						vectorReminders.add(datReminder);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorReminders;
	}

	/**
	 * Earliest reminder of type DatItem.TYPE_EXPENSE whose status is not STATUS_ONLY_PLANNING,
	 * with titlePriority worked out as in getReminders; null when there is none. The loop ends on
	 * the row after the match.
	 */
	public DatReminder getNextReminder() {
		Cursor cursor;
		DatReminder datReminder = null;
		// Only DATE, TYPE and STATUS are read, so other fields of the returned reminder keep
		// DatReminder's defaults.
		String[] columns = new String[] { "DATE", "TYPE", "STATUS" };

		int[] dateArray = Format.getPriorityDates();

		try {
			cursor = db.query("REMINDER", columns, null, null, null, null, "DATE");
			if (cursor.moveToFirst()) {
				do {
					if (datReminder != null)
						break;
					datReminder = new DatReminder();
					datReminder.date = cursor.getInt(0);
					datReminder.type = cursor.getInt(1);
					datReminder.status = cursor.getInt(2);
					datReminder.titlePriority = DatReminder.PRIORITY_NONE;
					// A row that does not qualify is dropped by setting datReminder back to null,
					// which keeps the loop going.
					if (datReminder.type != DatItem.TYPE_EXPENSE
							|| datReminder.status == DatReminder.STATUS_ONLY_PLANNING)
						datReminder = null;
					else {
						for (int i = DatReminder.PRIORITY_URGENT; i > 0; i--) {
							if (datReminder.date <= dateArray[i]) {
								datReminder.titlePriority = i;
								break;
							}
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datReminder;
	}

	/**
	 * Sums income and expense per target over an optional date range, keeping only targets with a
	 * TARGET row at STATE 0, then merges budgets at depth 1. An empty target groups by target; a
	 * named one sums only that target. fromDate doubles as the budget key date.
	 */
	public Vector<DatTotal> getTotals(int fromDate, int toDate, String target) {
		Cursor cursor;
		DatTotal datTotal;
		Vector<DatTotal> vectorTotals = new Vector<DatTotal>();
		String[] columns = new String[] { "TARGET", "SUM(AMOUNT_INCOME)", "SUM(AMOUNT_EXPENSE)" };

		String groupBy = null;
		where = null;
		whereArgs = null;
		if (target.length() > 0) {
			where = "TARGET=?";
			whereArgs = whereArgs1;
			whereArgs[0] = target;
		} else
			groupBy = "TARGET";

		if (toDate > 0)
			if (where == null)
				where = "DATE BETWEEN " + fromDate + " AND " + toDate;
			else
				where += " AND DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			cursor = db.query("ITEM", columns, where, whereArgs, groupBy, null, null);
			if (cursor.moveToFirst()) {
				do {
					datTotal = new DatTotal();
					datTotal.target = cursor.getString(0);
					datTotal.totalIncome = cursor.getLong(1);
					datTotal.totalExpense = cursor.getLong(2);
					// Rows with a blank target are left out, as are targets with no TARGET row or
					// a state other than 0.
					if (datTotal.target.length() > 0) {
						DatTarget datTarget = getTarget(datTotal.target);
						if (datTarget != null && datTarget.state == 0)
							vectorTotals.add(datTotal);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		// Runs after the cursor is closed, and even after an error, on whatever totals were read.
		getBudgets(vectorTotals, target, null, fromDate, 1);

		return vectorTotals;
	}

	/**
	 * Sums per category of one target, dropping blank categories, then merges budgets at depth 2.
	 */
	public Vector<DatTotal> getTotals(String target, int fromDate, int toDate) {
		Cursor cursor;
		DatTotal datTotal;
		Vector<DatTotal> vectorTotals = new Vector<DatTotal>();
		String[] columns = new String[] { "CATEGORY", "SUM(AMOUNT_INCOME)", "SUM(AMOUNT_EXPENSE)" };

		where = "TARGET=?";
		whereArgs = whereArgs1;
		whereArgs[0] = target;

		if (toDate > 0)
			where += " AND DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			cursor = db.query("ITEM", columns, where, whereArgs, "CATEGORY", null, null);
			if (cursor.moveToFirst()) {
				do {
					datTotal = new DatTotal();
					datTotal.target = target;
					datTotal.category = cursor.getString(0);
					datTotal.totalIncome = cursor.getLong(1);
					datTotal.totalExpense = cursor.getLong(2);
					if (datTotal.category.length() > 0)
						vectorTotals.add(datTotal);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		getBudgets(vectorTotals, target, null, fromDate, 2);

		return vectorTotals;
	}

	/**
	 * Sums per subcategory of one target and category, dropping blank subcategories, then merges
	 * budgets at depth 3.
	 */
	public Vector<DatTotal> getTotals(String target, String category, int fromDate, int toDate) {
		Cursor cursor;
		DatTotal datTotal;
		Vector<DatTotal> vectorTotals = new Vector<DatTotal>();
		String[] columns = new String[] { "SUBCATEGORY", "SUM(AMOUNT_INCOME)", "SUM(AMOUNT_EXPENSE)" };

		where = "TARGET=? AND CATEGORY = ?";
		whereArgs = whereArgs2;
		whereArgs[0] = target;
		whereArgs[1] = category;

		if (toDate > 0)
			where += " AND DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			cursor = db.query("ITEM", columns, where, whereArgs, "SUBCATEGORY", null, null);
			if (cursor.moveToFirst()) {
				do {
					datTotal = new DatTotal();
					datTotal.target = target;
					datTotal.category = category;
					datTotal.subcategory = cursor.getString(0);
					datTotal.totalIncome = cursor.getLong(1);
					datTotal.totalExpense = cursor.getLong(2);
					if (datTotal.subcategory.length() > 0)
						vectorTotals.add(datTotal);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		getBudgets(vectorTotals, target, category, fromDate, 3);

		return vectorTotals;
	}

	/**
	 * Sums per payee for one target, category and subcategory, dropping blank payees; no budgets
	 * are merged.
	 */
	public Vector<DatTotal> getTotals(String target, String category, String subcategory,
			int fromDate, int toDate) {
		Cursor cursor;
		DatTotal datTotal;
		Vector<DatTotal> vectorTotals = new Vector<DatTotal>();
		String[] columns = new String[] { "PAYEE", "SUM(AMOUNT_INCOME)", "SUM(AMOUNT_EXPENSE)" };

		where = "TARGET=? AND CATEGORY=? AND SUBCATEGORY=?";
		whereArgs = whereArgs3;
		whereArgs[0] = target;
		whereArgs[1] = category;
		whereArgs[2] = subcategory;

		if (toDate > 0)
			where += " AND DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			cursor = db.query("ITEM", columns, where, whereArgs, "PAYEE", null, null);
			if (cursor.moveToFirst()) {
				do {
					datTotal = new DatTotal();
					datTotal.target = target;
					datTotal.category = category;
					datTotal.subcategory = subcategory;
					datTotal.payee = cursor.getString(0);
					datTotal.totalIncome = cursor.getLong(1);
					datTotal.totalExpense = cursor.getLong(2);
					if (datTotal.payee.length() > 0)
						vectorTotals.add(datTotal);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorTotals;
	}

	/**
	 * Sums income and expense for one key over an optional range, then reads its budgets. The key
	 * narrows from the left: category counts only when set, subcategory only after a category,
	 * payee only after a subcategory. A negative sum is moved to the other side.
	 */
	public DatTotal getTotal(String target, String category, String subcategory, String payee,
			int fromDate, int toDate) {
		Cursor cursor;
		DatTotal datTotal = new DatTotal();
		String[] columns = new String[] { "SUM(AMOUNT_INCOME)", "SUM(AMOUNT_EXPENSE)" };

		where = "TARGET=?";
		whereArgs = whereArgs1;
		whereArgs[0] = target;

		if (category != null && category.length() > 0) {
			where += " AND CATEGORY=?";
			whereArgs = whereArgs2;
			whereArgs[0] = target;
			whereArgs[1] = category;

			if (subcategory != null && subcategory.length() > 0) {
				where += " AND SUBCATEGORY=?";
				whereArgs = whereArgs3;
				whereArgs[0] = target;
				whereArgs[1] = category;
				whereArgs[2] = subcategory;

				if (payee != null && payee.length() > 0) {
					where += " AND PAYEE=?";
					whereArgs = whereArgs4;
					whereArgs[0] = target;
					whereArgs[1] = category;
					whereArgs[2] = subcategory;
					whereArgs[3] = payee;
				}
			}
		}

		if (toDate > 0)
			where += " AND DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			cursor = db.query("ITEM", columns, where, whereArgs, null, null, null);
			// An aggregate query returns one row; with no matching items the sums are NULL and the
			// platform's SQLite cursor reads them as 0.
			if (cursor.moveToFirst()) {

				datTotal.target = target;
				datTotal.category = category;
				datTotal.subcategory = subcategory;
				datTotal.payee = payee;
				datTotal.totalIncome = cursor.getLong(0);
				datTotal.totalExpense = cursor.getLong(1);
				// Example: income -40 and expense 100 become income 0 and expense 140.
				if (datTotal.totalIncome < 0) {
					datTotal.totalExpense += -datTotal.totalIncome;
					datTotal.totalIncome = 0;
				}
				if (datTotal.totalExpense < 0) {
					datTotal.totalIncome += -datTotal.totalExpense;
					datTotal.totalExpense = 0;
				}
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		// fromDate is the budget key date; the budgets are read even when the sum query failed.
		getBudgets(datTotal, fromDate);

		return datTotal;
	}

	/**
	 * Sums the balances of active accounts (STATE 0) in one currency; none gives 0.
	 */
	public long getTotalBalance(String currency) {
		Cursor cursor;
		long balance = 0;
		String[] columns = new String[] { "SUM(BALANCE)" };

		where = "STATE=0 AND CURRENCY=?";
		whereArgs = whereArgs1;
		whereArgs[0] = currency;

		try {
			cursor = db.query("ACCOUNT", columns, where, whereArgs, null, null, null);
			if (cursor.moveToFirst())
				balance = cursor.getLong(0);
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return balance;
	}

	public Vector<DatAccount> getTotalBalances() {
		Cursor cursor;
		DatAccount datAccount;
		Vector<DatAccount> vectorTotalBalances = new Vector<DatAccount>();
		// One column string holding two expressions; the query builder places it into the SELECT
		// list as written, so the cursor gets two columns.
		String[] columns = new String[] { "CURRENCY, SUM(BALANCE)" };

		where = "STATE=0";

		try {
			// One row per currency among active accounts.
			cursor = db.query("ACCOUNT", columns, where, null, "CURRENCY", null, null);
			if (cursor.moveToFirst()) {
				do {
					datAccount = new DatAccount();
					datAccount.currency = cursor.getString(0);
					datAccount.balance = cursor.getLong(1);
					vectorTotalBalances.add(datAccount);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorTotalBalances;
	}

	/**
	 * Latest item date for the first key given, tried in the order account, target, payee with its
	 * type digit, subcategory with its category, category; with none, the latest date overall. No
	 * matching rows give 0.
	 */
	public int getMaxDate(String account, String target, String payee, int itemType,
			String category, String subcategory) {
		Cursor cursor;
		int date = 0;
		String[] columns = new String[] { "MAX(DATE)" };

		where = null;
		whereArgs = null;
		if (account != null) {
			where = "ACCOUNT=?";
			whereArgs = whereArgs1;
			whereArgs[0] = account;
		} else if (target != null) {
			where = "TARGET=?";
			whereArgs = whereArgs1;
			whereArgs[0] = target;
		} else if (payee != null) {
			where = "PAYEE=? AND (TYPE % 10)=" + itemType;
			whereArgs = whereArgs1;
			whereArgs[0] = payee;
		} else if (subcategory != null) {
			where = "CATEGORY=? AND SUBCATEGORY=?";
			whereArgs = whereArgs2;
			whereArgs[0] = category;
			whereArgs[1] = subcategory;
		} else if (category != null) {
			where = "CATEGORY=?";
			whereArgs = whereArgs1;
			whereArgs[0] = category;
		}

		try {
			cursor = db.query("ITEM", columns, where, whereArgs, null, null, null);
			if (cursor.moveToFirst())
				date = cursor.getInt(0);
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return date;
	}

	/**
	 * Number of ITEM rows, split lines and mirrors included.
	 */
	public int getCountItems() {
		Cursor cursor;
		int count = 0;
		String[] columns = new String[] { "COUNT(*)" };

		try {
			cursor = db.query("ITEM", columns, null, null, null, null, null);
			if (cursor.moveToFirst())
				count = cursor.getInt(0);
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return count;
	}

	/**
	 * All currencies ordered by code.
	 */
	public Vector<DatCurrency> getCurrencies() {
		Cursor cursor;
		DatCurrency datCurrency;
		Vector<DatCurrency> vectorCurrency = new Vector<DatCurrency>();
		String[] columns = new String[] { "CURRENCY", "SYMBOL", "NOTE", "SCALE", "ROWID" };

		try {
			cursor = db.query("CURRENCY", columns, null, null, null, null, "CURRENCY");
			if (cursor.moveToFirst()) {
				do {
					datCurrency = new DatCurrency();
					datCurrency.currency = cursor.getString(0);
					datCurrency.symbol = cursor.getString(1);
					datCurrency.note = cursor.getString(2);
					datCurrency.scale = cursor.getInt(3);
					datCurrency.rowid = cursor.getLong(4);
					vectorCurrency.add(datCurrency);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorCurrency;
	}

	/**
	 * One currency by ROWID, or null.
	 */
	public DatCurrency getCurrency(long rowid) {
		Cursor cursor;
		DatCurrency datCurrency = null;
		String[] columns = new String[] { "CURRENCY", "SYMBOL", "NOTE", "SCALE" };

		try {
			cursor = db.query("CURRENCY", columns, "ROWID=" + rowid, null, null, null, null);
			if (cursor.moveToFirst()) {
				datCurrency = new DatCurrency();
				datCurrency.currency = cursor.getString(0);
				datCurrency.symbol = cursor.getString(1);
				datCurrency.note = cursor.getString(2);
				datCurrency.scale = cursor.getInt(3);
				datCurrency.rowid = rowid;
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datCurrency;
	}

	/**
	 * Never null: an unknown code comes back with symbol "?" and scale 2, its rowid left at the
	 * default.
	 */
	public DatCurrency getCurrency(String currency) {
		Cursor cursor;
		DatCurrency datCurrency = new DatCurrency();
		datCurrency.currency = currency;
		String[] columns = new String[] { "SYMBOL", "NOTE", "SCALE", "ROWID" };

		try {
			cursor = db.query("CURRENCY", columns, "CURRENCY=?",
					new String[] { String.valueOf(currency) }, null, null, null);
			if (cursor.moveToFirst()) {
				datCurrency.symbol = cursor.getString(0);
				datCurrency.note = cursor.getString(1);
				datCurrency.scale = cursor.getInt(2);
				datCurrency.rowid = cursor.getLong(3);
			} else {
				datCurrency.symbol = "?";
				datCurrency.scale = 2;
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datCurrency;
	}

	/**
	 * Rates with the currency in either column, or all rates for null; ordered by pair with the
	 * newest start first.
	 */
	public Vector<DatCurrencyRate> getCurrencyRates(String currency) {
		Cursor cursor;
		DatCurrencyRate datCurrencyRate;
		Vector<DatCurrencyRate> vectorCurrencyRates = new Vector<DatCurrencyRate>();
		String[] columns = new String[] { "FROM_CURRENCY", "TO_CURRENCY", "FROM_DATE", "RATE",
				"SCALE", "ROWID" };

		String[] selectionArgs = null;
		where = null;
		if (currency != null) {
			where = "FROM_CURRENCY=? OR TO_CURRENCY=?";
			selectionArgs = new String[] { currency, currency };
		}

		try {
			cursor = db.query("CURRENCY_RATE", columns, where, selectionArgs, null, null,
					"FROM_CURRENCY, TO_CURRENCY, FROM_DATE DESC");
			if (cursor.moveToFirst()) {
				do {
					datCurrencyRate = new DatCurrencyRate();
					datCurrencyRate.fromCurrency = cursor.getString(0);
					datCurrencyRate.toCurrency = cursor.getString(1);
					datCurrencyRate.fromDate = cursor.getInt(2);
					datCurrencyRate.rate = cursor.getLong(3);
					datCurrencyRate.scale = cursor.getInt(4);
					datCurrencyRate.rowid = cursor.getLong(5);
					vectorCurrencyRates.add(datCurrencyRate);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return vectorCurrencyRates;
	}

	/**
	 * Rate from baseCurrency to currency that applies on date, or null. Rows of both directions
	 * starting on or before date are read newest first. A forward row ends the search unless an
	 * inverted reverse row with a later start is already held; a reverse row met before any
	 * forward row is inverted and held.
	 */
	public DatCurrencyRate getCurrencyRate(String baseCurrency, String currency, int date) {
		Cursor cursor = null;
		DatCurrencyRate datCurrencyRate = null;
		String[] columns = new String[] { "FROM_CURRENCY", "TO_CURRENCY", "FROM_DATE", "RATE",
				"SCALE", "ROWID" };

		where = "((FROM_CURRENCY=? AND TO_CURRENCY=?)"
				+ " OR (FROM_CURRENCY=? AND TO_CURRENCY=?))"
				+ " AND FROM_DATE <=" + date;
		String[] selectionArgs = new String[] { String.valueOf(baseCurrency),
				String.valueOf(currency), String.valueOf(currency), String.valueOf(baseCurrency) };

		try {
			cursor = db.query("CURRENCY_RATE", columns, where, selectionArgs, null, null,
					"FROM_DATE DESC");
			if (cursor.moveToFirst()) {
				DatCurrencyRate datRate;
				do {
					datRate = new DatCurrencyRate();
					datRate.fromCurrency = cursor.getString(0);
					datRate.toCurrency = cursor.getString(1);
					datRate.fromDate = cursor.getInt(2);
					datRate.rate = cursor.getLong(3);
					datRate.scale = cursor.getInt(4);
					datRate.rowid = cursor.getLong(5);
					if (datRate.fromCurrency.equals(baseCurrency)) {
						if (datCurrencyRate != null && datRate.fromDate < datCurrencyRate.fromDate)
							continue;
						// Taken when it is the first candidate, or starts on the same date as the
						// held inverted row.
						datCurrencyRate = datRate;
						break;
					}
					if (datCurrencyRate == null && datRate.fromCurrency.equals(currency)) {
						datCurrencyRate = new DatCurrencyRate();
						datCurrencyRate.fromCurrency = datRate.toCurrency;
						datCurrencyRate.toCurrency = datRate.fromCurrency;
						datCurrencyRate.fromDate = datRate.fromDate;
						// Inversion keeps the scaled-integer form. Example: with scaleFactor
						// 10000, a reverse rate of 20000 becomes 10000 * 10000 / 20000 = 5000.
						datCurrencyRate.rate = datRate.scaleFactor * datRate.scaleFactor
								/ datRate.rate;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
			// The cursor is closed here as well when the failure came after the query opened it.
			if (cursor != null)
				cursor.close();
		}

		return datCurrencyRate;
	}

	/**
	 * Template lines of one payee, type and reason by line name; Main.totalSplit is reset and then
	 * set to their sum. Returns null instead of an empty list.
	 */
	public Vector<DatSplitItem> getSplitItems(String payee, int type, String reason) {
		Cursor cursor;
		DatSplitItem datSplitItem;
		Vector<DatSplitItem> vectorSplitItems = new Vector<DatSplitItem>();
		String[] columns = new String[] { "REASON_ITEM", "TARGET", "CATEGORY", "SUBCATEGORY",
				"NOTE", "AMOUNT", "ROWID" };

		where = "PAYEE=? AND TYPE=" + type + " AND REASON=?";
		whereArgs = whereArgs2;
		whereArgs[0] = payee;
		whereArgs[1] = reason;
		Main.totalSplit = 0;

		try {
			cursor = db.query("SPLIT_ITEM", columns, where, whereArgs, null, null, "REASON_ITEM");
			if (cursor.moveToFirst()) {
				do {
					datSplitItem = new DatSplitItem();
					datSplitItem.payee = payee;
					datSplitItem.reason = reason;
					datSplitItem.type = type;
					datSplitItem.reasonItem = cursor.getString(0);
					datSplitItem.target = cursor.getString(1);
					datSplitItem.category = cursor.getString(2);
					datSplitItem.subcategory = cursor.getString(3);
					datSplitItem.note = cursor.getString(4);
					datSplitItem.amount = cursor.getLong(5);
					datSplitItem.rowid = cursor.getLong(6);
					vectorSplitItems.add(datSplitItem);
					Main.totalSplit += datSplitItem.amount;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		if (vectorSplitItems.size() == 0)
			return null;
		else
			return vectorSplitItems;
	}

	/**
	 * One template line by its full key, or null.
	 */
	public DatSplitItem getSplitItem(String payee, int type, String reason, String reasonItem) {
		Cursor cursor;
		DatSplitItem datSplitItem = null;
		String[] columns = new String[] { "REASON_ITEM", "TARGET", "CATEGORY", "SUBCATEGORY",
				"NOTE", "AMOUNT", "ROWID" };

		where = "PAYEE=? AND TYPE=" + type + " AND REASON=? AND REASON_ITEM=?";
		whereArgs = whereArgs3;
		whereArgs[0] = payee;
		whereArgs[1] = reason;
		whereArgs[2] = reasonItem;

		try {
			cursor = db.query("SPLIT_ITEM", columns, where, whereArgs, null, null, "REASON_ITEM");
			if (cursor.moveToFirst()) {
				datSplitItem = new DatSplitItem();
				datSplitItem.payee = payee;
				datSplitItem.reason = reason;
				datSplitItem.type = type;
				datSplitItem.reasonItem = cursor.getString(0);
				datSplitItem.target = cursor.getString(1);
				datSplitItem.category = cursor.getString(2);
				datSplitItem.subcategory = cursor.getString(3);
				datSplitItem.note = cursor.getString(4);
				datSplitItem.amount = cursor.getLong(5);
				datSplitItem.rowid = cursor.getLong(6);
			} else
				datSplitItem = null;
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datSplitItem;
	}

	/**
	 * Sum of one template's line amounts, 0 when it has none; TYPE is bound as text and compared
	 * as a number through the column's INTEGER affinity.
	 */
	public long getSplitItemsTotal(String payee, int type, String reason) {
		Cursor cursor;
		long total = 0;

		whereArgs3[0] = payee;
		whereArgs3[1] = String.valueOf(type);
		whereArgs = whereArgs3;
		whereArgs[2] = reason;

		try {
			cursor = db.rawQuery("SELECT SUM(AMOUNT) FROM SPLIT_ITEM "
					+ "WHERE PAYEE=? AND TYPE=? AND REASON=?", whereArgs);
			if (cursor.moveToFirst())
				total = cursor.getLong(0);
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return total;
	}

	/**
	 * Rebuilds an item's split lines from the rows saved after its header, stopping at the next
	 * row that moves money. Each line's amount is its income plus expense. rowid 0 on every line
	 * makes a later save insert new rows.
	 */
	public Vector<DatSplitItem> getSplitItems(DatItem datItem) {
		Cursor cursor;
		DatSplitItem datSplitItem;
		Vector<DatSplitItem> vectorSplitItems = new Vector<DatSplitItem>();
		String[] columns = new String[] { "AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE",
				"TARGET", "CATEGORY", "SUBCATEGORY", "NOTE" };

		where = "DATE=" + datItem.date + " AND (TYPE%10)=" + datItem.type
				+ " AND ACCOUNT=? AND PAYEE=? AND REASON=? AND ROWID>" + datItem.rowid;
		whereArgs3[0] = datItem.account;
		whereArgs3[1] = datItem.payee;
		whereArgs3[2] = datItem.reason;
		Main.totalSplit = 0;

		try {
			cursor = db.query("ITEM", columns, where, whereArgs3, null, null, "ROWID");
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getLong(0) != 0)
						break;
					datSplitItem = new DatSplitItem();
					datSplitItem.payee = datItem.payee;
					datSplitItem.reason = datItem.reason;
					datSplitItem.type = datItem.type;
					datSplitItem.reasonItem = cursor.getString(6);
					datSplitItem.target = cursor.getString(3);
					datSplitItem.category = cursor.getString(4);
					datSplitItem.subcategory = cursor.getString(5);
					datSplitItem.note = "";
					datSplitItem.amount = cursor.getLong(1) + cursor.getLong(2);
					datSplitItem.rowid = 0;
					// Undoes the note joining in insertItems: text before the first newline is the
					// line name, the rest its note. Example: "Bread\nwholegrain" gives Bread and
					// wholegrain. A newline at position 0 is not split, so the whole text stays
					// the name.
					int p = datSplitItem.reasonItem.indexOf('\n');
					if (p > 0) {
						datSplitItem.note = datSplitItem.reasonItem.substring(p + 1);
						datSplitItem.reasonItem = datSplitItem.reasonItem.substring(0, p);
					}
					vectorSplitItems.add(datSplitItem);
					Main.totalSplit += datSplitItem.amount;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		if (vectorSplitItems.size() == 0)
			return null;

		// Stored line amounts are in target currency; when they do not add up to the header's
		// account amount, each is converted back by revertCurrency and the total recomputed.
		if (Main.totalSplit != datItem.amountAccount) {
			Main.totalSplit = 0;
			// get Account currency
			Main.getCurrencyAccount(datItem.account);
			// revert currency
			for (DatSplitItem datItemSplit : vectorSplitItems) {
				revertCurrency(datItem, datItemSplit);
				Main.totalSplit += datItemSplit.amount;
			}
		}

		return vectorSplitItems;
	}

	/**
	 * Same as getSplitItems(DatItem) for reminders, which store no conversion, so amounts come
	 * back as stored; TYPE is compared exactly rather than by last digit.
	 */
	public Vector<DatSplitItem> getSplitItems(DatReminder datReminder) {
		Cursor cursor;
		DatSplitItem datSplitItem;
		Vector<DatSplitItem> vectorSplitItems = new Vector<DatSplitItem>();
		String[] columns = new String[] { "AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE",
				"TARGET", "CATEGORY", "SUBCATEGORY", "NOTE" };

		where = "DATE=" + datReminder.date + " AND TYPE=" + datReminder.type
				+ " AND ACCOUNT=? AND PAYEE=? AND REASON=? AND ROWID>" + datReminder.rowid;
		whereArgs3[0] = datReminder.account;
		whereArgs3[1] = datReminder.payee;
		whereArgs3[2] = datReminder.reason;
		Main.totalSplit = 0;

		try {
			cursor = db.query("REMINDER", columns, where, whereArgs3, null, null, "ROWID");
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getLong(0) != 0)
						break;
					datSplitItem = new DatSplitItem();
					datSplitItem.payee = datReminder.payee;
					datSplitItem.reason = datReminder.reason;
					datSplitItem.type = datReminder.type;
					datSplitItem.reasonItem = cursor.getString(6);
					datSplitItem.target = cursor.getString(3);
					datSplitItem.category = cursor.getString(4);
					datSplitItem.subcategory = cursor.getString(5);
					datSplitItem.note = "";
					datSplitItem.amount = cursor.getLong(1) + cursor.getLong(2);
					datSplitItem.rowid = 0;
					int p = datSplitItem.reasonItem.indexOf('\n');
					if (p > 0) {
						datSplitItem.note = datSplitItem.reasonItem.substring(p + 1);
						datSplitItem.reasonItem = datSplitItem.reasonItem.substring(0, p);
					}
					vectorSplitItems.add(datSplitItem);
					Main.totalSplit += datSplitItem.amount;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		if (vectorSplitItems.size() == 0)
			return null;

		return vectorSplitItems;
	}

	/**
	 * Converts an item's income and expense in place from its account's currency into its
	 * target's, or with no target into the currency of the account named in subcategory. The rate
	 * comes first from Main.listCurrencyRates for the exact date, else from getCurrencyRate.
	 * Nothing changes when the currencies match, when Main.listCurrencyRates is null or when no
	 * positive rate is found.
	 */
	public void convertCurrency(DatItem datItem) {
		String currencyAccount;
		String currencyTarget;
		int scaleAccount;
		int scaleTarget;

		boolean noTarget = datItem.target.length() == 0;
		// convert currency if required
		currencyAccount = Main.getCurrencyAccount(datItem.account);
		// get Account currency
		scaleAccount = Main.datCurrencyAccount.scale;
		// get Target currency
		if (noTarget) {
			currencyTarget = Main.getCurrencyAccount(datItem.subcategory);
			scaleTarget = Main.datCurrencyAccount.scale;
			// Restores Main.datCurrencyAccount to the item's own account after the other account's
			// scale was read.
			Main.getCurrencyAccount(datItem.account);
		} else {
			currencyTarget = Main.getCurrencyTarget(datItem.target);
			scaleTarget = Main.datCurrencyTarget.scale;
		}
		if (!currencyAccount.equals(currencyTarget) && Main.listCurrencyRates != null) {

			DatCurrencyRate datCurrencyRate = null;
			// check selected list
			for (DatCurrencyRate datRate : Main.listCurrencyRates) {
				if (datRate.fromCurrency.equals(currencyAccount)
						&& datRate.toCurrency.equals(currencyTarget)
						&& datRate.fromDate == datItem.date) {
					datCurrencyRate = datRate;
					break;
				}
			}
			//  check database
			if (datCurrencyRate == null)
				datCurrencyRate = getCurrencyRate(currencyAccount, currencyTarget, 
						datItem.date);

			if (datCurrencyRate != null && datCurrencyRate.rate > 0) {
				// for no target, reverse
				if (noTarget)
					if (datItem.amountExpense != 0) {
						// The sides swap only when a usable rate was found; without one they stay
						// as given.
						datItem.amountIncome = datItem.amountExpense;
						datItem.amountExpense = 0;
					} else {
						datItem.amountExpense = datItem.amountIncome;
						datItem.amountIncome = 0;
					}

				// convert from account to target
				datItem.amountExpense *= datCurrencyRate.rate;
				// Worked through: account scale 2, target scale 0, rate 15000, scaleFactor 10000.
				// An expense of 1000 becomes 15000000, then 150000 after two divisions by 10, then
				// (150000 + 5000) / 10000 = 15.
				datItem.amountIncome *= datCurrencyRate.rate;
				if (scaleTarget < scaleAccount) {
					for (int i = scaleTarget; i < scaleAccount; i++) {
						datItem.amountExpense /= 10;
						datItem.amountIncome /= 10;
					}
				} else if (scaleTarget > scaleAccount) {
					for (int i = scaleAccount; i < scaleTarget; i++) {
						datItem.amountExpense *= 10;
						datItem.amountIncome *= 10;
					}
				}

				// Adding half the factor before dividing rounds halves up for positive amounts.
				if (datCurrencyRate.scaleFactor > 0) {
					datItem.amountExpense = (datItem.amountExpense + datCurrencyRate.scaleFactor / 2)
							/ datCurrencyRate.scaleFactor;
					datItem.amountIncome = (datItem.amountIncome + datCurrencyRate.scaleFactor / 2)
							/ datCurrencyRate.scaleFactor;
				}
			}
		}
	}

	/**
	 * Inverse of convertCurrency for one split line: amount goes from target currency back to
	 * account currency, using database rates only. Example with account scale 2, target scale 0,
	 * rate 15000 and scaleFactor 10000: 15 becomes 150000, then 15000000, then (15000000 + 7500) /
	 * 15000 = 1000.
	 */
	public void revertCurrency(DatItem datItem, DatSplitItem datSplitItem) {
		String currencyAccount;
		String currencyTarget;
		int scaleAccount;
		int scaleTarget;

		boolean noTarget = datSplitItem.target.length() == 0;
		// convert currency if required
		currencyAccount = Main.getCurrencyAccount(datItem.account);
		// get Account currency
		scaleAccount = Main.datCurrencyAccount.scale;
		// get Target currency
		if (noTarget) {
			currencyTarget = Main.getCurrencyAccount(datSplitItem.subcategory);
			// Main.datCurrencyAccount is left describing the subcategory's account after this
			// branch.
			scaleTarget = Main.datCurrencyAccount.scale;
		} else {
			currencyTarget = Main.getCurrencyTarget(datSplitItem.target);
			scaleTarget = Main.datCurrencyTarget.scale;
		}
		if (!currencyAccount.equals(currencyTarget)) {

			// make sure there is a rate
			DatCurrencyRate datCurrencyRate = getCurrencyRate(currencyAccount, currencyTarget,
					datItem.date);

			if (datCurrencyRate != null && datCurrencyRate.rate > 0) {
				// convert from target to account
				if (datCurrencyRate.scaleFactor > 0)
					datSplitItem.amount *= datCurrencyRate.scaleFactor;

				if (scaleTarget < scaleAccount) {
					for (int i = scaleTarget; i < scaleAccount; i++) {
						datSplitItem.amount *= 10;
					}
				} else if (scaleTarget > scaleAccount) {
					for (int i = scaleAccount; i < scaleTarget; i++) {
						datSplitItem.amount /= 10;
					}
				}

				datSplitItem.amount = (datSplitItem.amount + datCurrencyRate.rate / 2)
						/ datCurrencyRate.rate;

			}
		}
	}

	/**
	 * Empties ITEM, and with settings every other table too, in one transaction. Account balances
	 * are not reset when only items are cleared.
	 */
	public int deleteAll(boolean settings) {
		try {
			db.beginTransaction();
			db.execSQL("DELETE FROM ITEM");
			if (settings) {
				db.execSQL("DELETE FROM ACCOUNT");
				db.execSQL("DELETE FROM TARGET");
				db.execSQL("DELETE FROM CATEGORY");
				db.execSQL("DELETE FROM SUBCATEGORY");
				db.execSQL("DELETE FROM PAYEE");
				db.execSQL("DELETE FROM REASON");
				db.execSQL("DELETE FROM REMINDER");
				db.execSQL("DELETE FROM SPLIT_ITEM");
				db.execSQL("DELETE FROM BUDGET");
				db.execSQL("DELETE FROM CURRENCY");
				db.execSQL("DELETE FROM CURRENCY_RATE");
			}
			db.setTransactionSuccessful();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
			return -1;
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	// return latest transfer payee and reason
	public DatPayee getPayeeTransfer(String payeeFrom) {
		// Only the two recent fields are filled, and null comes back when payeeFrom has no
		// transfer row. The selection writes 3, which matches the rows setPayeeTransfer stores
		// while DatPayee.TYPE_TRANSFER is 3.
		Cursor cursor;
		DatPayee datPayee = null;
		String[] columns = new String[] { "RECENT_TARGET", "RECENT_REASON" };

		where = "PAYEE=? AND TYPE=3";
		whereArgs = whereArgs1;
		whereArgs[0] = payeeFrom;

		try {
			cursor = db.query("PAYEE", columns, where, whereArgs, null, null, null);
			if (cursor.moveToFirst()) {
				datPayee = new DatPayee();
				datPayee.recentTarget = cursor.getString(0);
				datPayee.recentReason = cursor.getString(1);
			}
			cursor.close();
		} catch (Throwable tr) {

			lastError = Main.getStackMessage(tr);
		}

		return datPayee;
	}

	// save transfer payee and reason
	public void setPayeeTransfer(String payeeFrom, String payeeTo, String reason) {
		try {
			db.beginTransaction();
			values.clear();
			// Inserting first and falling back to an update on the unique (PAYEE, TYPE) clash
			// keeps one TYPE_TRANSFER row per source payee. When the disk is full nothing is saved
			// and nothing is reported.
			values.put("ROWID", getRowid(0));
			values.put("PAYEE", payeeFrom);
			values.put("RECENT_TARGET", payeeTo);
			values.put("RECENT_CATEGORY", "");
			values.put("RECENT_SUBCATEGORY", "");
			values.put("RECENT_REASON", reason);
			values.put("NOTE", "");
			// The text of TYPE_TRANSFER is stored as an integer via the column's INTEGER affinity.
			values.put("TYPE", String.valueOf(DatPayee.TYPE_TRANSFER));
			db.insertOrThrow("PAYEE", null, values);
			db.setTransactionSuccessful();
		} catch (SQLiteFullException ex) {
		} catch (SQLiteConstraintException ex) {
			// update transfer recent (To, Reason)
			values.clear();
			// The failed insert left no row; the existing one gets the new recents, and marking
			// success here lets endTransaction commit it.
			values.put("RECENT_TARGET", payeeTo);
			values.put("RECENT_REASON", reason);
			where = "PAYEE=? AND TYPE=?";
			whereArgs2[0] = payeeFrom;
			whereArgs2[1] = String.valueOf(DatPayee.TYPE_TRANSFER);
			try {
				db.update("PAYEE", values, where, whereArgs2);
				db.setTransactionSuccessful();
			} catch (Throwable tr) {

				lastError = Main.getStackMessage(tr);
			}
		} catch (Throwable tr) {

			// Other errors leave the transaction unmarked, so endTransaction rolls it back.
			lastError = Main.getStackMessage(tr);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Advances a reminder after it has been posted. A count of 0 deletes it together with its
	 * split lines; otherwise the date moves one repeat period ahead and the count drops by one,
	 * for example from 3 to 2.
	 */
	public void setPosted(DatReminder datReminder) {
		// posted without saving
		if (datReminder.rowid <= 0)
			return;
		if (datReminder.repCount == 0)
			deleteReminder(datReminder.rowid, datReminder);
		else {
			// update headerDate if posting a splitItem
			int oldDate = 0;
			// For a split header the previous date goes to updateReminder, so its lines move with
			// it; other reminders pass 0 and move alone.
			if (datReminder.isSplitItemsHeader())
				oldDate = datReminder.date;
			datReminder.date = Format.getNextDate(datReminder.date, datReminder.getRepUnit(),
					datReminder.getRepPeriod());
			datReminder.repCount--;
			updateReminder(datReminder, oldDate);
		}
	}

	/**
	 * Rescales stored amounts in one currency when its decimal places change, in one transaction.
	 * Balances and account amounts of accounts in that currency, and income, expense, split,
	 * budget and reminder amounts of targets in that currency, are multiplied or divided by a
	 * power of ten. The CURRENCY row's own SCALE is not written here.
	 */
	public int updateScale(DatCurrency datCurrency, int oldScale) {
		// generate conversion string
		String factor = "* ";
		int tenfold = 10;
		// The power is ten raised to the scale difference. Example: 2 to 4 gives "* 100", 2 to 3
		// gives "* 10", 4 to 2 gives "/ 100".
		if (oldScale < datCurrency.scale) {
			for (int i = oldScale + 1; i < datCurrency.scale; i++)
				tenfold *= 10;
		} else {
			factor = "/ ";
			for (int i = oldScale - 1; i > datCurrency.scale; i--)
				tenfold *= 10;
		}
		factor += String.valueOf(tenfold);

		String[] currencyArgs = new String[] { String.valueOf(datCurrency.currency) };

		try {
			db.beginTransaction();
			// Both operands are integers, so a division truncates: lowering two places turns 12345
			// into 123.
			String sql = "UPDATE ACCOUNT SET BALANCE = BALANCE " + factor + " WHERE CURRENCY = ?";
			// Each statement is logged at debug level before it runs.
			Log.d(Main.LOG, sql);
			db.execSQL(sql, currencyArgs);
			sql = "UPDATE ITEM SET AMOUNT_ACCOUNT = AMOUNT_ACCOUNT " + factor
					+ " WHERE ACCOUNT IN (SELECT ACCOUNT FROM ACCOUNT WHERE CURRENCY = ?)";
			Log.d(Main.LOG, sql);
			db.execSQL(sql, currencyArgs);
			sql = "UPDATE ITEM SET AMOUNT_INCOME = AMOUNT_INCOME " + factor
					+ ", AMOUNT_EXPENSE = AMOUNT_EXPENSE " + factor
					+ " WHERE TARGET IN (SELECT TARGET FROM TARGET WHERE CURRENCY = ?)";
			Log.d(Main.LOG, sql);
			db.execSQL(sql, currencyArgs);
			sql = "UPDATE SPLIT_ITEM SET AMOUNT = AMOUNT " + factor
					+ " WHERE TARGET IN (SELECT TARGET FROM TARGET WHERE CURRENCY = ?)";
			Log.d(Main.LOG, sql);
			db.execSQL(sql, currencyArgs);
			sql = "UPDATE BUDGET SET AMOUNT = AMOUNT " + factor
					+ " WHERE TARGET IN (SELECT TARGET FROM TARGET WHERE CURRENCY = ?)";
			Log.d(Main.LOG, sql);
			db.execSQL(sql, currencyArgs);
			sql = "UPDATE REMINDER SET AMOUNT_ACCOUNT = AMOUNT_ACCOUNT " + factor
					+ " WHERE ACCOUNT IN (SELECT ACCOUNT FROM ACCOUNT WHERE CURRENCY = ?)";
			Log.d(Main.LOG, sql);
			db.execSQL(sql, currencyArgs);
			sql = "UPDATE REMINDER SET AMOUNT_INCOME = AMOUNT_INCOME " + factor
					+ ", AMOUNT_EXPENSE = AMOUNT_EXPENSE " + factor
					+ " WHERE TARGET IN (SELECT TARGET FROM TARGET WHERE CURRENCY = ?)";
			Log.d(Main.LOG, sql);
			db.execSQL(sql, currencyArgs);

			db.setTransactionSuccessful();
		} catch (Throwable tr) {
			lastError = Main.getStackMessage(tr);
			return -1;
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	/**
	 * Returns the caller's id when positive; otherwise hands out clock-seeded ids that rise by 1
	 * per call within the process. Example: a first call at clock reading T returns T, the next T
	 * + 1. Split lines depend on this rise to follow their header. An id already in use makes
	 * insertOrThrow throw SQLiteConstraintException, reported as DB_ERROR_CONSTRAINT.
	 */
	public static long getRowid(long rowid) {
		// return if already set
		if (rowid > 0)
			return rowid;
		// new rowid: get MilliSeconds for a unique TimeStamp
		if (rowidNew == 0)
			rowidNew = System.currentTimeMillis();
		// increment and return
		return rowidNew++;
	}
}
