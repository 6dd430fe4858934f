/*
 * Exposes Kotlin's string helpers as static JVM methods; isBlank treats null, empty and
 * whitespace-only text alike, and split keeps the empty parts between adjacent delimiters.
 */
package text

/** Null-safe string checks shared by the app's native code. */
object StringUtils {
    @JvmStatic
    fun isNullOrEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()

    @JvmStatic
    fun isBlank(s: CharSequence?): Boolean = s.isNullOrBlank()

    @JvmStatic
    fun trim(s: CharSequence): CharSequence = s.trim()

    @JvmStatic
    fun split(raw: String, delimiters: CharArray): List<String> = raw.split(*delimiters)
}
