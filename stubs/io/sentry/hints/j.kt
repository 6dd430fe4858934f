// Stand-in for io.sentry.hints.j, an obfuscated Sentry class that no published Sentry jar holds; built as j(5).
package io.sentry.hints

class j(val kind: Int)
