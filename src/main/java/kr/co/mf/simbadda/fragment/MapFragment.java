/*
 * Shows a Google map with the device position, saved places from the local database, search
 * results and a shared web-link place, and lets the user save, edit, navigate to and send places.
 * The lifecycle callbacks build the view in a fixed order: layout, map, GPS, listeners, saved
 * markers, then a start-up action from the fragment arguments. They also pass each lifecycle call
 * on to the MapView and the GPS service. Button behaviour follows mCurrentViewStatus together with
 * the save button's label, which the click handlers read to choose a branch. Markers are tied to
 * their locationEntry through mMarkerToLocation, keyed by marker id, which the info window, detail
 * dialog and save paths share. Reverse geocoding runs in a background task whose result goes
 * either to the address line or to the selected marker's snippet.
 */
package kr.co.mf.simbadda.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoTalkLinkMessageBuilder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.activity.MainActivity;
import kr.co.mf.simbadda.application.simbadda;
import kr.co.mf.simbadda.data.locationEntry;
import kr.co.mf.simbadda.database.simbaddaDbOpenHelper;
import kr.co.mf.simbadda.dialog.locationDetailDialog;
import kr.co.mf.simbadda.dialog.locationSaveDialog;
import kr.co.mf.simbadda.util.MapWrapperLayout;
import kr.co.mf.simbadda.util.OnFragmentInteractionListener;
import kr.co.mf.simbadda.util.OnInfoWindowItemTouchListener;
import kr.co.mf.simbadda.util.gpsService;
import kr.co.mf.simbadda.util.latlngUtil;
import kr.co.mf.simbadda.util.searchEngine;

