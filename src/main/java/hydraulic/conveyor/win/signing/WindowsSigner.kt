package hydraulic.conveyor.win.signing

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators
import hydraulic.conveyor.osdetect.isFileAWindowsPEBinary
import hydraulic.conveyor.tasks.JarSigner
import hydraulic.factory.builds.Summarizable
import hydraulic.shell.Shell
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.name
import org.tinylog.kotlin.Logger

/** A mechanism for signing installers and binary files. */
interface WindowsSigner : JarSigner, Summarizable {
    val willSign: Boolean

    /** If this returns false, the file won't be passed to [sign]. */
    fun isSignable(path: Path): Boolean = isFileAWindowsPEBinary(path)

    /** Returns true if the given file already carries our signature. */
    fun fileIsAlreadySignedByUs(signable: Path): Boolean

    /** Adds a signature to the given file. */
    fun sign(file: Path)

    override fun summarize(): String = toString()

    /**
     * Signs every signable file inside a jar, replacing each one with its signed copy.
     */
    override fun signJarContents(jarFile: Path, progress: ProgressReport.Tracker) {
        if (!willSign) return
        Logger.debug { "Signing contents of ${jarFile.fileName}" }
        FileSystems.newFileSystem(jarFile).use { fs ->
            // Find every binary file inside the jar.
            val filesToSign = mutableListOf<Path>()
            Files.walkFileTree(
                fs.rootDirectories.single(),
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (isSignable(file))
                            filesToSign.add(file)
                        return FileVisitResult.CONTINUE
                    }
                }
            )

            if (filesToSign.isNotEmpty()) {
                Shell.at(Path.of(".")).use { shell ->
                    shell.cd(shell.mktmp()) {
                        for (path in ProgressGenerators.withProgress(filesToSign, progress, "Sign contents of ${jarFile.fileName}")) {
                            val tempPath = shell.div(
                                jarFile.parent,
                                jarFile.name.replace(".", "_") + "_" + path.name
                            )
                            Files.copy(path, tempPath)
                            sign(tempPath)
                            Files.copy(tempPath, path, StandardCopyOption.REPLACE_EXISTING)
                            Files.delete(tempPath)
                        }
                    }
                }
            }
        }
    }
}
