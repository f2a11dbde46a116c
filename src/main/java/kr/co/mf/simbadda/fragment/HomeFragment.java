/*
 * Drives the home screen: a compass, an altimeter mode, navigation toward a saved destination, a
 * sunrise/sunset and temperature readout, a brightness slider, and SOS, flashlight and shortcut
 * buttons. onCreateView inflates the layout, wires the listeners, creates the GPS, sensor and
 * weather helpers and restores the last mode. onResume starts the sensors, starts GPS when a mode
 * needs it, refreshes the weather, and starts a 200 ms poll that calls processSensorChange and
 * then processLocationChange; onPause cancels the poll and stops all helpers. The mode lives in
 * mCurrentViewStatus and is mirrored under home_mode in the "configurations" preferences.
 * altimeterBtnClick, startNavigating and stopNavigating must keep the mode, the preference, the
 * selected state of their buttons, GPS and the keep-screen-on flag in step. The same preferences
 * hold the cached weather, the recent destination and the unit choices.
 */
package kr.co.mf.simbadda.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.activity.MainActivity;
import kr.co.mf.simbadda.application.simbadda;
import kr.co.mf.simbadda.database.simbaddaDbOpenHelper;
import kr.co.mf.simbadda.util.OnFragmentInteractionListener;
import kr.co.mf.simbadda.util.gpsService;
import kr.co.mf.simbadda.util.latlngUtil;
import kr.co.mf.simbadda.util.sensorService;
import kr.co.mf.simbadda.util.weatherEngine;

/**
 * Must be hosted by an Activity that implements OnFragmentInteractionListener, as onAttach
 * enforces. startWithAction and the SOS runnable also cast the host to MainActivity.
 */
