// Stand-in for the maker's config library: calculating config values from the ones already set.
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigResolveOptions
import com.typesafe.config.ConfigValueFactory

/** Turns the user's config and the static defaults into the config the program reads. */
interface ConfigAssembler {
    fun assemble(initial: Config, defaults: Config): Config
}

/**
 * Collects calculated values. [partial] is the config so far, including the values put here; it is resolved as
 * far as it can be on each read, so reading a value whose substitution is missing throws
 * [com.typesafe.config.ConfigException.NotResolved].
 */
class ConfigBuilder(private val base: Config, originDescription: String) {
    private val origin: ConfigOrigin = ConfigFactory.empty(originDescription).origin()
    var built: Config = ConfigFactory.empty(originDescription)
        private set

    val partial: Config get() = built.withFallback(base).resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true))

    fun put(path: String, value: Any?) {
        built = built.withValue(path, ConfigValueFactory.fromAnyRef(value).withOrigin(origin))
    }

    /** Sets [to] from the value at [from], unless [to] is already set, [from] is missing or [calc] gives null. */
    fun derive(from: String, to: String, calc: (String) -> String?) {
        val current = partial
        if (current.hasPath(to) || !current.hasPath(from)) return
        calc(current.getString(from))?.let { put(to, it) }
    }
}

/** Runs [block] over this config and returns only the values it calculated. */
fun Config.buildConfig(originDescription: String, block: ConfigBuilder.() -> Unit): Config =
    ConfigBuilder(this, originDescription).apply(block).built
