/*
 * Models a macOS app or framework bundle on disk and builds the CodeResources property list that
 * records a hash for each of its files. Construction reads Info.plist right away and takes its
 * identifiers out by regex. `scanResults` is lazy: on first use it walks the content root once,
 * fills the resource map, the nested bundles and the Mach-O files, then filters them.
 * `generateCodeResources` needs each nested bundle's attributes to have been written to the same
 * directory by `saveAttributes` first, because it loads them by bundle ID. A bundled rules config
 * sets each file's mode, with the highest-weight matching rule winning.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType
import hydraulic.factory.tasks.Gettable
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.shell.Shell
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.bouncycastle.util.encoders.Hex
import org.tinylog.kotlin.Logger

/**
 * Delegating `Path` to `directory` lets a bundle be passed wherever a path is expected, and any
 * `Path` method called on it acts on the bundle directory.
 */
class MacBundle(val directory: Path, val type: Type) : Gettable, Path by directory {
    /**
     * For a framework whose Versions/Current is a symlink, the link target is used, so
     * Foo.framework with Current -> A gives Foo.framework/Versions/A. Without that link, the
     * framework directory itself is the root.
     */
    val contentRoot: Path = when (type) {
        Type.App -> directory.resolve("Contents")
        Type.Framework -> {
            val current = directory.resolve("Versions").resolve("Current")
            if (Files.isSymbolicLink(current))
                // The link target may be relative, so resolve it against the directory holding the link.
                directory.resolve("Versions").resolve(Files.readSymbolicLink(current)).verifyIsExistingDirectory()
            else
                directory
        }
    }
    private val binaryPath: Path = when (type) {
        Type.App -> contentRoot.resolve("MacOS")
        Type.Framework -> contentRoot
    }
    val scanResults: ScanResults by lazy { ScanResults() }
    /**
     * The check throws at construction if the plist is missing or unreadable. The path is resolved
     * against `directory`, not `contentRoot`, so for a framework it reads the top-level
     * Resources/Info.plist.
     */
    private val infoPath: Path = directory.resolve(type.plistLocation).let {
        check(it.isRegularFile() && it.isReadable())
        it
    }
    val infoPList: String = infoPath.readText()

    /**
     * These initializers rely on `infoPList` being set above, since Kotlin runs property
     * initializers in textual order. Fallbacks chain: with only CFBundleIdentifier "a.b" present,
     * the name, display name and executable file name all become "a.b".
     */
    val bundleID: String = extractInfoKeyOrThrow("CFBundleIdentifier")
    private val bundleName: String = extractInfoKey("CFBundleName") ?: bundleID
    val exe: Path = binaryPath.resolve(extractInfoKey("CFBundleExecutable") ?: bundleName)
    val displayName: String = extractInfoKey("CFBundleDisplayName") ?: bundleName

    private val codeResourcesPath: Path = contentRoot.resolve("_CodeSignature").resolve("CodeResources")

    override fun getPathToGet(): Path = directory

    override fun toString(): String = "$type bundle at $directory ($bundleID)"

    /**
     * The key is inserted into the pattern unescaped. Only string values match, the first match in
     * the file wins, and an empty `<string></string>` never matches.
     */
    private fun plistStringRegex(key: String) = Regex("<key>$key</key>\\s+<string>([^<]+)</string>", RegexOption.MULTILINE)

    private fun extractInfoKey(key: String): String? = plistStringRegex(key).find(infoPList)?.groupValues?.get(1)

    private fun extractInfoKeyOrThrow(key: String): String =
        extractInfoKey(key) ?: throw BadInfoPList("$key not found in $infoPath")

    @Serializable
    data class BundleAttributes(val commonName: String, val cdHashes: Map<String, String>)

    /**
     * Writes "<bundleID>.attrs" as JSON. The check fails if that file already exists, so each
     * bundle ID can be saved only once per directory. `loadAttributes` reads the same name back.
     */
    fun saveAttributes(to: Path, attrs: BundleAttributes) {
        Shell.at(Path.of(".")).use { shell ->
            shell.cd(to)
            val attrsFileName = "$bundleID.attrs"
            check(!shell.exists(attrsFileName))
            shell.write(attrsFileName, Json.encodeToString(attrs))
        }
    }

    fun loadAttributes(from: Path): BundleAttributes {
        val attrsFileName = "$bundleID.attrs"
        return Json.decodeFromString<BundleAttributes>(from.resolve(attrsFileName).readText())
    }

