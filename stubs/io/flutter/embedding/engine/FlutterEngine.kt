// Stand-in for the Flutter engine (not served here): it holds only the messenger that channels use.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built without a Context and runs no Dart, unlike Flutter's engine, whose constructors take one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
