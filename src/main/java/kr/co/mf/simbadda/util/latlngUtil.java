/*
 * Converts coordinates between decimal degrees and degree/minute/second form, and measures the
 * distance between two map points using Android's Location helpers. Every method is static and
 * keeps no state, so each call stands alone.
 */
package kr.co.mf.simbadda.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class latlngUtil {
	
	public static String convertToSexagesimal(double _lat, double _lng)
	{
		String result = null;
		try {
		    // Location.convert with FORMAT_SECONDS gives a colon-separated degrees:minutes:seconds
		    // string. The seconds part may carry a fraction, so it is parsed and then truncated by
		    // the int cast. Any parse or format failure returns null.
		    String[] lat= Location.convert(_lat, Location.FORMAT_SECONDS).split(":");
		    String[] lng= Location.convert(_lng, Location.FORMAT_SECONDS).split(":");
		    
		    result = lat[0] + "°" +  lat[1] + "′" +  (int) Float.parseFloat(lat[2]) + "″N  " +
		    		lng[0] + "°" +  lng[1] + "′" +  (int) Float.parseFloat(lng[2]) + "″E";
		    
		} catch (Exception e) {
		       return null;
		}
		
		return result;
	}
	
	public static double convertToDecimal(int degree, int minute, double second)
	{
		double result = 0.0;
		// A negative degree subtracts, so -37°30′0″ gives -37.5, while 0°30′0″ gives 0.5.
		if(degree >= 0)
			result = (degree + (minute/60.0) + (second/3600.0));
		else
			result = (degree - (minute/60.0) - (second/3600.0));
		
		return result;
	}
	
	public static float getDistance(LatLng _from, LatLng _to)
	{
		Location from = new Location("from");
		Location to = new Location("to");
		from.setLatitude(_from.latitude);
		from.setLongitude(_from.longitude);

		to.setLatitude(_to.latitude);
		to.setLongitude(_to.longitude);
		// distanceTo gives the distance in meters as a float.
		return from.distanceTo(to);
	}	
}
