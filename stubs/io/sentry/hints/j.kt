// Stand-in for the obfuscated io.sentry.hints.j, which no Sentry jar holds: the instance of a kind (used by
// ContentHolder.get).
package io.sentry.hints

class j(val kind: Int)
