// Stand-in for Flutter embedding v1's FlutterApplication (the Flutter engine is a host program not available here).
package io.flutter.app;

import android.app.Application;

/**
 * Starts no Flutter initialization here.
 */
public class FlutterApplication extends Application {
}
