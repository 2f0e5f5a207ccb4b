/*
 * Fetches mp3 speech for one text by POSTing form fields to a speech endpoint and streams the
 * response body to a TtsTaskListener. Construction stores text and per in a BaiduRequest. start
 * reads token and speed from a JSON string, completes that request, stores the listener and
 * enqueues the call. The callback, on an OkHttp thread, checks status and content type, passes
 * body chunks through onAudio and ends with an onEnd of success, fail or cancel.
 */
package com.valvorio.reader.tsdq.tts.vendor.baidu;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valvorio.reader.tsdq.tts.TtsFactory.AudioType;
import com.valvorio.reader.tsdq.tts.TtsFactory.TtsTask;
import com.valvorio.reader.tsdq.tts.TtsFactory.TtsTaskListener;
import com.valvorio.reader.tsdq.tts.TtsFactory.TtsTaskStatus;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TtsTaskBaidu implements TtsTask {
  /**
   * Can be overridden through the tts.baidu.url system property, which is read once at class load.
   */
  private static final String TTS_URL = System.getProperty("tts.baidu.url", "https://tsn.baidu.com/text2audio");
  public static final String vendorName = "baidu";
  private static final String tag = "TtsTaskBaidu";
  private final OkHttpClient httpClient;
  private final BaiduRequest baiduRequest;
  private TtsTaskListener listener;
  private TtsTaskStatus taskStatus = TtsTaskStatus.loading;
  public TtsTaskBaidu(OkHttpClient client, int per, String text) {
    this.httpClient = client;
    this.baiduRequest = new BaiduRequest(text,per);
  }
  @Override
  public String getVendor() {
    return vendorName;
  }

  @Override
  public AudioType getAudioType() {
    return AudioType.mp3;
  }

  private final Callback httpCallback = new Callback() {
    @Override
    public void onFailure(Call call, IOException e) {
      taskStatus = TtsTaskStatus.fail;
      listener.onEnd(taskStatus,e);
      e.printStackTrace();
    }

    private String sessionId;
    @Override
    public void onResponse(Call call, Response response) throws IOException {
      // non-200 responses end the task as failed
      if (response.code() != 200) {
        taskStatus = TtsTaskStatus.fail;
        listener.onEnd(taskStatus,new Exception("baidu tts, code:" + response.code() + " msg: " + response.message()));
        response.close();
        return;
      }
      ResponseBody body = response.body();
      String contentType = response.header("Content-Type");
      // A 200 without an audio Content-Type holds an error text, which is read whole so it can be
      // logged and put into the fail exception.
      if (body == null || contentType == null ||  !contentType.startsWith("audio")) {
        String text = body == null ? "" : body.string();
        Log.e(tag,"sync text fail: " + text);
        taskStatus = TtsTaskStatus.fail;
        listener.onEnd(taskStatus,new Exception("baidu sync text fail: " + text));
        return;
      }
      InputStream inputStream = body.byteStream();
      byte[] buff = new byte[2088];
      int read;
      try {
        // Loops until read returns -1. buff is reused for every chunk, so the listener must copy
        // whatever it keeps.
        while ((read = inputStream.read(buff)) > 0) {
          Log.d(tag,"read out data: " + buff.length);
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
    JSONObject startDataObj = JSON.parseObject(startData);
    String token = startDataObj.getString("token");
    Integer speed = startDataObj.getInteger("speed");
    // Both fields are required even though setStartData tolerates a null speed. For example,
    // {"token":"t","speed":5} passes, while a missing speed logs an error and returns false
    // without sending anything.
    if (token == null || speed == null) {
      Log.e(tag,"invalid start data");
      return false;
    }

    // The listener must be set before enqueue, since the callback uses it on the HTTP thread.
    this.listener = ttsTaskListener;
    baiduRequest.setStartData(token,speed);
    // The form body is built only now, after the token and speed are in the request.
    Request request = new Request.Builder().url(TTS_URL).method("POST", baiduRequest.genFormData()).build();
    httpClient.newCall(request).enqueue(httpCallback);
    return true;
  }
}
