/*
 * Builds a native launcher for one target machine by copying a prebuilt launcher binary out of the
 * resources, making it executable, and then patching settings into its bytes. JVMLauncher holds
 * the options for one launcher, and generate does all the work. It computes the flags, stack size
 * and JVM options through JVMSettingsCalculation. It then finds a marker token in the binary and
 * writes after it a fixed layout: a flags byte, a stack-size int, the NUL-terminated main class,
 * count-prefixed JVM options and count-prefixed constant app arguments. The whole buffer is then
 * written back over the file.
 */
package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.findTokenSliceInBuffer
import hydraulic.conveyor.config.models.JVMConfigWrapper
import hydraulic.conveyor.config.views.IJVMConfig
import hydraulic.conveyor.mac.deobfuscateBinary
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import org.tinylog.kotlin.Logger

data class JVMLauncher
(
    val launcherName: String,
    val machine: Machine,
    val jvmConfig: IJVMConfig.Launcher,
    val blockCodeInjection: Boolean = false,
    val aggressiveUpdates: Boolean = false,
    val consoleMode: Boolean = false,
    val overrideAPPDATAEnv: Boolean = true
)
{
    // toDirectory must already exist as a directory, or require throws before anything is copied.
    fun generate (toDirectory: Path, config: JVMConfigWrapper, isNativeImage: Boolean) {
        require(Files.isDirectory(toDirectory))
        // A missing main class fails here with IllegalStateException, before any file is written.
        val mainClass = jvmConfig.mainClass ?: error("Required value was null.")
        val outputFile = toDirectory.resolve(launcherName)
        val extension = if (machine.os == OperatingSystems.Windows) ".exe" else ""
        val extractFrom =  "/launcher$extension"
        // Dots in the machine's string form become path separators, so a value a.b resolves to
        // /launchers/a/b/launcher, with .exe added on Windows.
        javaClass.copyResourceTo("/launchers/${machine.toString().replace('.', '/')}${extractFrom}", outputFile)
        // Deobfuscate on macOS, then mark the copied launcher binary as executable.
        if (machine.os == OperatingSystems.macOS)
            deobfuscateBinary(outputFile)
        Shell.at(Path.of(".")).use { s -> s.chmod(outputFile, "+x", "") }
        FileChannel.open(outputFile, StandardOpenOption.READ, StandardOpenOption.WRITE).use({ file ->
            val byteBuffer = ByteBuffer.allocate(file.size().toInt())
            file.read(byteBuffer)
            // Compute the JVM flags.
            val (flags, stackSize, jvmOptions) = JVMSettingsCalculation.from(
                config.staging,
                config,
                jvmConfig, machine,
                blockCodeInjection && !isNativeImage,
                consoleMode,
                aggressiveUpdates, overrideAPPDATAEnv,
                isNativeImage
            )


            // Find the token, keeping track of space.
            val bufferSize = 16_384
            // All writes below go into the returned slice. Writing past its capacity raises
            // BufferOverflowException, which the catch below turns into a UserError.
            val buffer = findTokenSliceInBuffer(byteBuffer, "BURNED_IN_DATA 126fc1c4b3158f8597fb902a2820cd154dba343403648f4038277c79f8345e70", bufferSize)
            try {
                // Write the calculated settings byte and int.
                buffer.put(flags.toByte())

                // ByteBuffer defaults to big-endian order, so the stack size is stored high byte
                // first, after being truncated to an int.
                buffer.putInt(stackSize.toInt())

                // Write the main class.
                buffer.put(mainClass.toByteArray())
                // The NUL terminator lets the launcher find where the variable-length string ends.
                buffer.put(0x00)

                // Write the JVM args.
                Logger.trace { "JVM flags total size: " + (jvmOptions.fold(0, { n, it -> n + it.length}) + jvmOptions.size) }
                Logger.debug { "JVM flags:\n" + jvmOptions.joinToLines() }

                // The count is stored in a single byte, so it must be 255 or less. A count of 256
                // would otherwise wrap to 0.
                check(jvmOptions.size < 256)
                buffer.put(jvmOptions.size.toByte())
                jvmOptions.forEach({ arg ->
                    buffer.put(arg.toByteArray())
                    buffer.put(0x00)
                })


                // Write the constant app arguments.
                Logger.trace { "Constant app arguments total size: " + (config.constantAppArguments.fold(0, { n, it -> n + it.length}) + config.constantAppArguments.size) }
                check(config.constantAppArguments.size < 256)
                buffer.put(config.constantAppArguments.size.toByte())
                // If this check throws, the file is left unpatched, because the write-back only
                // happens after every put succeeds.
                config.constantAppArguments.checkForSuspiciousCommandLineFlags()
                config.constantAppArguments.forEach({ arg ->
                    buffer.put(arg.toByteArray())
                    buffer.put(0x00)
                })
            } catch (ex: BufferOverflowException) {
                // The copied launcher stays on disk without its settings, because the exception
                // skips the write-back.
                throw UserError("Your JVM arguments and constant app arguments together are too large. Please report this error so the buffer can be expanded. You used more than $bufferSize bytes.")
            }
            // This rewinds the buffer, whose position was moved by the earlier read, so the whole
            // patched image is written over the file from offset 0.
            byteBuffer.position(0)
            file.write(byteBuffer, 0)
        })
    }
}