    /**
     * Null means no CodeResources file exists. Assigning null deletes the file, and assigning text
     * creates _CodeSignature first if needed.
     */
    var codeResources: String?
        get() = if (codeResourcesPath.exists()) codeResourcesPath.readText() else null
        set(value) {
            if (value != null) {
                codeResourcesPath.parent.createDirectories()
                codeResourcesPath.writeText(value)
            } else {
                codeResourcesPath.deleteIfExists()
            }
        }

    /**
     * "files" maps each non-symlink resource to its base64 SHA-1. "files2" holds SHA-1 and SHA-256
     * with an optional flag, or the symlink target for links. Each nested bundle's entry is then
     * replaced by a seal built from its saved attributes. Keys are UNIX-style paths relative to
     * the content root.
     */
    fun generateCodeResources(selfSignedCertSHA1: String?, attrsDir: Path): String {
        require(attrsDir.isDirectory())
        val resources = scanResults.resources
        val resourcesMap = resources
            .filterValues { it != FileMode.SYMLINK }
            .mapNotNull { (file, _) ->
                file.asUNIX to ConfigValueFactory.fromAnyRef("data:${Base64.getEncoder().encodeToString(contentRoot.resolve(file).digestToByteArray("SHA-1"))}")
            }.toMap()
        val files2Map = resources.mapNotNull { (file, mode) ->
            val filePath = file.asUNIX
            if (mode == FileMode.SYMLINK) {
                val symlink = contentRoot.resolve(file).readSymbolicLink().asUNIX
                filePath to ConfigFactory.empty().withValue("symlink", ConfigValueFactory.fromAnyRef(symlink)).root()
            } else {
                val hash1 = "data:${Base64.getEncoder().encodeToString(contentRoot.resolve(file).digestToByteArray("SHA-1"))}"
                val hash2 = "data:${Base64.getEncoder().encodeToString(contentRoot.resolve(file).digestToByteArray("SHA-256"))}"
                val cfg = ConfigFactory.empty()
                    .withValue("hash", ConfigValueFactory.fromAnyRef(hash1))
                    .withValue("hash2", ConfigValueFactory.fromAnyRef(hash2))
                    .run {
                        if (mode == FileMode.OPTIONAL) {
                            withValue("optional", ConfigValueFactory.fromAnyRef(true))
                        } else {
                            this
                        }
                    }
                filePath to cfg.root()
            }
        }.toMap().toMutableMap()

        for (nestedBundle in scanResults.nestedBundles) {
            val attrs = nestedBundle.loadAttributes(attrsDir)
            val commonName = attrs.commonName
            // Prefers the "amd64" hash, otherwise takes the first entry. An empty hash map makes
            // `first()` throw.
            val cdhash = attrs.cdHashes.get("amd64") ?: attrs.cdHashes.entries.first().value
            val subject = when {
                selfSignedCertSHA1 == null ->
                    // Requirement for a Developer ID certificate with the given common name.
                    """anchor apple generic and certificate leaf[subject.CN] = "$commonName" and ((certificate 1[field.1.2.840.113635.100.6.2.6] /* exists */ and certificate leaf[field.1.2.840.113635.100.6.1.13] /* exists */) or (certificate 1[field.1.2.840.113635.100.6.2.1] /* exists */))"""
                else ->
                    // Self-signed certs are pinned by the hash of the leaf cert.
                    """certificate leaf = H"${selfSignedCertSHA1}""""
            }
            val identifier = nestedBundle.bundleID
            val constraint = """identifier "$identifier" and $subject"""
            Logger.trace { "constraint = $constraint" }
            // Overwrites any entry the loop above made for the same path. For example,
            // contentRoot/Frameworks/Foo.framework becomes the key "Frameworks/Foo.framework".
            files2Map[nestedBundle.directory.relativeTo(contentRoot).asUNIX] = configForSeal(cdhash, constraint)
        }

        // The two computed maps take precedence over same-named keys in `rulesConfig`. Every other
        // key of the rules config is carried into the output unchanged.
        val cfg = ConfigValueFactory.fromMap(mapOf(
            "files" to ConfigValueFactory.fromMap(resourcesMap),
            "files2" to ConfigValueFactory.fromMap(files2Map)
        )).withFallback(rulesConfig)

        return ConfigAsPList.asApplePList(cfg, 4)
    }

