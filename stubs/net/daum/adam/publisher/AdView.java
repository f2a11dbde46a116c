// Stand-in for the Daum Adam ad SDK's banner view: a plain labelled slot. It loads nothing from a
// network and reports neither a load nor a failure on its own.
package net.daum.adam.publisher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import net.daum.adam.publisher.impl.AdError;

public class AdView extends TextView {
    public interface OnAdClickedListener {
        void OnAdClicked();
    }

    public interface OnAdFailedListener {
        void OnAdFailed(AdError error, String message);
    }

    public interface OnAdLoadedListener {
        void OnAdLoaded();
    }

    public interface OnAdWillLoadListener {
        void OnAdWillLoad(String url);
    }

    public interface OnAdClosedListener {
        void OnAdClosed();
    }

    public enum AnimationType {
        FLIP_HORIZONTAL
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Adam");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFB3E5FC);
    }

    /**
     * Each listener passed to these setters is dropped, so no click or close is reported either,
     * though Adam's view calls its listeners.
     */
    public void setOnAdClickedListener(OnAdClickedListener listener) {
    }

    public void setOnAdFailedListener(OnAdFailedListener listener) {
    }

    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
    }

    public void setOnAdWillLoadListener(OnAdWillLoadListener listener) {
    }

    public void setOnAdClosedListener(OnAdClosedListener listener) {
    }

    public void setRequestInterval(int seconds) {
    }

    public void setAdCache(boolean cache) {
    }

    public void setAnimationType(AnimationType type) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void refresh() {
    }
}
