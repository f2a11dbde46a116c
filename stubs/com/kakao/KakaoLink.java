// Stand-in for the Kakao link SDK: hands a built message to KakaoTalk by an ACTION_VIEW intent.
package com.kakao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class KakaoLink {
    public static KakaoLink getKakaoLink(Context context) {
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    public void sendMessage(String linkMessage, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkMessage));
        intent.setPackage("com.kakao.talk");
        context.startActivity(intent);
    }
}