    /**
     * `cdHash` must be even-length hex, or `decodeStrict` throws. For example, "0a0b" becomes
     * bytes 0x0a 0x0b, encoded as "data:Cgs=".
     */
    private fun configForSeal(cdHash: String, requirement: String) =
        ConfigFactory.empty()
            .withValue("cdhash", ConfigValueFactory.fromAnyRef("data:${Base64.getEncoder().encodeToString(Hex.decodeStrict(cdHash))}"))
            .withValue("requirement", ConfigValueFactory.fromAnyRef(requirement))
            .root()

    /**
     * The visitor receives this instance and fills `resources` while `init` is still running.
     * Links are not followed because no FOLLOW_LINKS option is passed, and depth is unbounded.
     */
    inner class ScanResults {
        val nestedBundles: List<MacBundle>
        val machOFiles: List<Path>
        val resources: HashMap<Path, FileMode> = hashMapOf()

        init {
            Logger.debug("Scanning ${directory} ($bundleID)")
            val nestedBundles = arrayListOf<MacBundle>()
            val machOFiles = arrayListOf<Path>()
            Files.walkFileTree(contentRoot, setOf(), Int.MAX_VALUE, MacBundleScanVisitor(this@MacBundle, nestedBundles, this, machOFiles))
            this.nestedBundles = nestedBundles
            this.machOFiles = machOFiles

            filterResources()
        }

        // Optional marking runs before directories are dropped. That way an optional directory
        // still marks its descendants: "Resources/opt" being optional makes "Resources/opt/a.txt"
        // optional, and "Resources/opt" itself is removed afterwards.
        private fun filterResources() {
            resources.remove(Paths.get("_CodeSignature/CodeResources"))
            resources.remove(Paths.get("_CodeSignature"))

            // Everything below an optional resource becomes optional too.
            val optionalResources = buildMap { resources.forEach { k, v -> if (v == FileMode.OPTIONAL) put(k, v)  } }.keys
            // Replacing the value of an existing key is not a structural change to a HashMap, so
            // this does not throw ConcurrentModificationException. `Path.startsWith` compares
            // whole name elements, so "Resources/opt" does not match "Resources/optx".
            resources.forEach { k, _ ->
                if (optionalResources.any { k.startsWith(it) }) resources[k] = FileMode.OPTIONAL
            }

            // The main executable is not listed as a resource.
            if (type == Type.Framework)
                // The framework executable is named after the directory, so Foo.framework removes
                // the entry "Foo" from the resources.
                resources.remove(Paths.get(directory.fileName.asUNIX.removeSuffix(".framework")))
            else
                resources.remove(Path.of("MacOS").resolve(exe.fileName))

            val filteredResources = buildMap {
                resources.forEach { k, v ->
                    // Directories are skipped unless they are nested bundles.
                    val file = contentRoot.resolve(k)
                    when {
                        // NOFOLLOW_LINKS keeps a symlink that points to a directory, so it stays
                        // listed as a link.
                        file.isDirectory(LinkOption.NOFOLLOW_LINKS) && v != FileMode.NESTED -> {}
                        else -> put(k, v)
                    }
                }
            }
            // Calling `retainAll` on the key view removes the dropped entries from `resources`
            // itself.
            resources.keys.retainAll(filteredResources.keys)
        }

        // A rule matches if its regex is found anywhere in the UNIX path, not just across the
        // whole path. Object rules must carry "weight" or `getNumber` throws, while non-object
        // values count as weight 0. On a tie, `maxByOrNull` keeps the first rule in iteration
        // order.
        internal fun applyRulesForPath(path: Path, absolute: Path): Pair<Path, FileMode> {
            val matchingRules = rules
                .filter { (k, _) -> k.containsMatchIn(path.asUNIX) }
                .toList()
            Logger.trace { "$path -> ${matchingRules.joinToString()}" }
            // Apply the rule with biggest weight.
            val maxRule = matchingRules.maxByOrNull { (_, v) ->
                when (v.valueType()) {
                    ConfigValueType.OBJECT -> (v as ConfigObject).toConfig().getNumber("weight").toInt()
                    else -> 0
                }
            }

            val value = maxRule?.second
            // With no matching rule the file is omitted. Within an object rule, "omit" beats
            // "nested", which beats "optional". "nested" applies only to an existing directory, so
            // a rule {nested, weight 10} on a plain file yields NORMAL.
            val fileMode = when (value?.valueType()) {
                null -> FileMode.OMIT
                ConfigValueType.OBJECT -> {
                    val v = (value as ConfigObject).toConfig()
                    if (v.hasPath("omit")) {
                        FileMode.OMIT
                    } else if (v.hasPath("nested") && absolute.isDirectory()) {
                        FileMode.NESTED
                    } else if (v.hasPath("optional")) {
                        FileMode.OPTIONAL
                    } else {
                        FileMode.NORMAL
                    }
                }
                else -> FileMode.NORMAL
            }
            return Pair(path, fileMode)
        }
    }

