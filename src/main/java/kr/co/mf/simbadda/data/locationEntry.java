/*
 * Mutable record for one saved location: its database row id, list position, latitude and
 * longitude, title, memo and pin color code. Besides the empty constructor, one constructor sets
 * every field and the other copies an entry field by field, sharing its String references.
 */
package kr.co.mf.simbadda.data;

public class locationEntry {
	public int _id;
	public int displayOrder;
	public double latitude;
	public double longitude;
	public String title;
	public String memo;
	public int pinColor;
	
	public locationEntry(){}
	
	/**
	 * Memo comes before pinColor and title in the parameter order, which differs from the field
	 * order.
	 */
	public locationEntry(int _id,int displayOrder, double latitude, double longitude, String memo, int pinColor, String title) {
		this._id = _id;
		this.displayOrder = displayOrder;
		this.latitude = latitude;
		this.longitude = longitude;
		this.title = title;
		this.memo = memo;
		this.pinColor = pinColor;
	}
	
	public locationEntry(locationEntry locationEntry) {
		this._id = locationEntry._id;
		this.displayOrder = locationEntry.displayOrder;
		this.latitude = locationEntry.latitude;
		this.longitude = locationEntry.longitude;
		this.title = locationEntry.title;
		this.memo = locationEntry.memo;
		this.pinColor = locationEntry.pinColor;
	}
}
