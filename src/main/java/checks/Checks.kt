package checks

object Checks {
    @JvmStatic
    fun checkState(message: String, state: Boolean) = check(state) { message }
}
