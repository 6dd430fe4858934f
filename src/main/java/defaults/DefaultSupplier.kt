package defaults

/** Supplied by CameraConfigSupplier for any group outside 0..19. */
class DefaultSupplier
