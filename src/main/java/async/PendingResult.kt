package async

typealias PendingResult = java.util.concurrent.Future<Any?>
