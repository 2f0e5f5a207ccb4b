/*
 * Holds the JSON request that is sent over the speech WebSocket, as three nested objects whose
 * public fields fastjson serializes. The constructor fills the voice and the encoded text, and
 * set() adds the app id and an optional speed before the request is sent.
 */
package com.valvorio.reader.tsdq.tts.vendor.iflytek;

import android.util.Base64;

import java.nio.charset.Charset;

public class TtsRequest {
    public final Common common = new Common();
    public final Business business = new Business();
    public final TtsData data = new TtsData();

    public TtsRequest(String vcn, String text) {
        this.business.vcn = vcn;
        // The text is encoded as GB2312 bytes and then as Base64; Java replaces characters that
        // GB2312 cannot map. DEFAULT flags let Android insert line breaks into long output.
        this.data.text = Base64.encodeToString(text.getBytes(Charset.forName("gb2312")), Base64.DEFAULT);
    }

    /**
     * A null speed keeps the default of 50 from Business.
     */
    public void set(String appid, Integer speed) {
        this.common.app_id = appid;
        if (speed != null) {
            this.business.speed = speed;
        }
    }

    public static class TtsData {
        public final int status = 2;
        public String text;
    }

    public static class Business {
        public final String ent = "intp65";
        public final String auf = "audio/L16;rate=16000";
        public static final String tte = "gb2312";
        public String vcn = "x_yuanye";
        public String aue = "raw"; /// raw(pcm)
        public int speed = 50;
        public int volume = 80;
        public int pitch = 50;
    }

    public static class Common {
        public String app_id = "YOUR_APP_ID";
    }
}
