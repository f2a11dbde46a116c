// Stand-in for the Kakao link SDK: what the app button opens, per platform, and its web fallback.
package com.kakao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppActionBuilder {
    private final JSONArray infos = new JSONArray();
    private String url;

    public AppActionBuilder addActionInfo(JSONObject info) {
        infos.put(info);
        return this;
    }

    public AppActionBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public JSONObject build() throws JSONException {
        return new JSONObject().put("actioninfo", infos).put("url", url);
    }
}
