/*
 * Holds the column names and the CREATE TABLE statement for the locations table, which both
 * database helpers use.
 */
package kr.co.mf.simbadda.database;

public final class locationDataBases {
	public static final class CreateDB {

		public static final String ID = "_id";
		public static final String DISPLAYORDER = "displayorder";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String TITLE = "title";
		public static final String MEMO = "memo";
		public static final String PINCOLOR = "pincolor";
		
		public static final String _TABLENAME = "locations";
		/**
		 * _id autoincrements, and memo is the only nullable column, so inserting a row with a null
		 * title fails the not null constraint.
		 */
		public static final String _CREATE =
				"create table "+_TABLENAME+"("
				+ID+" integer primary key autoincrement , "
				+DISPLAYORDER+" integer not null , "
				+LATITUDE+" real not null , "
				+LONGITUDE+" real not null , "
				+MEMO+" text , "
				+PINCOLOR+" integer not null , "
				+TITLE+" text not null );";
	}
}
