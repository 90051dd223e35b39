// Stand-in for the maker's config library: HOCON includes of program output ("#!command"), of the bundled /stdlib configs, and of files.
package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigSyntax
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * `include "#!cmd args"` runs the command in the directory of the including file and includes what it prints
 * (in [Mode.IGNORE] such includes are left out), `include "/stdlib/…"` reads a config bundled with the program,
 * and anything else is included as usual.
 */
class ExecIncluder(private val mode: Mode) : ConfigIncluder {
    enum class Mode { EXECUTE, IGNORE }

    private var fallback: ConfigIncluder? = null
    private var missingFileHandler: ((ConfigException) -> Unit)? = null

    /** Missing files are passed to [handler] and left out, instead of failing. */
    fun handleMissingFiles(handler: (ConfigException) -> Unit): ExecIncluder {
        missingFileHandler = handler
        return this
    }

    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder {
        if (this.fallback == null) this.fallback = fallback
        return this
    }

    override fun include(context: ConfigIncludeContext, what: String): ConfigObject = try {
        when {
            what.startsWith("#!") -> if (mode == Mode.IGNORE) empty(what) else execute(context, what.removePrefix("#!").trim())
            what.startsWith("/stdlib/") -> ConfigFactory.parseResources(ExecIncluder::class.java.classLoader, what.removePrefix("/"),
                context.parseOptions().setOriginDescription(what).setAllowMissing(false)).root()
            else -> fallback?.include(context, what) ?: context.relativeTo(what)?.parse(context.parseOptions()) ?: empty(what)
        }
    } catch (e: ConfigException.IO) {
        val handler = missingFileHandler ?: throw e
        handler(e)
        empty(what)
    }

    private fun empty(what: String) = ConfigFactory.empty("Left out: $what").root()

    private fun execute(context: ConfigIncludeContext, command: String): ConfigObject {
        // The directory of the including file, found through where a relative include would be read from.
        val dir = context.relativeTo("x")?.origin()?.filename()?.let { File(it).parentFile }
        val shell = if (File.separatorChar == '\\') listOf("cmd", "/c", command) else listOf("sh", "-c", command)
        val process = ProcessBuilder(shell).directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(10, TimeUnit.MINUTES)
        if (process.exitValue() != 0)
            throw ConfigException.BadValue("include", "The command `$command` failed with exit code ${process.exitValue()}")
        return ConfigFactory.parseString(output, ConfigParseOptions.defaults().setSyntax(ConfigSyntax.CONF)
            .setOriginDescription("Output of `$command`").setIncluder(this)).root()
    }
}
