package lang

/** The value of a step that has finished. */
enum class Done { INSTANCE }
