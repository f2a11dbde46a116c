/*
 * Fetches the current weather for the device's location and reports sunrise, sunset and
 * temperature to a caller's Handler. requestWeather uses a known GPS location at once; otherwise
 * it starts the GPS and polls every 200 ms through mServiceDataGetRunnable until a fix arrives or
 * the retries run out. With a location, requestToHttp starts a weatherGetThread, which queries
 * OpenWeatherMap by lat/lon, parses the JSON and posts one message under RESULT. stopRequest
 * cancels polling, interrupts the thread so it sends nothing, and stops the GPS.
 */
package kr.co.mf.simbadda.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class weatherEngine{
	
	public static final String ERROR_RESULT = "error_result" ;
	public static final String SUCCESS_RESULT = "success_result" ;	
	public static final String TIMEOUT_RESULT = "timeout_result" ;
	public static final String RESULT = "result";
	
	private final String logTag = "weatherEngine";
	private final Context mContext;
	
	private weatherGetThread mThread;
	
	private Handler resultHandler;
	private Handler mServiceDataGetHandler;
	private Location mCurrentLocation = null;
	/**
	 * Counts the failed polls of the current request and is reset each time polling starts.
	 */
	private int retryCnt = 0;
	
	private gpsService mGPSService;
	
	public weatherEngine(Context context)
	{
		mContext = context;
		
		mGPSService = new gpsService(mContext);
	}
	
	public void requestWeather(Handler _resultHandler)
	{
		Log.d(logTag, "request weather");
		
		resultHandler = _resultHandler; 
		
		mCurrentLocation = mGPSService.getLocation();
		if(mCurrentLocation != null)
		{
			requestToHttp();
		}else{
			retryCnt = 0;
			mGPSService.startUsingGPS();
			// new Handler() binds to the calling thread's Looper, so requestWeather must run on a
			// thread that has one, such as the main thread.
			mServiceDataGetHandler = new Handler();
			mServiceDataGetHandler.postDelayed(mServiceDataGetRunnable, 200);
		}
	}
	
	public void stopRequest()
	{
		Log.d(logTag, "stop request weather");
		if(mServiceDataGetHandler != null)
		{
			mServiceDataGetHandler.removeCallbacks(mServiceDataGetRunnable);
			mServiceDataGetHandler = null;
		}
		
		// interrupt only sets the flag and the HTTP call keeps running. The isInterrupted check in
		// run is what stops a cancelled request from posting its result.
		if(mThread != null && mThread.getState() != Thread.State.TERMINATED)
		{
			mThread.interrupt();
			mThread = null;
		}
		
		mGPSService.stopUsingGPS();
	}
	
	private void requestToHttp()
	{
		Log.d(logTag, "request to http");
		ArrayList<BasicNameValuePair> qparams = new ArrayList<BasicNameValuePair>();
		
		// Coordinates are sent in decimal form, for example "lat=37.5&lon=127.0".
		qparams.add(new BasicNameValuePair("lat", mCurrentLocation.getLatitude() + ""));
		qparams.add(new BasicNameValuePair("lon", mCurrentLocation.getLongitude() + ""));
		
		mThread = new weatherGetThread(qparams.toArray(new BasicNameValuePair[qparams.size()]));
		mThread.start();
	}
	
	// polls the GPS every 200 ms, giving up after 50 retries
	private Runnable mServiceDataGetRunnable = new Runnable(){
		 @Override
		 public void run(){
			 mCurrentLocation = mGPSService.getLocation();
		     
			 if(mCurrentLocation != null)
			 {
				 mGPSService.stopUsingGPS();
				 
				 requestToHttp();
			 }else{
				 // Polls 1 to 50 each schedule one more attempt, and the 51st failed poll sends
				 // ERROR_RESULT. That is about 51 × 200 ms, roughly 10.2 s after the request.
				 if(++retryCnt <= 50)
				 {
					 mServiceDataGetHandler = new Handler();
					 mServiceDataGetHandler.postDelayed(mServiceDataGetRunnable, 200);
				 }else{
					 mGPSService.stopUsingGPS();
					 Message message = resultHandler.obtainMessage();
					 Bundle bundle = new Bundle();
					 bundle.putString(RESULT, ERROR_RESULT);
					 message.setData(bundle);
					 resultHandler.sendMessage(message);
				 }
			 }
		 }
	};
	
	private class weatherGetThread extends Thread {
		private String parameters;
		// Each request has its own client and results, so an earlier request that still runs
		// neither shuts this one's client down nor writes into its results. They start at 0, so
		// a response lacking these fields leaves 0.
		private DefaultHttpClient httpclient;
		private String errStringData;
		private String resultString;
		private long resultSunset;
		private long resultSunrise;
		private double resultTemperature;
		
		public weatherGetThread(final NameValuePair[] _nameValues) {
			parameters = encodeParams(_nameValues); 
		}
		
		@Override
		public void run()
		{
			httpclient = new DefaultHttpClient();
			try {  
				HttpGet get = new HttpGet();
				get.setURI( new URI( "https://api.openweathermap.org/data/2.5/weather" + "?" + parameters ) ); 
				Log.d(logTag, "https://api.openweathermap.org/data/2.5/weather" + "?" + parameters);
				HttpParams params = httpclient.getParams(); 
				params.setParameter( CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1 );  
				HttpConnectionParams.setConnectionTimeout( params, 5000);
				HttpConnectionParams.setSoTimeout( params, 5000);
				// The response handler fills this thread's result fields before execute returns,
				// so they are set by the time the message is built.
				httpclient.execute(get, responseHandler);
			}catch( ConnectTimeoutException e) {
				resultString = TIMEOUT_RESULT;
				errStringData = e.toString();
			} catch (Exception e) {
				resultString = ERROR_RESULT;
				errStringData = e.toString();
			}finally{
				httpclient.getConnectionManager().shutdown();
			}
			
			Log.d(logTag, resultString + " " + errStringData);
			
			if(!isInterrupted())
			{
				Message message = resultHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString(RESULT, resultString);
				// The sunrise, sunset and temperature extras are added only on success. A receiver
				// must check RESULT first, because these keys are absent otherwise.
				if(resultString.equals(SUCCESS_RESULT)){
					bundle.putLong("sunrise", resultSunrise);
					bundle.putLong("sunset", resultSunset);
					bundle.putDouble("temperature", resultTemperature);
				}
				message.setData(bundle);
				resultHandler.sendMessage(message);
			}
		}
		
		private ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			private String jsonString;
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				StringBuilder sb = new StringBuilder();
				try {
					InputStreamReader isr =new InputStreamReader(response.getEntity().getContent());
					BufferedReader br = new BufferedReader(isr);
					while(true)
					{
						String line = br.readLine();
						if(line == null)
							break;					
						sb.append(line + "\n"); 
					}
					
					br.close();
					String jsonString = sb.toString();
					Log.d(logTag, jsonString);
					
					JSONObject jj = new JSONObject(jsonString);
					
					// Success requires a cod field equal to 200. Any other cod, or none, sets
					// ERROR_RESULT and keeps the raw body in errStringData.
					if(jj.has("cod") && jj.getInt("cod") == 200)
					{
						// Each field is read only if present, so a missing one stays at 0 rather
						// than failing the request.
						if(jj.has("sys")){
							JSONObject sys = jj.getJSONObject("sys");
							if(sys.has("sunrise"))
								resultSunrise = sys.getLong("sunrise");
							
							if(sys.has("sunset"))
								resultSunset = sys.getLong("sunset");
						}
						
						if(jj.has("main")){
							JSONObject main = jj.getJSONObject("main");
							if(main.has("temp"))
								resultTemperature = main.getDouble("temp");
						}
						
						resultString = SUCCESS_RESULT;
					}else{
						resultString = ERROR_RESULT;
						errStringData = "JSon >> \n" + sb.toString();
						return errStringData;
					}
				} catch (Exception e) {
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
	 * Spaces become '+' and nothing else is escaped. That is enough here because the only values
	 * are numeric coordinate strings.
	 */
	private String encodeParams( NameValuePair[] parameters)
	{
		StringBuilder sb = new StringBuilder();
		for( int i=0; i < parameters.length; i++) {
			sb.append(parameters[i].getName()); 
			sb.append('=');
			sb.append(parameters[i].getValue().replace(" ", "+")); 		
			if(i+1 < parameters.length) 
				sb.append('&');
		}
		return sb.toString(); 
	}
}
