// Stand-in for the maker's cryptography library: a stand-in for the OS keyring, keeping its entries in a file.
package hydraulic.cryptography

import hydraulic.utils.os.OperatingSystemPaths
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream

/**
 * Stands in for the OS keyring (macOS Keychain, Windows Credential Manager, the Secret Service on Linux), which this
 * build can't reach. Entries live in a properties file that only the user can read: the file named by the system
 * property [FILE_PROPERTY] (`hydraulic.cryptography.keyring.file`), or else `keyring.properties` in Conveyor's data
 * directory (`~/.local/share/conveyor` on Linux).
 *
 * Secrets are stored under references of the form `keyring:SERVICE|ACCOUNT`, as a real keyring stores a password
 * under a service and an account name.
 */
object Keyring {
    const val FILE_PROPERTY = "hydraulic.cryptography.keyring.file"

    val file: Path
        get() = System.getProperty(FILE_PROPERTY)?.let { Path.of(it) }
            ?: OperatingSystemPaths.current("Northwind", "Conveyor").persistent.resolve("keyring.properties")

    /** Whether there is a keyring: its file is named by [FILE_PROPERTY], or already exists. */
    val isSetUp: Boolean get() = System.getProperty(FILE_PROPERTY) != null || file.exists()

    /** The secret stored under [ref], or null if there is none. */
    @Synchronized
    fun read(ref: String): String? = load().getProperty(entryName(ref))

    /** Stores [secret] under [ref], replacing any secret already there. */
    @Synchronized
    fun write(ref: String, secret: String) {
        val props = load()
        props.setProperty(entryName(ref), secret)
        val target = file.toAbsolutePath()
        Files.createDirectories(target.parent)
        val temp = Files.createTempFile(target.parent, ".keyring", ".tmp")
        try {
            runCatching { Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------")) }
            temp.outputStream().use { props.store(it, "Stand-in for the OS keyring. Keep this file private.") }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    private fun entryName(ref: String): String {
        require(ref.startsWith("keyring:") && '|' in ref) { "'$ref' is not a keyring reference of the form keyring:SERVICE|ACCOUNT." }
        return ref.removePrefix("keyring:")
    }

    private fun load() = Properties().also { props ->
        val f = file
        if (f.exists()) f.inputStream().use { props.load(it) }
    }
}
