// Stand-in for Flutter's BinaryMessenger (the Flutter engine is a host program not available here):
// messages pass as MethodCalls, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** the app's call to the Dart side */
    void send(String channel, MethodCall call);

    /** the handler of the Dart side's calls on the channel */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
