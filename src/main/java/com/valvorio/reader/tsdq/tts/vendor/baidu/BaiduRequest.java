/*
 * Holds the form fields for one speech request: text and per come from the constructor, token and
 * speed come from start data, and the rest are fixed defaults. genFormData turns them into a POST
 * form body.
 */
package com.valvorio.reader.tsdq.tts.vendor.baidu;

import java.net.URLEncoder;

import okhttp3.FormBody;

public class BaiduRequest {
  private String tok;
  private String tex;
  private String cuid = "merge-book-v1";
  private int ctp = 1;
  private String lan = "zh";
  private int spd = 5;
  private int pit = 5;
  private int vol = 7;
  private int per = 3;
  private int aue = 3;
  BaiduRequest(String text, int per) {

    this.per = per;
    try {
      // The text is URL-encoded as UTF-8 before it is stored; if encoding throws, tex stays null.
      this.tex = URLEncoder.encode(text, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void setStartData(String tok,Integer speed) {
    this.tok = tok;
    // A null speed keeps the default spd of 5.
    if (speed != null) {
      this.spd = speed;
    }
  }

  FormBody genFormData() {
    return new FormBody.Builder()
      .add("tok",tok)
      .add("tex",tex)
      .add("cuid",cuid)
      .add("ctp",String.valueOf(ctp))
      .add("lan",lan)
      .add("spd",String.valueOf(spd))
      .add("pit",String.valueOf(pit))
      .add("vol",String.valueOf(vol))
      .add("per",String.valueOf(per))
      .add("aue",String.valueOf(aue))
      .build();
  }
  // tok=tok&tex=tex&cuid=cuid&ctp=ctp&lan=lan&spd=spd&pit=pit&vol=vol&per=per&aue=aue
}
