// Stand-in of the Flutter embedding's FlutterEngine: the engine cannot be had on this host, so no
// Dart code runs. It holds the DartExecutor that carries the platform channels' messages.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
