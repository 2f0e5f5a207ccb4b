/*
 * Streams mp3 audio from a URL to a TtsTaskListener. start treats its string argument as the audio
 * URL, enqueues a GET and reports that URL as the session id. The callback fails on any non-200
 * status or missing body. Otherwise it passes the body in chunks through onAudio and ends with
 * success, fail or cancel.
 */
package com.valvorio.reader.tsdq.tts.vendor.cache;

import android.util.Log;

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

public class TtsTaskCache implements TtsTask {
  private static final String tag = "TtsTaskCache";
  public static final String vendorName = "file-cache";
  private final OkHttpClient client;
  private TtsTaskStatus taskStatus = TtsTaskStatus.loading;
  private TtsTaskListener listener;
  private final String text;

  public TtsTaskCache(OkHttpClient client, String text) {
    this.client = client;
    this.text = text;
  }
  @Override
  public boolean start(TtsTaskListener ttsTaskListener, String audioUrl) {
    listener = ttsTaskListener;
    // The argument must be a valid URL: OkHttp's url() throws on a malformed one, before anything
    // is enqueued.
    Request request = new Request.Builder().url(audioUrl).method("GET", null).build();
    client.newCall(request).enqueue(httpCallback);
    listener.onSessionId(audioUrl);
    return true;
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
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
      ResponseBody body = response.body();
      // There is no Content-Type check here, so any 200 with a body is treated as audio.
      if (response.code() != 200 || body == null) {
        Log.d(tag,"response error");
        taskStatus = TtsTaskStatus.fail;
        listener.onEnd(taskStatus,new Exception("tts cache, code:" + response.code() + " msg: " + response.message()));
        response.close();
        return;
      }
      InputStream inputStream = body.byteStream();
      byte[] buff = new byte[522];
      int read;

      try {
        // Loops until read returns -1. The 522-byte buffer is reused for every chunk, so the
        // listener must copy the data it keeps.
        while ((read = inputStream.read(buff)) != -1) {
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
      // The stream is closed before success is reported, whereas the error paths report first and
      // close afterwards.
      inputStream.close();
      taskStatus = TtsTaskStatus.success;
      listener.onEnd(taskStatus,null);
    }
  };
  @Override
  public String getVendor() {
    return vendorName;
  }
}
