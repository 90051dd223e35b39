package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType

import hydraulic.config.ConfigReaders
import hydraulic.config.ConfigUtilities
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndConvert

import java.net.URI
import java.nio.file.Path

class ElectronConfig(private val obj: Config) {
    /** The Electron version; null when the app isn't an Electron app. */
    val version: String? by opt(obj)
    /** `darwin`, or `mas` for the Mac App Store build of Electron. */
    val macDistribution: String by req(obj)
    val downloadBaseURL: URI by reqAndConvert(obj) { url: String -> extractBaseURL(url) }
    val prune: Boolean by req(obj)

    /** How to pack the app into app.asar: `false` for not at all, `true` for the latest @electron/asar, or an object. */
    val asar: Asar? by optAndConvert(obj) { v: ConfigValue ->
        when (v.valueType()) {
            ConfigValueType.BOOLEAN -> if (v.unwrapped() as Boolean) Asar(ConfigValueFactory.fromMap(mapOf("version" to "latest")).toConfig()) else null
            ConfigValueType.OBJECT -> Asar((v as ConfigObject).toConfig())
            else -> throw ConfigException.BadValue(v.origin(), "app.electron.asar", "Must be either a boolean or object.")
        }
    }

    class Asar(obj: Config) {
        /** The npm version of @electron/asar. */
        val version: String by req(obj)
        val ordering: Path? = if (obj.hasPath("ordering")) ConfigReaders.getFilePathFromKey(obj, "ordering") else null
        val unpack: List<String> by optOr(obj, emptyList())
        val unpackDir: List<String> by optOr(obj, emptyList())
    }

    override fun toString() = ConfigUtilities.renderToFlatProperties(obj)
}
