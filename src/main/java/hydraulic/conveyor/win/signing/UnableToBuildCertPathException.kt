/*
 * Exception raised when a signing certificate chain cannot be built.
 */
package hydraulic.conveyor.win.signing

class UnableToBuildCertPathException(msg: String, cause: Exception) : Exception(msg, cause)
