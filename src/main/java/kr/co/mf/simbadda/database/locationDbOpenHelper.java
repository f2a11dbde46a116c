/*
 * Wraps a SQLite file named locations.db that holds only the locations table defined in
 * locationDataBases, and offers insert, update, delete and query calls on it. open must be called
 * before any other method, because all of them use the static mDB that open sets, and close closes
 * that same handle. Since mDB is static, opening a second instance replaces the handle that every
 * instance uses. A schema version change drops the table and recreates it, discarding the stored
 * rows.
 */
package kr.co.mf.simbadda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.co.mf.simbadda.data.locationEntry;

public class locationDbOpenHelper {

	private static final String DATABASE_NAME = "locations.db";
	private static final int DATABASE_VERSION = 1;
	public static SQLiteDatabase mDB;
	private DatabaseHelper mDBHelper;
	private Context mCtx = null;

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(locationDataBases.CreateDB._CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
			// Any version change wipes all saved locations and then recreates an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + locationDataBases.CreateDB._TABLENAME);
			onCreate(db);
		}
	}

	public locationDbOpenHelper(Context context) {
		this.mCtx = context;
	}

	public locationDbOpenHelper open() throws SQLException {
		// A new helper is built on each open; getWritableDatabase creates the file and runs
		// onCreate the first time.
		mDBHelper = new DatabaseHelper(mCtx, DATABASE_NAME, null, DATABASE_VERSION);
		mDB =  mDBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDB.close();
	}

	// locationEntry 추가
	public long insertLocationEntry(locationEntry entry) {
		ContentValues values = new ContentValues();
		values.put(locationDataBases.CreateDB.DISPLAYORDER, entry.displayOrder);
		values.put(locationDataBases.CreateDB.LATITUDE, entry.latitude);
		values.put(locationDataBases.CreateDB.LONGITUDE, entry.longitude);
		values.put(locationDataBases.CreateDB.MEMO, entry.memo);
		values.put(locationDataBases.CreateDB.PINCOLOR, entry.pinColor);
		values.put(locationDataBases.CreateDB.TITLE, entry.title);
		// Returns the new row id, or -1 if the insert fails, for example when the title is null.
		return mDB.insert(locationDataBases.CreateDB._TABLENAME, null, values);
	};

	// locationEntry 수정
	public boolean updateLocationEntry(locationEntry entry) {
		// Latitude and longitude are not written, so an update can change order, memo, color and
		// title but never the position.
		ContentValues values = new ContentValues();
		values.put(locationDataBases.CreateDB.DISPLAYORDER, entry.displayOrder);
		values.put(locationDataBases.CreateDB.MEMO, entry.memo);
		values.put(locationDataBases.CreateDB.PINCOLOR, entry.pinColor);
		values.put(locationDataBases.CreateDB.TITLE, entry.title);
		String where = locationDataBases.CreateDB.ID+"=?";
		String[] whereArgs = {entry._id+""};
		// Returns true only if a row with that _id changed; an _id that matches no row gives
		// false.
		return mDB.update(locationDataBases.CreateDB._TABLENAME, values, where, whereArgs) > 0;
	}

	// locationEntry 삭제
	public boolean deleteLocationEntry(locationEntry entry) {
		String where = locationDataBases.CreateDB.ID+"=?"; 
		String[] whereArgs = {entry._id+""};
		return mDB.delete(locationDataBases.CreateDB._TABLENAME, where, whereArgs) > 0;
	}

	public Cursor getAllLocationEntries() {
		// Rows come back sorted by displayorder in ascending order, and the caller must close the
		// cursor.
		Cursor c = mDB.query(locationDataBases.CreateDB._TABLENAME, null, null, null, null, null, locationDataBases.CreateDB.DISPLAYORDER);
		return c;
	}

	public Cursor getMatchName(String name) {
		// Exact match on title. String.valueOf turns a null name into the text "null", so a null
		// name searches for that literal title.
		Cursor c = mDB.rawQuery("select * from " + locationDataBases.CreateDB._TABLENAME + " where title=?", new String[]{String.valueOf(name)});
		return c;
	}
}
