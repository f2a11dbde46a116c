// Stand-in for AdMob's banner view: a plain labelled slot. It loads nothing from a network and
// reports neither a load nor a failure on its own.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("AdMob");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFFFF59D);
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }
}
