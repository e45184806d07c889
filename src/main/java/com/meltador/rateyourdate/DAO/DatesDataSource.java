/*
 * Stores rated dates in the table MySQLiteHelper creates and reads them back as Date objects.
 * open() must run first, because database stays null until then. close() shuts the helper's
 * connection. createDate inserts a row and reads it back by its new id, and getAllDates reads
 * every row in id order. Both build their Date objects through cursorToDate, which reads columns
 * by position.
 */
package com.meltador.rateyourdate.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltador.rateyourdate.Base.Date;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores rated dates in SQLite and reads them back in the order they were stored.
 */
public class DatesDataSource {

	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order here must match Date's constructor, because cursorToDate reads indexes 0 to 2 in
	 * this order. _id is left out since Date has no field for it.
	 */
	private String[] allColumns = { MySQLiteHelper.COLUMN_COMMENT,
			MySQLiteHelper.COLUMN_FIRST_NAME, MySQLiteHelper.COLUMN_PICTURE };

	public DatesDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public Date createDate(String comment, String firstName, String picture) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_COMMENT, comment);
		values.put(MySQLiteHelper.COLUMN_FIRST_NAME, firstName);
		values.put(MySQLiteHelper.COLUMN_PICTURE, picture);
		// insert returns the new row's autoincrement _id, which the query then uses to read the
		// stored values back.
		long insertId = database.insert(MySQLiteHelper.TABLE_DATES, null, values);
		Cursor cursor = database.query(MySQLiteHelper.TABLE_DATES, allColumns,
				MySQLiteHelper.COLUMN_ID + " = ?", new String[] { String.valueOf(insertId) },
				null, null, null);
		cursor.moveToFirst();
		Date newDate = cursorToDate(cursor);
		cursor.close();
		return newDate;
	}

	public List<Date> getAllDates() {
		List<Date> dates = new ArrayList<Date>();
		Cursor cursor = database.query(MySQLiteHelper.TABLE_DATES, allColumns, null, null,
				null, null, MySQLiteHelper.COLUMN_ID);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			dates.add(cursorToDate(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return dates;
	}

	private Date cursorToDate(Cursor cursor) {
		return new Date(cursor.getString(0), cursor.getString(1), cursor.getString(2));
	}
}
