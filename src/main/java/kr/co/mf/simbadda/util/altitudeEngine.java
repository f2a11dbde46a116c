/*
 * Declares an empty class with no fields or methods.
 */
package kr.co.mf.simbadda.util;

public class altitudeEngine {
}
