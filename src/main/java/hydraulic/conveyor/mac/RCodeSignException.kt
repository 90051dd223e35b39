/*
 * Carries a signing failure message together with its log text.
 */
package hydraulic.conveyor.mac

class RCodeSignException(message: String, val log: String) : Exception(message)
