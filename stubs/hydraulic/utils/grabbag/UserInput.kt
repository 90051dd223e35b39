// Stand-in for the maker's utilities: reading values typed by the user (in config files or at prompts), with errors fit to show them.
package hydraulic.utils.grabbag

import hydraulic.utils.error.UserError
import java.net.URI
import java.net.URISyntaxException

object UserInput {
    private val hasScheme = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")
    private val loopback = Regex("^(localhost|127(\\.\\d+){3}|\\[::1])([:/?#].*)?$", RegexOption.IGNORE_CASE)

    /**
     * Parses a URL. One given without a scheme gets one: http for the loopback host ("localhost:8899"), https for
     * any other. http and https URLs must name a host. Anything unparseable is a [UserError].
     */
    @JvmStatic
    fun url(input: String): URI {
        val s = input.trim()
        if (s.isEmpty()) throw UserError("A URL was expected but the value is empty.")
        val withScheme = when {
            hasScheme.containsMatchIn(s) -> s
            loopback.matches(s) -> "http://$s"
            else -> "https://$s"
        }
        val uri = try {
            URI(withScheme)
        } catch (e: URISyntaxException) {
            throw UserError("'$input' isn't a valid URL: ${e.reason}${if (e.index >= 0) " at position ${e.index}" else ""}.")
        }
        if (uri.scheme.lowercase() in setOf("http", "https") && uri.host.isNullOrEmpty())
            throw UserError("'$input' isn't a valid URL: it has no host name.")
        return uri
    }
}
