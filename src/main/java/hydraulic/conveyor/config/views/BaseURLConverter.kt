/*
 * Wraps extractBaseURL as a (String) -> URI function value, so it can be passed where a converter
 * function is expected.
 */
package hydraulic.conveyor.config.views

import java.net.URI

internal object BaseURLConverter : (String) -> URI {
    override operator fun invoke(url: String): URI =
        extractBaseURL(url)
}
