/*
 * Declares the surface specs; DEFAULT is the enum's only value.
 */
package resolution

enum class SurfaceSpecs { DEFAULT }
