// Stand-in of the Flutter embedding's FlutterActivityLaunchConfigs (the Flutter engine cannot be
// had on this host): only the background modes a FlutterActivity can be started with.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode {
        opaque,
        transparent
    }

    private FlutterActivityLaunchConfigs() {}
}
