// Stand-in for Flutter embedding v1's FlutterView (the Flutter engine is a host program not available here).
// It is where the Dart side (the start and the tests) meets the app: callFromDart runs a channel's handler on
// the main thread as Flutter does, and sent keeps every call the app makes to the Dart side, in order.
package io.flutter.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterView extends View implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<Sent> sent = Collections.synchronizedList(new ArrayList<Sent>());

    public FlutterView(Context context) {
        super(context);
    }

    @Override
    public void send(String channel, MethodCall call) {
        android.util.Log.d("FlutterView", "to dart: " + channel + " " + call.method + " " + call.arguments);
        sent.add(new Sent(channel, call));
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** the Dart side calls method on channel; the reply holds what the app answers, when it answers */
    public Reply callFromDart(final String channel, final String method, final Object arguments) {
        final Reply reply = new Reply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // No handler leaves the reply unanswered, where Flutter replies empty and Dart
                // raises MissingPluginException.
                MethodChannel.MethodCallHandler handler = handlers.get(channel);
                if (handler != null) {
                    handler.onMethodCall(new MethodCall(method, arguments), reply);
                }
            }
        });
        return reply;
    }

    public static final class Sent {
        public final String channel;
        public final MethodCall call;

        Sent(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }
    }

    public static final class Reply implements MethodChannel.Result {
        public volatile boolean answered;
        public volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }
    }
}
