/*
 * Lists the video stabilization modes a StabilizationFeature carries.
 */
package stabilization

enum class StabilizationMode { OFF, PREVIEW, ON }
