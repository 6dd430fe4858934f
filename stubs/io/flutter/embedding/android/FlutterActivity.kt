// Stand-in for the Flutter engine's FlutterActivity (the engine is not served here): an Activity whose
// onCreate builds an engine and hands it to configureFlutterEngine, as the real one does.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's activity, this sets no FlutterView as content and runs no Dart; only
        // the engine is built.
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Empty here, while Flutter's default registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
