/*
 * Mutable record for one contact: row id, name and number, with an empty constructor, an all-field
 * constructor and a field-by-field copy constructor.
 */
package kr.co.mf.simbadda.data;

public class sosContactEntry {
	public int _id;
	public String name;
	public String number;
	
	public sosContactEntry(){}
	
	public sosContactEntry(int _id, String name, String number) {
		this._id = _id;
		this.name = name;
		this.number = number;
	}
	
	public sosContactEntry(sosContactEntry sosContactEntry) {
		this._id = sosContactEntry._id;
		this.name = sosContactEntry.name;
		this.number = sosContactEntry.number;
	}
}
