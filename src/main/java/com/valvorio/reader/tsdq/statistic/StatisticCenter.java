/*
 * Reports each text-to-speech task to a statistics server as a fire-and-forget JSON POST, with the
 * app id and version code sent as headers. A shared callback only logs the result or the failure,
 * so callers never learn the outcome.
 */
package com.valvorio.reader.tsdq.statistic;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.valvorio.reader.tsdq.BuildConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class StatisticCenter {

    private final static String tag = "StatisticCenter";

    /**
     * One client is shared by every report, and only its connect timeout is set, to four seconds.
     */
    private final static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .build();

    private final static Callback generalCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(tag, "report fail: " + call.request().url());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Log.d(tag, "report result: " + call.request().url() + ", " + response.code());
            // Closing the response returns its connection to the pool, since the body is never
            // read.
            response.close();
        }
    };

    public static void reportTtsTask(String bookId, int chapterId, String vendor, String vendorCode, String voiceCode) {
        Log.d(tag, "tts task for (" + bookId + ", " + chapterId + ") with " + vendor + ":" + voiceCode);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bookId", bookId);
        jsonObject.put("chapterId", chapterId);
        jsonObject.put("vendor", vendor);
        jsonObject.put("vendorCode", vendorCode);
        jsonObject.put("voiceCode", voiceCode);
        // Client wall-clock time in epoch milliseconds at the moment of reporting.
        jsonObject.put("time", System.currentTimeMillis());

        // The base address comes from the tts.server system property, read again on every call,
        // with a built-in default when the property is unset.
        Request request = new Request.Builder()
                .url(System.getProperty("tts.server", "http://www.tts-server.example") + "/api/tts/v2/log/tts_task")
                .header("pName", BuildConfig.APPLICATION_ID)
                .header("vCode", String.valueOf(BuildConfig.VERSION_CODE))
                .method("POST", RequestBody.create(jsonObject.toJSONString(), MediaType.parse("application/json")))
                .build();
        client.newCall(request).enqueue(generalCallback);
    }
}
