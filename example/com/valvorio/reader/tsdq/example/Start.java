// The start: runs the app as Android would, here. Robolectric (Android's stand-in) boots the app from its manifest
// with the stand-ins of stubs/; the host's part (AppHost) binds BookPlayService and launches the activities, and the
// Dart side's part opens the book given on the command line as the system does when the user picks this app for
// it, then reads its first lines aloud with the given voice, printing every call the app makes back.
package com.valvorio.reader.tsdq.example;

import android.net.Uri;

import com.valvorio.reader.tsdq.host.AppHost;
import com.valvorio.reader.tsdq.host.ShadowAudioOutput;
import com.valvorio.reader.tsdq.host.TtsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import io.flutter.view.FlutterView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The channel that every host.dart call below is sent on.
     */
    private static final String PLAYER = "com.valvorio.reader.tsdq/audio.player";

    /**
     * JUnitCore builds the test class itself and passes it no arguments, so main hands the book
     * and voice over in system properties. Exit codes: 2 for usage, 1 when the test fails, 0 on
     * success.
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: Start <book.txt> <voice>, voices: baidu-3 ali-xiaoyun iflytek-yuanye soundAi-xiaojun");
            System.exit(2);
        }
        // An absolute path, so the file Uri built in run() names the same file whatever the
        // working directory.
        System.setProperty("start.book", new File(args[0]).getAbsolutePath());
        System.setProperty("start.voice", args[1]);
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String voice = System.getProperty("start.voice");
        AppHost host = new AppHost();

        host.openFile(Uri.fromFile(new File(System.getProperty("start.book"))));
        Map<?, ?> book = (Map<?, ?>) host.next("openAsBook").arguments;
        List<?> lines = (List<?>) book.get("data");
        System.out.println("openAsBook: fileName=" + book.get("fileName") + " type=" + book.get("type") + " lines=" + lines.size());

        StringBuilder text = new StringBuilder();
        // Whole lines are added until the text reaches 40 characters, so it can run past 40 by up
        // to one line. An empty book gives empty text.
        for (int i = 0; i < lines.size() && text.length() < 40; i++) {
            text.append(lines.get(i));
        }
        Map<String, Object> target = new HashMap<>();
        target.put("bookName", book.get("fileName"));
        target.put("chapterName", "第一章");
        target.put("cover", host.server.url("/cover/book.png"));
        Map<String, Object> part = new HashMap<>();
        part.put("text", text.toString());
        part.put("vendor", TtsServer.vendorOf(voice));
        part.put("vendorCode", TtsServer.vendorCodeOf(voice));
        part.put("voiceCode", voice);
        part.put("bookId", book.get("fileName"));
        part.put("chapter", 1);
        System.out.println("read aloud with " + voice + ": " + text);
        host.dart(PLAYER, "setPlayTarget", target);
        host.dart(PLAYER, "setPlayPart", part);
        host.dart(PLAYER, "startPlay", new HashMap<String, Object>());
        // Every call the app sends back is printed until playStop, which ends the reading.
        while (true) {
            FlutterView.Sent sent = host.next();
            System.out.println(sent.channel + " " + sent.call.method + " " + sent.call.arguments);
            if (sent.call.method.equals("playStop")) {
                break;
            }
        }
        System.out.println("samples written to the audio output: " + ShadowAudioOutput.samplesWritten.get()
                + " (" + ShadowAudioOutput.samplesWritten.get() / 16 + " ms)");
        // Sends the same empty play target that PlayerTest's tearDown sends after each test.
        host.dart(PLAYER, "setPlayTarget", new HashMap<String, Object>());
    }
}
