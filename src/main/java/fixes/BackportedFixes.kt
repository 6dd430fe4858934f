package fixes

import app.media.CameraConfigSupplier

/** The platform fixes backported to this build. */
class BackportedFixes {
    /** Alias ids of the fixes, read from the build's system property on first use. */
    @Suppress("UNCHECKED_CAST")
    val aliases: Set<Int> by (lazy(CameraConfigSupplier(this)::invoke) as Lazy<Set<Int>>)
}
