/*
 * Defines the dates table and the column names that DatesDataSource uses in every query.
 * SQLiteOpenHelper calls onCreate when dates.db does not exist yet, and onUpgrade when the stored
 * version is lower than DATABASE_VERSION.
 */
package com.meltador.rateyourdate.DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the table of rated dates that DatesDataSource reads and writes.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_DATES = "dates";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_FIRST_NAME = "first_name";
	public static final String COLUMN_PICTURE = "picture";

	private static final String DATABASE_NAME = "dates.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * _id autoincrement gives each row a rising id, which getAllDates sorts by.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_DATES + "("
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_COMMENT + " text, "
			+ COLUMN_FIRST_NAME + " text, "
			+ COLUMN_PICTURE + " text);";

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table with every stored date and recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DATES);
		onCreate(db);
	}
}
