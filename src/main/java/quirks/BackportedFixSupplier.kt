package quirks

/** Supplied by CameraConfigSupplier group 0. */
class BackportedFixSupplier
