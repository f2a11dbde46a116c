/*
 * Acts as a settings screen with three radio groups for temperature, distance and height units.
 * Each choice is stored as the checked button's child index in the "configurations"
 * SharedPreferences, under temp_unit, distance_unit or height_unit. When the view is created, each
 * group's stored index (default 0) is checked first. The shared listener is attached afterwards,
 * so every later change writes the new index back. onCreate also sends a "configScreen" screen
 * view to the application's analytics tracker. onResume makes the host activity's tab bar visible.
 * onAttach requires the host activity to implement OnFragmentInteractionListener.
 */
package kr.co.mf.simbadda.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.application.simbadda;
import kr.co.mf.simbadda.util.OnFragmentInteractionListener;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface.
 * Use the {@link ConfigFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ConfigFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static String logTag = "configView";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private View mView;
    private RadioGroup mTempUnit;
    private RadioGroup mDistanceUnit;
    private RadioGroup mHeightUnit;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ConfigFragment.
     */
    public static ConfigFragment newInstance(String param1, String param2) {
        // The parameters go into the arguments Bundle instead of fields. The fragment manager
        // keeps arguments when it recreates the fragment, and onCreate reads them back from there.
        ConfigFragment fragment = new ConfigFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to re-instantiate the fragment.
     */
    public ConfigFragment() {
        Log.d(logTag, "ConfigFragment constructor");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor, and then both
        // params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Get tracker.
        Tracker t = ((simbadda) getActivity().getApplication()).getTracker(
                simbadda.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("configScreen");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d(logTag, "ConfigFragment onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.config_view, container, false);

        // setupLayout checks the stored buttons before setupListener attaches the listener.
        // Because of this order, restoring the saved state does not fire onCheckedChanged and
        // rewrite the preferences.
        setupLayout();
        setupListener();

        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a message naming the
            // activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the reference so the fragment no longer points at the detached activity.
        mListener = null;
    }

    @Override
    public void onResume() {
        Log.d(logTag, "ConfigFragment onResume");
        // Runs each time the screen returns to the foreground. It requires the host layout to
        // contain R.id.tabBar.
        super.onResume();

        // show for tab bar
        getActivity().findViewById(R.id.tabBar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        Log.d(logTag, "ConfigFragment onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "ConfigFragment onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.d(logTag, "ListFragment onLowMemory");
        super.onLowMemory();
    }

    /**
     * The stored int is used directly as a child position. For example, temp_unit = 1 checks the
     * group's second child. This requires the stored index to be within the group's child count
     * and that child to be a RadioButton. Otherwise getChildAt returns null, or the cast fails.
     */
    private void setupLayout() {
        mTempUnit = (RadioGroup) mView.findViewById(R.id.temp_unit);
        mDistanceUnit = (RadioGroup) mView.findViewById(R.id.distance_unit);
        mHeightUnit = (RadioGroup) mView.findViewById(R.id.height_unit);

        // This uses the same file name and private mode as radioListener, so reads here see its
        // writes.
        SharedPreferences prefs = getActivity().getSharedPreferences("configurations",
                getActivity().MODE_PRIVATE);

        // show selected item
        ((RadioButton)mTempUnit.getChildAt(prefs.getInt("temp_unit",0))).setChecked(true);
        ((RadioButton)mDistanceUnit.getChildAt(prefs.getInt("distance_unit",0))).setChecked(true);
        ((RadioButton)mHeightUnit.getChildAt(prefs.getInt("height_unit",0))).setChecked(true);
    }

    /**
     * One listener instance serves all three groups and tells them apart by object identity.
     */
    private void setupListener() {
        mTempUnit.setOnCheckedChangeListener(radioListener);
        mDistanceUnit.setOnCheckedChangeListener(radioListener);
        mHeightUnit.setOnCheckedChangeListener(radioListener);
    }

    /**
     * Turns the checked button's id back into its child position, using the same index scheme
     * setupLayout reads. For example, checking the third button of the distance group stores
     * distance_unit = 2.
     */
    private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            SharedPreferences prefs = getActivity().getSharedPreferences("configurations",
                    getActivity().MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            if(group == mTempUnit)
                edit.putInt("temp_unit",group.indexOfChild(mView.findViewById(checkedId)));
            else if(group == mDistanceUnit)
                edit.putInt("distance_unit",group.indexOfChild(mView.findViewById(checkedId)));
            else if(group == mHeightUnit)
                edit.putInt("height_unit",group.indexOfChild(mView.findViewById(checkedId)));
            // commit writes the change synchronously on the calling (UI) thread before returning.
            edit.commit();
        }
    };

}
