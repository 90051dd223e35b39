// Stand-in for the maker's Kotlin utilities: checks that a path exists, is a file or is a directory, and that a string isn't blank.
package hydraulic.kotlin.utils

import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path

/** Returns [path], or throws [NoSuchFileException] saying [why] it must exist. */
fun verifyExists(path: Path, why: String): Path {
    if (!Files.exists(path)) throw NoSuchFileException(path.toString(), null, "does not exist, but $why")
    return path
}

/** Returns this path if it is an existing regular file (links followed), else throws a [FileSystemException]. */
fun Path.verifyIsExistingFile(): Path {
    if (!Files.exists(this)) throw NoSuchFileException(toString(), null, "file does not exist")
    if (!Files.isRegularFile(this)) throw FileSystemException(toString(), null, "exists but is not a file")
    return this
}

/** Returns this path if it is an existing directory (links followed), else throws a [FileSystemException]. */
fun Path.verifyIsExistingDirectory(): Path {
    if (!Files.exists(this)) throw NoSuchFileException(toString(), null, "directory does not exist")
    if (!Files.isDirectory(this)) throw FileSystemException(toString(), null, "exists but is not a directory")
    return this
}

/** Returns this string, or throws [IllegalStateException] if it is empty or only whitespace. */
fun String.checkNonBlank(): String {
    check(isNotBlank()) { "Unexpected blank value" }
    return this
}
