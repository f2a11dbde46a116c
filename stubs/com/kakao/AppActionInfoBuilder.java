// Stand-in for the Kakao link SDK: one platform's launch of the app with its execute parameter.
package com.kakao;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppActionInfoBuilder {
    private final String os;
    private String executeParam;

    private AppActionInfoBuilder(String os) {
        this.os = os;
    }

    public static AppActionInfoBuilder createAndroidActionInfoBuilder() {
        return new AppActionInfoBuilder("android");
    }

    public static AppActionInfoBuilder createiOSActionInfoBuilder() {
        return new AppActionInfoBuilder("ios");
    }

    public AppActionInfoBuilder setExecuteParam(String executeParam) {
        this.executeParam = executeParam;
        return this;
    }

    public JSONObject build() throws JSONException {
        return new JSONObject().put("os", os).put("execparam", executeParam);
    }
}
