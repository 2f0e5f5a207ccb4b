/*
 * Forwards playback, reading, search, ad and error events to the MobclickAgent analytics SDK, and
 * tracks how long pages are shown using a static stack of page names. pushPage, popPage and
 * pushL1Page keep the page on top of the stack as the one reported as started. Whenever the top
 * changes, the old top gets onPageEnd and the new top gets onPageStart.
 */
package com.valvorio.reader.tsdq.statistic;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Stack;

public class UmengStatistic {

    private final static String tag = "UmengStatistic";
    private static final Stack<String> mPageStack = new Stack<>();

    public static void ttsStart(Context context, String vendor, String voiceCode) {
        HashMap<String, String> args = new HashMap<>();
        args.put("vendor", vendor);
        args.put("voiceCode", voiceCode);
        MobclickAgent.onEvent(context, "tts-start", args);
    }

    public static void ttsParamFail(Context context, String vendor, String voiceCode) {
        HashMap<String, String> args = new HashMap<>();
        args.put("vendor", vendor);
        args.put("voiceCode", voiceCode);
        MobclickAgent.onEvent(context, "tts-param-fail", args);
    }

    /**
     * Uses onEventObject because firstTime and totalTime are longs, and leaves msg out entirely
     * when it is null.
     */
    public static void ttsEnd(Context context, String vendor, String voiceCode, String result,
                              String msg, long firstTime, long totalTime) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("vendor", vendor);
        args.put("voiceCode", voiceCode);
        args.put("result", result);
        if (msg != null) {
            args.put("msg", msg);
        }
        args.put("firstTime", firstTime);
        args.put("totalTime", totalTime);
        MobclickAgent.onEventObject(context, "tts-end", args);
    }

    public static void reportBookReading(Context context, String sourceType, String sourceName, String bookId, Integer chapter, String bookName) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("sourceType", sourceType);
        args.put("sourceName", sourceName);
        args.put("bookId", bookId);
        // The chapter key is left out when no chapter is given.
        if (chapter != null) {
            args.put("chapter", chapter);
        }
        args.put("bookName", bookName);
        MobclickAgent.onEventObject(context, "book-chapter-times", args);
    }

    public static void reportError(Context context, Throwable throwable) {
        MobclickAgent.reportError(context, throwable);
    }

    /**
     * A null name, or a name already on top, is ignored. Otherwise the current top is reported as
     * ended. With reset it is also popped, so the new page replaces it; without reset it stays
     * below, so popPage can resume it. Example: from stack [A], pushPage(B, false) ends A, leaves
     * [A, B] and starts B, and a later popPage(B) ends B and starts A again.
     */
    public static void pushPage(String pageName, boolean reset) {
        if (pageName == null) {
            return;
        }

        if (!mPageStack.isEmpty()) {
            if (pageName.equals(mPageStack.peek())) {
                return;
            }
            // 上一个页面结束统计，reset时从栈中移除
            reportPage(reset ? mPageStack.pop() : mPageStack.peek(), false);
        }

        // 新页面加入
        mPageStack.push(pageName);
        reportPage(pageName, true);
    }

    public static void popPage(String pageName) {
        // Only the page on top can be popped, so a name that does not match leaves both the stack
        // and the reports untouched.
        if (pageName == null || mPageStack.isEmpty() || !pageName.equals(mPageStack.peek())) {
            return;
        }

        mPageStack.pop();
        reportPage(pageName, false);
        if (!mPageStack.isEmpty()) {
            reportPage(mPageStack.peek(), true);
        }
    }

    /**
     * Level-one pages get an L1- prefix and always replace one another. The push happens only on
     * an empty stack or when the text of the top name before its first hyphen is L1. With a deeper
     * page on top the call does nothing.
     */
    public static void pushL1Page(String pageName) {
        final String l1PageName = String.format("L1-%s", pageName);
        if (mPageStack.isEmpty()) {
            pushPage(l1PageName, true);
        } else {
            final String topName = mPageStack.peek().split("-")[0];
            if ("L1".equals(topName)) {
                // 同级别替换
                pushPage(l1PageName, true);
            }
        }
    }

    private static void reportPage(String pageName, boolean pageStart) {
        Log.d(tag, "report page: " + pageName + "  isStart:" + pageStart);
        if (pageStart) {
            MobclickAgent.onPageStart(pageName);
        } else {
            MobclickAgent.onPageEnd(pageName);
        }
    }

    public static void reportSearchWord(Context context, String word) {
        // Sends the search word as the event's label rather than as a key-value map.
        MobclickAgent.onEvent(context, "search", word);
    }

    public static void reportAdShow(Context context) {
        MobclickAgent.onEvent(context, "AdShow");
    }

    public static void reportAdResult(Context context, String result) {
        HashMap<String, String> args = new HashMap<>();
        args.put("state", result);
        MobclickAgent.onEvent(context, "AdUserResponse", args);
    }

    public static void reportAdInstall(Context context, String state, String appName) {
        HashMap<String, String> args = new HashMap<>();
        args.put("state", state);
        args.put("appName", appName);
        MobclickAgent.onEvent(context, "AdAppInstall", args);
    }
}
