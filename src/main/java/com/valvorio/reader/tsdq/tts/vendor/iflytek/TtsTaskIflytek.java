/*
 * Runs one text-to-speech job over an OkHttp WebSocket, with this object as the socket listener.
 * start() parses the JSON start data, completes the TtsRequest and opens the socket. onOpen sends
 * the request. onMessage decodes the Base64 audio frames to the listener and closes the socket on
 * the final frame or on an error code. onClosing, which onFailure also calls directly, turns the
 * shared taskStatus, statusMsg and sessionId into the onEnd report, so start() must set the
 * listener before any socket event arrives.
 */
package com.valvorio.reader.tsdq.tts.vendor.iflytek;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.valvorio.reader.tsdq.tts.TtsFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class TtsTaskIflytek extends WebSocketListener implements TtsFactory.TtsTask {
    /**
     * Private close codes passed to WebSocket.close to mark why this client ended the session.
     */
    private static final int CLOSE_ON_SUCCESS = 1001;
    private static final int CLOSE_ON_FAIL = 1002;
    private static final int CLOSE_ON_CLIENT_TIMEOUT = 1003;
    private static final String tag = "TtsTaskIflytek";
    public static final String vendorName = "iflytek";
    private final OkHttpClient httpClient;

    /**
     * Stays loading until a final frame or a cancel changes it; onClosing treats a close while
     * still loading as a failure.
     */
    private TtsFactory.TtsTaskStatus taskStatus = TtsFactory.TtsTaskStatus.loading;
    private TtsFactory.TtsTaskListener listener;
    /**
     * Reason text for the failure exception; if nothing set it, the message ends in "null".
     */
    private String statusMsg = null;

    /**
     * Set from the first successful response that carries a sid; logs and exceptions show "null"
     * before that.
     */
    private String sessionId;
    private final TtsRequest iflytekRequest;

    public TtsTaskIflytek(OkHttpClient httpClient, String vcn, String text) {
        this.httpClient = httpClient;
        this.iflytekRequest = new TtsRequest(vcn, text);
    }

    @Override
    public boolean start(TtsFactory.TtsTaskListener listener, String startDataStr) {
        // Returns false without opening a socket, so no listener callback will follow.
        if (startDataStr == null) {
            return false;
        }
        StartData startData = JSON.parseObject(startDataStr, StartData.class);
        // The url and app id are required; speed is optional and is left null-checked in
        // TtsRequest.set.
        if (startData == null || startData.getUrl() == null || startData.getAppId() == null) {
            Log.e(tag, "start data invalid: " + startDataStr);
            return false;
        }

        // This must run before the socket opens, because onOpen serializes iflytekRequest as it
        // stands then.
        iflytekRequest.set(startData.getAppId(), startData.getSpeed());
        this.listener = listener;
        Request request = new Request.Builder()
                .url(startData.getUrl())
                .build();
        // The connection is made asynchronously; the result arrives through this listener's
        // callbacks.
        httpClient.newWebSocket(request, this);
        return true;
    }

    @Override
    public TtsFactory.AudioType getAudioType() {
        return TtsFactory.AudioType.pcm;
    }

    /**
     * fastjson fills these public fields from each text frame; data may be absent on error
     * replies.
     */
    private static class TaskResponse {
        public int code;
        public String message;
        public String sid;
        public TaskResponseData data;
    }

    private static class TaskResponseData {
        public String audio;
        public String ced;
        public Integer status;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);

        // 101 is the HTTP Switching Protocols status. On any other status statusMsg records it,
        // for example "openFail-403".
        if (response.code() == 101) {
            webSocket.send(JSON.toJSONString(iflytekRequest));
        } else {
            statusMsg = "openFail-" + response.code();
            webSocket.close(CLOSE_ON_FAIL, "session fail");
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        t.printStackTrace();
        if (response != null) {
            Log.e(tag, sessionId + " onFail: " + response.code() + " " + response.message());
        } else {
            Log.e(tag, sessionId + " onFail: " + t.getMessage());
        }
        // 连接已断，不会再有 onClosing，在这里结束任务
        onClosing(webSocket, CLOSE_ON_FAIL, t.getMessage());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        Log.d(tag, String.format(
                "task socket closing [%d][%s][%s]"
                ,code
                , reason
                , hashCode()
        ));

        // For example, a 10200 reply leaves the status loading, so here it becomes fail with the
        // message "SessionId:<sid>, errorCode-10200".
        if (taskStatus == TtsFactory.TtsTaskStatus.loading) {
            taskStatus = TtsFactory.TtsTaskStatus.fail;
        }

        if (taskStatus == TtsFactory.TtsTaskStatus.fail) {
            listener.onEnd(taskStatus, new Exception("SessionId:" + sessionId + ", " + statusMsg));
        } else {
            listener.onEnd(taskStatus, null);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        // A null parse result closes the socket as failed and keeps the raw frame text in
        // statusMsg.
        TaskResponse response = JSON.parseObject(text, TaskResponse.class);
        if (response == null) {
            Log.e(tag, String.format(
                    "Parse msg error:[%s]"
                    , text
            ));
            statusMsg = "responseInvalid-" + text;
            webSocket.close(CLOSE_ON_FAIL, "receive error msg:[" + text + "]");
            return;
        }

        if (response.code == 0) {
            // Only the first sid is kept and reported; later sids are ignored.
            if (response.sid != null && sessionId == null) {
                sessionId = response.sid;
                listener.onSessionId(response.sid);
            }

            if (response.data != null && response.data.audio != null) {
                try {
                    // The decoded bytes are PCM, matching getAudioType, and go to the listener
                    // whole.
                    byte[] audioData = Base64.decode(response.data.audio.getBytes("UTF-8"), Base64.DEFAULT);
                    listener.onAudio(audioData, 0, audioData.length, getAudioType());

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    taskStatus = TtsFactory.TtsTaskStatus.cancel;
                    webSocket.close(1000, "client cancel");
                    return;
                }

                // Status 2 marks the last audio frame. success is set before close so that
                // onClosing reports no error.
                if (response.data.status != null && response.data.status == 2) {
                    taskStatus = TtsFactory.TtsTaskStatus.success;
                    Log.d(tag, "session complete, response closing " + CLOSE_ON_SUCCESS);
                    webSocket.close(CLOSE_ON_SUCCESS, "session complete");
                }
            }
        } else if (response.code == 10200) {
            statusMsg = "errorCode-" + response.code;
            Log.d(tag, "read data timeout: 10200");
            webSocket.close(CLOSE_ON_CLIENT_TIMEOUT, "read data timeout");
        } else {
            statusMsg = "errorCode-" + response.code;
            Log.d(tag, String.format("receive error, [%d][%s]"
                    , response.code
                    , response.message));
            webSocket.close(CLOSE_ON_FAIL, "unknown response");
        }
    }

    @Override
    public String getVendor() {
        return vendorName;
    }
}
