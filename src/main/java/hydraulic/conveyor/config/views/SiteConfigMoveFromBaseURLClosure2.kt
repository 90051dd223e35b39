package hydraulic.conveyor.config.views

import java.net.URI

internal object SiteConfigMoveFromBaseURLClosure2 : Function1<String, URI> {
    override operator fun invoke(url: String): URI = extractBaseURL(url)
}
