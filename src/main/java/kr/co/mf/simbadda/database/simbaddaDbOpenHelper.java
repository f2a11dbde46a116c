/*
 * Wraps a SQLite file named simbadda.db that holds two tables: the locations table from
 * locationDataBases and a soscontacts table of names and numbers. It offers insert, update, delete
 * and query calls on both. Call open before any other method, since every operation goes through
 * the static mDB that open sets; that handle is shared by all instances and is closed by close. A
 * version change drops both tables and recreates them empty. The location methods match those in
 * locationDbOpenHelper but act on this separate file.
 */
package kr.co.mf.simbadda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.co.mf.simbadda.data.locationEntry;
import kr.co.mf.simbadda.data.sosContactEntry;

public class simbaddaDbOpenHelper {

	private static final String DATABASE_NAME = "simbadda.db";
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
			// soscontacts has no shared constants, so its table and column names are spelled out
			// here and in each method, and a rename must change every one of them.
			db.execSQL("create table soscontacts(_id integer primary key autoincrement , name text not null , number text not null );");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + locationDataBases.CreateDB._TABLENAME);
			// Both tables are dropped before onCreate runs, because its create table statements
			// would fail if either table still existed.
			db.execSQL("DROP TABLE IF EXISTS soscontacts");
			onCreate(db);
		}
	}

	public simbaddaDbOpenHelper(Context context) {
		this.mCtx = context;
	}

	public simbaddaDbOpenHelper open() throws SQLException {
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
		return mDB.insert(locationDataBases.CreateDB._TABLENAME, null, values);
	};

	public long insertSoscontactEntry(sosContactEntry entry) {
		ContentValues values = new ContentValues();
		values.put("name", entry.name);
		values.put("number", entry.number);
		// Returns the new _id, or -1 when the insert fails, for example when a null name or number
		// breaks the not null constraint.
		return mDB.insert("soscontacts", null, values);
	};
	
	// locationEntry 수정
	public boolean updateLocationEntry(locationEntry entry) {
		// As in locationDbOpenHelper, coordinates are left out, so only order, memo, color and
		// title can change.
		ContentValues values = new ContentValues();
		values.put(locationDataBases.CreateDB.DISPLAYORDER, entry.displayOrder);
		values.put(locationDataBases.CreateDB.MEMO, entry.memo);
		values.put(locationDataBases.CreateDB.PINCOLOR, entry.pinColor);
		values.put(locationDataBases.CreateDB.TITLE, entry.title);
		String where = locationDataBases.CreateDB.ID+"=?";
		String[] whereArgs = {entry._id+""};
		return mDB.update(locationDataBases.CreateDB._TABLENAME, values, where, whereArgs) > 0;
	}

	// locationEntry 삭제
	public boolean deleteLocationEntry(locationEntry entry) {
		String where = locationDataBases.CreateDB.ID+"=?"; 
		String[] whereArgs = {entry._id+""};
		return mDB.delete(locationDataBases.CreateDB._TABLENAME, where, whereArgs) > 0;
	}

	// 긴급알람 연락처 삭제
	public boolean deleteSoscontactEntry(sosContactEntry entry) {
		String where = "_id=?"; 
		String[] whereArgs = {entry._id+""};
		// Returns true only when a row with the entry's _id existed and was removed.
		return mDB.delete("soscontacts", where, whereArgs) > 0;
	}
	
	public Cursor getAllLocationEntries() {
		// Sorted by displayorder in ascending order; the caller closes the cursor.
		Cursor c = mDB.query(locationDataBases.CreateDB._TABLENAME, null, null, null, null, null, locationDataBases.CreateDB.DISPLAYORDER);
		return c;
	}

	public Cursor getAllSoscontactEntries() {
		// Ordered by _id, which with autoincrement follows insertion order.
		Cursor c = mDB.query("soscontacts", null, null, null, null, null, "_id");
		return c;
	}
}
