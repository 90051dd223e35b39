// Stand-in for the maker's config library: rendering configs and small edits.
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValueFactory
import java.nio.file.Path
import kotlin.io.path.Path

object ConfigUtilities {
    /** One `key = value` line per leaf, sorted by key. */
    @JvmStatic
    fun renderToFlatProperties(config: Config): String =
        config.entrySet().sortedBy { it.key }.joinToString("\n") { (k, v) -> "$k = ${v.render(ConfigRenderOptions.concise())}" }

    @JvmStatic
    fun getHocon(config: Config): String =
        config.root().render(ConfigRenderOptions.defaults().setOriginComments(false).setJson(false))

    @JvmStatic
    fun getJson(config: Config): String = config.root().render(ConfigRenderOptions.concise().setFormatted(true))

    @JvmStatic
    fun withValue(config: Config, path: String, value: Any?): Config = config.withValue(path, ConfigValueFactory.fromAnyRef(value))
}

fun Config.renderToFlatProperties(): String = ConfigUtilities.renderToFlatProperties(this)

/** The file this config was read from, if any. */
fun Config.getOriginPath(): Path? = origin().filename()?.let { Path(it) }
