/*
 * Mutable holder of a url, an appId and a speed; speed is a boxed Integer, so like the two strings
 * it can be null.
 */
package com.valvorio.reader.tsdq.tts.vendor.iflytek;

/**
 * 讯飞启动数据，由tts服务器下发
 */
public class StartData {

    private String url;
    private String appId;
    private Integer speed;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Integer getSpeed() {
        return speed;
    }

    public void setSpeed(Integer speed) {
        this.speed = speed;
    }
}