public class MapFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String logTag = "mapView";

    /**
     * Modes of the screen. NONE is plain browsing. ADJUST_MARKER is set when the camera was jumped
     * to one saved or link marker. The two SELECT_POSITION values are the center-pointer modes
     * that pick a point to save or to send. The three DETAIL_VIEW values are set while the detail
     * dialog is open, chosen by the pin type of the selected location. The GPS listener, the
     * camera listener and the button handlers all branch on it.
     */
    enum status {
        NONE,
        ADJUST_MARKER,
        SELECT_POSITION_FOR_SAVE,
        SELECT_POSITION_FOR_SEND,
        SAVED_DETAIL_VIEW,
        SEARCHED_DETAIL_VIEW,
        LINK_DETAIL_VIEW
    }

    /**
     * Where asyncGetAddressTask.onPostExecute writes a reverse-geocoded address: the address text
     * shown under the center pointer, or the snippet of mSelectedMarker.
     */
    enum showAddressTarget {
        ADDRESS_INFO_VIEW,
        MARKER_SNIPPET
    }

    /**
     * Pin kinds. getPinTypeFromColor and getColorFromPinType map them to stored color indices 0 to
     * 6 in declaration order, and only the first five count as saved places.
     */
    public enum pinType {
        RED,
        YELLOW,
        GREEN,
        BLUE,
        PURPLE,
        SEARCH,
        LINK
    }

    private MapView mMapView;
    private GoogleMap mMap;
    private TextView mAddressInfoView;
    private TextView mCoordinateInfoView;
    private ImageView mCenterPointerImg;
    private EditText mSearchKeyword;
    private Button mSearchBtn;
    private Button mCancelBtn;
    private Button mSaveBtn;
    private Button mTrackingBtn;
    private Button mSendPointBtn;
    private Button mSearchListBtn;
    private ProgressDialog searchProgressDialog;

    /**
     * Entry behind the marker whose info window getInfoContents built last. The info window
     * buttons, the detail dialog and the send, edit and memo paths all read it.
     */
    private locationEntry mSelectedLocation;

    private gpsService mGPSService;
    private Location mCurrentLocation = null;
    ArrayList<Marker> mSavedMarkers;
    /**
     * Created on the first location fix and removed in onPause. While it is null,
     * addMyLocationMarker creates it again together with the accuracy circle.
     */
    Marker mMyCurrentLocationMarker;
    Circle mMyCurrentLocationAccuracy;
    ArrayList<Marker> mSearchedMarkers;
    /**
     * Marker that address lookups with MARKER_SNIPPET write into. Marker clicks and programmatic
     * selections set it, and a tap on empty map clears it.
     */
    private Marker mSelectedMarker = null;
    Marker mWebLinkMarker;
    /**
     * Maps a marker id to its locationEntry for saved, searched and web-link markers. The
     * current-location marker is never added, so its info window falls back to the map's default
     * contents.
     */
    HashMap<String, locationEntry> mMarkerToLocation;

    /**
     * Count of camera moves the fragment started itself whose change callback has not arrived yet.
     * Every move helper increments it and each onCameraChange decrements it, so a change seen
     * while it is zero came from the user.
     */
    private int mIsSystemMoveCamera;
    private status mCurrentViewStatus;
    locationSaveDialog mLocationSaveDialog;
    locationDetailDialog mLocationDetailDialog;

    private View mView = null;
    private MapWrapperLayout mapWrapperLayout;
    private ViewGroup infoWindow;
    private Button infoGoBtn;
    private OnInfoWindowItemTouchListener infoGoBtnListener;
    private Button infoDetailBtn;
    private OnInfoWindowItemTouchListener infoDetailBtnListener;

    private simbaddaDbOpenHelper mDbOpenHelper;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private searchEngine mSearchEngine;
    /**
     * True until the first GPS update has been handled. onDestroy resets it so the next view
     * centers again on its first fix.
     */
    private Boolean bIsMyLocationFirstUpdate = true;

    private KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder;

    /**
     * gpsService calls this for each new fix. It updates the marker and circle, may move the
     * camera, writes the coordinate text and redraws the navigation line.
     */
    private gpsService.gpsListener myLocationChangeListener = new gpsService.gpsListener() {
        public void onMyLocationChange(Location location) {
            Log.d(logTag, "OnMyLocationChangeListener " + String.valueOf(bIsMyLocationFirstUpdate) + ", " + location.toString());

            addMyLocationMarker(location);

            // on the first location update the camera is moved to the current location
            if (bIsMyLocationFirstUpdate) {
                // The first fix zooms to 16 only in browsing and selection modes, so a camera
                // already placed on a saved, link or searched marker stays put. The flag is
                // cleared either way.
                if (mCurrentViewStatus == status.NONE || mCurrentViewStatus == status.SELECT_POSITION_FOR_SEND
                        || mCurrentViewStatus == status.SELECT_POSITION_FOR_SAVE) {
                    animateCamera(location.getLatitude(), location.getLongitude(), 16);
                }
                bIsMyLocationFirstUpdate = false;
            } else if (mTrackingBtn.isSelected()) {
                // Later fixes follow the user only while the tracking button is selected, and they
                // keep the current zoom.
                animateCamera(location.getLatitude(), location.getLongitude());
            }
            mCurrentLocation = location;
            Log.d(logTag, location.getLatitude() + " " + location.getLongitude());
            // show the coordinates, accuracy and altitude in the info text field
            if (mCurrentViewStatus == status.NONE || mCurrentViewStatus == status.ADJUST_MARKER) {
                // Only in NONE and ADJUST_MARKER, because in the selection modes this view shows
                // the camera center instead. The text is the sexagesimal coordinates followed by "
                // (± 12m)", plus ", 고도: 85m" when the fix has altitude. Accuracy and altitude are
                // cast down to whole meters, so 12.7 shows as 12.
                String msg = latlngUtil.convertToSexagesimal(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())+
                " (± "+(int)mCurrentLocation.getAccuracy()+"m)";
                if(mCurrentLocation.hasAltitude())
                    msg = msg + ", 고도: " + (int)mCurrentLocation.getAltitude() +"m";
                mCoordinateInfoView.setText(msg);
            }
            // Called on every fix so that the line starts at the new position.
            addPolylineToDestination();
        }
    };

    private OnCameraChangeListener myCameraChangeListener = new OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            // A camera change with no programmatic move pending means the user dragged the map.
            // Tracking is then switched off through trackingBtnClick, which also resets the
            // bearing. For example, after animateCamera the count is 1, so this callback sees 1
            // and only decrements it.
            if (mIsSystemMoveCamera == 0 && mTrackingBtn.isSelected())
                trackingBtnClick();

            // In the selection modes the point under the center pointer is the camera target, so
            // its coordinates and address are refreshed on every change.
            if (mCurrentViewStatus == status.SELECT_POSITION_FOR_SAVE
                    || mCurrentViewStatus == status.SELECT_POSITION_FOR_SEND) {
                mCoordinateInfoView.setText(latlngUtil.convertToSexagesimal(position.target.latitude, position.target.longitude));
                executeGetAddress(new LatLng(position.target.latitude, position.target.longitude), showAddressTarget.ADDRESS_INFO_VIEW);
            }
            // The decrement comes last so the check above sees the count from before this change.
            // Stopping at zero keeps callbacks with no matching move from driving it negative.
            if (mIsSystemMoveCamera > 0)
                mIsSystemMoveCamera--;
        }
    };

    private OnMarkerClickListener myMarkerClickListener = new OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            mSelectedMarker = marker;
            // A lookup starts only for a marker with no snippet. The address becomes its snippet,
            // so a second click reuses it.
            if (marker.getSnippet() == null) {
                executeGetAddress(marker.getPosition(), showAddressTarget.MARKER_SNIPPET);
            }
            // Returning false keeps the map's default click handling, which opens the info window.
            return false;
        }
    };

    private InfoWindowAdapter myInfoWindowAdapter = new InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and asks getInfoContents for the inner
            // view.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            ViewGroup infoView = null;
            // Drawing also sets mSelectedLocation as a side effect, to null for markers not in the
            // map. The go button and the detail dialog read it later.
            if (mMarkerToLocation != null)
                mSelectedLocation = mMarkerToLocation.get(marker.getId());

            // Unmapped markers, such as the current-location marker, get null, which leaves the
            // map's default title and snippet contents.
            if (mSelectedLocation != null) {
                infoView = infoWindow;
                setGoBtnType(infoGoBtn, marker);
                ((TextView) infoWindow.findViewById(R.id.title)).setText(marker.getTitle());
                ((TextView) infoWindow.findViewById(R.id.address)).setText(marker.getSnippet());
                // The map draws info windows as still images, so the shared view's buttons get no
                // clicks of their own. The marker and view are handed to mapWrapperLayout, set up
                // in setupMapInfoWindow together with the button touch listeners.
                mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
            }
            return infoView;
        }
    };

    /**
     * Line from the current position to the navigation destination, or null when none is drawn.
     * addPolylineToDestination replaces it.
     */
    private Polyline currentPolyLine = null;

    /**
     * Receives searchEngine's reply on the main thread. The Bundle holds the result code and
     * msg.obj holds the list of entries found.
     */
    private Handler handleResults = new Handler() {
        public void handleMessage(Message msg) {
            // Dismissed before any branch, so every result, failures included, closes the progress
            // dialog that doSearch opened.
            searchProgressDialog.dismiss();
            ArrayList<locationEntry> searchList;
            Bundle bundle = msg.getData();
            String result = bundle.getString(searchEngine.RESULT);
            searchList = (ArrayList<locationEntry>) msg.obj;
            if (result.equals(searchEngine.SUCCESS_RESULT)) {
                // Old searched markers are cleared only when new ones exist, so a successful
                // search with zero hits leaves the previous results on the map.
                // removeAllSearchedMarkers also leaves mSearchedMarkers as a fresh list, which
                // adjustToSearchedPoints appends to.
                if (searchList.size() > 0) {
                    removeAllSearchedMarkers();
                    adjustToSearchedPoints(searchList);
                }
            } else if (result.equals(searchEngine.TIMEOUT_RESULT)) {
                Toast.makeText(getActivity(), "네트워크 상태가 불안정 합니다.", Toast.LENGTH_SHORT).show();
            } else if (result.equals(searchEngine.FAIL_MAP_RESULT)) {
                Toast.makeText(getActivity(), "일치하는 항목이 없습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "검색 실패.\n지도 위치를 조정하세요.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * One listener serves the root view and all six buttons, told apart by identity. Each button
     * press except cancel is sent to the analytics tracker before its handler runs.
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Tracker t = ((simbadda)getActivity().getApplication()).getTracker(
                    simbadda.TrackerName.APP_TRACKER);
            // A tap on the empty root view only dismisses the search keyboard.
            if (v == mView) {
                hideKeyboard(mSearchKeyword);
            } else if (v == mSearchBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("mapScreen")
                        .setAction("press btn")
                        .setLabel("search Button")
                        .build());

                searchBtnClick(true);
            } else if (v == mCancelBtn) {
                cancelBtnClick();
            } else if (v == mSaveBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("mapScreen")
                        .setAction("press btn")
                        .setLabel("save Button")
                        .build());

                saveBtnClick();
            } else if (v == mTrackingBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("mapScreen")
                        .setAction("press btn")
                        .setLabel("tracking Button")
                        .build());

                trackingBtnClick();
            } else if (v == mSendPointBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("mapScreen")
                        .setAction("press btn")
                        .setLabel("sendpoint Button")
                        .build());

                sendpointBtnClick();
            } else if (v == mSearchListBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("mapScreen")
                        .setAction("press btn")
                        .setLabel("searchlist Button")
                        .build());

                searchListBtnClick();
            }
        }
    };

    /**
     * Most recent reverse-geocoding task, kept so that executeGetAddress can cancel it when a
     * newer lookup starts.
     */
    private asyncGetAddressTask oAsyncGetAddress = null;
    /**
     * Stays null if the KakaoLink setup in onCreate throws; sendKakaoTalkLink then does nothing.
     */
    private KakaoLink kakaoLink = null;

    /**
     * The search engine is created once per fragment instance, not once per view, so it outlives
     * view recreation.
     */
    public MapFragment() {
        Log.d(logTag, "MapFragment constructor");
        mSearchEngine = new searchEngine();
    }

    /**
     * Factory that stores the two strings in the argument Bundle. startWithAction reads other keys
     * from the same arguments.
     */
    public static MapFragment newInstance(String param1, String param2) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "MapFragment onCreate");
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        mDbOpenHelper = new simbaddaDbOpenHelper(getActivity());
        // The database stays open for the fragment's lifetime and is closed in onDestroy.
        // adjustToSavedPoints and the save, update and memo paths use it.
        mDbOpenHelper.open();
        // Created here, before onCreateView, because adjustToSavedPoints fills it.
        mMarkerToLocation = new HashMap<String, locationEntry>();
        mMarkerToLocation.clear();

        try {
            kakaoLink = KakaoLink.getKakaoLink(getActivity().getApplicationContext());
        } catch(Exception e) {
            e.printStackTrace();
        }

        mCurrentViewStatus = status.NONE;
        Tracker t = ((simbadda)getActivity().getApplication()).getTracker(
                simbadda.TrackerName.APP_TRACKER);
        // The screen view is reported once per fragment creation, not once per resume.
        t.setScreenName("mapScreen");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(logTag, "MapFragment onCreateView");
        mView = inflater.inflate(R.layout.map_view, container, false);

        // Order matters. setLayout finds mMapView before setupMapView reads the map from it. The
        // map must exist before setupGPSservice can add the location marker. Saved and web-link
        // markers must be on the map before startWithAction can jump to one by index or to
        // mWebLinkMarker.
        setLayout(savedInstanceState);
        setupMapView();
        setupGPSservice();
        setupListener();
        adjustToSavedPoints();
        startWithAction();
        return mView;
    }

    /**
     * The host activity must implement OnFragmentInteractionListener, because the info window's go
     * button calls its goBtnClick. A host that doesn't fails here with a ClassCastException naming
     * the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        Log.d(logTag, "MapFragment onResume");
        super.onResume();
        // MapView needs each lifecycle call passed on to it; onPause, onDestroy and onLowMemory do
        // the same.
        mMapView.onResume();
        getActivity().findViewById(R.id.tabBar).setVisibility(View.VISIBLE);
        if (mGPSService != null) {
            // GPS updates run only while the fragment is resumed; onPause stops them.
            mGPSService.startUsingGPS();
        }
    }

    @Override
    public void onPause() {
        Log.d(logTag, "onPause");
        super.onPause();
        mMapView.onPause();

        // clear the current location, and take its marker and circle off the map; the next fix
        // after resume adds them again
        mCurrentLocation = null;
        // The circle is removed only together with the marker, because addMyLocationMarker creates
        // both at once.
        if (mMyCurrentLocationMarker != null) {
            mMyCurrentLocationMarker.remove();
            mMyCurrentLocationAccuracy.remove();
        }
        mMyCurrentLocationMarker = null;

        if (mGPSService != null) {
            mGPSService.stopUsingGPS();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
        mMapView.onDestroy();
        mDbOpenHelper.close();
        // Reset so that the next view recenters on its first fix.
        bIsMyLocationFirstUpdate = true;
    }

    @Override
    public void onLowMemory() {
        Log.d(logTag, "onLowMemory");
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    private void startWithAction() {
        // When the fragment instance outlives its view, the searched markers from before are still
        // listed. They are drawn again on the new map and the search bar is restored.
        if (mSearchedMarkers!=null && mSearchedMarkers.size() > 0) {
            adjustToSearchedPoints();
        }

        // Only the first matching argument acts, in this order; for example, with
        // locationAddFromMap set the other keys are ignored. adjustToPositionWithIndex defaults to
        // -1, so a missing key does nothing.
        if (getArguments() != null) {
            if (getArguments().getBoolean("locationAddFromMap")) {
                saveBtnClick();
            } else if (getArguments().getBoolean("locationSendFromMap")) {
                sendpointBtnClick();
            } else if (getArguments().getBoolean("adjustToWebLink")) {
                adjustToWebLink();
            } else if (getArguments().getInt("adjustToPositionWithIndex", -1) >= 0) {
                adjustToSavedPositionWithIndex(getArguments().getInt("adjustToPositionWithIndex"));
            }
        }
    }

    private void setLayout(Bundle savedInstanceState) {
        mMapView = (MapView) mView.findViewById(R.id.mapView);
        // The MapView must get onCreate with the saved state before its map is read in
        // setupMapView.
        mMapView.onCreate(savedInstanceState);

        mCoordinateInfoView = (TextView) mView.findViewById(R.id.coordinateInfoView);
        mAddressInfoView = (TextView) mView.findViewById(R.id.addressInfoView);
        mCenterPointerImg = (ImageView) mView.findViewById(R.id.centerPointer);
        mSearchKeyword = (EditText) mView.findViewById(R.id.searchKeyword);
        mSearchBtn = (Button) mView.findViewById(R.id.searchBtn);
        mCancelBtn = (Button) mView.findViewById(R.id.cancelBtn);
        mSaveBtn = (Button) mView.findViewById(R.id.saveBtn);
        mTrackingBtn = (Button) mView.findViewById(R.id.trackingBtn);
        mSendPointBtn = (Button) mView.findViewById(R.id.sendpointBtn);
        mSearchListBtn = (Button) mView.findViewById(R.id.searchListBtn);
        mapWrapperLayout = (MapWrapperLayout) mView.findViewById(R.id.map_wrapper_layout);
    }

    private void setupListener() {
        mView.setOnClickListener(btnClickListener);
        mSearchBtn.setOnClickListener(btnClickListener);
        mCancelBtn.setOnClickListener(btnClickListener);
        mSaveBtn.setOnClickListener(btnClickListener);
        mTrackingBtn.setOnClickListener(btnClickListener);
        mSendPointBtn.setOnClickListener(btnClickListener);
        mSearchListBtn.setOnClickListener(btnClickListener);

        mSearchKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Handles only the soft keyboard's search action, which arrives with a null
                // KeyEvent. Other actions and key events return false and get the default
                // handling. An empty keyword shows a toast instead of starting a search.
                if (event == null && actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (mSearchKeyword.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), "검색어를 입력해주세요.", Toast.LENGTH_SHORT).show();
                    } else {
                        hideKeyboard(mSearchKeyword);
                        doSearch();
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }


    private void setupMapView() {
        /***** Sets up the map if it is possible to do so *****/
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
            // If Play services is not available, or the MapView gives no map, mMap stays null. The
            // camera helpers check for null, and any exception here is only printed.
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            switch (status) {
                case ConnectionResult.SUCCESS:
                    if (mMapView != null) {
                        mMap = mMapView.getMap();
                        if (mMap == null) {
                            Log.d(logTag, "Map Fragment Not Found or no Map in it!!");
                            break;
                        }
                        // Clearing removes markers left from an earlier view; adjustToSavedPoints
                        // and startWithAction add them again.
                        mMap.clear();

                        mMap.setIndoorEnabled(true);
                        // The built-in location button and toolbar are turned off. The fragment
                        // draws its own location marker and has its own tracking button.
                        mMap.getUiSettings().setMyLocationButtonEnabled(false);
                        mMap.getUiSettings().setMapToolbarEnabled(false);
                        // Showing Compass
                        mMap.getUiSettings().setCompassEnabled(true);

                        mMap.setOnCameraChangeListener(myCameraChangeListener);
                        mMap.setOnMarkerClickListener(myMarkerClickListener);
                        // A tap on empty map clears the selection, so a MARKER_SNIPPET address
                        // lookup that finishes later is dropped.
                        mMap.setOnMapClickListener(new OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                hideKeyboard(mSearchKeyword);
                                mSelectedMarker = null;
                            }
                        });
                        setupMapInfoWindow();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupMapInfoWindow()
    {
        // The wrapper gets the map and 60 dp converted to pixels, for example 120 with a scaled
        // density of 2.
        mapWrapperLayout.init(mMap, getPixelsFromDp(60.0f));

        // We want to reuse the info window for all the markers,
        // so let's create only one class member instance
        infoWindow = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.location_info_window, null);
        infoGoBtn = (Button) infoWindow.findViewById(R.id.goBtn);
        infoDetailBtn = (Button) infoWindow.findViewById(R.id.detailBtn);

        // The go button passes the entry behind the shown info window to the host activity.
        infoGoBtnListener = new OnInfoWindowItemTouchListener(infoGoBtn, 0, 0) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                // Here we can perform some action triggered after clicking the button
                Log.d(logTag, "onClick goBtn");
                mListener.goBtnClick(mSelectedLocation);
            }
        };
        infoGoBtn.setOnTouchListener(infoGoBtnListener);

        // The detail button opens the detail dialog for mSelectedLocation and mSelectedMarker.
        infoDetailBtnListener = new OnInfoWindowItemTouchListener(infoDetailBtn, 0, 0) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                // Here we can perform some action triggered after clicking the button
                Log.d(logTag, "onClick detailBtn");
                popupLocationDetailDialog();
            }
        };
        infoDetailBtn.setOnTouchListener(infoDetailBtnListener);

        // Set last, after the shared view and its listeners exist, because getInfoContents uses
        // them.
        mMap.setInfoWindowAdapter(myInfoWindowAdapter);
    }

    /**
     * Converts dp to pixels with the text scale density, adding 0.5 before the cast so the result
     * rounds half up. For example, 25 dp at 1.5 gives 37.5 + 0.5 = 38.
     */
    private int getPixelsFromDp(float dp) {
        float scale = getResources().getDisplayMetrics().scaledDensity;

        return (int) ((dp * scale) + 0.5f);
    }

    /**
     * Same rounding, using the physical horizontal dpi over the 160 dpi baseline. For example, 40
     * dp at xdpi 320 gives 80.5, so 80.
     */
    private int getPixelsFromXDp(float dp) {
        float scale = getResources().getDisplayMetrics().xdpi / 160.0f;

        return (int) ((dp * scale) + 0.5f);
    }

    /**
     * Vertical version of the same; locationSelectMode uses it for the toast offset.
     */
    private int getPixelsFromYDp(float dp) {
        float scale = getResources().getDisplayMetrics().ydpi / 160.0f;

        return (int) ((dp * scale) + 0.5f);
    }

    private void setupGPSservice() {
        // initialize the gps service
        mGPSService = new gpsService(getActivity());
        mGPSService.setOnMyLocationChangeListener(myLocationChangeListener);
        // A fix the service already knows at start is used at once with the same steps as the
        // listener. The differences are an instant move instead of an animation, and
        // bIsMyLocationFirstUpdate is left untouched, so the first live fix still recenters.
        mCurrentLocation = mGPSService.getLocation();

        // use the location already known to the GPS service, if any
        if (mGPSService.getLocation() != null) {
            addMyLocationMarker(mCurrentLocation);
            moveCamera(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 16);
            if (mCurrentViewStatus == status.NONE || mCurrentViewStatus == status.ADJUST_MARKER){
                String msg = latlngUtil.convertToSexagesimal(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())+
                        " (± "+(int)mCurrentLocation.getAccuracy()+"m)";
                if(mCurrentLocation.hasAltitude())
                    msg = msg + ", 고도: " + (int)mCurrentLocation.getAltitude() +"m";
                mCoordinateInfoView.setText(msg);
            }
            addPolylineToDestination();
        }
    }

    /**
     * Instant move to a point at zoom z. It counts as a system move, so onCameraChange does not
     * switch tracking off.
     */
    private void moveCamera(double lat, double lng, float z) {
        if (mMap != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), z);
            mIsSystemMoveCamera++;
            mMap.moveCamera(cu);
        }
    }

    /**
     * Instant move that keeps the current zoom, counted the same way.
     */
    private void moveCamera(double lat, double lng) {
        if (mMap != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
            mIsSystemMoveCamera++;
            mMap.moveCamera(cu);
        }
    }

    /**
     * Animated versions of the moves. The counter is raised before the call, so the change
     * callback the move causes is already expected.
     */
    private void animateCamera(double lat, double lng, float z) {
        if (mMap != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), z);
            mIsSystemMoveCamera++;
            mMap.animateCamera(cu);
        }
    }

    private void animateCamera(double lat, double lng) {
        if (mMap != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
            mIsSystemMoveCamera++;
            mMap.animateCamera(cu);
        }
    }

    /**
     * Draws a 5-pixel line from the current fix to the stored destination while the shared
     * preferences say navigation is on. The screen is kept awake while the line is drawn.
     */
    private void addPolylineToDestination() {
        SharedPreferences config = getActivity().getSharedPreferences(
                "configurations", Context.MODE_PRIVATE);
        // All three conditions are needed: home_mode equal to "navigating", a recent_dest value,
        // and a known location. The destination comes from the float keys recent_lat and
        // recent_lng, which fall back to 0.
        if (config.getString("home_mode", "none").equals("navigating")
                && config.getString("recent_dest", null) != null
                && mCurrentLocation!=null) {
            // The old line is removed first, so each call leaves at most one line.
            if (currentPolyLine != null) {
                currentPolyLine.remove();
            }
            currentPolyLine = mMap.addPolyline(new PolylineOptions()
                    .add(new LatLng(mCurrentLocation.getLatitude(),
                            mCurrentLocation.getLongitude()), new LatLng(
                            config.getFloat("recent_lat", 0), config.getFloat(
                            "recent_lng", 0))).width(5)
                    .color(getResources().getColor(R.color.greenColor)));

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // The keep-awake flag is cleared only when a line had been drawn. A call with no line
            // and no navigation changes nothing.
            if (currentPolyLine != null) {
                currentPolyLine.remove();
                currentPolyLine = null;
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Changes only the bearing, copying target, zoom and tilt from the current position.
     * trackingBtnClick passes 0 to face north.
     */
    private void updateHeadingCamera(float bearing) {
        if (mMap != null) {
            CameraPosition cp = CameraPosition.builder(mMap.getCameraPosition()).bearing(bearing).build();
            mIsSystemMoveCamera++;
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
        }
    }

    private void doSearch()
    {
        // Skips while a progress dialog is still showing, so only one search runs at a time.
        // handleResults dismisses the dialog.
        if(searchProgressDialog==null || searchProgressDialog.isShowing()==false) {
            searchProgressDialog = ProgressDialog.show(getActivity(),
                    "", "검색 중입니다.", true);
            // The map is passed along with the keyword, and searchEngine replies to handleResults.
            mSearchEngine.requestMapSearch(handleResults, mSearchKeyword.getText().toString(), mMap);
        }
    }

    /**
     * Turns a color index into a pin type. Any index outside 0 to 6, for example 9, falls back to
     * RED.
     */
    public static pinType getPinTypeFromColor(int colorIndex) {
        pinType type=pinType.RED;
        switch (colorIndex){
            case 0:
                type = pinType.RED;
                break;
            case 1:
                type = pinType.YELLOW;
                break;
            case 2:
                type = pinType.GREEN;
                break;
            case 3:
                type = pinType.BLUE;
                break;
            case 4:
                type = pinType.PURPLE;
                break;
            case 5:
                type = pinType.SEARCH;
                break;
            case 6:
                type = pinType.LINK;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Inverse of getPinTypeFromColor: RED keeps the default 0, and LINK gives 6.
     */
    public static int getColorFromPinType(pinType pt) {
        int colorIndex = 0;
        switch(pt) {
            case RED:
                break;
            case YELLOW:
                colorIndex = 1;
                break;
            case GREEN:
                colorIndex = 2;
                break;
            case BLUE:
                colorIndex = 3;
                break;
            case PURPLE:
                colorIndex = 4;
                break;
            case SEARCH:
                colorIndex = 5;
                break;
            case LINK:
                colorIndex = 6;
                break;
            default:
                break;
        }
        return colorIndex;
    }

    /**
     * Sets the icon for pin type pt on m and returns m so that addMarker calls can chain it.
     */
    public MarkerOptions setMarkerPinType(MarkerOptions m, pinType pt) {
        int width;
        int height;
        Bitmap markerIcon=null;
        switch(pt){
            case RED:
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_red);
                break;
            case YELLOW:
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_yellow);
                break;
            case GREEN:
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_green);
                break;
            case BLUE:
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_blue);
                break;
            case PURPLE:
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_purple);
                break;
            case SEARCH:
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_search);
                break;
            case LINK:
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_link);
                break;
            default:
                break;
        }
        // Each pin is scaled to 20 by 40 dp, for example 40 by 80 pixels at density 2. The anchor
        // then places the map point at the horizontal center, 90% of the way down the icon.
        width = getPixelsFromDp(20);
        height = getPixelsFromDp(40);
        m.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(markerIcon, width, height, true)));

        // set pin anchor
        m.anchor(0.5f, 0.9f);

        return m;
    }

    /**
     * On the first fix this creates the marker and an accuracy circle. Later fixes move both and
     * resize the circle, whose radius is the fix accuracy in meters.
     */
    private void addMyLocationMarker(Location location) {
        if (mMyCurrentLocationMarker == null) {
            MarkerOptions marker = new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).title("현재 위치");
            mMyCurrentLocationMarker = mMap.addMarker(setMyLocationMarker(marker));
            mMyCurrentLocationAccuracy = mMap.addCircle(new CircleOptions()
                    .center(new LatLng(location.getLatitude(), location.getLongitude()))
                    .radius(location.getAccuracy())
                    .strokeColor(0x33057DFF)
                    .strokeWidth(2)
                    .fillColor(0x337FDBF7));

        } else {
            mMyCurrentLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            mMyCurrentLocationAccuracy.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
            mMyCurrentLocationAccuracy.setRadius(location.getAccuracy());
        }
    }

    /**
     * Uses a 25 by 25 dp icon anchored at its center, so the dot sits right on the location.
     */
    private MarkerOptions setMyLocationMarker(MarkerOptions m) {
        Bitmap markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_my_location);
        int width = getPixelsFromDp(25);
        int height = getPixelsFromDp(25);
        Bitmap result = Bitmap.createScaledBitmap(markerIcon, width, height, true);
        m.icon(BitmapDescriptorFactory.fromBitmap(result));

        m.anchor(0.5f, 0.5f);

        return m;
    }

    /**
     * Picks the go button background by the marker's pin color. The marker must be in
     * mMarkerToLocation, which getInfoContents checks before calling this.
     */
    private void setGoBtnType(Button goBtn, Marker m) {
        pinType pt = MapFragment.getPinTypeFromColor(mMarkerToLocation.get(m.getId()).pinColor);
        switch(pt){
            case RED:
                goBtn.setBackgroundResource(R.drawable.go_btn_red);
                break;
            case YELLOW:
                goBtn.setBackgroundResource(R.drawable.go_btn_yellow);
                break;
            case GREEN:
                goBtn.setBackgroundResource(R.drawable.go_btn_green);
                break;
            case BLUE:
                goBtn.setBackgroundResource(R.drawable.go_btn_blue);
                break;
            case PURPLE:
                goBtn.setBackgroundResource(R.drawable.go_btn_purple);
                break;
            case SEARCH:
                goBtn.setBackgroundResource(R.drawable.go_btn_search);
                break;
            case LINK:
                goBtn.setBackgroundResource(R.drawable.go_btn_link);
                break;
            default:
                break;
        }
    }

    /**
     * True for the five colored pins a user saves, indices 0 to 4. SEARCH and LINK return false.
     */
    public static Boolean isSavedLocationFromPinType(pinType pt) {
        Boolean result = false;
        switch(pt){
            case RED:
            case YELLOW:
            case GREEN:
            case BLUE:
            case PURPLE:
                result = true;
                break;
            case SEARCH:
            case LINK:
            default:
                break;
        }
        return result;
    }

    /**
     * For example, color 5 gives SEARCH and so false, while an out-of-range value becomes RED and
     * so true.
     */
    public static Boolean isSavedLocationFromPinColor(int c) {
        pinType pt = MapFragment.getPinTypeFromColor(c);
        return isSavedLocationFromPinType(pt);
    }

    /**
     * Rebuilds the saved markers from every database row and adds the web-link marker when one is
     * stored. With no map, mSavedMarkers is left empty.
     */
    private void adjustToSavedPoints() {
        if (mSavedMarkers == null){
            mSavedMarkers = new ArrayList<Marker>();
        }
        // Cleared because setupMapView already cleared the map's old markers. The list follows the
        // cursor order, so the index passed to adjustToSavedPositionWithIndex is a position in it.
        mSavedMarkers.clear();
        if (mMap != null) {
            Cursor c = mDbOpenHelper.getAllLocationEntries();
            Log.d(logTag, "saved locations count = " + c.getCount());
            while (c.moveToNext()) {
                locationEntry le = new locationEntry(c.getInt(c
                        .getColumnIndex("_id")), c.getInt(c
                        .getColumnIndex("displayorder")), c
                        .getDouble(c
                                .getColumnIndex("latitude")), c
                        .getDouble(c
                                .getColumnIndex("longitude")), c.getString(c
                        .getColumnIndex("memo")),
                        c.getInt(c.getColumnIndex("pincolor")),
                        c.getString(c
                        .getColumnIndex("title"))
                        );
                LatLng point = new LatLng(le.latitude, le.longitude);
                MarkerOptions marker = new MarkerOptions().position(point).title(le.title);
                Marker m = mMap.addMarker(setMarkerPinType(marker, MapFragment.getPinTypeFromColor(le.pinColor)));
                mSavedMarkers.add(m);
                mMarkerToLocation.put(m.getId(), le);
            }
            c.close();

            SharedPreferences config = getActivity().getSharedPreferences(
                    "configurations", Context.MODE_PRIVATE);
            // The WebLinkTitle key alone decides whether a link marker exists. Its coordinates are
            // stored as floats and default to 0. The entry gets id 0, display order 0 and the LINK
            // color index 6.
            if (config.getString("WebLinkTitle", null) != null) {
                locationEntry le = new locationEntry (
                        0
                        , 0
                        , config
                        .getFloat("WebLinkLatitude", 0)
                        , config
                        .getFloat("WebLinkLongitude", 0)
                        , "웹 링크 위치."
                        , MapFragment.getColorFromPinType(MapFragment.pinType.LINK)
                        , config
                        .getString("WebLinkTitle", null));
                LatLng point = new LatLng(le.latitude, le.longitude);
                MarkerOptions marker = new MarkerOptions().position(point).title(le.title);

                mWebLinkMarker = mMap.addMarker(setMarkerPinType(marker, pinType.LINK));
                mMarkerToLocation.put(mWebLinkMarker.getId(), le);
            }
        }
    }

    /**
     * Needs mWebLinkMarker, which adjustToSavedPoints sets only when a WebLinkTitle is stored.
     * ADJUST_MARKER keeps the first GPS fix from pulling the camera away, and the address lookup
     * fills the marker's snippet.
     */
    private void adjustToWebLink() {
        Log.d(logTag, "adjustToWebLink");
        mCurrentViewStatus = status.ADJUST_MARKER;
        moveCamera(mWebLinkMarker.getPosition().latitude, mWebLinkMarker.getPosition().longitude);
        mSelectedMarker = mWebLinkMarker;
        mSelectedMarker.showInfoWindow();
        executeGetAddress(mSelectedMarker.getPosition(), showAddressTarget.MARKER_SNIPPET);
    }

    /**
     * Draws the search results, centers on the first one at zoom 13 and opens its info window.
     * mSearchedMarkers must already be a list, which removeAllSearchedMarkers ensures just before.
     * Tracking is turned off first so that later fixes don't move the camera off the results.
     */
    private void adjustToSearchedPoints(ArrayList<locationEntry> searchList) {
        if (mTrackingBtn.isSelected())
            trackingBtnClick();

        for (locationEntry le : searchList) {
            LatLng point = new LatLng(le.latitude, le.longitude);
            // The snippet takes the memo returned by the search before the entry's memo is
            // replaced by fixed text. The info window therefore shows the returned text, while the
            // detail dialog shows the fixed memo.
            MarkerOptions marker = new MarkerOptions().position(point).title(le.title).snippet(le.memo);
            Marker m = mMap.addMarker(setMarkerPinType(marker, pinType.SEARCH));
            le.memo = "검색된 위치.";
            mSearchedMarkers.add(m);
            mMarkerToLocation.put(m.getId(), le);

        }
        // searchList must not be empty; handleResults checks its size before calling.
        animateCamera(searchList.get(0).latitude, searchList.get(0).longitude, 13);
        mSelectedMarker = mSearchedMarkers.get(0);
        mSelectedMarker.showInfoWindow();

        mView.findViewById(R.id.searchListBtnWrapper).setVisibility(View.VISIBLE);
    }

    /**
     * Redraws the remembered searched markers on a new map from their title, position and snippet,
     * each with a fresh SEARCH entry, then swaps in the new list. searchBtnClick(false) restores
     * the search bar without raising the keyboard.
     */
    private void adjustToSearchedPoints() {
        Log.d(logTag, "adjust to searched point");
        searchBtnClick(false);
        ArrayList<Marker> temp = new ArrayList<Marker>();
        for (Marker m : mSearchedMarkers) {
            locationEntry le = new locationEntry(0, 0, m.getPosition().latitude, m.getPosition().longitude
                    , "검색된 위치."
                    , MapFragment.getColorFromPinType(MapFragment.pinType.SEARCH)
                    , m.getTitle()
                    );
            LatLng point = new LatLng(le.latitude, le.longitude);
            MarkerOptions marker = new MarkerOptions().position(point).title(le.title).snippet(m.getSnippet());
            Marker newMarker = mMap.addMarker(setMarkerPinType(marker, pinType.SEARCH));
            temp.add(newMarker);
            mMarkerToLocation.put(newMarker.getId(), le);
        }
        mSearchedMarkers = temp;
        mView.findViewById(R.id.searchListBtnWrapper).setVisibility(View.VISIBLE);
    }

    /**
     * index is a position in mSavedMarkers, which follows the database cursor order, and must be
     * in range. It zooms to 16 and sets ADJUST_MARKER for the same reason as adjustToWebLink.
     */
    public void adjustToSavedPositionWithIndex(int index) {
        Log.d(logTag, "adjustToPositionWithIndex");
        mCurrentViewStatus = status.ADJUST_MARKER;
        moveCamera(mSavedMarkers.get(index).getPosition().latitude, mSavedMarkers.get(index).getPosition().longitude, 16);
        mSelectedMarker = mSavedMarkers.get(index);
        mSelectedMarker.showInfoWindow();
        executeGetAddress(mSelectedMarker.getPosition(), showAddressTarget.MARKER_SNIPPET);
    }

    /**
     * index comes from the result list dialog, whose rows are built from mSearchedMarkers in the
     * same order. The snippet is not fetched again here.
     */
    public void adjustToSearchedPositionWithIndex(int index) {
        Log.d(logTag, "adjustToPositionWithIndex");
        moveCamera(mSearchedMarkers.get(index).getPosition().latitude, mSearchedMarkers.get(index).getPosition().longitude, 16);
        mSelectedMarker = mSearchedMarkers.get(index);
        mSelectedMarker.showInfoWindow();
    }

    private void removeWebLinkMarker() {
        mMarkerToLocation.remove(mWebLinkMarker.getId());
        mWebLinkMarker.remove();
        mWebLinkMarker = null;

        // clear webLink data from shared preferences.
        SharedPreferences config = getActivity().getSharedPreferences(
                "configurations", Context.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = config.edit();
        // Removing the three keys makes the next adjustToSavedPoints skip the link marker.
        configEditor.remove("WebLinkTitle");
        configEditor.remove("WebLinkLatitude");
        configEditor.remove("WebLinkLongitude");
        configEditor.commit();
    }

    /**
     * Drops one searched marker from the id map, from the list and from the map itself.
     */
    private void removeSearchedMarker(Marker m) {
        mMarkerToLocation.remove(m.getId());
        mSearchedMarkers.remove(m);
        m.remove();
    }

    /**
     * Afterwards mSearchedMarkers is always a new empty list, even if it was null before.
     */
    private void removeAllSearchedMarkers() {
        if (mSearchedMarkers != null) {
            for (Marker m : mSearchedMarkers) {
                mMarkerToLocation.remove(m.getId());
                m.remove();
            }
            mSearchedMarkers.clear();
        }
        mSearchedMarkers = new ArrayList<Marker>();
    }

    /**
     * Returns the first address line of at most one geocoder result. It returns "" when there is
     * no result or the lookup throws IOException. asyncGetAddressTask runs it in its background
     * step.
     */
    private String getAddress(double lat, double lng) {
        Geocoder gcK = new Geocoder(getActivity());
        List<Address> addresses;
        String res = "";

        try {
            addresses = gcK.getFromLocation(lat, lng, 1);
            if (addresses != null && addresses.size() > 0) {
                res = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    private void showKeyboard(View target) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(target, 0);
    }

    /**
     * Acts only when the target has focus, and then also clears that focus.
     */
    private void hideKeyboard(View target) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (target.isFocused()) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
            target.clearFocus();
        }
    }

    /**
     * Switches the top bar to search mode: the title and search buttons are hidden and the keyword
     * field shown. The save button is relabeled "취소", so the matching branch of saveBtnClick
     * leaves search mode. With showKeyboard false the bar comes back without focusing the field.
     */
    private void searchBtnClick(Boolean showKeyboard) {
        mView.findViewById(R.id.navigationBarTitle).setVisibility(View.GONE);
        mView.findViewById(R.id.map_search_btn_wrapper).setVisibility(View.GONE);
        mSearchKeyword.setVisibility(View.VISIBLE);
        mView.findViewById(R.id.map_search_btn_wrapper).setVisibility(View.GONE);
        mSaveBtn.setText("취소");
        if (showKeyboard) {
            mSearchKeyword.requestFocus();
            showKeyboard(mSearchKeyword);
        }
    }

    /**
     * Leaves a selection mode without saving or sending. changeCurrentViewStatusToNormal returns
     * to NONE, or to the search bar if search results remain.
     */
    private void cancelBtnClick() {
        mView.findViewById(R.id.map_search_btn_wrapper).setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.GONE);
        locationSelectMode(false);
        changeCurrentViewStatusToNormal();
    }

    /**
     * The save button's label is its state. "저장" starts picking a position to save, "취소" leaves
     * search mode, and "선택" confirms the centered position for the current selection mode.
     */
    private void saveBtnClick() {
        if (mSaveBtn.getText().toString().equals("저장")) {
            if (canSave()) {
                // Tracking is turned off so later fixes don't move the camera away from the point
                // being picked.
                if (mTrackingBtn.isSelected()) {
                    trackingBtnClick();
                }

                mCurrentViewStatus = status.SELECT_POSITION_FOR_SAVE;
                locationSelectMode(true);
            }
        } else if (mSaveBtn.getText().toString().equals("취소")) {
            // Leaving search mode removes every searched marker and hides the list button.
            removeAllSearchedMarkers();

            hideKeyboard(mSearchKeyword);
            mView.findViewById(R.id.navigationBarTitle).setVisibility(View.VISIBLE);
            mCancelBtn.setVisibility(View.GONE);
            mSearchKeyword.setText("");
            mSearchKeyword.setVisibility(View.GONE);
            mView.findViewById(R.id.map_search_btn_wrapper).setVisibility(View.VISIBLE);
            mSaveBtn.setText("저장");
            mView.findViewById(R.id.searchListBtnWrapper).setVisibility(View.GONE);
        } else if (mSaveBtn.getText().toString().equals("선택")) {
            // The confirmed point is the camera target; the save dialog and the send messages read
            // it from the map or the info views.
            if (mCurrentViewStatus == status.SELECT_POSITION_FOR_SAVE) {
                locationSelectMode(false);
                popupLocationSaveDialog();
            } else if (mCurrentViewStatus == status.SELECT_POSITION_FOR_SEND) {
                locationSelectMode(false);
                sendLocation();
            }
            mCancelBtn.setVisibility(View.GONE);
            mView.findViewById(R.id.map_search_btn_wrapper).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles following the user, which needs a known location to turn on. In browsing modes it
     * marks the button selected and jumps there. In selection modes it only animates once to zoom
     * 16 so the center pointer lands on the user, leaving tracking off. Both paths reset the
     * bearing to north.
     */
    private void trackingBtnClick() {
        if (!mTrackingBtn.isSelected()) {
            if (mCurrentLocation != null) {
                updateHeadingCamera(0.0f);
                if (mCurrentViewStatus == status.NONE || mCurrentViewStatus == status.ADJUST_MARKER) {
                    mTrackingBtn.setSelected(true);
                    moveCamera(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                } else if (mCurrentViewStatus == status.SELECT_POSITION_FOR_SAVE
                        || mCurrentViewStatus == status.SELECT_POSITION_FOR_SEND) {
                    animateCamera(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 16);
                }
            } else {
                Toast.makeText(getActivity(), "현재 위치가 정확하지 않습니다.", Toast.LENGTH_SHORT).show();
            }
        } else {
            updateHeadingCamera(0.0f);
            mTrackingBtn.setSelected(false);
        }
    }

    private void sendpointBtnClick() {
        if (mTrackingBtn.isSelected())
            trackingBtnClick();

        // If search mode is active, its bar is closed and the label set back to "저장". The searched
        // markers stay on the map.
        if (mSaveBtn.getText().toString().equals("취소")) {
            mView.findViewById(R.id.navigationBarTitle).setVisibility(View.VISIBLE);
            mSearchKeyword.setVisibility(View.GONE);
            mView.findViewById(R.id.map_search_btn_wrapper).setVisibility(View.VISIBLE);
            mSaveBtn.setText("저장");
        }

        // The send mode is set before locationSelectMode, so the "선택" branch of saveBtnClick sends
        // instead of saving.
        mCurrentViewStatus = status.SELECT_POSITION_FOR_SEND;
        locationSelectMode(true);
    }

    /**
     * Lists each searched marker as its title and snippet. The tapped row index equals the
     * marker's index, which adjustToSearchedPositionWithIndex uses.
     */
    private void searchListBtnClick() {
        ArrayList<String> nameList = new ArrayList<String>();
        for (Marker m : mSearchedMarkers) {
            nameList.add(m.getTitle()+"\n"+m.getSnippet()+"\n");
        }
        CharSequence[] names = nameList.toArray(new CharSequence[nameList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("검색결과")
            .setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    adjustToSearchedPositionWithIndex(which);
                    dialog.dismiss();
                }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only the newest lookup should land. A task still running is cancelled with interruption, and
     * a cancelled AsyncTask does not call onPostExecute. A task that has already finished is left
     * alone.
     */
    private void executeGetAddress(LatLng ll, showAddressTarget target) {
        Log.d(logTag, "executeGetAddress");
        if (oAsyncGetAddress != null
                && oAsyncGetAddress.getStatus() == AsyncTask.Status.RUNNING) {
            Log.d(logTag, "cancelGetAddress");
            oAsyncGetAddress.cancel(true);

        }
        // Each call needs a new task, because an AsyncTask can be executed only once.
        oAsyncGetAddress = new asyncGetAddressTask(target);
        oAsyncGetAddress.execute(ll);
    }

    // ------------ Private methods to support as the change of view status ----------------

    private void locationSelectMode(Boolean on) {
        // Turning it on shows the center pointer and the address line, hides the search and send
        // buttons, and relabels save to "선택". The coordinate and address are filled at once for
        // the current camera target, because no camera change has happened yet.
        if (on) {
            mCenterPointerImg.setVisibility(View.VISIBLE);
            mAddressInfoView.setVisibility(View.VISIBLE);
            mView.findViewById(R.id.map_search_btn_wrapper).setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.VISIBLE);
            mView.findViewById(R.id.sendpointBtnWrapper).setVisibility(View.GONE);
            mSaveBtn.setText("선택");
            Toast t = Toast.makeText(getActivity(), "위치 조정 후 선택 버튼을 눌러주십시오.", Toast.LENGTH_LONG);
            // The toast is centered and shifted 40 dp down, converted to pixels with the vertical
            // dpi.
            t.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0,
                    getPixelsFromYDp(40));
            t.show();
            mCoordinateInfoView.setText(latlngUtil.convertToSexagesimal(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude));
            executeGetAddress(new LatLng(mMap.getCameraPosition().target.latitude,
                            mMap.getCameraPosition().target.longitude),
                    showAddressTarget.ADDRESS_INFO_VIEW);
        } else {
            // Turning it off restores the send button and the "저장" label. mCurrentViewStatus is
            // left for the caller to set.
            mCenterPointerImg.setVisibility(View.GONE);
            mAddressInfoView.setVisibility(View.GONE);
            mView.findViewById(R.id.sendpointBtnWrapper).setVisibility(View.VISIBLE);
            mSaveBtn.setText("저장");
        }
    }

    /**
     * Remaining searched markers bring back the search bar, so its "취소" can still clear them.
     */
    private void changeCurrentViewStatusToNormal() {
        if (mSearchedMarkers != null && mSearchedMarkers.size() > 0) {
            searchBtnClick(false);
        }
        mCurrentViewStatus = status.NONE;
    }

    // Create a new dialog for showing location detail each time it pops up.
    private void popupLocationDetailDialog() {
        // For a saved place, edit opens the save dialog. For the web-link place, the same button
        // deletes the link and closes the dialog.
        View.OnClickListener editListenter = new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(logTag, "edit click " + String.valueOf(mCurrentViewStatus));
                if (mCurrentViewStatus == status.SAVED_DETAIL_VIEW) {
                    popupLocationSaveDialog();
                } else if (mCurrentViewStatus == status.LINK_DETAIL_VIEW) {
                    removeWebLinkMarker();
                    mCurrentViewStatus = status.NONE;
                    mLocationDetailDialog.dismiss();
                }
            }
        };
        // prevMemo holds the memo text from when focus was gained, so that losing focus can tell
        // whether the memo changed.
        View.OnFocusChangeListener memoListenter = new View.OnFocusChangeListener() {
            String prevMemo = null;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    prevMemo = mLocationDetailDialog.getMemo().getText()
                            .toString();
                    // Without the item, the memo cannot be edited: focus is dropped and a purchase
                    // prompt appears. Dropping focus calls this listener with hasFocus false;
                    // prevMemo was just set, so the texts match and no apply prompt appears.
                    if(((MainActivity)getActivity()).hasItem("kr.co.mf.simbadda.item004"))
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    else {
                        mLocationDetailDialog.getMemo().clearFocus();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("라이트 버전에서는 이 기능을 제공하지 않습니다.")
                                .setCancelable(true)
                                .setPositiveButton("구입",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                mLocationDetailDialog.dismiss();
                                                ((MainActivity)getActivity()).configStoreBtnClick(null);
                                            }
                                        })
                                .setNegativeButton("취소",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    // A changed memo asks whether to apply it. Confirm writes it through
                    // updateMemo, and cancel puts prevMemo back.
                    if (!prevMemo.equals(mLocationDetailDialog.getMemo()
                            .getText().toString())) {
                        Log.d(logTag, "memo modified!");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("메모가 변경되었습니다. 적용 하시겠습니까?")
                                .setCancelable(false)
                                .setPositiveButton("확인",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                dialog.dismiss();
                                                updateMemo();
                                            }
                                        })
                                .setNegativeButton("취소",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                mLocationDetailDialog.setMemo(prevMemo);
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        };
        View.OnClickListener driveListenter = new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(logTag, "drive click " + String.valueOf(mCurrentViewStatus));
                // Starts navigation in the Google Maps app to the selected place through a
                // google.navigation URI; it requires a current fix.
                if (mCurrentLocation != null) {
                    Uri gmmIntentUri = Uri.parse("google.navigation:q="
                            + mSelectedLocation.latitude + ","
                            + mSelectedLocation.longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                } else {
                    Toast.makeText(getActivity(), "현재 위치가 정확하지 않습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        View.OnClickListener sendpointListenter = new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(logTag, "sendpoint click "+String.valueOf(mCurrentViewStatus));
                // For a saved place this button opens the send chooser. For searched and link
                // places it saves them instead.
                if(mCurrentViewStatus==status.SAVED_DETAIL_VIEW)
                    sendLocation();
                else if(mCurrentViewStatus==status.SEARCHED_DETAIL_VIEW
                        ||mCurrentViewStatus==status.LINK_DETAIL_VIEW)
                    popupLocationSaveDialog();
            }
        };
        String title;
        // Saved places show their order number, for example "2. Home". Searched and link places
        // show only the title.
        if (isSavedLocationFromPinColor(mSelectedLocation.pinColor))
            title = mSelectedLocation.displayOrder + ". " + mSelectedLocation.title;
        else
            title = mSelectedLocation.title;

        mLocationDetailDialog = new locationDetailDialog(
                getActivity(),
                title,
                mSelectedMarker.getSnippet(),
                latlngUtil.convertToSexagesimal(mSelectedMarker.getPosition().latitude
                        , mSelectedMarker.getPosition().longitude),
                mSelectedLocation.memo,
                getPinTypeFromColor(mSelectedLocation.pinColor),
                editListenter, memoListenter, driveListenter, sendpointListenter);
        // Closing the dialog first drops memo focus, which lets the memo listener run its change
        // check. It then returns the screen to normal.
        mLocationDetailDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mLocationDetailDialog.getMemo().hasFocus()){
                            mLocationDetailDialog.getMemo().clearFocus();
                        }
                        changeCurrentViewStatusToNormal();
                    }
                });
        // The status set here tells the button listeners above which kind of place is open, so it
        // must be set before the dialog is shown.
        if (isSavedLocationFromPinType(MapFragment.getPinTypeFromColor(mSelectedLocation.pinColor))) {
            mCurrentViewStatus = status.SAVED_DETAIL_VIEW;
        } else if (MapFragment.getPinTypeFromColor(mSelectedLocation.pinColor) == MapFragment.pinType.SEARCH) {
            mCurrentViewStatus = status.SEARCHED_DETAIL_VIEW;
        } else if (MapFragment.getPinTypeFromColor(mSelectedLocation.pinColor) == MapFragment.pinType.LINK) {
            mCurrentViewStatus = status.LINK_DETAIL_VIEW;
        }
        mLocationDetailDialog.show();
    }

    /**
     * Without the item checked by hasItem, saving is limited to three places: a fourth save shows
     * a purchase prompt and returns false. Choosing to buy closes an open searched or link detail
     * dialog and calls the host's configStoreBtnClick.
     */
    private boolean canSave() {
        if (mSavedMarkers != null && mSavedMarkers.size() >= 3 &&
                ((MainActivity)getActivity()).hasItem("kr.co.mf.simbadda.item003")==false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("라이트 버전에서는 3개까지만 저장 가능합니다.")
                    .setCancelable(true)
                    .setPositiveButton("구입",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                        if (mCurrentViewStatus == status.SEARCHED_DETAIL_VIEW) {
                                            mLocationDetailDialog.dismiss();
                                        } else if (mCurrentViewStatus == status.LINK_DETAIL_VIEW) {
                                            mLocationDetailDialog.dismiss();
                                        }
                                        changeCurrentViewStatusToNormal();
                                        ((MainActivity)getActivity()).configStoreBtnClick(null);
                                }
                            })
                    .setNegativeButton("취소",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        } else
            return true;
    }

    private void popupLocationSaveDialog() {
        if (canSave()) {
            View.OnClickListener applyListener = new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(logTag, "apply click "+String.valueOf(mCurrentViewStatus));
                    if(mLocationSaveDialog.getTitle().isEmpty()){
                        Toast.makeText(
                                getActivity(),
                                "제목을 입력하세요.",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The action follows the status the dialog was opened from. A new point is
                        // saved. A searched or link place is saved and its temporary marker
                        // removed. A saved place is updated.
                        if (mCurrentViewStatus == status.SELECT_POSITION_FOR_SAVE) {
                            saveLocation();
                        } else if (mCurrentViewStatus == status.SEARCHED_DETAIL_VIEW) {
                            // saveLocation reads the marker's position and then selects the new
                            // pin, so the searched marker is removed after it
                            Marker searched = mSelectedMarker;
                            saveLocation();
                            removeSearchedMarker(searched);
                            mLocationDetailDialog.dismiss();
                        } else if (mCurrentViewStatus == status.LINK_DETAIL_VIEW) {
                            saveLocation();
                            removeWebLinkMarker();
                            mLocationDetailDialog.dismiss();
                        } else if (mCurrentViewStatus == status.SAVED_DETAIL_VIEW) {
                            updateLocation();
                        }
                        mLocationSaveDialog.dismiss();
                    }
                }
            };
            // A new point is shown with its camera-target coordinates, an empty title and color 0,
            // and dismissal returns the screen to normal. From a detail view the fields come from
            // mSelectedLocation, and the detail dialog's own dismissal does that reset.
            if (mCurrentViewStatus == status.SELECT_POSITION_FOR_SAVE) {
                mLocationSaveDialog =
                        new locationSaveDialog(
                                getActivity(),
                                latlngUtil.convertToSexagesimal(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude),
                                "", 0, applyListener);
                mLocationSaveDialog
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                changeCurrentViewStatusToNormal();
                            }
                        });

            } else if (mCurrentViewStatus == status.SAVED_DETAIL_VIEW || mCurrentViewStatus == status.SEARCHED_DETAIL_VIEW
                    || mCurrentViewStatus == status.LINK_DETAIL_VIEW) {
                mLocationSaveDialog =
                        new locationSaveDialog(
                                getActivity(),
                                latlngUtil.convertToSexagesimal(mSelectedLocation.latitude, mSelectedLocation.longitude),
                                mSelectedLocation.title, mSelectedLocation.pinColor, applyListener);
            }
            mLocationSaveDialog.show();
        }
    }

    /**
     * Adds the entry as a new saved marker, makes it the selection and opens its info window. The
     * address lookup then fills its snippet.
     */
    private void addNewMarkerToMap(locationEntry le) {
        LatLng point = new LatLng(le.latitude, le.longitude);
        MarkerOptions marker = new MarkerOptions().position(point).title(le.title);
        mSelectedMarker = mMap.addMarker(setMarkerPinType(marker, MapFragment.getPinTypeFromColor(le.pinColor)));
        mSavedMarkers.add(mSelectedMarker);
        mMarkerToLocation.put(mSelectedMarker.getId(), le);
        mSelectedMarker.showInfoWindow();
        executeGetAddress(mSelectedMarker.getPosition(), showAddressTarget.MARKER_SNIPPET);
    }

    private void saveLocation() {
        locationEntry le = null;
        if (mCurrentViewStatus == status.SELECT_POSITION_FOR_SAVE) {
            // The new entry is ordered after the existing saved markers. For example, with 2 saved
            // the new one gets displayorder 3. The entry takes the row id the insert returns.
            le = new locationEntry(0, mSavedMarkers.size() + 1,
                    mMap.getCameraPosition().target.latitude,
                    mMap.getCameraPosition().target.longitude,
                    null, 
                    mLocationSaveDialog.getPinColor(),
                    mLocationSaveDialog.getTitle()
                    );
            
        } else if (mCurrentViewStatus == status.SEARCHED_DETAIL_VIEW || mCurrentViewStatus == status.LINK_DETAIL_VIEW) {
            // Searched and link places keep their marker's position, and the memo starts null.
            le = new locationEntry(0, mSavedMarkers.size() + 1,
                    mSelectedMarker.getPosition().latitude,
                    mSelectedMarker.getPosition().longitude,
                    null, 
                    mLocationSaveDialog.getPinColor(),
                    mLocationSaveDialog.getTitle()
                    );
            
        }
        // The id returned by insertLocationEntry, cast to int, becomes the entry id so that later
        // updates find the row.
        le._id = (int) mDbOpenHelper.insertLocationEntry(le);
        addNewMarkerToMap(le);
        Toast.makeText(getActivity(), "저장 되었습니다.", Toast.LENGTH_SHORT).show();
    }

    /**
     * The marker is removed and added again because its icon is set only when it is created. The
     * entry keeps its id and display order, and its new title and color are written to the
     * database.
     */
    private void updateLocation() {
        // remove old marker.
        mMarkerToLocation.remove(mSelectedMarker.getId());
        mSavedMarkers.remove(mSelectedMarker);
        mSelectedMarker.remove();
        
        mSelectedLocation.title=mLocationSaveDialog.getTitle();
        mSelectedLocation.pinColor=mLocationSaveDialog.getPinColor();
        // The detail dialog title is refreshed in the same "order. title" form it was opened with.
        mLocationDetailDialog.setTitle(mSelectedLocation.displayOrder + ". " + mSelectedLocation.title);
        Log.d(logTag, ""+mDbOpenHelper.updateLocationEntry(mSelectedLocation));
        
        addNewMarkerToMap(mSelectedLocation);
        Toast.makeText(getActivity(), "수정 되었습니다.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the memo typed in the detail dialog to the selected entry and to the database.
     */
    private void updateMemo() {
        Log.d(logTag, "update memo");
        mSelectedLocation.memo = mLocationDetailDialog.getMemo().getText().toString();
        Log.d(logTag, ""+mDbOpenHelper.updateLocationEntry(mSelectedLocation));
    }

    /**
     * The chooser looks up the chosen method by name in methods, so the indices stay right whether
     * or not the KakaoTalk entry is present.
     */
    private void sendLocation() {
        Log.d(logTag, "send location");
        final ArrayList<String> methods = new ArrayList<String>();
        methods.add("SMS");
        methods.add("E-mail");
        if (checkApplicationInstalled("com.kakao.talk"))
            methods.add("카카오톡");
        CharSequence[] items = new CharSequence[methods.size()];
        methods.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("방법 선택")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String method = methods.get(which);
                        if (method.equals("SMS")) {
                            sendSMS();
                        } else if (method.equals("E-mail")) {
                            sendEmail();
                        } else if (method.equals("카카오톡")) {
                            sendKakaoTalkLink();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void sendSMS() {
        String message = null;
        // From send mode the message uses the camera target and the text of the coordinate and
        // address views. From a saved place it uses the entry and the detail dialog.
        if (mCurrentViewStatus == status.SELECT_POSITION_FOR_SEND) {
            String title = "location";
            try{
                title = URLEncoder.encode("웹 링크 위치", "utf-8").replace("+", "%20");
            }catch (Exception ex){}
            message = "나의 위치\n"
                    + mCoordinateInfoView.getText().toString() + "\n"
                    + mAddressInfoView.getText().toString() + "\n\n"
            + "여기를 클릭하여 지도 앱에서 열기.\n"
            + "http://maps.google.com/?q="
            + mMap.getCameraPosition().target.latitude + ","
            + mMap.getCameraPosition().target.longitude
            + "&z=15\n\n"
            + "여기를 클릭하여 심봤다 앱에서 열기.\n"
            + "simbadda://t="+title+"&q="
            + mMap.getCameraPosition().target.latitude + ","
            + mMap.getCameraPosition().target.longitude
            + "\n\n"
            + "심봤다 앱 으로부터";
            // As with KakaoTalk, send mode ends once the message is built.
            changeCurrentViewStatusToNormal();
        } else if (mCurrentViewStatus == status.SAVED_DETAIL_VIEW) {
            message = mSelectedLocation.title + "\n"
                    + mLocationDetailDialog.getCoordinate() + "\n"
                    + mLocationDetailDialog.getAddress() + "\n\n"
                    + "여기를 클릭하여 지도 앱에서 열기.\n"
                    + "http://maps.google.com/?q="
                    + mSelectedLocation.latitude + ","
                    + mSelectedLocation.longitude
                    + "&z=15\n\n"
                    + "여기를 클릭하여 심봤다 앱에서 열기.\n"
                    + "simbadda://t="+Uri.encode(mSelectedLocation.title)+"&q="
                    + mSelectedLocation.latitude + ","
                    + mSelectedLocation.longitude
                    + "\n\n"
                    + "심봤다 앱 으로부터";
        }
        // Opens the messaging app through the mms-sms type, with the text in sms_body.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body", message);
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivity(sendIntent);
    }

    /**
     * Handles the same two cases as sendSMS, written as HTML with links. Html.fromHtml turns the
     * HTML into styled text for EXTRA_TEXT, and the chooser lets the user pick a mail app.
     */
    private void sendEmail() {
        String message = null;
        String subject = null;
        if (mCurrentViewStatus == MapFragment.status.SELECT_POSITION_FOR_SEND) {
            String title = "location";
            try{
                title = URLEncoder.encode("웹 링크 위치", "utf-8");
            }catch (Exception ex){}
            subject = "[심봤다]나의 위치";
            message = "나의 위치<br>"
                    + mCoordinateInfoView.getText().toString() + "<br>"
                    + mAddressInfoView.getText().toString() + "<br><br>"
                    + "<a href='http://maps.google.com/?q="
                    + mMap.getCameraPosition().target.latitude + ","
                    + mMap.getCameraPosition().target.longitude
                    + "&z=15'>여기를 클릭하여 지도 앱에서 열기.</a><br><br>"
                    + "<a href='simbadda://t="+title+"&q="
                    + mMap.getCameraPosition().target.latitude + ","
                    + mMap.getCameraPosition().target.longitude
                    + "'>여기를 클릭하여 심봤다 앱에서 열기.</a><br><br>"
                    + "심봤다 앱 으로부터";
            changeCurrentViewStatusToNormal();
        } else if (mCurrentViewStatus == MapFragment.status.SAVED_DETAIL_VIEW) {
            subject = "[심봤다]웹 링크 위치: "+mSelectedLocation.title;
            message = mSelectedLocation.title + "<br>"
                    + mLocationDetailDialog.getCoordinate() + "<br>"
                    + mLocationDetailDialog.getAddress() + "<br><br>"
                    + "<a href='http://maps.google.com/?q="
                    + mSelectedLocation.latitude + ","
                    + mSelectedLocation.longitude
                    + "&z=15'>여기를 클릭하여 지도 앱에서 열기.</a><br><br>"
                    + "<a href='simbadda://t="+Uri.encode(mSelectedLocation.title)+"&q="
                    + mSelectedLocation.latitude + ","
                    + mSelectedLocation.longitude
                    + "'>여기를 클릭하여 심봤다 앱에서 열기.</a><br><br>"
                    + "심봤다 앱 으로부터";
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent
                .putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message));
        startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    /**
     * Builds a KakaoTalk message with the text and a web link to the map. It also adds an app
     * button that carries the t and q parameters for Android and iOS, with the web link as
     * fallback URL. From send mode the screen returns to normal once the parts are built.
     * Exceptions are only printed.
     */
    private void sendKakaoTalkLink() {
        try {
            if(kakaoLink!=null) {
                String msg = null;
                String webLink = null;
                String appLinkParam = null;
                if (mCurrentViewStatus == MapFragment.status.SELECT_POSITION_FOR_SEND) {
                    msg = "나의 위치\n"
                            + mCoordinateInfoView.getText().toString() + "\n"
                            + mAddressInfoView.getText().toString();
                    webLink = "http://maps.google.com/?q="
                            + mMap.getCameraPosition().target.latitude + ","
                            + mMap.getCameraPosition().target.longitude
                            + "&z=15";
                    appLinkParam = "t=웹 링크 위치&q="
                            + mMap.getCameraPosition().target.latitude + ","
                            + mMap.getCameraPosition().target.longitude;
                    changeCurrentViewStatusToNormal();
                } else if (mCurrentViewStatus == status.SAVED_DETAIL_VIEW) {
                    msg = mSelectedLocation.title + "\n"
                            + mLocationDetailDialog.getCoordinate() + "\n"
                            + mLocationDetailDialog.getAddress();
                    webLink = "http://maps.google.com/?q="
                            + mSelectedLocation.latitude + ","
                            + mSelectedLocation.longitude
                            + "&z=15";
                    appLinkParam = "t="+Uri.encode(mSelectedLocation.title)+"&q="
                            + mSelectedLocation.latitude + ","
                            + mSelectedLocation.longitude;
                }
                kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
                kakaoTalkLinkMessageBuilder.addText(msg).addWebLink("지도 앱에서 열기.", webLink);
                kakaoTalkLinkMessageBuilder.addAppButton("심봤다 앱으로 이동", new AppActionBuilder().addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder()
                        .setExecuteParam(appLinkParam).build())
                        .addActionInfo(AppActionInfoBuilder.createiOSActionInfoBuilder()
                                .setExecuteParam(appLinkParam).build())
                        .setUrl(webLink).build());
                kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every installed application and matches by substring, so any package name containing
     * packageName counts.
     */
    private boolean checkApplicationInstalled(String packageName) {
        List<ApplicationInfo> appInfos = getActivity().getPackageManager()
                .getInstalledApplications(PackageManager.GET_ACTIVITIES);
        for (int i = 0; i < appInfos.size(); i++) {
            ApplicationInfo aInfo = appInfos.get(i);
            if (aInfo.packageName.contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reverse geocodes one LatLng off the main thread and writes the result where target says.
     */
    private class asyncGetAddressTask extends AsyncTask<LatLng, Void, String> {
        private showAddressTarget target;

        public asyncGetAddressTask(showAddressTarget target) {
            this.target = target;
        }

        @Override
        protected String doInBackground(LatLng... ll) {
            // Only the first point passed to execute is used.
            return getAddress(ll[0].latitude, ll[0].longitude);
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            switch (this.target) {
                case ADDRESS_INFO_VIEW:
                    mAddressInfoView.setText(address);
                    break;
                case MARKER_SNIPPET:
                    // The address goes to whichever marker is selected when the task ends, and
                    // showInfoWindow redraws the window with the new snippet. With no selection
                    // the address is dropped.
                    if (mSelectedMarker!=null) {
                        mSelectedMarker.setSnippet(address);
                        mSelectedMarker.showInfoWindow();
                    }
                    break;
                default:
                    break;
            }
        }

    }

}
