/*
 * Alternates one banner slot between a Google AdMob view and a Daum adam view, with one shown and
 * the other gone after each switch. The constructor wires listeners on both views and then calls
 * _adChange, which flips the current kind and reposts itself on a Handler every TIMERINTERVAL
 * seconds. A failed load in either view cancels the pending post and switches at once, so the slot
 * passes to the other network. The host must call destroy to drop the last scheduled switch.
 */
package kr.co.mf.simbadda.util;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import net.daum.adam.publisher.impl.AdError;

public class adViewController {

    private static final String logTag = "adViewController";

    /**
     * NONE holds only before the first switch; after that the kind toggles between ADAM and ADMOB.
     */
    enum Status { NONE, ADMOB, ADAM }

    /**
     * Multiplied by 1000 when posting, so 80 becomes an 80000 ms delay.
     */
    private static int TIMERINTERVAL = 80; // 80초마다 광고 변경
    Handler mHandler;
    private Runnable adChange = new Runnable() {
        @Override
        public void run() {
            _adChange();
        }
    };

    AdRequest adRequest;

    private final AdView admobView;
    private final net.daum.adam.publisher.AdView adamView;

    private Status mAdKind;

    /**
     * Listeners are set before the first _adChange because that call already shows adam. The
     * constructor must run on a thread with a Looper, since _adChange creates a Handler with no
     * arguments.
     */
    public adViewController(AdView admob, net.daum.adam.publisher.AdView adam) {
        super();

        // extract members
        admobView = admob;
        adamView = adam;

        initAdmob();
        initAdam();

        mAdKind = Status.NONE;
        _adChange();
    }

    /**
     * Each call moves the kind one step and pauses the view it hides. NONE goes to ADAM without
     * resuming or refreshing adam, ADAM goes to ADMOB and loads adRequest, and ADMOB goes to ADAM
     * with resume and refresh. It then schedules the next call.
     */
    private void _adChange() {

        Log.d(logTag, "adChange!!");

        if (mAdKind == Status.ADMOB) {
            // admob -> adam
            admobView.pause();
            admobView.setVisibility(View.GONE);
            adamView.setVisibility(View.VISIBLE);

            adamView.resume();
            adamView.refresh();
            mAdKind = Status.ADAM;
        } else if (mAdKind == Status.ADAM) {
            // adam -> admob
            adamView.pause();
            adamView.setVisibility(View.GONE);
            admobView.setVisibility(View.VISIBLE);

            admobView.resume();
            admobView.loadAd(adRequest);
            mAdKind = Status.ADMOB;
        } else if (mAdKind == Status.NONE) {
            admobView.pause();
            admobView.setVisibility(View.GONE);
            adamView.setVisibility(View.VISIBLE);
            mAdKind = Status.ADAM;
        }

        // A new Handler is made on each call, so the pending post always sits on the latest
        // mHandler, which is the one that destroy and the failure listeners cancel through.
        mHandler = new Handler();
        mHandler.postDelayed(adChange, TIMERINTERVAL * 1000);
    }
    /**
     * Drops the pending switch. The host activity calls it when it is destroyed.
     */
    public void destroy() {
        mHandler.removeCallbacks(adChange);
    }

    private void initAdam() {
        adamView.setOnAdClickedListener(new net.daum.adam.publisher.AdView.OnAdClickedListener() {
            @Override
            public void OnAdClicked() {
                Log.d(logTag, "adam 광고를 클릭했습니다.");
            }
        });
        adamView.setOnAdFailedListener(new net.daum.adam.publisher.AdView.OnAdFailedListener() {
            @Override
            public void OnAdFailed(AdError err, String s) {
                Log.d(logTag, s);
                // Cancelling first stops the timer and this immediate switch from both firing,
                // which would swap twice.
                if (mHandler != null)
                    mHandler.removeCallbacks(adChange);
                _adChange();
            }
        });
        adamView.setOnAdLoadedListener(new net.daum.adam.publisher.AdView.OnAdLoadedListener() {
            @Override
            public void OnAdLoaded() {
                Log.d(logTag, "adam 광고가 정상적으로 로딩되었습니다.");
            }
        });
        adamView.setOnAdWillLoadListener(new net.daum.adam.publisher.AdView.OnAdWillLoadListener() {
            @Override
            public void OnAdWillLoad(String s) {
                Log.d(logTag, "adam 광고를 불러옵니다. : " + s);
            }
        });
        adamView.setOnAdClosedListener(new net.daum.adam.publisher.AdView.OnAdClosedListener() {
            @Override
            public void OnAdClosed() {
                Log.i(logTag, "adam 광고를 닫았습니다.");
            }
        });

        adamView.setRequestInterval(40);
        adamView.setAdCache(false);
        adamView.setAnimationType(net.daum.adam.publisher.AdView.AnimationType.FLIP_HORIZONTAL);
    }

    private void initAdmob() {

        admobView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(logTag, "admob 광고가 정상적으로 로딩되었습니다.");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(logTag, "admob 광고를 불러오는데 실패하였습니다. " + errorCode);
                if (mHandler != null)
                    mHandler.removeCallbacks(adChange);
                _adChange();
            }

            @Override
            public void onAdOpened() {
                Log.d(logTag, "admob 광고를 불러옵니다.");
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                Log.i(logTag, "admob 광고를 닫았습니다.");
            }
        });

        // Built once and reused for every admob load; initAdmob runs before the first switch, so
        // the request exists by the ADAM-to-ADMOB step.
        adRequest = new AdRequest.Builder().build();
    }


}
