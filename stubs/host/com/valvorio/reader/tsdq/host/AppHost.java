// Stand-in for what a device does around the app, for the start and the tests: Android (under Robolectric)
// boots the app, creates BookPlayService and hands its binder to bindService (Robolectric doesn't start bound
// services), launches activities and moves the clock; the Flutter engine carries the Dart side's calls.
package com.valvorio.reader.tsdq.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valvorio.reader.tsdq.FileReceiveActivity;
import com.valvorio.reader.tsdq.MainActivity;
import com.valvorio.reader.tsdq.service.BookPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import io.flutter.plugin.common.MethodCall;
import io.flutter.view.FlutterView;

import java.io.IOException;
import java.time.Duration;

public class AppHost {

    public final TtsServer server;
    public final Application app;
    public final ServiceController<BookPlayService> service;
    public MainActivity activity;
    private int seen = 0;

    public AppHost() throws IOException {
        server = TtsServer.start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BookPlayService.class).create();
        // The binder comes from onBind(null), so the service sees a null intent here, while
        // Android passes it the intent given to bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BookPlayService.class), service.get().onBind(null));
    }

    /** launches MainActivity as the launcher (intent null) or as another activity asked */
    public MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        seen = 0;
        idle(0);
        return activity;
    }

    /** opens a file as the system does when the user picks this app for it */
    public MainActivity openFile(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain")
                .setClass(app, FileReceiveActivity.class);
        Activity receiver = Robolectric.buildActivity(FileReceiveActivity.class, view).setup().get();
        // Robolectric only records the intent that FileReceiveActivity starts; this launches it by
        // hand, where Android would start it itself.
        return launch(shadowOf(receiver).getNextStartedActivity());
    }

    public FlutterView flutter() {
        return activity.getFlutterView();
    }

    /** the Dart side calls method on channel */
    public FlutterView.Reply dart(String channel, String method, Object arguments) {
        FlutterView.Reply reply = flutter().callFromDart(channel, method, arguments);
        idle(0);
        return reply;
    }

    /** moves Robolectric's clock, so that delayed messages run */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** the next call the app makes to the Dart side, waiting (and moving the clock) up to 30 s */
    public FlutterView.Sent next() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            if (seen < flutter().sent.size()) {
                return flutter().sent.get(seen++);
            }
            idle(1); // the clock keeps about with real time
            Thread.sleep(1);
        }
        throw new AssertionError("the app sent nothing to the Dart side");
    }

    /** the next call of method, passing over others, up to 30 s */
    public MethodCall next(String method) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            FlutterView.Sent sent = next();
            if (sent.call.method.equals(method)) {
                return sent.call;
            }
        }
        throw new AssertionError("the app did not send " + method);
    }
}
