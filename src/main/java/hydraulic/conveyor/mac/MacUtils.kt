/*
 * Provides helpers for the Mac packaging code: file and string digests, HFS+ path normalization,
 * binary identifiers built from bundle and file names, temporarily writable Mach-O files, and
 * running an external signing command through a Shell. Digests stream their input through a
 * DigestInputStream instead of loading it whole. Permissions of every Mach-O file are saved before
 * the block runs and restored in a finally, so a failing block still gets them back.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.Config
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators
import hydraulic.config.getOriginPath
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.security.DigestInputStream
import java.security.MessageDigest
import java.text.Normalizer
import kotlin.io.path.inputStream

fun Path.digestToByteArray(algorithm: String): ByteArray {
    // Fails before any stream is opened when the path is not an existing file.
    this.verifyIsExistingFile()
    return inputStream().buffered().use { `in` ->
        DigestInputStream(`in`, MessageDigest.getInstance(algorithm)).use { dis ->
            dis.transferTo(OutputStream.nullOutputStream())
            dis.messageDigest.digest()
        }
    }
}

fun String.digestToByteArray(algorithm: String): ByteArray {
    // byteInputStream encodes with UTF-8 by default, so the digest is taken over the UTF-8 bytes.
    return byteInputStream().buffered().use { `in` ->
        DigestInputStream(`in`, MessageDigest.getInstance(algorithm)).use { dis ->
            dis.transferTo(OutputStream.nullOutputStream())
            dis.messageDigest.digest()
        }
    }
}

// Characters in the two excluded ranges are kept as they are, backslashes become slashes and everything else is NFD-decomposed.
fun Path.normalizeForHFSPlus(): String =
    buildString {
        // Each char is normalized on its own; for example 'é' (U+00E9) becomes 'e' followed by
        // U+0301.
        for (c in this@normalizeForHFSPlus.toString()) {
            if (c in '\u2000'..'\u2FFF' || c in '\uf900'..'\uFAFF')
                append(c)
            else if (c == '\\')
                append('/')
            else
                append(Normalizer.normalize(c.toString(), Normalizer.Form.NFD))
        }
    }

/**
 * Example: bundle ID "com.ex.app", jar "Lib-1.0.jar" and Mach-O "libFoo.dylib" give
 * "com.ex.app.lib-1.0.libfoo"; suffixes are removed after lowercasing, so ".DYLIB" is removed too.
 */
fun makeBinaryID(bundleID: String, macho: Path, jarPath: Path? = null): String {
    val sb = StringBuilder()
    sb.append(bundleID)
    sb.append(".")
    if (jarPath != null) {
        sb.append(jarPath.fileName.toString().stripName().removeSuffix(".jar"))
        sb.append(".")
    }
    sb.append(macho.fileName.toString().stripName().removeSuffix(".dylib").removeSuffix(".jnilib"))
    return sb.toString()
}

// Keeps only letters, digits, '-', '_' and '.', then lowercases.
private fun String.stripName() = filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }.lowercase()

// Makes the Mach-O files of the bundle writable while the block runs, then restores their original permissions.
fun retainBundlePermissions(bundle: MacBundle, progress: ProgressReport.Tracker, block: () -> Unit) {
    // This shell is closed before block runs; only the collected permission map is carried out of
    // it.
    val perms = Shell.at(Path.of(".")).use { shell ->
        val perms = mutableMapOf<Path, Set<PosixFilePermission>>()
        val bundleName = bundle.type.name.lowercase()
        // Symbolic links are not followed, so links that point at Mach-O files are left out.
        val machOFiles = Files.walk(bundle.directory).use { stream ->
            stream.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && MacBundle.isMachOFile(it) }.toList()
        }
        ProgressGenerators.forEachWithProgress(
            machOFiles, progress, "Saving permissions for $bundleName bundle ${bundle.displayName}"
        ) {
            perms[it] = shell.getPermissions(it)
            shell.chmod(it, "+w")
        }
        perms
    }
    try {
        block()
    } finally {
        // A fresh shell restores the saved permissions whether block returned or threw.
        Shell.at(Path.of(".")).use { shell ->
            val bundleName = bundle.type.name.lowercase()
            ProgressGenerators.forEachWithProgress(
                perms.entries, progress, "Restoring permissions for $bundleName bundle ${bundle.displayName}"
            ) {
                shell.chmod(it.key, it.value, setOf())
            }
        }
    }
}

@Suppress("NAME_SHADOWING")
fun Shell.runExternalMacSigningCommand(
    commandBeforeSubstitution: String, configObject: Config, substitutions: Map<String, String>, progressMessage: String
) {
    // Send the script's stdout to the info log, stderr to the error log, and both to System.out.
    var command = commandBeforeSubstitution
    command += " >log:info 2>log:error >System.out 2>System.out"
    for ((k, v) in substitutions) {
        // Each "$key" is replaced by its value in double quotes, e.g. {APP=/a b} turns $APP into
        // "/a b".
        command = command.replace("$$k", "\"$v\"")
    }
    // Run from the directory of the config file, if known, and put that directory first on the PATH.
    val originPath = configObject.getOriginPath()
    if (originPath != null) {
        val configDir = originPath.parent
        if (configDir != null) {
            cd(configDir)
            // dir() is read after cd, so the config directory is searched before the existing PATH
            // entries.
            PATH = listOf(dir()) + PATH
        }
    }
    try {
        progressTracker?.report(ProgressReport.createIndeterminate(progressMessage))
        invoke(command)
    } catch (e: Throwable) {
        // Only SubprocessFailed is wrapped as a UserError; other throwables, including UserErrors,
        // are rethrown unchanged.
        val e = if (e !is UserError && e is SubprocessFailed) {
            UserError("External signing/notarization script did not run successfully.", e)
        } else {
            e
        }
        throw e
    } finally {
        // Completion is reported even when the command fails.
        progressTracker?.report(ProgressReport.create(progressMessage, 1, 1))
    }
}
