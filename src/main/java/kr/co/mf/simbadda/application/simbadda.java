/*
 * Creates each Google Analytics tracker lazily, one per TrackerName, and keeps it for the life of
 * the process. getTracker is synchronized so that two first calls made at once cannot create two
 * trackers for the same name.
 */
package kr.co.mf.simbadda.application;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application. Every screen sends its analytics hits through the one app tracker.
 */
public class simbadda extends Application {
    private static final String PROPERTY_ID = "UA-XXXXXXXX-1";

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Cache of created trackers, keyed by name; entries are never removed.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }
}
