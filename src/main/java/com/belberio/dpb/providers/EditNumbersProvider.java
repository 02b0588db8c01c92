/*
 * A SQLite table managed by DatabaseHelper. The URI selects nothing: query, insert, update and
 * delete all go to the one table, and the URI only serves for change notices. query registers its
 * cursor for that URI, so changes made here reach open cursors.
 */
package com.belberio.dpb.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The numbers store behind MyUsers.User.CONTENT_URI. One table holds the personal numbers
 * (PERSONAL 1), the history rows (NUMBER_LOG set) and the NC and TCID lists (one row each, the
 * whole list in NUMBER). Every call works on the whole table with the caller's own selection,
 * arguments and sort order.
 */
public class EditNumbersProvider extends ContentProvider {
	public static final boolean DEBUG = false;
	static final String LOG_TAG = "nc_EditNumbersProvider";

	private static final String DATABASE_NAME = "editnumbers.db";
	/**
	 * Raising this number wipes the table: onUpgrade drops it and creates it empty.
	 */
	private static final int DATABASE_VERSION = 1;
	static final String TABLE_NAME = "users";

	private DatabaseHelper mOpenHelper;

	/**
	 * NUMBER is text, so leading zeros and "+" stay as stored. PERSONAL, BLOCK_COUNT and
	 * BLOCK_TIME are numbers, so the callers' text comparisons (PERSONAL = '1', BLOCK_COUNT = '1')
	 * still match and BLOCK_TIME sorts by time. BLOCK_COUNT_TOTAL starts at 0 for the sums.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
					+ MyUsers.User._ID + " INTEGER PRIMARY KEY,"
					+ MyUsers.User.NUMBER + " TEXT,"
					+ MyUsers.User.PERSONAL + " INTEGER,"
					+ MyUsers.User.NUMBER_STATUS + " TEXT,"
					+ MyUsers.User.BLOCK_STATUS + " TEXT,"
					+ MyUsers.User.BLOCK_TIME + " INTEGER,"
					+ MyUsers.User.BLOCK_COUNT + " INTEGER,"
					+ MyUsers.User.BLOCK_COUNT_TOTAL + " INTEGER DEFAULT 0,"
					+ MyUsers.User.NUMBER_LOG + " TEXT"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// All stored numbers, lists and history are lost on upgrade.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only the helper is made here; the database opens on the first call that needs it.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * The cursor watches the URI, so managed lists follow every change.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The helper creates the table on first open, through its onCreate.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * No caller asks for the type.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 when the row fails, which ends in the SQLException
		// below.
		if (rowId > 0) {
			// The row URI is always built on CONTENT_URI, while the notice goes to the URI the
			// caller passed.
			Uri rowUri = ContentUris.withAppendedId(MyUsers.User.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(uri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// A null selection deletes every row.
		int count = db.delete(TABLE_NAME, selection, selectionArgs);
		// No notice when nothing was removed, so observers are not woken for a no-op.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Returns the number of rows changed; zero sends no notice.
		int count = db.update(TABLE_NAME, values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
