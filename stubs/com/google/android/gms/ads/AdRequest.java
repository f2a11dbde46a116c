// Stand-in for AdMob (Play services ads): an ad request, sent nowhere.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
