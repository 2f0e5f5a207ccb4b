/*
 * Runs the app under Robolectric through AppHost and checks what Dart and the user would see:
 * answers on the player, statistic and advertisement channels, the splash ad dialog, opening a
 * text file, the notification and media buttons, and page events recorded by MobclickAgent.
 * AppHost launches activities, sends Dart calls with dart, takes the next call the app sends to
 * Dart with next, and lets time pass with idle. MobclickAgent.records and UmengStatistic's page
 * stack are static, so setUp clears both before each test; map is also used by PlayerTest.
 */
package com.valvorio.reader.tsdq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valvorio.reader.tsdq.dialog.FullScreenDialog;
import com.valvorio.reader.tsdq.host.AppHost;
import com.valvorio.reader.tsdq.statistic.UmengStatistic;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String PLAYER = "com.valvorio.reader.tsdq/audio.player";
    private static final String STATISTIC = "com.valvorio.reader.tsdq/flutterPart.statistic";
    private static final String AD = "com.valvorio.reader.tsdq/advertisement";

    /**
     * A fresh folder per test, removed afterwards, holds the files opened as books.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The page stack is a private static field, so it is reached by reflection; left alone,
        // pages pushed by one test would change the page events of the next.
        ReflectionHelpers.<Stack<?>>getStaticField(UmengStatistic.class, "mPageStack").clear();
        MobclickAgent.records.clear();
        host = new AppHost();
    }

    /**
     * Takes alternating keys and values, e.g. map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, a
     * repeated key keeps its last value, and null values are kept.
     */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Collects the state entry of each recorded event with this id, in recording order; each
     * event's arguments must be a map.
     */
    private static List<Object> states(String eventId) {
        List<Object> states = new ArrayList<>();
        for (Object args : MobclickAgent.argsOf("event", eventId)) {
            states.add(((Map<?, ?>) args).get("state"));
        }
        return states;
    }

    /**
     * Keeps only page records, as their toString text such as pageStart 详情, so other events don't
     * disturb the order.
     */
    private static List<String> pages() {
        List<String> pages = new ArrayList<>();
        for (MobclickAgent.Record record : MobclickAgent.records) {
            if (record.kind.startsWith("page")) {
                pages.add(record.toString());
            }
        }
        return pages;
    }

    @Test
    public void startBindsThePlayerAndFindsTheResources() {
        MainActivity activity = host.launch(null);
        assertTrue(activity.getApplication() instanceof MyFlutterApplication);
        assertEquals("听书", activity.getString(R.string.app_name));
        View bar = LayoutInflater.from(activity).inflate(R.layout.book_notify_window, null);
        // Inflates the notification layout on its own and checks that every view id the bar uses
        // is present.
        for (int id : new int[]{R.id.img_cover, R.id.tv_title, R.id.tv_chapter, R.id.img_previous,
                R.id.img_play, R.id.img_next, R.id.notification_close}) {
            assertNotNull(bar.findViewById(id));
        }
        // the bound service answers on its channel: no player before a play target
        assertEquals(-1, host.dart(PLAYER, "startPlay", map()).value);
    }

    @Test
    public void splashAdShowsFullScreenAndSkipDismissesIt() {
        host.launch(null);
        // The splash ad appears as soon as the activity launches, as the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FullScreenDialog);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(1, MobclickAgent.argsOf("event", "AdShow").size());

        // The skip control is found by its tag, not by an id.
        dialog.getWindow().getDecorView().findViewWithTag("skip").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("skip"), states("AdUserResponse"));
    }

    @Test
    public void splashAdClickDownloadsAndTimeOverDismisses() {
        host.launch(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((View) dialog.getWindow().getDecorView().findViewWithTag("skip").getParent()).performClick();
        // Clicking the ad area, the skip view's parent, makes the dialog cancelable and records
        // the download state and then the install state.
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(Arrays.asList("downloadFinish", "installSuccess"), states("AdAppInstall"));

        // After 5000 ms the ad ends by itself, with timeOver recorded after click.
        host.idle(5000);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("click", "timeOver"), states("AdUserResponse"));
    }

    /**
     * Writes content to a temporary file of the given name, opens it as the system would, and
     * returns the arguments of the openAsBook call it produces.
     */
    private Map<?, ?> open(String name, byte[] content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        host.openFile(Uri.fromFile(file));
        return (Map<?, ?>) host.next("openAsBook").arguments;
    }

    @Test
    public void openingATextFileSendsItsLinesToDartAfter600ms() throws Exception {
        File file = folder.newFile("chunxiao.txt");
        Files.write(file.toPath(), "春眠不觉晓\n处处闻啼鸟\n".getBytes("UTF-8"));
        host.openFile(Uri.fromFile(file));
        // The toast comes at once, while the book reaches Dart only later: nothing has been sent
        // at 500 ms.
        assertEquals("文件已导入书架", ShadowToast.getTextOfLatestToast());
        host.idle(500);
        assertTrue(host.flutter().sent.isEmpty());
        Map<?, ?> book = (Map<?, ?>) host.next("openAsBook").arguments;
        assertEquals("chunxiao.txt", book.get("fileName"));
        assertEquals(Uri.fromFile(file).toString(), book.get("fileUri"));
        assertEquals("txt", book.get("type"));
        // The trailing newline adds no empty last line.
        assertEquals(Arrays.asList("春眠不觉晓", "处处闻啼鸟"), book.get("data"));

        // The same kind of text as GBK bytes decodes correctly too, so files are not read as UTF-8
        // only.
        byte[] gbk = "夜来风雨声\n花落知多少".getBytes(Charset.forName("GBK"));
        assertEquals(Arrays.asList("夜来风雨声", "花落知多少"), open("gbk.txt", gbk).get("data"));
    }

    @Test
    public void aFileOver20MBIsRefused() throws Exception {
        File file = folder.newFile("big.txt");
        try (RandomAccessFile big = new RandomAccessFile(file, "rw")) {
            // 20 * 1024 * 1024 + 1 = 20971521 bytes, one byte over the limit; setLength sets the
            // size without writing data.
            big.setLength(20 * 1024 * 1024 + 1);
        }
        host.openFile(Uri.fromFile(file));
        host.idle(1000);
        assertEquals("文件大小不能超过20MB", ShadowToast.getTextOfLatestToast());
        // A refused file sends nothing to Dart, even after 1000 ms.
        assertTrue(host.flutter().sent.isEmpty());
    }

    @Test
    public void notificationButtonsReachDartAndTheCoverIsFetched() throws Exception {
        host.launch(null);
        host.dart(PLAYER, "setPlayTarget", map("bookName", "唐诗", "chapterName", "第一章",
                "cover", host.server.url("/cover/1.png")));
        // setPlayTarget posts notification id 1; applying its bigContentView builds real views
        // that can be read and clicked.
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        View bar = notification.bigContentView.apply(host.app, new FrameLayout(host.app));
        assertEquals("唐诗", ((TextView) bar.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("第一章", ((TextView) bar.findViewById(R.id.tv_chapter)).getText().toString());

        host.dart(PLAYER, "startPlay", map());
        // Clearing earlier starts means getNextStartedService returns only the intent from each
        // button click.
        shadowOf(host.app).clearStartedServices();
        int[] buttons = {R.id.img_previous, R.id.img_next, R.id.img_play, R.id.notification_close};
        List<String> actions = new ArrayList<>();
        for (int id : buttons) {
            bar.findViewById(id).performClick();
            // A click only starts the service with an intent; startCommand hands that intent to
            // the service, which then calls Dart.
            host.service.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 1);
            actions.add(host.next().call.method);
        }
        // img_play sends actionPause while playing, and actionResume once paused, as checked next.
        assertEquals(Arrays.asList("actionPreviousChapter", "actionNextChapter", "actionPause", "actionExit"), actions);
        host.dart(PLAYER, "pause", map());
        bar.findViewById(R.id.img_play).performClick();
        host.service.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        assertEquals("actionResume", host.next().call.method);

        // The cover is fetched from host.server asynchronously, so this polls up to 100 rounds,
        // letting 10 ms pass on the host and sleeping 20 ms of real time, and rebuilds the views
        // each round.
        for (int i = 0; i < 100; i++) {
            host.idle(10);
            Thread.sleep(20);
            ImageView cover = notification.bigContentView.apply(host.app, new FrameLayout(host.app)).findViewById(R.id.img_cover);
            if (cover.getDrawable() instanceof BitmapDrawable) {
                assertEquals(12, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
                return;
            }
        }
        throw new AssertionError("cover not fetched");
    }

    @Test
    public void mediaButtonsReachDart() throws Exception {
        host.launch(null);
        host.dart(PLAYER, "setPlayTarget", map("bookName", "唐诗", "chapterName", "第一章"));
        // Android hands a media button to the session's callback, as the system's media session service does
        MediaSession session = ReflectionHelpers.getField(host.service.get(), "mMediaSession");
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        shadowOf(host.app).clearStartedServices();
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE};
        List<String> actions = new ArrayList<>();
        for (int key : keys) {
            callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertNull(shadowOf(host.app).getNextStartedService()); // only the key's release counts
            callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
            host.service.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 1);
            actions.add(host.next().call.method);
        }
        // With only a target set and nothing playing, play/pause gives actionResume.
        assertEquals(Arrays.asList("actionPreviousChapter", "actionNextChapter", "actionResume"), actions);
    }

    @Test
    public void statisticChannelReportsReadingSearchAndPages() {
        host.launch(null);
        // The name argument is recorded as bookName in the book-chapter-times event.
        host.dart(STATISTIC, "reportBookReading", map("sourceType", "net", "sourceName", "书源",
                "bookId", "b1", "name", "唐诗", "chapter", 3));
        Map<?, ?> reading = (Map<?, ?>) MobclickAgent.argsOf("event", "book-chapter-times").get(0);
        assertEquals(3, reading.get("chapter"));
        assertEquals("唐诗", reading.get("bookName"));
        host.dart(STATISTIC, "reportSearch", map("word", "李白"));
        assertEquals(Arrays.asList("李白"), MobclickAgent.argsOf("event", "search"));

        // Clears the events from launching so only the page events below are compared.
        MobclickAgent.records.clear();
        host.dart(STATISTIC, "pushPage", map("pageName", "书架", "isL1", true));
        host.dart(STATISTIC, "pushPage", map("pageName", "详情", "isL1", false));
        host.activity.onPause();
        host.activity.onResume();
        host.dart(STATISTIC, "popPage", map("pageName", "详情"));
        // pushPage with isL1 adds the L1- prefix. Each push ends the current top page and starts
        // the new one, onPause swaps the top page for 进入后台 and onResume swaps back, and popPage
        // ends the top page and restarts the one beneath.
        assertEquals(Arrays.asList("pageStart L1-书架", "pageEnd L1-书架", "pageStart 详情",
                "pageEnd 详情", "pageStart 进入后台", "pageEnd 进入后台", "pageStart 详情",
                "pageEnd 详情", "pageStart L1-书架"), pages());
    }

    @Test
    public void pageStackRules() {
        // Direct static calls, without the activity, show the stack rules alone.
        UmengStatistic.pushPage("书架", false);
        UmengStatistic.pushPage("书架", false); // the same page twice counts once
        UmengStatistic.popPage("书城"); // not on top: nothing
        UmengStatistic.pushPage("详情", true); // reset: 书架 leaves the stack
        UmengStatistic.popPage("详情");
        // After 详情 is popped the stack is empty, so nothing restarts.
        assertEquals(Arrays.asList("pageStart 书架", "pageEnd 书架", "pageStart 详情", "pageEnd 详情"), pages());

        MobclickAgent.records.clear();
        UmengStatistic.pushL1Page("书架");
        UmengStatistic.pushL1Page("书城"); // L1 replaces L1
        UmengStatistic.pushPage("详情", false);
        UmengStatistic.pushL1Page("我的"); // but not another page
        UmengStatistic.popPage("详情");
        // popPage takes the name with its L1- prefix.
        UmengStatistic.popPage("L1-书城");
        assertEquals(Arrays.asList("pageStart L1-书架", "pageEnd L1-书架", "pageStart L1-书城",
                "pageEnd L1-书城", "pageStart 详情", "pageEnd 详情", "pageStart L1-书城", "pageEnd L1-书城"), pages());
    }

    @Test
    public void adChannelVerifiesTheRewardAndShowsAndHidesTheCenterAd() {
        host.launch(null);
        // With a codeId the reward is verified and true comes back; extra may be null.
        assertEquals(true, host.dart(AD, "showRewardVideo", map("codeId", "945", "rewardName", "金币",
                "rewardAmount", 10, "userId", "u1", "extra", null)).value);
        // no ad to show: the reward is not verified
        assertEquals(false, host.dart(AD, "showRewardVideo", map("rewardName", "金币", "rewardAmount", 10)).value);

        // show adds one ad view to ad_container and makes its parent visible; hide removes it and
        // sets the parent to GONE.
        host.dart(AD, "centerAd", map("action", "show", "codeId", "946"));
        ViewGroup container = host.activity.findViewById(R.id.ad_container);
        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, ((View) container.getParent()).getVisibility());
        host.dart(AD, "centerAd", map("action", "hide"));
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, ((View) container.getParent()).getVisibility());
    }
}
