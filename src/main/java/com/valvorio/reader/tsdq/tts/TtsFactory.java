/*
 * Builds the vendor-specific TtsTask for a vendor name and fetches a task's start data from a
 * configurable server, retrying requests that fail. It also defines the status, audio-type, task
 * and listener contracts the player uses. All tasks share one OkHttp client with a four-second
 * connect timeout.
 */
package com.valvorio.reader.tsdq.tts;

import android.util.Log;

import com.valvorio.reader.tsdq.BuildConfig;
import com.valvorio.reader.tsdq.tts.vendor.ali.TtsTaskAlibaba;
import com.valvorio.reader.tsdq.tts.vendor.baidu.TtsTaskBaidu;
import com.valvorio.reader.tsdq.tts.vendor.cache.TtsTaskCache;
import com.valvorio.reader.tsdq.tts.vendor.iflytek.TtsTaskIflytek;
import com.valvorio.reader.tsdq.tts.vendor.soundai.TtsTaskSoundAi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TtsFactory {

    private final static String tag = "TtsFactory";
    private final static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .build();
    /**
     * Read once when the class loads, so later changes to the tts.server property have no effect
     * here.
     */
    private final static String serverUrl = System.getProperty("tts.server", "http://www.tts-server.example");

    /**
     * The caller's callback receives every HTTP response, whatever its status code, but receives a
     * failure only after the retries run out.
     */
    public static void getStartData(String voiceCode, Callback callback) {
        Request request = new Request.Builder()
                .url(String.format("%s/api/tts/v2/start?voiceCode=%s", serverUrl, voiceCode))
                .method("GET", null)
                .header("pName", BuildConfig.APPLICATION_ID)
                .header("vCode", String.valueOf(BuildConfig.VERSION_CODE))
                .build();
        Callback retryCallback = new Callback() {
            // The count lives in this callback instance, which is re-enqueued for each retry, so
            // it persists across attempts.
            private int retryTimes = 0;

            @Override
            public void onFailure(Call call, IOException e) {
                if (!doRetry()) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(call, response);
            }

            // Allows two retries, three attempts in all. Each one comes after a 200 ms sleep on
            // the failing call's callback thread and re-sends the same request.
            private boolean doRetry() {
                if (retryTimes < 2) {
                    ++retryTimes;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    client.newCall(request).enqueue(this);
                    return true;
                }
                return false;
            }
        };
        client.newCall(request).enqueue(retryCallback);
    }

    /**
     * Returns null for an unknown vendor, or for a baidu voice code that does not parse as the
     * integer pid its task needs, so callers must check the result.
     */
    public static TtsTask createTask(String vendor, String voiceCode, String text) {
        if ("iflytek".equals(vendor)) {
            return new TtsTaskIflytek(client, voiceCode, text);
        } else if ("soundAi".equals(vendor)) {
            return new TtsTaskSoundAi(client, voiceCode, text);
        } else if ("baidu".equals(vendor)) {
            try {
                int pid = Integer.parseInt(voiceCode);
                return new TtsTaskBaidu(client, pid, text);
            } catch (NumberFormatException e) {
                Log.d(tag, "baidu voice code invalid: " + voiceCode);
                return null;
            }
        } else if ("ali".equals(vendor)) {
            return new TtsTaskAlibaba(client, voiceCode, text);
        } else if ("file-cache".equals(vendor)) {
            return new TtsTaskCache(client, text);
        }
        return null;
    }

    public enum TtsTaskStatus {
        loading, success, fail, cancel
    }

    public enum AudioType {
        pcm, mp3
    }

    public interface TtsTask {
        String getVendor();

        AudioType getAudioType();

        /**
         * PlayTask treats a false result as a failed load.
         */
        boolean start(TtsFactory.TtsTaskListener lsn, String startUrl);
    }

    public interface TtsTaskListener {

        void onSessionId(String session);

        /**
         * May throw IOException; PlayTask throws it once its task has been discarded.
         */
        void onAudio(byte[] data, int offset, int len, AudioType type) throws IOException;

        void onEnd(TtsTaskStatus status, Throwable error);
    }
}
