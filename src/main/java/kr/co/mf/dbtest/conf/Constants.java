/*
 * Defines three integer codes, 0 to 2, for name, contact and email.
 */
package kr.co.mf.dbtest.conf;

public class Constants {

	public static final int NAME = 0;
	public static final int CONTACT = 1;
	public static final int EMAIL = 2;
}
