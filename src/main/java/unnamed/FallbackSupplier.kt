package unnamed

/** Supplied by CameraConfigSupplier group 1. */
class FallbackSupplier
