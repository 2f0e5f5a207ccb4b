/*
 * Plain mutable holder with a getter and setter per field; getTextLength is its only derived
 * value, and playStartOffset starts at -1 while the other fields start null or 0.
 */
package com.valvorio.reader.tsdq.tts;

/**
 * 一段待朗读的文本，由 dart 侧 setPlayPart 传入
 */
public class PlayPart {

    private String text;
    //tts供应商
    private String vendor;
    //供应商的发音人
    private String vendorCode;
    //app的发音人，用于获取启动数据和统计
    private String voiceCode;
    //已缓存的音频地址，有值时直接播放缓存
    private String url;
    /**
     * In PlayerTest, bookId and chapter come back in each task log as bookId and chapterId.
     */
    private String bookId;
    private int chapter;
    //开始播放的文本位置，小于0表示无
    private int playStartOffset = -1;
    //段落总时长，音频加载完毕后由播放器设置
    private int timeInMills;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * An unset text counts as length 0 rather than throwing.
     */
    public int getTextLength() {
        return text == null ? 0 : text.length();
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorCode() {
        return vendorCode;
    }

    public void setVendorCode(String vendorCode) {
        this.vendorCode = vendorCode;
    }

    public String getVoiceCode() {
        return voiceCode;
    }

    public void setVoiceCode(String voiceCode) {
        this.voiceCode = voiceCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getPlayStartOffset() {
        return playStartOffset;
    }

    public void setPlayStartOffset(int playStartOffset) {
        this.playStartOffset = playStartOffset;
    }

    public int getTimeInMills() {
        return timeInMills;
    }

    /**
     * In milliseconds; PlayerTest passes 1320, the length of its 21120 samples at 16 samples per
     * ms.
     */
    public void setTimeInMills(int timeInMills) {
        this.timeInMills = timeInMills;
    }
}
