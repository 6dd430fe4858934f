package access

/** The camera cannot run a group of features together. */
class UnsupportedGroupException(message: String) : Exception(message)
