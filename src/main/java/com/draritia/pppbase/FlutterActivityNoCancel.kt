package com.draritia.pppbase

import io.flutter.embedding.android.FlutterActivity

/**
 * Differs from FlutterActivity only in how the back button is handled.
 */
class FlutterActivityNoCancel : FlutterActivity() {
    // The back button does nothing, so the user can't leave the Flutter screen with it
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}
}
