/*
 * Runs one text-to-speech job over an OkHttp WebSocket. It sends a flat JSON map of options and
 * text, receives the session id and error notices as text frames, and receives MP3 audio as binary
 * frames; an empty binary frame marks the end. onClosing, which onFailure also calls directly,
 * turns the shared taskStatus, statusMsg and sessionId into the single onEnd report. start() must
 * run first, since it sets the listener and the speed.
 */
package com.valvorio.reader.tsdq.tts.vendor.soundai;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valvorio.reader.tsdq.tts.TtsFactory;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class TtsTaskSoundAi extends WebSocketListener implements TtsFactory.TtsTask {
    private static final String tag = "TtsTaskSoundAi";
    public static final String vendorName = "soundAi";
    private final OkHttpClient httpClient;
    /**
     * Static defaults shared by all tasks; each task copies them into params, so per-task puts
     * never change them.
     */
    private static final HashMap<String, String> options = new HashMap<String, String>(){
        {
            put("speed", "5");
            put("voiceName", "xiaojun");
            put("pitch", "5");
            put("volume", "7");
            put("cache", "true");
            put("audioType", "mp3_16000");
        }
    };

    private final HashMap<String, String> params = new HashMap<>(options);
    private TtsFactory.TtsTaskListener listener;
    private TtsFactory.TtsTaskStatus taskStatus = TtsFactory.TtsTaskStatus.loading;

    private String statusMsg = null;

    private String sessionId;

    /**
     * Text and voice are added on top of the copied defaults; speed is replaced later in start().
     */
    public TtsTaskSoundAi(OkHttpClient httpClient, String voiceName, String text) {
        this.httpClient = httpClient;
        params.put("text", text);
        params.put("voiceName", voiceName);
    }

    @Override
    public boolean start(TtsFactory.TtsTaskListener listener, String startDataStr) {
        JSONObject startData = JSON.parseObject(startDataStr);
        String url = startData.getString("url");
        Integer speed = startData.getInteger("speed");
        // Both url and speed are required; a speed of 7, for example, is stored as the string "7".
        if (url == null || speed == null) {
            Log.e(tag, "start data invalid: " + startDataStr);
            return false;
        }
        params.put("speed", String.valueOf(speed));

        this.listener = listener;

        Request request = new Request.Builder()
                .url(url)
                .build();
        httpClient.newWebSocket(request, this);
        return true;
    }

    @Override
    public TtsFactory.AudioType getAudioType() {
        return TtsFactory.AudioType.mp3;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        // On a non-101 status the socket closes with statusMsg still null, so onEnd reports fail
        // with "SessionId:null, null".
        if (response.code() == 101) {
            webSocket.send(JSON.toJSONString(params));
        } else {
            webSocket.close(1000, "session fail");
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
        // Only an EOFException forces fail here. Other failures keep their status, so loading
        // still becomes fail in onClosing, while success is reported as success.
        if (t instanceof EOFException) {
            taskStatus = TtsFactory.TtsTaskStatus.fail;
            webSocket.close(1000, "EOFException");
        }
        // 连接已断，不会再有 onClosing，在这里结束任务
        onClosing(webSocket, 1000, t.getMessage());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        Log.d(tag, String.format(
                "task socket closing [%d][%s][%s]"
                ,code
                , reason
                , sessionId
        ));

        // A close before the empty end frame, or before an explicit fail or cancel, counts as
        // failure.
        if (taskStatus == TtsFactory.TtsTaskStatus.loading) {
            taskStatus = TtsFactory.TtsTaskStatus.fail;
        }

        if (taskStatus == TtsFactory.TtsTaskStatus.fail) {
            listener.onEnd(taskStatus, new Exception("SessionId:" + sessionId + ", " + statusMsg));
        } else {
            listener.onEnd(taskStatus, null);
        }
    }

    /**
     * 接收文本消息：异常信息或会话编号
     */
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        // "Unauthorized" matches anywhere in the frame, while the network message must match
        // exactly.
        if (text.contains("Unauthorized")) {
            Log.e(tag, "Unauthorized, please check your system time 、appid and secretkey!");
            taskStatus = TtsFactory.TtsTaskStatus.fail;
            statusMsg = "Unauthorized";
            webSocket.close(1000, "Unauthorized");
        } else if (text.equals("please check your system time and network!")) {
            Log.e(tag, "please check your system time and network!");
            taskStatus = TtsFactory.TtsTaskStatus.fail;
            statusMsg = text;
            webSocket.close(1000, "check network");
        } else {
            // {"code":0,"batchNum":"xxxxxx"}
            JSONObject response = JSON.parseObject(text);
            if (response.getIntValue("code") == 0) {
                if (sessionId == null) {
                    sessionId = response.getString("batchNum");
                    listener.onSessionId(sessionId);
                }
            } else {
                Log.w(tag, "unknown msg:" + text);
            }

        }
    }

    /**
     * 接收音频数据，空数据表示合成结束
     */
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        super.onMessage(webSocket, bytes);

        byte[] audioData = bytes.toByteArray();
        // The empty frame ends the audio; success is set before close so that onClosing reports no
        // error.
        if (audioData.length == 0) {
            taskStatus = TtsFactory.TtsTaskStatus.success;
            webSocket.close(1000,"success");
        } else {
            try {
                listener.onAudio(audioData, 0, audioData.length, TtsFactory.AudioType.mp3);
            } catch (IOException e) {
                Log.w(tag, "app client cancel soundAi tts " + sessionId);
                taskStatus = TtsFactory.TtsTaskStatus.cancel;
                webSocket.close(1000, "client cancel");
            }
        }
    }

    @Override
    public String getVendor() {
        return vendorName;
    }
}
