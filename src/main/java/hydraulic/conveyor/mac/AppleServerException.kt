package hydraulic.conveyor.mac

/** One of Apple's servers (notary service, CloudKit ticket lookup) answered with an error or something unexpected. */
class AppleServerException(val statusCode: Int, message: String) : Exception("Apple server replied with HTTP status $statusCode: $message")
