package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import dev.hydraulic.types.machines.LinuxMachine

import hydraulic.config.ConfigReaders
import hydraulic.config.ConfigUtilities
import hydraulic.config.opt
import hydraulic.config.optAndConvertOr
import hydraulic.config.optOr
import hydraulic.config.read
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition

import java.net.URI
import java.nio.file.Path

class LinuxConfig(private val obj: Config): KeyConfig {
    override val signingKey: SigningKeyConfig by reqAndConvert(obj) { v: ConfigValue -> SigningKeyConfig.fromConfigValue(v) }
    // Linux keys are PGP keys, which have no certificate.
    override val certificate: String by optOr(obj, "")
    override val certificateAsPath: Path get() = ConfigReaders.getFilePathFromKey(obj, "certificate")
    override val signingKeyAlias: String? by opt(obj)

    val prefix: String by req(obj)
    val installPath: String by req(obj)
    val contactEmail: String by req(obj)
    val compressionLevel: AppConfig.CompressionLevel by req(obj)
    val mainBinary: String? by opt(obj)
    val desktopFile: Config by req(obj)
    val appstream: TextFile by reqAndConvert(obj) { c: Config -> TextFile(c) }
    val services: List<TextFile> by optAndConvertOr(obj, emptyList()) { list: List<ConfigObject> -> list.map { TextFile(it.toConfig()) } }
    val fileAssociations: List<FileAssociation> by optAndConvertOr(obj, emptyList()) { list: List<ConfigValue> ->
        list.map { FileAssociation.fromConfigValue(it) }
    }
    /** (link, target) pairs, written as `"link -> target"`. A link that isn't absolute is relative to the install path. */
    val symlinks: List<Pair<String, String>> by optAndConvertOr(obj, emptyList()) { list: List<String> -> list.map { parseSymlink(it) } }
    val confDir: String? by opt(obj)

    private val debian: Debian by reqAndConvert(obj) { c: Config -> Debian(c) }

    val distribution: DebianDistroConfig get() = debian.distribution
    val ignoreDanglingDependencies: Set<String> get() = debian.ignoreDanglingDependencies

    /** A file to write: its name and text. */
    class TextFile(obj: Config) {
        val fileName: String by req(obj)
        val content: String by req(obj)
    }

    class DebianDistroConfig(obj: Config) {
        val name: String by req(obj)
        val mirrors: List<URI> by reqAndConvert(obj) { urls: List<String> -> urls.map { extractBaseURL(it) } }

        override fun toString() = "$name (mirrors: ${mirrors.joinToString()})"
    }

    private class Debian(val obj: Config) {
        val distribution: DebianDistroConfig by reqAndConvert(obj) { c: Config -> DebianDistroConfig(c) }
        val ignoreDanglingDependencies: Set<String> by optOr(obj, emptySet())
        val control: Map<String, String> by req(obj)
    }

    /** Inputs copied to the root of the package's file system: `root-inputs`, `<cpu>.root-inputs` and `<cpu>.<libc>.root-inputs`. */
    fun rootInputs(machine: LinuxMachine): List<InputDefinition> {
        val cpu = machine.cpu.identifier
        return listOf("root-inputs", "$cpu.root-inputs", "$cpu.${machine.cLibrary.identifier}.root-inputs")
            .filter { obj.hasPath(it) }
            .flatMap { InputDefinition.fromConfig(it, obj) }
    }

    /** The maintainer script [name] (`preinst`, `postinst`, `prerm` or `postrm`) from `debian.<name>`, if any. */
    fun debianPackageScript(name: String): String? = debian.obj.read<String>(name)

    /**
     * The text of the Debian control file: the fields in `debian.control`, then [vars] (which win), and [dependencies]
     * added to the Depends field. Each further line of a multi-line value starts with a space (blank lines become " .").
     */
    fun debianControlFile(vars: Map<String, String>, dependencies: List<String>): String {
        val fields = LinkedHashMap<String, String>()
        for (name in listOf("Package", "Version", "Architecture")) (vars[name] ?: debian.control[name])?.let { fields[name] = it }
        for ((name, value) in debian.control.toSortedMap()) if (name !in fields && name != "Description") fields[name] = value
        fields.putAll(vars)
        val depends = (listOfNotNull(fields.remove("Depends")?.takeIf { it.isNotBlank() }) + dependencies.sorted()).joinToString(", ")
        if (depends.isNotEmpty()) fields["Depends"] = depends
        (fields.remove("Description") ?: debian.control["Description"])?.let { fields["Description"] = it }
        return fields.entries.joinToString("\n", postfix = "\n") { (name, value) ->
            val lines = value.trim().lines()
            "$name: ${lines.first()}" + lines.drop(1).joinToString("") { line ->
                "\n" + line.trimEnd().ifEmpty { "." }.let { if (it.startsWith(" ")) it else " $it" }
            }
        }
    }

    private fun parseSymlink(spec: String): Pair<String, String> {
        val parts = spec.split("->", limit = 2)
        require(parts.size == 2) { "'$spec' isn't a symlink definition, which is written as \"link -> target\"." }
        return parts[0].trim() to parts[1].trim()
    }

    override fun toString() = ConfigUtilities.renderToFlatProperties(obj)
}
