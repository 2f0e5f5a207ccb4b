/*
 * Converts one piece of text into mp3 speech by POSTing a JSON parameter map to a streaming speech
 * gateway and passing the audio to a TtsTaskListener. The constructor fills in the fixed synthesis
 * settings. start adds token and appkey from a JSON start string, stores the listener and enqueues
 * the call on the shared OkHttpClient. The callback then runs on an OkHttp thread: it reports a
 * session id once, pushes body chunks through onAudio, and finishes with an onEnd carrying
 * success, fail or cancel.
 */
package com.valvorio.reader.tsdq.tts.vendor.ali;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valvorio.reader.tsdq.tts.TtsFactory.AudioType;
import com.valvorio.reader.tsdq.tts.TtsFactory.TtsTask;
import com.valvorio.reader.tsdq.tts.TtsFactory.TtsTaskListener;
import com.valvorio.reader.tsdq.tts.TtsFactory.TtsTaskStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TtsTaskAlibaba implements TtsTask {
  /**
   * The endpoint can be overridden through the tts.ali.url system property, which is read once
   * when the class loads.
   */
  private static final String TTS_URL = System.getProperty("tts.ali.url", "https://nls-gateway.cn-shanghai.aliyuncs.com/stream/v1/tts");
  public static final String vendorName = "ali";
  private static final String tag = "TtsTaskAlibaba";
  private final OkHttpClient httpClient;
  /**
   * The constructor puts the synthesis settings here, and start adds token and appkey before the
   * whole map is serialized as the request body.
   */
  private final HashMap<String, Object> params = new HashMap<>();
  private TtsTaskListener listener;
  /**
   * Starts as loading; the callback overwrites it with the final status it passes to onEnd.
   */
  private TtsTaskStatus taskStatus = TtsTaskStatus.loading;

  public TtsTaskAlibaba(OkHttpClient client, String voice, String text) {
    this.httpClient = client;
    params.put("text", text);
    params.put("format", "mp3");
    params.put("voice", voice);
    // Fixed settings are mp3 at a 16000 sample rate, pitch_rate 20 and volume 90, so only voice
    // and text vary per task.
    params.put("sample_rate", 16000);
    params.put("pitch_rate", 20);
    params.put("volume", 90);
    params.put("chunk",true);
  }
  @Override
  public String getVendor() {
    return vendorName;
  }

  @Override
  public AudioType getAudioType() {
    return AudioType.mp3;
  }

  /**
   * Each task builds its own callback instance, so the sessionId field below belongs to this
   * task's responses only.
   */
  private final Callback httpCallback = new Callback() {
    @Override
    public void onFailure(Call call, IOException e) {
      taskStatus = TtsTaskStatus.fail;
      listener.onEnd(taskStatus,e);
    }

    // Null until the first 200 response, when it is read from the eagleeye-traceid header and
    // forwarded to onSessionId only that once.
    private String sessionId;
    @Override
    public void onResponse(Call call, Response response) throws IOException {
      // non-200 responses end the task as failed
      if (response.code() != 200) {
        taskStatus = TtsTaskStatus.fail;
        listener.onEnd(taskStatus,new Exception("ali tts, code:" + response.code() + " msg: " + response.message()));
        response.close();
        return;
      }
      ResponseBody body = response.body();
      String contentType = response.header("Content-Type");
      if (sessionId == null) {
        sessionId = response.header("eagleeye-traceid");
        listener.onSessionId(sessionId);
      }
      // A 200 that is not audio carries an error text. This covers a missing body, a missing
      // Content-Type, or a type such as application/json. The body is read whole so the message
      // can be logged and put into the fail exception.
      if (body == null || contentType == null ||  !contentType.startsWith("audio")) {
        String text = body == null ? "" : body.string();
        Log.e(tag,"sync text fail: " + text);
        taskStatus = TtsTaskStatus.fail;
        listener.onEnd(taskStatus,new Exception("ali sync text fail:" + text));
        return;
      }

      InputStream inputStream = body.byteStream();
      byte[] buff = new byte[2088];
      int read;

      try {
        // read returns -1 at end of stream, which ends the loop. Each chunk goes out as offset 0
        // plus the byte count read, and buff is reused, so the listener must copy any data it
        // keeps.
        while ((read = inputStream.read(buff)) > 0) {
          try {
            listener.onAudio(buff,0,read,AudioType.mp3);
          } catch (IOException e) {
            taskStatus = TtsTaskStatus.cancel;
            listener.onEnd(taskStatus,null);
            call.cancel();
            inputStream.close();
            return;
          }

        }
      } catch (IOException e) {
        taskStatus = TtsTaskStatus.fail;
        listener.onEnd(taskStatus,e);
        inputStream.close();
        return;
      }
      taskStatus = TtsTaskStatus.success;
      listener.onEnd(taskStatus,null);
      inputStream.close();
    }
  };
  @Override
  public boolean start(TtsTaskListener ttsTaskListener, String startData) {
    // startData must be a JSON object with token and appkey strings, e.g.
    // {"token":"t","appkey":"k"}. If either is missing, nothing is sent and false is returned.
    JSONObject startDataObj = JSON.parseObject(startData);
    String token = startDataObj.getString("token");
    String appkey = startDataObj.getString("appkey");
    if (token == null || appkey == null) return false;
    params.put("token",token);
    params.put("appkey",appkey);
    byte[] bodyContent;
    try {
      bodyContent = JSON.toJSONString(params).getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return false;
    }
    // The listener is set before enqueue because the callback dereferences it on another thread.
    this.listener = ttsTaskListener;
    MediaType mediaType = MediaType.parse("application/json");
    RequestBody body = RequestBody.create(bodyContent, mediaType);
    Request request = new Request.Builder().url(TTS_URL).method("POST", body).build();
    httpClient.newCall(request).enqueue(httpCallback);
    return true;
  }
}
