/*
 * Tracks the device location through the fused Google location client and fills in altitude when a
 * fix lacks it. The Context constructor reads provider state, may prompt for settings, builds the
 * request and client, and seeds location from LocationManager. startUsingGPS connects, and
 * onConnected then loads the last fix, fills altitude and starts updates into onLocationChanged.
 * Missing altitude comes first from the "recent_altitude" preference, then from a background
 * altitudeGetThread querying the Google Maps Elevation API, whose result returns through
 * handleResults. New fixes and successful lookups are handed to the registered gpsListener.
 */
package kr.co.mf.simbadda.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class gpsService extends Service implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Receives each new fix, and receives the current location again once a fetched altitude has
     * been set on it.
     */
    public interface gpsListener {
        public void onMyLocationChange(Location localLocation);
    }



    private final String logTag = "gpsService";
    private final Context mContext;
    private gpsListener mListener;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private boolean isGPSEnabled = false;
    private boolean isNetworkEnabled = false;
    /**
     * Shared by the location callbacks, the altitude handler and getLocation; it stays null until
     * a provider or fix supplies one.
     */
    private Location location = null; // location

    // thread for get altitude from google api
    private altitudeGetThread mAltitudeGetThread;

    protected LocationManager locationManager;
    /**
     * Static, so the settings dialog appears at most once per process across instances; nothing
     * here resets it.
     */
    static Boolean bIsShown = false;


    public void setOnMyLocationChangeListener(gpsListener l) {
        mListener = l;
    }

    /**
     * Leaves the context, client and location manager unset; the location methods depend on the
     * Context constructor.
     */
    public gpsService() {
        mContext = null;
    }

    /**
     * The client is built but not yet connected, so getLastKnownLocation takes the LocationManager
     * branch here. mContext must be able to show an AlertDialog, because a disabled provider
     * prompts right away.
     */
    public gpsService(Context context) {
        mContext = context;
        locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Log.d(logTag, "isGPSEnabled("+isGPSEnabled+"), isNetworkEnabled("+isNetworkEnabled+")");

        if (!checkGPSStatus())
            showSettingsAlert();

        createLocationRequest();
        createLocationApiClient();

        getLastKnownLocation();
    }

    public boolean checkGPSStatus() {
        // True only when both the GPS and network providers are on, so one disabled provider is
        // enough to trigger the settings prompt.
        return (isGPSEnabled && isNetworkEnabled);
    }

    private void getLastKnownLocation() {
        if (mGoogleApiClient.isConnected()) {
            // Google Api Connection; with no fix of its own yet, the earlier one stays
            Location last = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (last != null)
                location = last;
        } else {
            // Linear Api Connection
            if (isNetworkEnabled)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // GPS is tried only when the network provider gave nothing, so a network fix wins when
            // both exist.
            if (isGPSEnabled && location == null)
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * Runs on the looper of the thread that built this object. The -99999.9f literal widens to the
     * same double on both sides, so the comparison matches the thread's unchanged initial value
     * exactly.
     */
    private Handler handleResults = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            double altitude = msg.getData().getDouble("altitude");
            // -99999.9f is both the preferences default and the thread's failure value, so a
            // failed lookup changes nothing.
            if (altitude != -99999.9f && location != null) {
                SharedPreferences sp = mContext.getSharedPreferences("configurations", mContext.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("altitude_update_time", System.currentTimeMillis() / 1000L);
                editor.putFloat("recent_altitude", (float) altitude);
                editor.commit();

                Log.d(logTag, "get altitude from google api success! " + altitude);
                // Applies to whatever location holds now, which may be a newer fix than the one
                // the thread queried.
                location.setAltitude(altitude);
                if (mListener != null)
                    mListener.onMyLocationChange(location);
            }
        }
    };

    /**
     * Acts only when the current fix has no altitude. It copies the cached altitude at once, then
     * starts a network lookup if the cache is stale and no lookup is running.
     */
    private void getAltitude() {
        if (location != null)
            Log.d(logTag,"current location: " + location.toString() + ", hasAltitude: " + location.hasAltitude());

        if (location != null && !location.hasAltitude()) {
            SharedPreferences sp = mContext.getSharedPreferences("configurations", mContext.MODE_PRIVATE);
            double altitude = sp.getFloat("recent_altitude", -99999.9f);
            if (altitude != -99999.9f)
                location.setAltitude(altitude);

            long t = sp.getLong("altitude_update_time", 0);
            // Stale means never written, or written more than 5 seconds ago. For example, with a
            // save at 1000 s, a call at 1004 s skips the request and a call at 1006 s makes it.
            // The thread check keeps at most one lookup in flight.
            if ((t == 0 || (System.currentTimeMillis() / 1000L - t) > 5) &&
                    (mAltitudeGetThread == null || mAltitudeGetThread.getState() == Thread.State.TERMINATED)) {

                Log.d(logTag, "request altitude to google map api.... ");
                mAltitudeGetThread = new altitudeGetThread(handleResults, location);
                mAltitudeGetThread.start();
            }
        }
    }

    /**
     * When Play Services is missing, the error dialog casts mContext to Activity. On success,
     * connect() leads to onConnected.
     */
    public void startUsingGPS() {
        if (isGooglePlayServicesAvailable() &&
            !mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
    }

    /**
     * Also disconnects, so a later startUsingGPS connects again and onConnected restarts updates.
     */
    public void stopUsingGPS() {
        stopLocationUpdates();
    }

    public Location getLocation() {
        return location;
    }

    public void showSettingsAlert() {
        if (bIsShown == false) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle("GPS 사용유무 설정");

            if (!isGPSEnabled) {
                alertDialog.setMessage("GPS 설정이 되지 않았을 수 있습니다.\n설정창으로 가시겠습니까?");
            } else {
                alertDialog.setMessage("네트워크를 설정하시면 위치정확도를 높일 수 있습니다.\n설정창으로 가시겠습니까?");
            }

            // On pressing Settings button
            alertDialog.setPositiveButton("설정",
                    new DialogInterface.OnClickListener() {
                        // Both flags are set true here rather than re-read from LocationManager,
                        // so checkGPSStatus returns true from now on.
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            mContext.startActivity(intent);
                            isGPSEnabled = true;
                            isNetworkEnabled = true;
                            dialog.dismiss();
                        }
                    });

            // on pressing cancel button
            alertDialog.setNegativeButton("취소",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            // Showing Alert Message
            bIsShown = true;
            // The flag is set before show(), so a second instance created while this dialog is
            // open won't add another.
            alertDialog.show();
        }
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Both the interval and the fastest interval are 1000 ms, with high-accuracy priority, so
        // fixes can arrive as often as once a second.
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void createLocationApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, (Activity) mContext, 0).show();
            return false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(logTag, "Location onConnected ......................." + mGoogleApiClient.isConnected());
        getLastKnownLocation();

        getAltitude();

        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(logTag, "Connection failed: " + connectionResult.toString());
    }
    @Override
    public void onLocationChanged(Location location) {
        Log.d(logTag, "Firing onLocationChanged..............................................");
        if (location != null) {
            Log.d(logTag, "--> " + location.toString());
            this.location = location;

            if (!location.hasAltitude()) {
                getAltitude();
            } else {
                // Interrupting makes a running lookup skip posting its result, so an older queried
                // altitude can't overwrite this fix's own value; the thread checks the flag only
                // after its request returns.
                if (mAltitudeGetThread != null && mAltitudeGetThread.getState() != Thread.State.TERMINATED)
                    mAltitudeGetThread.interrupt();

                // save altitude to configuration
                SharedPreferences sp = mContext.getSharedPreferences("configurations", mContext.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("altitude_update_time", System.currentTimeMillis() / 1000L);
                // Stored with the current second, which also makes the next 5 s count as fresh in
                // getAltitude.
                editor.putFloat("recent_altitude", (float) location.getAltitude());
                editor.commit();
            }

            // For a fix without altitude, the listener may see the cached value now and the
            // fetched one later through handleResults.
            if (mListener != null)
                mListener.onMyLocationChange(location);
        }
    }

    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        Log.d(logTag, "Location update started .......................");
    }

    protected void stopLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            Log.d(logTag, "Location update stopped .......................");
            mGoogleApiClient.disconnect();
        }
    }

    private class altitudeGetThread extends Thread {
        private Location location;
        private Handler resultHandler;
        private double altitude;
        private HttpClient httpclient;

        public altitudeGetThread(Handler h, Location l) {
            resultHandler = h;
            location = l;
            // Starts at the failure value, so any error posts -99999.9f and the handler ignores
            // it.
            altitude = -99999.9f;
        }

        @Override
        public void run() {
            httpclient = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet();
                // Coordinates are concatenated with Double's default formatting, so 37.5 and 127.0
                // give locations=37.5,127.0.
                request.setURI(new URI("https://maps.googleapis.com/maps/api/elevation/json?locations=" + location.getLatitude() + "," + location.getLongitude() + "&sensor=true"));
                Log.d(logTag, "https://maps.googleapis.com/maps/api/elevation/json?locations=" + location.getLatitude() + "," + location.getLongitude() + "&sensor=true");
                HttpParams httpParams = httpclient.getParams();
                httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                // 5000 ms limits both connecting and reading. The shutdown in finally releases the
                // connection whether or not the request succeeded.
                HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                HttpConnectionParams.setSoTimeout(httpParams, 5000);
                // The returned string is ignored; success shows only as responseHandler having
                // changed altitude.
                httpclient.execute(request, responseHandler);
            } catch (ConnectTimeoutException e) {
            } catch (Exception e) {
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            // Checked after the request, so an interrupt from onLocationChanged suppresses the
            // message even if the lookup succeeded.
            if (!isInterrupted()) {
                Message msg = resultHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putDouble("altitude", altitude);
                msg.setData(bundle);
                resultHandler.sendMessage(msg);
            }
        }


        /**
         * Reads the body into one string and accepts only a status of OK with a non-empty results
         * array whose first item has elevation. For example,
         * {"status":"OK","results":[{"elevation":37.5}]} sets altitude to 37.5 and returns
         * "success". Any other body, or a parse failure, leaves altitude at its initial value.
         */
        private ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            private String jsonString;

            public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                StringBuilder sb = new StringBuilder();
                try {
                    InputStreamReader isr = new InputStreamReader(response.getEntity().getContent());
                    BufferedReader br = new BufferedReader(isr);
                    String temp;
                    while ((temp = br.readLine()) != null)
                        sb.append(temp + "\n");
                    br.close();

                    jsonString = sb.toString();
                    JSONObject jj = new JSONObject(jsonString);
                    if (jj != null && jj.has("status") && jj.getString("status").equals("OK")) {
                        if (jj.has("results")) {
                            JSONArray results = jj.getJSONArray("results");
                            if (results.length() > 0) {
                                JSONObject result = results.getJSONObject(0);
                                if (result.has("elevation")) {
                                    altitude = result.getDouble("elevation");
                                    return "success";
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                }
                return "error";
            }
        };
    }
}
