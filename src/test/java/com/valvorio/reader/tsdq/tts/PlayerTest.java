/*
 * Drives the player channel through AppHost against the TtsServer test server, reading the
 * eleven-character TEXT with each vendor and checking what reaches ShadowAudioOutput and what
 * comes back to Dart. play sends setPlayPart and startPlay, waits for playStop and returns its
 * loadSuccess; setUp launches the app with a play target and zeroes the sample counter. Failures
 * are caused on the server side with counters such as dropStartData, busy and dropSpeech, and the
 * task logs and MobclickAgent events are checked after short sleeps.
 */
package com.valvorio.reader.tsdq.tts;

import static com.valvorio.reader.tsdq.AppTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.valvorio.reader.tsdq.host.AppHost;
import com.valvorio.reader.tsdq.host.ShadowAudioOutput;
import com.valvorio.reader.tsdq.host.TtsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.view.FlutterView;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String PLAYER = "com.valvorio.reader.tsdq/audio.player";
    private static final String TEXT = "春眠不觉晓，处处闻啼鸟";
    // 11 characters of 120 ms at 16 kHz
    private static final int SAMPLES = 11 * 1920;

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        MobclickAgent.records.clear();
        host = new AppHost();
        host.launch(null);
        host.dart(PLAYER, "setPlayTarget", map("bookName", "唐诗", "chapterName", "第一章"));
        // The counter is static and shared, so it is reset after launching.
        ShadowAudioOutput.samplesWritten.set(0);
    }

    @After
    public void tearDown() {
        host.dart(PLAYER, "setPlayTarget", map());
    }

    /**
     * vendor comes from the voice code, while vendorCode can be given separately so a wrong one
     * can be tried.
     */
    private static Map<String, Object> part(String voiceCode, String vendorCode) {
        return map("text", TEXT, "vendor", TtsServer.vendorOf(voiceCode), "vendorCode", vendorCode,
                "voiceCode", voiceCode, "bookId", "b7", "chapter", 3);
    }

    private static Map<String, Object> part(String voiceCode) {
        return part(voiceCode, TtsServer.vendorCodeOf(voiceCode));
    }

    /**
     * Returns loadSuccess from the playStop call: 1 when the part was read through, -1 in the
     * failure cases below.
     */
    private int play(Map<String, Object> part) throws InterruptedException {
        ShadowAudioOutput.samplesWritten.set(0);
        host.dart(PLAYER, "setPlayPart", part);
        host.dart(PLAYER, "startPlay", map());
        return (Integer) ((Map<?, ?>) host.next("playStop").arguments).get("loadSuccess");
    }

    /**
     * Passes when actual lies within tolerance on either side of expected, ends included.
     */
    private static void assertAbout(long expected, long actual, long tolerance) {
        assertTrue(actual + " is not about " + expected, Math.abs(expected - actual) <= tolerance);
    }

    @Test
    public void readsAloudWithEachVendor() throws Exception {
        host.server.cache("b7-3.mp3", TEXT);
        Map<String, Object> cached = part("baidu-3");
        cached.put("url", host.server.url("/cache/b7-3.mp3"));
        host.server.taskLogs.clear();
        for (Map<String, Object> part : new Map[]{part("baidu-3"), part("ali-xiaoyun"),
                part("iflytek-yuanye"), part("soundAi-xiaojun"), cached}) {
            // Each play must succeed and, with the MP3 allowance below, write between 21120 and
            // 23424 samples.
            assertEquals(1, play(part));
            // MP3 adds the encoder's delay and padding, at most two frames
            assertAbout(SAMPLES + 1152, ShadowAudioOutput.samplesWritten.get(), 1152);
        }

        // Task logs reach the server after each task ends, so the test waits before counting them.
        Thread.sleep(300);
        String[] vendors = {"baidu", "ali", "iflytek", "soundAi", "file-cache"};
        assertEquals(vendors.length, host.server.taskLogs.size());
        for (int i = 0; i < vendors.length; i++) {
            JSONObject log = host.server.taskLogs.get(i);
            assertEquals(vendors[i], log.getString("vendor"));
            assertEquals("b7", log.getString("bookId"));
            assertEquals(3, log.getIntValue("chapterId"));
        }
        // The third log is iflytek's and carries both the app's voice code and the vendor's own
        // code.
        assertEquals("iflytek-yuanye", host.server.taskLogs.get(2).getString("voiceCode"));
        assertEquals("x_yuanye", host.server.taskLogs.get(2).getString("vendorCode"));
        // All five plays, the cached one included, report tts-start, and the fifth one's tts-end
        // is success.
        assertEquals(5, MobclickAgent.argsOf("event", "tts-start").size());
        assertEquals("success", ((Map<?, ?>) MobclickAgent.argsOf("event", "tts-end").get(4)).get("result"));
    }

    @Test
    public void eachVendorsFailureEndsInPlayStopFail() throws Exception {
        Map<String, Object> missing = part("baidu-3");
        missing.put("url", host.server.url("/cache/missing.mp3"));
        for (Map<String, Object> part : new Map[]{part("baidu-3", "99"), part("ali-xiaoyun", "nobody"),
                part("iflytek-yuanye", "x_nobody"), part("soundAi-xiaojun", "nobody"), missing,
                part("baidu-3", "xiaodu")}) {
            // Six parts fail: wrong vendor codes, a cache url with no file, and baidu with xiaodu,
            // for which createTask returns null as tested below; five tts-end events are expected
            // for the six.
            assertEquals(-1, play(part));
        }
        Thread.sleep(300); // the task reports after it ends
        // None of these failures is a start-data failure.
        assertEquals(0, MobclickAgent.argsOf("event", "tts-param-fail").size());
        assertEquals(5, MobclickAgent.argsOf("event", "tts-end").size());
        assertEquals("fail", ((Map<?, ?>) MobclickAgent.argsOf("event", "tts-end").get(2)).get("result"));

        // start data refused: an unknown voice, or no connection after two retries
        Map<String, Object> unknown = part("baidu-3");
        unknown.put("voiceCode", "nobody-1");
        assertEquals(-1, play(unknown));
        // Ten dropped start-data requests are more than the retries use up, so the play fails;
        // setting it back to 0 lets later plays through.
        host.server.dropStartData.set(10);
        assertEquals(-1, play(part("baidu-3")));
        host.server.dropStartData.set(0);
        Thread.sleep(300);
        // Two start-data failures: the unknown voice and the dropped requests.
        assertEquals(2, MobclickAgent.argsOf("event", "tts-param-fail").size());

        // a busy server, or a connection lost: over HTTP halfway through the audio, over a WebSocket at once
        host.server.busy.set(2);
        assertEquals(-1, play(part("baidu-3")));
        assertEquals(-1, play(part("ali-xiaoyun")));
        host.server.cache("b7-3.mp3", TEXT);
        Map<String, Object> cached = part("baidu-3");
        cached.put("url", host.server.url("/cache/b7-3.mp3"));
        for (Map<String, Object> part : new Map[]{part("baidu-3"), part("ali-xiaoyun"),
                part("iflytek-yuanye"), part("soundAi-xiaojun"), cached}) {
            // Set again before each play, so every vendor and the cached file meet a dropped
            // connection.
            host.server.dropSpeech.set(1);
            assertEquals(-1, play(part));
        }
    }

    /**
     * Calls TtsFactory.getStartData directly and blocks up to 10 s; returns -1 on an IO failure,
     * otherwise the HTTP status code.
     */
    private int startData(String voiceCode) throws InterruptedException {
        final int[] code = {0};
        final CountDownLatch done = new CountDownLatch(1);
        TtsFactory.getStartData(voiceCode, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                code[0] = -1;
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) {
                code[0] = response.code();
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return code[0];
    }

    @Test
    public void startDataIsRetriedTwice() throws Exception {
        host.server.dropStartData.set(10);
        assertEquals(-1, startData("ali-xiaoyun"));
        // a try and two retries, and OkHttp's own retry when a pooled connection was stale
        int tries = 10 - host.server.dropStartData.getAndSet(2);
        assertTrue(tries + " tries", tries == 3 || tries == 4);
        assertEquals(200, startData("ali-xiaoyun"));
        // An unknown voice gets a 404 response, which counts as a response, not a failure.
        assertEquals(404, startData("nobody-1"));
    }

    @Test
    public void createTaskPicksTheVendor() {
        // These four vendors take xiaoyun as the vendor code; baidu takes 3, gives null for
        // xiaodu, and an unknown vendor gives null.
        for (String vendor : new String[]{"iflytek", "soundAi", "ali", "file-cache"}) {
            assertEquals(vendor, TtsFactory.createTask(vendor, "xiaoyun", TEXT).getVendor());
        }
        assertEquals("baidu", TtsFactory.createTask("baidu", "3", TEXT).getVendor());
        assertEquals(TtsFactory.AudioType.pcm, TtsFactory.createTask("iflytek", "x_yuanye", TEXT).getAudioType());
        assertNull(TtsFactory.createTask("baidu", "xiaodu", TEXT));
        assertNull(TtsFactory.createTask("google", "en", TEXT));
    }

    @Test
    public void readingAloudReportsStartProgressAndStop() throws Exception {
        host.dart(PLAYER, "setPlayPart", part("iflytek-yuanye"));
        host.dart(PLAYER, "startPlay", map());
        boolean started = false, waited = false;
        int lastPos = 0;
        while (true) {
            FlutterView.Sent sent = host.next();
            Map<?, ?> args = (Map<?, ?>) sent.call.arguments;
            started |= sent.call.method.equals("playStart");
            waited |= sent.call.method.equals("playWait"); // the audio is still loading
            if (sent.call.method.equals("playProgress")) {
                assertTrue((Integer) args.get("pos") >= lastPos);
                lastPos = (Integer) args.get("pos");
            } else if (sent.call.method.equals("playStop")) {
                assertEquals(1, args.get("loadSuccess"));
                break;
            }
        }
        assertTrue(started && waited);
        // 21120 / 16 = 1320 ms, and exactly 21120 samples are written, with no MP3 padding on
        // iflytek's pcm audio.
        assertEquals(SAMPLES / 16, lastPos);
        assertEquals(SAMPLES, ShadowAudioOutput.samplesWritten.get());
    }

    @Test
    public void playRateSpeedsUpTheReading() throws Exception {
        // Rate 2.0 should halve the samples to about 10560, within 2112.
        host.dart(PLAYER, "setPlayRate", map("playRate", 2.0));
        assertEquals(1, play(part("iflytek-yuanye")));
        assertAbout(SAMPLES / 2, ShadowAudioOutput.samplesWritten.get(), SAMPLES / 10);
    }

    @Test
    public void setTextOffsetStartsFromThere() throws Exception {
        Map<String, Object> part = part("iflytek-yuanye");
        part.put("timeInMills", SAMPLES / 16);
        host.dart(PLAYER, "setPlayPart", part);
        host.dart(PLAYER, "setTextOffset", map("textOffset", 4));
        host.dart(PLAYER, "startPlay", map());
        assertEquals(1, ((Map<?, ?>) host.next("playStop").arguments).get("loadSuccess"));
        // Offset 4 skips 4 of 11 characters, so 21120 * 7 / 11 = 13440 samples remain, within 16.
        assertAbout(SAMPLES * 7 / 11, ShadowAudioOutput.samplesWritten.get(), 16);

        // The same start given as playStartOffset in the part, instead of through setTextOffset,
        // gives the same count.
        part.put("playStartOffset", 4);
        assertEquals(1, play(part));
        assertAbout(SAMPLES * 7 / 11, ShadowAudioOutput.samplesWritten.get(), 16);
    }

    /**
     * Lets 1100 ms pass on the host and 600 ms of real time, and requires that no samples are
     * written after the first 100 ms and that no playStop was sent.
     */
    private void assertNothingPlays() throws InterruptedException {
        host.idle(100);
        Thread.sleep(100);
        long written = ShadowAudioOutput.samplesWritten.get();
        host.idle(1000);
        Thread.sleep(500);
        assertEquals(written, ShadowAudioOutput.samplesWritten.get());
        for (FlutterView.Sent sent : host.flutter().sent) {
            assertTrue(!sent.call.method.equals("playStop"));
        }
    }

    @Test
    public void pauseHoldsResumeGoesOnAndStopEnds() throws Exception {
        host.dart(PLAYER, "setPlayPart", part("iflytek-yuanye"));
        host.dart(PLAYER, "startPlay", map());
        host.dart(PLAYER, "pause", map());
        assertNothingPlays();
        // Resume plays the part through to the full 21120 samples, so pausing loses nothing.
        host.dart(PLAYER, "resume", map());
        assertEquals(1, ((Map<?, ?>) host.next("playStop").arguments).get("loadSuccess"));
        assertEquals(SAMPLES, ShadowAudioOutput.samplesWritten.get());

        // Clears earlier calls so assertNothingPlays sees only those of this second play.
        host.flutter().sent.clear();
        host.launch(null);
        host.dart(PLAYER, "setPlayPart", part("iflytek-yuanye"));
        host.dart(PLAYER, "startPlay", map());
        // After stop, no samples follow and no playStop is sent.
        host.dart(PLAYER, "stop", map());
        assertNothingPlays();
    }
}