public class HomeFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static String logTag = "homeView";

    private String mParam1;
    private String mParam2;

    /**
     * Host callbacks for the center, list, send-location and flashlight actions. Set in onAttach
     * and cleared in onDetach, so they can be called only while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Shown by sendSOS while it waits for a fix. The delayed SOS runnable dismisses it on each of
     * its paths, and onDestroy dismisses it if it is still open.
     */
    ProgressDialog sosProgressDialog;
    // Runs the SOS 3 s after the press; onDestroy drops a pending one.
    private Handler mSosHandler = new Handler();
    // UI Views
    private View mView;

    private ImageView mCompassImg;
    private ImageView mNavigator;
    private Button mCenterBtn;
    private ImageView mSunIcon1;
    private ImageView mSunIcon2;
    private TextView mSunTime1;
    private TextView mSunTime2;
    private ProgressBar mSunProgress;
    private ImageView mMainLogo;

    private TextView mDestTitleLable;
    private TextView mDistanceLable;
    private TextView mAccuracyLable;
    private TextView mTemperatureLable;
    private TextView mAltitudeLable;
    private ImageView mAltiLevelIcon;
    private TextView mCenterAltitudeLable;
    private TextView mCoordinateInfo;
    private SeekBar mBrightnessBar;
    private Button mAltimeterBtn;
    private Button mGoBtn;
    private Button mSOSBtn;
    private Button mFlashlightBtn;
    private Button mSendpointBtn;
    private Button mListBtn;

    /**
     * The screen's current mode. Each poll branches on it, and onResume uses it to decide whether
     * GPS must run. onCreateView resets it to NONE, so a recreated view relies on startWithAction
     * to bring the saved mode back.
     */
    private status mCurrentViewStatus;
    /**
     * NONE updates only the compass. ALTIMETER fills the altitude and coordinate readout.
     * NAVIGATING drives the arrow and the distance, accuracy and altitude labels toward
     * mDestLocation.
     */
    enum status {
        NONE, ALTIMETER, NAVIGATING
    }

    // Service
    private gpsService mGPSService;
    private sensorService mSensorService;

    private weatherEngine mWeatherEngine;

    // Handlers
    private Handler mServiceDataGetHandler;

    // Data
    private Location mCurrentLocation = null;
    /**
     * Navigation target, set by startWithAction or goBtnClick before they call startNavigating.
     * startNavigating does nothing while it is null, and stopNavigating clears it.
     */
    private Location mDestLocation;
    /**
     * Heading, in degrees, at the last compass animation. The compass image is drawn rotated by
     * its negative. processSensorChange also uses it as the current heading when it aims the
     * arrow.
     */
    private float mOldHeading = 0.0f;
    /**
     * Arrow angle, relative to the heading, at the last arrow animation. startNavigating resets it
     * to 0 together with the arrow image.
     */
    private float mOldAzimuth = 0.0f;



    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // startWithAction also reads a boolean "goDestination" from this bundle. This factory does
        // not set it, so a caller that wants navigation to start at once must add it to the
        // arguments.
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() {
        Log.d(logTag, "HomeFragment constructor");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "HomeFragment onCreate");

        // Arguments are optional. With none, startWithAction falls back to the mode saved in
        // preferences.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // track google analytics
        Tracker t = ((simbadda) getActivity().getApplication()).getTracker(simbadda.TrackerName.APP_TRACKER);
        // Records a screen view on the app tracker each time the fragment is created.
        t.setScreenName("homeScreen");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(logTag, "HomeFragment onCreateView");

        // set vars
        mCurrentViewStatus = status.NONE;

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.home_view, container, false);

        // The order matters. The listeners and startWithAction need the views found by
        // setupLayout. startWithAction may call startNavigating or altimeterBtnClick, and both use
        // the GPS service created just before it.
        setupLayout();
        setupListener();
        setupGPSService();
        setupSensorService();
        setupWeatherEngine();
        startWithAction();

        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at once with a descriptive ClassCastException if the host does not implement the
        // listener, because the button handlers and onDestroy call mListener without a null check.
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
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    @Override
    public void onResume() {
        Log.d(logTag, "HomeFragment onResume");
        super.onResume();

        // hide the tab bar of the main activity
        getActivity().findViewById(R.id.tabBar).setVisibility(View.GONE);

        // 센서 시작
        mSensorService.startGathering();

        // GPS 시작
        if (mCurrentViewStatus == status.ALTIMETER || mCurrentViewStatus == status.NAVIGATING) {
            // GPS runs only while a mode needs it; in NONE, sendSOS starts it briefly. The screen
            // is kept on for the same two modes, and onPause clears the flag again.
            mGPSService.startUsingGPS();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // 웨더 시작
        if (mWeatherEngine != null) {
            // 저장된 웨더가 있으면 먼저 보여준다
            SharedPreferences config = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
            // Shows the cached values first. With nothing cached, the zero defaults make
            // processWeatherChange remove the keys and hide the temperature label, so no zero
            // reading is shown.
            processWeatherChange(config.getLong("sunrise",0), config.getLong("sunset",0), config.getFloat("temperature",0));

            // 업데이트 시간 확인
            long updateTime = config.getLong("weather_update_time", 0);
            // Requests fresh weather when no update was ever stamped, or when at least 600 seconds
            // have passed. For example, an update stamped at t=1000 is reused until t=1600. Only
            // weatherResultsHandler writes the stamp, and only for a result with positive values.
            if (updateTime == 0 || System.currentTimeMillis()/1000 - updateTime >= 600) {
                mWeatherEngine.requestWeather(weatherResultsHandler);
            }
        }

        // 핸들러
        mServiceDataGetHandler = new Handler();
        // Starts the 200 ms poll. Each run posts the next one, so the poll continues until onPause
        // removes it.
        mServiceDataGetHandler.postDelayed(mServiceDataGetRunnable, 200);

    }

    @Override
    public void onPause() {
        Log.d(logTag, "HomeFragment onPause");
        super.onPause();

        if (mServiceDataGetHandler != null) {
            // Cancels the pending poll before stopping the services it reads from.
            mServiceDataGetHandler.removeCallbacks(mServiceDataGetRunnable);
            mServiceDataGetHandler = null;
        }
        // 데이터 업데이트 중지
        if (mGPSService != null) {
            mGPSService.stopUsingGPS();
        }
        if (mSensorService != null) {
            mSensorService.stopGathering();
        }
        if (mWeatherEngine != null) {
            mWeatherEngine.stopRequest();
        }

        // Clears keep-screen-on whatever the mode; onResume sets it again if a mode is active.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "HomeFragment onDestroy");
        super.onDestroy();

        // 데이터 업데이트 중지
        if (mGPSService != null) {
            mGPSService.stopUsingGPS();
            // The helpers are set to null so that the setup methods would create fresh instances
            // if they were called again.
            mGPSService = null;
        }
        if (mSensorService != null) {
            mSensorService.stopGathering();
            mSensorService = null;
        }
        if (mWeatherEngine != null) {
            mWeatherEngine.stopRequest();
            mWeatherEngine = null;
        }
        // Makes sure the flashlight is not left on after the fragment goes away; the host performs
        // the actual switch.
        mListener.flashlightOn(false);
        mSosHandler.removeCallbacksAndMessages(null);
        // Closes a progress dialog that would otherwise stay open, since the pending SOS runnable
        // that dismisses it was just removed.
        if (sosProgressDialog != null) {
            sosProgressDialog.dismiss();
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(logTag, "MapFragment onLowMemory");
        super.onLowMemory();
    }

    /**
     * 현재 뷰를 시작한다
     */
    private void setupLayout() {
        // Looks up each view of home_view once. The handlers and the poll then use these fields;
        // only the navigator and altimeter wrappers are searched again each time.
        mCompassImg = (ImageView)mView.findViewById(R.id.compassImg);
        mNavigator = (ImageView)mView.findViewById(R.id.navigator);
        mCenterBtn = (Button)mView.findViewById(R.id.centerBtn);
        mSunIcon1 = (ImageView)mView.findViewById(R.id.sun_icon1);
        mSunIcon2 = (ImageView)mView.findViewById(R.id.sun_icon2);
        mSunTime1 = (TextView)mView.findViewById(R.id.time_label1);
        mSunTime2 = (TextView)mView.findViewById(R.id.time_label2);
        mSunProgress = (ProgressBar)mView.findViewById(R.id.sun_progress);
        mMainLogo = (ImageView)mView.findViewById(R.id.mainLogo);

        mDestTitleLable = (TextView)mView.findViewById(R.id.destinationLable);
        mDistanceLable = (TextView)mView.findViewById(R.id.distanceLable);
        mAccuracyLable = (TextView)mView.findViewById(R.id.accuracyLable);
        mTemperatureLable = (TextView)mView.findViewById(R.id.temperatureLable);
        mAltitudeLable = (TextView)mView.findViewById(R.id.altitudeLable);
        mAltiLevelIcon = (ImageView)mView.findViewById(R.id.altitudeLevelImg);
        mCenterAltitudeLable = (TextView)mView.findViewById(R.id.centerAltitudeLable);
        mCoordinateInfo = (TextView)mView.findViewById(R.id.coordinateInfo);
        mBrightnessBar = (SeekBar)mView.findViewById(R.id.brightnessBar);

        mAltimeterBtn = (Button) mView.findViewById(R.id.altimeterBtn);
        mGoBtn = (Button) mView.findViewById(R.id.goBtn);
        mSOSBtn = (Button) mView.findViewById(R.id.sosBtn);
        mFlashlightBtn = (Button) mView.findViewById(R.id.flashLightBtn);
        mSendpointBtn = (Button) mView.findViewById(R.id.sendpointBtn);
        mListBtn = (Button) mView.findViewById(R.id.listBtn);

        // set brightness value
        try {
            // Reads the system brightness, which the platform keeps in 0–255, and puts it on the
            // bar lowered by 5, the inverse of the listener's mapping. For example, a system value
            // of 130 puts the bar at 125.
            float curBrightnessValue = android.provider.Settings.System.getInt(
                    getActivity().getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
            mBrightnessBar.setProgress((int) curBrightnessValue - 5);
        } catch (Settings.SettingNotFoundException e) {
            // If the setting is missing, the bar keeps its layout default.
            e.printStackTrace();
        }
    }

    /**
     * 모든 버튼과 라벨에 리스너 연결
     */
    private void setupListener() {
        // All seven buttons share btnClickListener, which tells them apart by comparing view
        // references.
        mCenterBtn.setOnClickListener(btnClickListener);
        mAltimeterBtn.setOnClickListener(btnClickListener);
        mGoBtn.setOnClickListener(btnClickListener);
        mSOSBtn.setOnClickListener(btnClickListener);
        mFlashlightBtn.setOnClickListener(btnClickListener);
        mSendpointBtn.setOnClickListener(btnClickListener);
        mListBtn.setOnClickListener(btnClickListener);

        mBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user change the window. The initial setProgress in setupLayout
                // is not from the user, so the system brightness stays in effect until the bar is
                // touched.
                if(fromUser){
                    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                    // Converts progress back to the window's 0–1 brightness scale with an offset
                    // of 5, so the lowest value is 5/255, about 0.02. For example, progress 125
                    // gives 130/255, about 0.51. This changes only this activity's window, not the
                    // system setting.
                    lp.screenBrightness = (progress + 5.0f) / 255.0f;
                    getActivity().getWindow().setAttributes(lp);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    private void setupGPSService() {
        // Each helper is created once per fragment instance and reused if the view is recreated;
        // onDestroy releases them.
        if (mGPSService == null) {
            mGPSService = new gpsService(getActivity());
        }
        // Seeds mCurrentLocation before the first poll. On every poll, processSensorChange runs
        // before processLocationChange and reads this field, and sendSOS reads it too.
        mCurrentLocation = mGPSService.getLocation();
    }

    private void setupSensorService() {
        if (mSensorService == null) {
            mSensorService = new sensorService(getActivity());
        }
    }

    private void setupWeatherEngine() {
        if (mWeatherEngine == null) {
            mWeatherEngine = new weatherEngine(getActivity());
        }
    }


    /**
     * 프레그맨트가 특정 액션으로 시작한 경우 처리한다
     */
    private void startWithAction() {
        // 목적지 네비게이션을 바로 시작
        if (getArguments() != null && getArguments().getBoolean("goDestination")) {
            // 목적지 설정
            mDestLocation = new Location("gps");
            // Takes the target from MainActivity.mDestLocation, so the host must be a MainActivity
            // that has set that field before this fragment is created with goDestination.
            mDestLocation.setLatitude(((MainActivity) getActivity()).mDestLocation.latitude);
            mDestLocation.setLongitude(((MainActivity) getActivity()).mDestLocation.longitude);

            // A positive displayOrder is prefixed to the title; for example, order 3 and title
            // "Camp" show "3. Camp". Zero or less shows the title alone.
            if (((MainActivity) getActivity()).mDestLocation.displayOrder > 0) {
                mDestTitleLable.setText(((MainActivity) getActivity()).mDestLocation.displayOrder + ". " + ((MainActivity) getActivity()).mDestLocation.title);
            } else {
                mDestTitleLable.setText(((MainActivity) getActivity()).mDestLocation.title);
            }

            // 저장함
            SharedPreferences sp = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // Saves the shown title and the coordinates as the recent destination, so goBtnClick
            // and a later startWithAction can resume navigation. The coordinates are stored as
            // floats.
            edit.putString("recent_dest", mDestTitleLable.getText().toString());
            edit.putFloat("recent_lat", (float)mDestLocation.getLatitude());
            edit.putFloat("recent_lng", (float)mDestLocation.getLongitude());
            edit.commit();

            // 네비게이션 시작
            startNavigating();
        } else {
            // 마지막 home_mode 갖져옴
            SharedPreferences config = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
            // Restores the last mode. "none" or any other value leaves the compass-only screen.
            // Navigation is resumed only if a recent destination exists, since goBtnClick would
            // otherwise only show a toast.
            String m = config.getString("home_mode", "none");
            if (m.equals("altimeter")) {
                altimeterBtnClick();
            } else if (m.equals("navigating")) {
                if (config.getString("recent_dest",null) != null) {
                    goBtnClick();
                }
            }
        }
    }



    /**
     * 클릭 리스너 정의
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every press sends an analytics event labelled with its button before the action
            // runs.
            Tracker t = ((simbadda) getActivity().getApplication()).getTracker(simbadda.TrackerName.APP_TRACKER);

            if (v == mCenterBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("homeScreen")
                        .setAction("press btn")
                        .setLabel("center Button")
                        .build());
                // The center, send-location and list actions are handed to the host activity; the
                // other buttons are handled in this fragment.
                mListener.homeCenterBtnClick();
            } else if (v == mAltimeterBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("homeScreen")
                        .setAction("press btn")
                        .setLabel("altimeter Button")
                        .build());
                altimeterBtnClick();
            } else if (v == mGoBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("homeScreen")
                        .setAction("press btn")
                        .setLabel("go Button")
                        .build());
                goBtnClick();
            } else if (v == mSOSBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("homeScreen")
                        .setAction("press btn")
                        .setLabel("sos Button")
                        .build());
                sosBtnClick();
            } else if (v == mFlashlightBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("homeScreen")
                        .setAction("press btn")
                        .setLabel("flash Button")
                        .build());
                flashlightBtnClick();
            } else if (v == mSendpointBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("homeScreen")
                        .setAction("press btn")
                        .setLabel("sendpoint Button")
                        .build());
                mListener.locationSendFromMap();
            } else if (v == mListBtn) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("homeScreen")
                        .setAction("press btn")
                        .setLabel("list Button")
                        .build());
                mListener.homeListBtnClick();
            }
        }
    };

    /*
    Location Service 핸들러
     */
    private Runnable mServiceDataGetRunnable = new Runnable() {
        @Override
        public void run() {
            // get data frrom sensors
            processSensorChange();
            // The sensor step runs first, so the arrow is aimed with the mCurrentLocation from the
            // previous poll.
            processLocationChange();

            // Posts the next poll on a new Handler stored in the field, so that onPause's
            // removeCallbacks targets the instance holding the pending post.
            mServiceDataGetHandler = new Handler();
            mServiceDataGetHandler.postDelayed(mServiceDataGetRunnable, 200);
        }
    };

    /*
    Weather 핸들러
     */
    private Handler weatherResultsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the success result changes anything. A timeout leaves the cached values on
            // screen.
            String result = msg.getData().getString(weatherEngine.RESULT);
            Log.d(logTag, "weather result: " + result);
            if (result.equals(weatherEngine.SUCCESS_RESULT)) {
                // Retrieve the data and write it on the UI.
                long sunrise = msg.getData().getLong("sunrise");
                long sunset = msg.getData().getLong("sunset");
                Double temperature = msg.getData().getDouble("temperature");

                // Stamps the update time only when all three values are positive, so a partial
                // result makes the next onResume ask again. The values are passed on anyway, and
                // processWeatherChange drops the ones that are not positive.
                if (sunrise > 0 && sunset > 0 && temperature > 0) {
                    // 업데이트 시간 저장
                    SharedPreferences sp = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putLong("weather_update_time", System.currentTimeMillis()/1000);
                    edit.commit();
                }
                processWeatherChange(sunrise, sunset, temperature);
            } else if (result.equals(weatherEngine.TIMEOUT_RESULT)) {
                // Network timed out
            }
        }
    };

    /*
    센서 변화를 처리한다
     */
    private void processSensorChange() {
        // Rotates the compass image by the negative heading so its north mark stays on north. An
        // animation starts only when the whole-degree part changes; for example, 45.2 to 45.9 is
        // skipped.
        float newHeading = mSensorService.getAzimuth();
        if ((int) newHeading != (int) mOldHeading) {
            RotateAnimation ra = null;
            // When the turn crosses north, one end is shifted by 360 so the dial takes the short
            // way. From 350 to 10 (difference -340) it animates from 10 to -10, a 20° turn. From
            // 10 to 350 it animates from -10 to 10.
            if (newHeading - mOldHeading > 180.0f) {
                ra = new RotateAnimation(-mOldHeading, 360 - newHeading,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            } else if (newHeading - mOldHeading < -180.0f) {
                ra = new RotateAnimation(360 - mOldHeading, -newHeading,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            } else {
                ra = new RotateAnimation(-mOldHeading, -newHeading,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            }
            // Fill-after keeps the final angle. Each new animation starts from the previous end
            // angle, not from the view's own rotation, so this is needed for the dial to stay in
            // place between polls.
            ra.setDuration(200);
            ra.setFillAfter(true);
            mCompassImg.startAnimation(ra);

            mOldHeading = newHeading;
        }

        // 방향을 알려주는 화살표
        if (mCurrentViewStatus == status.NAVIGATING && mCurrentLocation != null) {
            // bearingTo returns -180 to 180 degrees east of north. Negative bearings are moved
            // into 0–360 before the heading is subtracted, so the result lies between -360 and
            // 360. For example, bearing -90 with heading 30 gives 270 - 30 = 240.
            float newAzimuth = mCurrentLocation.bearingTo(mDestLocation);
            if (newAzimuth < 0) {
                newAzimuth = newAzimuth + 360.0f - mOldHeading;
            } else {
                newAzimuth = newAzimuth - mOldHeading;
            }

            // A full turn either way is treated as no turn.
            if (newAzimuth == 360.0f || newAzimuth == -360.0f) {
                newAzimuth = 0.0f;
            }
            // 1도 이상 변경되었을 때
            if ((int) newAzimuth != (int) mOldAzimuth) {
                RotateAnimation ra = null;
                if (newAzimuth - mOldAzimuth > 180.0f) {
                    ra = new RotateAnimation(mOldAzimuth, newAzimuth - 360,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                } else if (newAzimuth - mOldAzimuth < -180.0f) {
                    ra = new RotateAnimation(mOldAzimuth - 360, newAzimuth,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    ra = new RotateAnimation(mOldAzimuth, newAzimuth,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                }

                ra.setDuration(200);
                ra.setFillAfter(true);

                mNavigator.startAnimation(ra);

                mOldAzimuth = newAzimuth;
            }
        }

    }

    /**
     * 고도, 거리, 위치, 정확도를 계산한다
     */
    private void processLocationChange() {
        // Runs on every poll and is also called by startNavigating. In NONE it only refreshes
        // mCurrentLocation and updates no views.
        mCurrentLocation = mGPSService.getLocation();

        // The unit choices are read on every poll, so a changed setting shows within one poll.
        // Distance: 0 is m/km, 1 is miles, 2 is yards. Height: 0 is metres, 1 is feet. Any other
        // value leaves that label unchanged.
        int distance_unit = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE).getInt("distance_unit", 0);
        int height_unit = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE).getInt("height_unit", 0);

        // 상황별로 보여줌
        if (mCurrentViewStatus == status.ALTIMETER) {
            if (mCurrentLocation != null) {
                // If the fix carries no altitude, the label shows "..." instead of a number.
                if (mCurrentLocation.hasAltitude()) {
                    if (height_unit == 0) {
                        mCenterAltitudeLable.setText((int) mCurrentLocation.getAltitude() + "m");
                    } else if (height_unit == 1) {
                        // The value is truncated after conversion; for example, 100.0 m gives 328
                        // ft.
                        mCenterAltitudeLable.setText((int) (mCurrentLocation.getAltitude() * 3.28084f) + "ft");
                    }
                } else {
                    mCenterAltitudeLable.setText("...");
                }

                mCoordinateInfo.setText(latlngUtil.convertToSexagesimal(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
            } else {
                mCenterAltitudeLable.setText("...");
                mCoordinateInfo.setText("");
            }
        } else if (mCurrentViewStatus == status.NAVIGATING) {
            if (mCurrentLocation != null) {
                // The arrow is shown while a fix exists and is hidden again just below when within
                // 10 m of the target.
                mView.findViewById(R.id.navigatorWrapper).setVisibility(View.VISIBLE);
                float d = mCurrentLocation.distanceTo(mDestLocation);
                // Within 10 m the arrow is hidden, the label shows the near-destination text and
                // the center button is marked selected. stopNavigating and the farther branch
                // clear that mark.
                if (d <= 10) {
                    mView.findViewById(R.id.navigatorWrapper).setVisibility(View.GONE);
                    mDistanceLable.setText("목적지근처");
                    mCenterBtn.setSelected(true);
                } else {
                    // Metric switches to km at 1000 m; for example, 1534 m shows "1.53km". The
                    // same distance shows "0.95mi" or "1677.60yd" in the other units.
                    if (distance_unit == 0) {
                        if (d < 1000) {
                            mDistanceLable.setText((int)d + "m");
                        } else {
                            mDistanceLable.setText(String.format("%.2f", d/1000) + "km");
                        }
                    } else if (distance_unit == 1) {
                        mDistanceLable.setText(String.format("%.2f", d * 0.000621371192f) + "mi");
                    } else if (distance_unit == 2) {
                        mDistanceLable.setText(String.format("%.2f", d * 1.09361329f) + "yd");
                    }

                    mCenterBtn.setSelected(false);
                }
                // Shows the fix's accuracy radius in metres, truncated to a whole number.
                mAccuracyLable.setText("오차\n± " + (int) mCurrentLocation.getAccuracy() + "m");
                if (height_unit == 0) {
                    mAltitudeLable.setText("고도\n" + (int) mCurrentLocation.getAltitude() + "m");
                } else if (height_unit == 1) {
                    mAltitudeLable.setText("고도\n" + (int) (mCurrentLocation.getAltitude() * 3.28084f) + "ft");
                }
            } else {
                // With no fix, the arrow and the readouts are blanked instead of keeping values
                // from an earlier fix.
                mView.findViewById(R.id.navigatorWrapper).setVisibility(View.GONE);
                mDistanceLable.setText("...");
                mAccuracyLable.setText("");
                mAltitudeLable.setText("");
            }
        }
    }

    /**
     * 웨더 변화를 처리한다
     * @param sunrise
     * @param sunset
     * @param temperature
     */
    private void processWeatherChange(long sunrise, long sunset, double temperature) {
        // Sunrise and sunset are Unix seconds. They are multiplied by 1000 for DateFormat and
        // compared with the current time in seconds.
        long currentTime = System.currentTimeMillis()/1000;
        Log.d(logTag, sunrise + DateFormat.format(" dd/MM/yyyy hh:mm:ssaa", sunrise*1000).toString());
        Log.d(logTag, sunset + DateFormat.format(" dd/MM/yyyy hh:mm:ssaa", sunset*1000).toString());
        Log.d(logTag, temperature+"");

        //sunset ui update & store to setting
        if (sunrise > 0 && sunset > 0) {
            SharedPreferences sp = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong("sunrise", sunrise);
            edit.putLong("sunset", sunset);
            edit.commit();

            // The earlier event goes on the left. Progress is the share of the interval that has
            // passed, held at 0 before it and 100 after it. For example, sunrise 21600, sunset
            // 64800 and now 43200 give 50.
            if (sunrise <= sunset) {
                mSunIcon1.setImageResource(R.drawable.home_sunrise_icon);
                mSunIcon2.setImageResource(R.drawable.home_sunset_icon);
                mSunTime1.setText(DateFormat.format("kk:mm", sunrise*1000).toString());
                mSunTime2.setText(DateFormat.format("kk:mm", sunset*1000).toString());
                if (currentTime >= sunrise && currentTime <= sunset) {
                    mSunProgress.setProgress((int) ((double) (currentTime - sunrise) / (sunset - sunrise) * 100.0));
                } else {
                    if (currentTime < sunrise) {
                        mSunProgress.setProgress(0);
                    } else {
                        mSunProgress.setProgress(100);
                    }
                }
            } else {
                // When sunset comes before sunrise, the icons and times swap, and progress runs
                // from sunset to sunrise under the same 0 and 100 limits.
                mSunIcon1.setImageResource(R.drawable.home_sunset_icon);
                mSunIcon2.setImageResource(R.drawable.home_sunrise_icon);
                mSunTime1.setText(DateFormat.format("kk:mm", sunset*1000).toString());
                mSunTime2.setText(DateFormat.format("kk:mm", sunrise*1000).toString());
                if (currentTime >= sunset && currentTime <= sunrise) {
                    mSunProgress.setProgress((int) ((double) (currentTime - sunset) / (sunrise - sunset) * 100.0));
                } else {
                    if (currentTime < sunset) {
                        mSunProgress.setProgress(0);
                    } else {
                        mSunProgress.setProgress(100);
                    }
                }
            }
        } else {
            SharedPreferences sp = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.remove("sunrise");
            edit.remove("sunset");
            edit.commit();
        }

        // temperature ui update & store to setting
        if (temperature > 0) {
            SharedPreferences sp = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putFloat("temperature", (float)temperature);
            edit.commit();

            int temp_unit = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE).getInt("temp_unit", 0);
            if (temp_unit == 0) {
                mTemperatureLable.setText("기온\n" + String.format("%.1f", temperature - 273.15) + "℃");
            } else if (temp_unit == 1) {
                mTemperatureLable.setText("기온\n" + String.format("%.1f", (  (1.8f * (temperature-273.15)) + 32)) + "℉");
            }
            mTemperatureLable.setVisibility(View.VISIBLE);
        } else {
            SharedPreferences sp = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.remove("temperature");
            edit.commit();

            mTemperatureLable.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * 박시계/고도계 버튼 클릭
     */
    private void altimeterBtnClick() {
        Log.d(logTag, "altimeter btn click");
        // Toggles on the button's selected state. Switching on saves home_mode, starts GPS, keeps
        // the screen on and fills the readout immediately instead of waiting for the next poll.
        if (!mAltimeterBtn.isSelected()) {
            SharedPreferences sp = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("home_mode", "altimeter");
            edit.commit();
            mCenterBtn.setVisibility(View.INVISIBLE);

            mView.findViewById(R.id.altimeterWrapper).setVisibility(View.VISIBLE);
            mAltimeterBtn.setSelected(true);
            mGPSService.startUsingGPS();

            mCurrentLocation = mGPSService.getLocation();
            if (mCurrentLocation != null) {
                if (mCurrentLocation.hasAltitude()) {
                    int height_unit = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE).getInt("height_unit", 0);
                    if (height_unit == 0) {
                        mCenterAltitudeLable.setText((int) mCurrentLocation.getAltitude() + "m");
                    } else if (height_unit == 1) {
                        mCenterAltitudeLable.setText((int) (mCurrentLocation.getAltitude() * 3.28084f) + "ft");
                    }
                } else {
                    mCenterAltitudeLable.setText("...");
                }

                mCoordinateInfo.setText(latlngUtil.convertToSexagesimal(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
            } else {
                mCenterAltitudeLable.setText("...");
                mCoordinateInfo.setText(null);
            }
            mCurrentViewStatus = status.ALTIMETER;
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Switching off returns to NONE, stops GPS, clears keep-screen-on and shows the center
            // button again.
            SharedPreferences sp = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("home_mode", "none");
            edit.commit();
            mCenterBtn.setVisibility(View.VISIBLE);

            mView.findViewById(R.id.altimeterWrapper).setVisibility(View.GONE);
            mAltimeterBtn.setSelected(false);
            mGPSService.stopUsingGPS();
            mCurrentViewStatus = status.NONE;
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void goBtnClick() {
        // The button's selected state decides whether this starts navigation to the saved recent
        // destination or stops the navigation in progress.
        if (!mGoBtn.isSelected()) {
            SharedPreferences config = getActivity().getSharedPreferences("configurations",Context.MODE_PRIVATE);

            String dest = config.getString("recent_dest", null);
            if (dest != null) {
                mDestLocation = new Location("gps");
                // Reads back the float coordinates that startWithAction writes together with
                // recent_dest, which was tested just above.
                mDestLocation.setLatitude(config.getFloat("recent_lat", 0));
                mDestLocation.setLongitude(config.getFloat("recent_lng", 0));
                mDestTitleLable.setText(config.getString("recent_dest", null));
                startNavigating();
            } else {
                Toast.makeText(getActivity(), "최근 목적지가 없습니다.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // 네비게이션 중지
            stopNavigating();
        }
    }

    /*
    SOS 버튼을 처리한다
     */
    private void sosBtnClick() {
        sendSOS();
    }

    /**
     * SOS를 수행한다
     */
    private void sendSOS() {
        // Covers the screen with an indeterminate dialog while the location is awaited.
        sosProgressDialog = ProgressDialog.show(getActivity(), "", "위치를 찾는 중..", true);
        // GPS is started only in NONE, because the altimeter and navigation modes already run it.
        // The same test decides later whether to stop it again.
        if (mCurrentViewStatus == status.NONE) {
            mGPSService.startUsingGPS();
        }

        // The 3-second wait gives the 200 ms poll time to refresh mCurrentLocation from the GPS
        // service; the runnable reads that field, not the service.
        mSosHandler.postDelayed(new Runnable() {
            public void run() {
                // get location
                if (mCurrentLocation != null) {
                    sosProgressDialog.dismiss();
                    // 심봤다 용 링크
                    String title = "location";
                    // URLEncoder writes spaces as "+", so those are rewritten to "%20" for the
                    // link. If encoding fails, the title stays "location".
                    try {
                        title = URLEncoder.encode("웹 링크 위치", "utf-8");
                        title = title.replace("+", "%20");
                    } catch (Exception e) {}

                    // The location block gives the coordinates in sexagesimal form, a map link at
                    // zoom 15, the accuracy in metres, and an app link that carries the encoded
                    // title and the coordinates.
                    String loc = "나의 위치\n" + latlngUtil.convertToSexagesimal(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())
                            + "\n\n여기를 클릭하여 지도 앱에서 열기.\nhttp://maps.google.com/?q="+mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude()+"&z=15" + "\n오차(±" + (int)mCurrentLocation.getAccuracy() + "m)"
                            + "\n\n여기를 클릭하여 심봤다 앱에서 열기.\nsimbadda://?t="+title+"&q="+mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude() +"\n\n심봤다 앱 으로부터";

                    SharedPreferences sp = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
                    // The user's saved SOS text, or the built-in default, comes first, followed by
                    // the location block.
                    String message = sp.getString("sos_message", "도와주세요! 위험에 처해있습니다!") + "\n" + loc;

                    simbaddaDbOpenHelper mDbOpenHelper = new simbaddaDbOpenHelper(getActivity());
                    mDbOpenHelper.open();
                    Cursor cursor = mDbOpenHelper.getAllSoscontactEntries();
                    ((MainActivity)getActivity()).smsSuccessCnt = 0; // SOS 발송 성공 수 초기화;

                    // With no SOS contacts saved, the user is told where to add them, the GPS
                    // state is restored and nothing is sent.
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        mDbOpenHelper.close();

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("[설정 > SOS설정]에서 SOS수신자를 추가해 주십시오.").setPositiveButton("확인", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // restore
                        if (mCurrentViewStatus == status.NONE) {
                            mGPSService.stopUsingGPS();
                        }
                        return;
                    }

                    // Recipients are joined with ";" by default. When the manufacturer string
                    // matches the one checked, "," is used instead, except for model SHW-M250L. A
                    // separator follows every number, including the last; for example, A and B
                    // become "A,B," when "," applies.
                    String saperator = ";";
                    String manufactures = Build.MANUFACTURER;
                    String model = Build.MODEL;
                    Log.d(logTag, Build.MANUFACTURER+" "+Build.MODEL);
                    if (manufactures.equals("samsung")) {
                        if (model.equals("SHW-M250L")) {
                            saperator = ";";
                        } else {
                            saperator = ",";
                        }
                    }

                    String recipients = "";
                    while (cursor.moveToNext()) {
                        recipients += cursor.getString(cursor.getColumnIndex("number")) + saperator;
                    }
                    cursor.close();
                    mDbOpenHelper.close();

                    // Opens the messaging app filled in with the body and the recipients, passed
                    // through the sms_body and address extras.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);

                    sendIntent.putExtra("sms_body", message);
                    sendIntent.putExtra("address", recipients);
                    sendIntent.setType("vnd.android-dir/mms-sms");

                    startActivity(sendIntent);
                } else {
                    sosProgressDialog.dismiss();
                    Toast.makeText(getActivity(), "현재 위치를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
                }

                // restore
                if (mCurrentViewStatus == status.NONE) {
                    mGPSService.stopUsingGPS();
                }
            }
        }, 3000);

    }

    private void flashlightBtnClick() {
        // Toggles on the button's selected state. The host switches the light, and onDestroy turns
        // it off.
        if (!mFlashlightBtn.isSelected()) {
            mListener.flashlightOn(true);
            mFlashlightBtn.setSelected(true);
        } else {
            mListener.flashlightOn(false);
            mFlashlightBtn.setSelected(false);
        }
    }


    /**
     * 내비게이션 시작
     */
    public void startNavigating() {
        // Does nothing without a destination. An active altimeter is switched off first; that
        // toggle writes home_mode "none" and stops GPS, and the write and startUsingGPS below then
        // override both.
        if (mDestLocation != null) {
            mGoBtn.setSelected(true);
            if (mCurrentViewStatus == status.ALTIMETER) {
                altimeterBtnClick();
            }
            SharedPreferences sp = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("home_mode", "navigating");
            edit.commit();
            mAccuracyLable.setVisibility(View.VISIBLE);
            mAltitudeLable.setVisibility(View.VISIBLE);
            mDestTitleLable.setVisibility(View.VISIBLE);
            mDistanceLable.setVisibility(View.VISIBLE);
            mAltimeterBtn.setVisibility(View.GONE);
            mMainLogo.setVisibility(View.GONE);

            // Resets the arrow to 0 with a zero-length animation, so the next arrow animation
            // starts from the mOldAzimuth value reset here.
            mOldAzimuth = 0.0f;
            RotateAnimation ra = new RotateAnimation(0.0f, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(0);
            ra.setFillAfter(true);
            mNavigator.startAnimation(ra);

            // The status is not yet NAVIGATING at this point, so this call only refreshes
            // mCurrentLocation; the labels fill on the next poll.
            processLocationChange();
            mGPSService.startUsingGPS();

            mCurrentViewStatus = status.NAVIGATING;
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
    }

    /**
     * 내비게이션 중단
     */
    public void stopNavigating() {
        // Undoes startNavigating: saves home_mode "none", stops GPS, clears the destination and
        // brings back the compass-only screen with the altimeter button and logo.
        SharedPreferences sp = getActivity().getSharedPreferences("configurations", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("home_mode", "none");
        edit.commit();

        mGoBtn.setSelected(false);
        // Clears the mark the 10 m check in processLocationChange may have set on the center
        // button.
        mCenterBtn.setSelected(false);
        mGPSService.stopUsingGPS();
        mCurrentViewStatus = status.NONE;
        mDestLocation = null;
        mAccuracyLable.setVisibility(View.INVISIBLE);
        mAltitudeLable.setVisibility(View.INVISIBLE);
        mAltimeterBtn.setVisibility(View.VISIBLE);
        mMainLogo.setVisibility(View.VISIBLE);
        mDestTitleLable.setVisibility(View.GONE);
        mDistanceLable.setVisibility(View.GONE);
        mView.findViewById(R.id.navigatorWrapper).setVisibility(View.GONE);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
