// Stand-in for the Kakao link SDK: the message's parts (text, web link, app button) as JSON in a
// kakaolink:// address.
package com.kakao;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KakaoTalkLinkMessageBuilder {
    private final JSONArray parts = new JSONArray();

    KakaoTalkLinkMessageBuilder() {
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws JSONException {
        parts.put(new JSONObject().put("type", "text").put("text", text));
        return this;
    }

    public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) throws JSONException {
        parts.put(new JSONObject().put("type", "link").put("text", text).put("url", url));
        return this;
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String text, JSONObject action) throws JSONException {
        parts.put(new JSONObject().put("type", "button").put("text", text).put("action", action));
        return this;
    }

    public String build() {
        return "kakaolink://send?objs=" + Uri.encode(parts.toString());
    }
}
