// Stand-in for io.sentry.util.i_2, an obfuscated Sentry class that no published Sentry jar holds; built with an Int.
package io.sentry.util

class i_2(val value: Int)
