// Stand-in for Sentry's Flutter plugin class SentryFlutterPlugin (no registry here serves it): only the two
// codec getters called.
package io.sentry.flutter

/**
 * Sentry's SentryFlutterPlugin is a FlutterPlugin and a method-call handler; this class implements
 * neither interface.
 */
class SentryFlutterPlugin {
    class Codec

    companion object {
        /** Each call builds a new codec. */
        @JvmStatic
        fun a(): Any = Codec()

        @JvmStatic
        fun b(): Any = Codec()
    }
}
