package codec

class EncodeFailedException(message: String) : Exception(message)
