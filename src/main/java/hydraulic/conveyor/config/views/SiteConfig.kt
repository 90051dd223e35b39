/*
 * Wraps a site configuration Config and exposes its settings as typed, delegated properties.
 * Themes are checked against SUPPORTED_THEMES, and base URLs are normalised to end in a slash.
 * SiteConfig and its nested MoveFrom both implement DownloadSiteInfo, so code that publishes a
 * download site can take either one. The nested enums and option classes are the types that some
 * properties are read as. toString renders the whole wrapped Config as flat properties.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigUtilities
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import java.net.URI

// Base URLs always end with a slash so relative paths resolve beneath them.
internal fun extractBaseURL(url: String): URI = UserInput.url(if (url.endsWith('/')) url else "$url/")

class SiteConfig(val obj: Config): DownloadSiteInfo {
    override val baseURL by reqAndConvert(obj, BaseURLConverter)
    val displayName by req<String>(obj)
    val languages by req<List<String>>(obj)
    val webServer by req<WebServer>(obj)
    val exportKeys by req<List<String>>(obj)
    // Unlike the delegated properties around it, inputs is built directly in the initializer from
    // the "inputs" key.
    val inputs = InputDefinition.fromConfig("inputs", obj)
    val extraHeaderHTML by optOr(obj, "")
    override val copyTo by opt<String>(obj)
    val flat by opt<Boolean>(obj)
    val consistencyChecks by optOr(obj, ConsistencyCheckMode.ERROR)
    override val github by opt<GitHubOptions>(obj)
    override val s3 by opt<S3Options>(obj)
    val ignoreConnectionErrorForHosts by optOr(obj, emptyList<String>())
    val showConveyorBadge by optOr(obj, true)
    val moveFrom by opt<MoveFrom>(obj)
    // Lower-cased theme name; an empty value means no theme.
    val theme by optAndConvert(obj) { value: String ->
        val theme = value.lowercase().ifEmpty { null }
        // For example, "Dark" becomes "dark" and passes only if SUPPORTED_THEMES lists it; an
        // unlisted value fails the check with a message naming every allowed value.
        UserError.verify(theme == null || theme in SUPPORTED_THEMES, "Value '$value' for app.site.theme not supported. Allowed values: ${SUPPORTED_THEMES.joinToString(", ")}")
        theme
    }

    // Carries only the DownloadSiteInfo members, and its baseURL goes through the same
    // BaseURLConverter as the site's own.
    class MoveFrom(obj: Config): DownloadSiteInfo {
        override val baseURL by reqAndConvert(obj, BaseURLConverter)
        override val copyTo by opt<String>(obj)
        override val s3 by opt<S3Options>(obj)
        override val github by opt<GitHubOptions>(obj)
    }

    enum class WebServer {
        NONE, APACHE2
    }

    enum class ConsistencyCheckMode {
        ERROR, WARN
    }

    class S3Options(obj: Config) {
        val region by req<String>(obj)
        val accessKeyId by req<String>(obj)
        val secretAccessKey by req<String>(obj)
        val endpoint by optAndConvert<String, URI>(obj) { UserInput.url(it) }
    }

    class GitHubOptions(obj: Config) {
        val draft by optOr(obj, false)
        val oauthToken by req<String>(obj)
        val pagesBranch by optOr(obj, "")
    }

    override fun toString() = ConfigUtilities.renderToFlatProperties(obj)
}
