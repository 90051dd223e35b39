// Stand-in for the maker's cryptography library: reading and writing keys and certificates in files.
package hydraulic.cryptography

object CryptographicFiles {
    /** A passphrase was needed and was missing or wrong. */
    open class PasswordException(message: String) : Exception(message)
    class PasswordRequiredException(message: String) : PasswordException(message)
    class WrongPasswordException(message: String) : PasswordException(message)
}
