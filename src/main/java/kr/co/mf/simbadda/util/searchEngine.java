/*
 * Runs a place search against a map web endpoint and hands the places found to a caller's Handler.
 * requestMapSearch builds the query and starts three SearchThreads: one unpaged thread (page -1)
 * and two threads restricted to the visible map's center at offsets 0 and 10. Each response
 * handler parses markers into locationEntry objects and merges them through addPlaceInfo, which
 * drops duplicate coordinates under a shared lock. The page -1 thread sets resultString, joins the
 * paged threads, and then sends one message with the status and the merged list. errStringData is
 * overwritten by whichever thread writes it last.
 */
package kr.co.mf.simbadda.util;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kr.co.mf.simbadda.data.locationEntry;
import kr.co.mf.simbadda.fragment.MapFragment;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class searchEngine{
	/**
	 * Status strings sent under the RESULT key of the message bundle.
	 */
	public static final String ERROR_RESULT = "error_result" ;
	public static final String SUCCESS_RESULT = "success_result" ;	
	public static final String TIMEOUT_RESULT = "timeout_result" ;
	public static final String FAIL_MAP_RESULT = "fail_map_result";
	
	public static final String RESULT = "result";
	
	public String errStringData;
	public String resultString;
	
	private final String logTag = "searchEngine";
	
	private Handler resultHandler;
	private Lock locker;
	
	/**
	 * Replaced on every search; each SearchThread keeps references to the lists that existed when
	 * it was built.
	 */
	private ArrayList<SearchThread> searchThread = new ArrayList<SearchThread>();
	ArrayList<locationEntry> searchList = new ArrayList<locationEntry>();
	private ArrayList<String> resultCoordinates = new ArrayList<String>();
	
	public searchEngine()
	{
		locker = new ReentrantLock();
	}
	
	/**
	 * map must already have a projection, because the visible region's center is used as the
	 * "near" point. The result arrives later on _resultHandler, not as a return value.
	 */
	public void requestMapSearch(Handler _resultHandler, String searchingName, GoogleMap map)
	{
		resultHandler = _resultHandler;
		
		VisibleRegion screenRegion = map.getProjection().getVisibleRegion();
		LatLngBounds latLngBounds = screenRegion.latLngBounds; 
		
		latlngUtil.getDistance(new LatLng(latLngBounds.getCenter().latitude, latLngBounds.getCenter().longitude), new LatLng(latLngBounds.southwest.latitude, latLngBounds.southwest.longitude));
		
		// Formatted as "lat,lng", for example a center at 37.5, 127.0 gives "37.5,127.0".
		String nearAddress = latLngBounds.getCenter().latitude + "," + latLngBounds.getCenter().longitude;
		
		List<BasicNameValuePair> qparams = new ArrayList<BasicNameValuePair>();
		qparams.add(new BasicNameValuePair("q", searchingName));
		qparams.add(new BasicNameValuePair("oe", "UTF8" ));           
		qparams.add(new BasicNameValuePair("output", "json"));           
		
		// New lists for each search: threads of an earlier search that still run, and the list
		// its handler was sent, keep theirs.
		searchList = new ArrayList<locationEntry>();
		resultCoordinates = new ArrayList<String>();
		
		searchThread = new ArrayList<SearchThread>();
		// The parameter string is encoded in the constructor, so later changes to qparams do not
		// reach this thread. It starts after the paged threads are in the list it joins.
		searchThread.add(new SearchThread(qparams.toArray(new BasicNameValuePair[qparams.size()]), -1));
		
		qparams.add(new BasicNameValuePair("near", nearAddress));
	
		// Runs twice, with start=0 and start=10, and stores the threads at indexes 1 and 2 because
		// index 0 holds the unpaged thread. Each paged query carries q, oe, output, near and its
		// own start value.
		for(int i = 0; i < 2; i++){
			BasicNameValuePair p = new BasicNameValuePair("start", (i * 10) + "");
			qparams.add(p);
		
			searchThread.add(new SearchThread(qparams.toArray(new BasicNameValuePair[qparams.size()]), i));
			searchThread.get(i + 1).start();
			
			// Removes this page's start pair so the next page's query does not hold two start
			// values.
			qparams.remove(p);
		}
		searchThread.get(0).start();
	}
	
	/**
	 * currentPage is -1 for the coordinating thread and 0 or 1 for the paged ones. Only the -1
	 * thread sets resultString and sends the message, so a failure in a paged thread shows only in
	 * errStringData.
	 */
	private class SearchThread extends Thread {
		private HttpClient httpclient;
		private String parameters;
		private int currentPage;
		// the lists of the search that made this thread
		private final ArrayList<SearchThread> threads = searchThread;
		private final ArrayList<locationEntry> results = searchList;
		private final ArrayList<String> coordinates = resultCoordinates;
		public SearchThread(final NameValuePair[] _nameValues, int page) {
			currentPage = page;
			parameters = encodeParams(_nameValues); 
		}
		
		@Override
		public void run()
		{
			httpclient = new DefaultHttpClient();
			try {  
				HttpGet get = new HttpGet();
				get.setURI( new URI( "https://maps.google.co.kr" + "?" + parameters ) ); 
				Log.d(logTag, "https://maps.google.co.kr" + "?" + parameters);
				HttpParams params = httpclient.getParams(); 
				params.setParameter( CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1 );  
				// The 5000 ms connect and read timeouts make a stalled server end the thread
				// instead of blocking the final join.
				HttpConnectionParams.setConnectionTimeout( params, 5000);
				HttpConnectionParams.setSoTimeout( params, 5000);
				httpclient.execute( get, responseSearchHandler );
			}catch( ConnectTimeoutException e) {
				if(currentPage == -1)
					resultString = TIMEOUT_RESULT;
				errStringData = e.toString();
			} catch (Exception e) {
				if(currentPage == -1)
					resultString = ERROR_RESULT;
				errStringData = e.toString();
			}finally{
				// Runs on success and on failure, releasing the client's connections before the
				// join or the message.
				httpclient.getConnectionManager().shutdown();
			}
			
			if(currentPage == -1)
			{
				// Starts at 1 to skip this thread itself. After these joins, results holds the
				// entries from every page that finished, so the message sees the complete merged
				// list.
				for(int i = 1; i < threads.size(); i++)
				{
					try {
						threads.get(i).join();
					} catch (InterruptedException e) {
						errStringData = e.toString();
					}
				}
				
				Log.d(logTag, resultString);
				// message.obj is this search's list, which a later search leaves alone.
				Message message = resultHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString(RESULT, resultString);
				message.setData(bundle);
				message.obj = results;
				resultHandler.sendMessage(message);
			}
		}
		
		private ResponseHandler<String> responseSearchHandler = new ResponseHandler<String>() {
			private String jsonString;
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				StringBuilder sb = new StringBuilder();
				try {
					InputStreamReader isr =new InputStreamReader(response.getEntity().getContent(),"UTF-8");
					BufferedReader br = new BufferedReader(isr);
					while(true)
					{
						String line = br.readLine();
						if(line == null)
							break;
						sb.append(line + "\n");
					}
					
					br.close();
					
					// the JSON body starts after a fixed 9-character prefix
					jsonString = sb.toString().substring(9);
					Log.d(logTag, jsonString);
					JSONObject jj = new JSONObject(jsonString);
					
					// A body without overlays.markers counts as FAIL_MAP_RESULT, and the raw body
					// is kept in errStringData.
					if(jj.has("overlays") && jj.getJSONObject("overlays").has("markers"))
					{
						JSONArray markers = jj.getJSONObject("overlays").getJSONArray("markers");
						for(int i = 0; i < markers.length(); i++)
						{
							// A marker whose id is "near" is left out of the results.
							if(markers.getJSONObject(i).getString("id").equals("near")) 
								continue;
							
							locationEntry info = new locationEntry();
							info.title = markers.getJSONObject(i).getString("name");
							JSONObject marker_info = markers.getJSONObject(i).getJSONObject("infoWindow");
							if(marker_info.has("addressLines"))
								info.memo = marker_info.getJSONArray("addressLines").getString(0);
							
							if(marker_info.has("phones"))
								info.memo += " (" + marker_info.getJSONArray("phones").getJSONObject(0).getString("number") + ")";
							
							JSONObject latlng = markers.getJSONObject(i).getJSONObject("latlng");
							
							// Coordinates arrive as strings and are parsed. A bad value throws
							// into the catch below, which ends the loop, but entries already added
							// stay in the list.
							info.latitude = Double.parseDouble(latlng.getString("lat"));
							info.longitude = Double.parseDouble(latlng.getString("lng"));
							
							info.pinColor = MapFragment.getColorFromPinType(MapFragment.pinType.SEARCH);
							
							// Merges into the lists this search shares with its sibling threads,
							// so a place returned by two pages appears once.
							addPlaceInfo(info, results, coordinates);
						}
						
						// Success means the markers array was read, even if no entry was added.
						if(currentPage == -1)
							resultString = SUCCESS_RESULT;
					}else{
						if(currentPage == -1)
							resultString = FAIL_MAP_RESULT;
						errStringData = "JSon >> \n" + sb.toString();
						return errStringData;
					}
				} catch (Exception e) {
					if(currentPage == -1)
						resultString = ERROR_RESULT;
					errStringData = "JSon >> \n" + e.toString();
					return errStringData;
				}
				errStringData = jsonString;
				return errStringData;
			} 
		};
	}
	
	/**
	 * Holds the lock while it checks and adds, so two threads cannot both add the same key. If the
	 * lock is not obtained within 3000 ms, or the wait is interrupted, the entry is dropped. The
	 * key is the exact "lat,lng" text of the doubles, so only identical coordinates count as
	 * duplicates.
	 */
	private void addPlaceInfo(locationEntry info, ArrayList<locationEntry> searchList, ArrayList<String> resultCoordinates)
	{
		try {
			if( !locker.tryLock( 3000, TimeUnit.MILLISECONDS ) )
				return;
			
			String key = info.latitude + "," + info.longitude;
			
			if(!resultCoordinates.contains(key))
			{
				searchList.add(info);
				resultCoordinates.add(key);
			}
		} catch (InterruptedException e) {
			return;
		}
		
		// Reached only after tryLock succeeded, so the unlock always matches a held lock.
		locker.unlock();
	}
	
	/**
	 * Each value is percent-encoded, so a name holding '&', '#', '%' or '+' stays one value.
	 */
	private String encodeParams( NameValuePair[] parameters)
	{
		// Names are appended unchanged and pairs are joined with '&'. For example q=cafe, oe=UTF8,
		// output=json gives "q=cafe&oe=UTF8&output=json".
		StringBuilder sb = new StringBuilder();
		for( int i=0; i < parameters.length; i++) {
			sb.append(parameters[i].getName()); 
			sb.append('=');
			sb.append(Uri.encode(parameters[i].getValue())); 
			if(i+1 < parameters.length) 
				sb.append('&');
		}
		return sb.toString(); 
	}
}
