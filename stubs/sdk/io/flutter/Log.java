// Stand-in for Flutter's io.flutter.Log (the Flutter engine is a host program not available here).
package io.flutter;

public final class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