    /**
     * `applyRulesForPath` never returns SYMLINK. For SYMLINK entries the generator records the
     * link target instead of hashes.
     */
    enum class FileMode {
        NORMAL,
        OPTIONAL,
        NESTED,
        OMIT,
        SYMLINK
    }

    enum class Type(val plistLocation: String) { App("Contents/Info.plist"), Framework("Resources/Info.plist") }

    class BadInfoPList(message: String) : IllegalArgumentException("Could not parse Info.plist: $message")

    companion object {
        private val rulesConfig = ConfigFactory.parseResources("hydraulic/conveyor/mac/CodeResources.conf")
        private val rules: Map<Regex,ConfigValue> = rulesConfig.getObject("rules2").mapKeys { it.key.toRegex() }
        internal val locationsForNestedBundles = setOf("Frameworks", "XPCServices", "PlugIns", "Helpers", "Library/LoginItems", "Library/LaunchServices")

        /**
         * The name test runs first, so a .framework directory is always treated as a Framework.
         * The constructor can still throw for a detected bundle, for example with BadInfoPList
         * when CFBundleIdentifier is missing.
         */
        fun fromOrNull(directory: Path): MacBundle? {
            val type = when {
                directory.name.endsWith(".framework") -> Type.Framework
                directory.resolve("Contents").resolve("Info.plist").exists() -> Type.App
                else -> return null
            }
            return MacBundle(directory, type)
        }

        fun from(directory: Path): MacBundle {
            // Resolving to an absolute path first means `directory` and the paths derived from it
            // are all absolute.
            return fromOrNull(directory.toAbsolutePath()) ?: throw IllegalArgumentException("Not a bundle: $directory")
        }

        /**
         * Makes keys and rule matching the same on Windows: "Frameworks\Foo" becomes
         * "Frameworks/Foo".
         */
        internal val Path.asUNIX: String get() = toString().replace('\\', '/')

        /**
         * Decides .dylib, .jnilib and .class files by extension alone, without opening them. All
         * other files are judged by their first 8 bytes.
         */
        fun isMachOFile(file: Path): Boolean {
            val rawPath = file.asUNIX

            return when {
                rawPath.endsWith(".dylib") -> true
                rawPath.endsWith(".jnilib") -> true
                rawPath.endsWith(".class") -> false
                else -> hasMachOHeader(file)
            }
        }

        private fun hasMachOHeader(file: Path): Boolean {
            // Files shorter than 8 bytes are never Mach-O. `ByteBuffer` reads big-endian by
            // default, which is why the byte-swapped constants are listed separately.
            if (Files.size(file) < 8) return false
            file.inputStream().use { stream ->
                val buf = stream.readNBytes(8)
                val ints = ByteBuffer.wrap(buf).asIntBuffer()
                val magic = ints.get()

                return when (magic) {
                    MH_MAGIC_32, MH_CIGAM_32, MH_MAGIC_64, MH_CIGAM_64 -> true
                    // A leading FAT_MAGIC counts only if the next 32-bit word is below 32. A next
                    // word of 2 gives true, and 52 gives false.
                    FAT_MAGIC -> ints.get().toUInt() < 32u
                    FAT_CIGAM -> true
                    else -> false
                }
            }
        }
    }
}

/**
 * `toInt()` keeps the bit pattern of these literals, which exceed `Int.MAX_VALUE`. That makes them
 * negative Ints that compare equal to words read through an IntBuffer.
 */
private const val MH_MAGIC_32 = 0xFEEDFACE.toInt()
private const val MH_MAGIC_64 = 0xFEEDFACF.toInt()
private const val MH_CIGAM_32 = 0xCEFAEDFE.toInt()
private const val MH_CIGAM_64 = 0xCFFAEDFE.toInt()
private const val FAT_MAGIC = 0xCAFEBABE.toInt()
private const val FAT_CIGAM = 0xBEBAFECA.toInt()
