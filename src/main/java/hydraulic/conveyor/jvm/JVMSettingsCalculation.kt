/*
 * Builds the JVM argument list for a packaged app on a given target machine, along with a byte of
 * launcher flags and a thread stack size. from assembles the options in a fixed order: the
 * optional attach block, then the launcher's own options, a class path, a library path, expansion
 * of the <libpath> token, a module-limit fixup and the file encoding. Flags are computed after
 * that, because computing them removes -XstartOnFirstThread from the list. The stack size is read
 * last, from any -Xss option.
 */
package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.config.views.IJVMConfig
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.relativeTo
import org.tinylog.kotlin.Logger

/**
 * Holds the finished options with the flag byte and stack size in bytes; instances come only from
 * from().
 */
data class JVMSettingsCalculation private constructor(
	val flags: UByte,
	val stackSize: UInt,
	val options: List<String>
) {
	override fun toString(): String {
		val bulletedString = options.bulletedList()
		// Flags print in binary, so console mode plus UTF-8 shows as 110.
		return "Calculated JVM arguments (flags=${flags.toString(2)}, stackSize=$stackSize):\n$bulletedString"
	}
	companion object {
		/*
		 * Calculates which JVM flags and options to inject into the app for the purpose of making it run correctly on the user's computer.
		 */
		fun from(
			staging: Path,
			config: IJVMConfig,
			launcher: IJVMConfig.Launcher,
			machine: Machine,
			blockCodeInjection: Boolean,
			consoleMode: Boolean,
			aggressiveUpdates: Boolean,
			overrideAPPDATAEnv: Boolean,
			isNativeImage: Boolean
		): JVMSettingsCalculation {
			val jvmOptions = mutableListOf<String>()
			if (blockCodeInjection) {
				require(!isNativeImage)
				jvmOptions.blockCodeInjection()
			}
			jvmOptions += launcher.getOptions(machine)
			jvmOptions.checkForSuspiciousCommandLineFlags()
			if (!isNativeImage) {
				jvmOptions.addClassPathProperty(staging, launcher, machine)
			}
			// The library path must be added before the <libpath> token is expanded, or its token
			// would stay literal.
			jvmOptions.addJavaLibraryPathProperty(machine)
			jvmOptions.expandLibPathToken(machine)
			if (!isNativeImage) {
				jvmOptions.fixupLimitModulesFlag()
			}
			jvmOptions.maybeForceJVMFileEncoding(config)
			// Must follow every other list edit: it strips -XstartOnFirstThread, so the returned
			// options never contain it.
			val flags = jvmOptions.computeFlags(consoleMode, aggressiveUpdates, overrideAPPDATAEnv, config)
			val stackSize = jvmOptions.parseXSSFlag()
			return JVMSettingsCalculation(flags, stackSize, jvmOptions)
		}

		// Each setting occupies its own bit of the returned byte.
		private fun MutableList<String>.computeFlags(consoleMode: Boolean, aggressiveUpdates: Boolean, overrideAPPDATAEnv: Boolean, config: IJVMConfig): UByte {
			// Bits are 1 for first-thread start, 2 console, 4 UTF-8, 8 aggressive updates and 0x10
			// for the APPDATA override.
			var flags: UByte = if (remove("-XstartOnFirstThread")) 1u else 0u
			if (consoleMode)
				flags = flags or 2u
			if (aggressiveUpdates)
				flags = flags or 8u
			if (overrideAPPDATAEnv)
				flags = flags or 0x10u
			if (config.fileEncoding == "UTF-8")
				flags = flags or 4u
			return flags
		}

		private fun MutableList<String>.fixupLimitModulesFlag() {
			val index = indexOfFirst { it.startsWith("--limit-modules=") }
			if (index == -1) return
			// Only the first --limit-modules option is checked; for example,
			// "--limit-modules=java.base" becomes
			// "--limit-modules=java.base,hydraulic.conveyor.launcher".
			val entries = this[index].removePrefix("--limit-modules=").split(',')
			val moduleToAdd = "hydraulic.conveyor.launcher"
			if (moduleToAdd in entries) return
			Logger.debug { "--limit-modules would exclude $moduleToAdd, adding it back." }
			this[index] += ",$moduleToAdd"
		}

		private fun MutableList<String>.blockCodeInjection() {
			Logger.debug { "Disabling the JVM attach mechanism because the binaries will be signed." }
			add("-XX:+DisableAttachMechanism")
		}

		private fun List<String>.parseXSSFlag(): UInt  {
			// Default stack size is 2 MiB unless a single -Xss flag says otherwise.
			var stackSize = 2097152u
			val flags = filter { it.startsWith("-Xss") }
			// With zero or several -Xss options, singleOrNull yields null and the default stays;
			// "-Xss4m" yields "4m".
			val option = flags.singleOrNull()?.drop(4)
			if (option != null) {
				val multiplier: UInt
				val pieceToParse = if (option.last().isDigit()) {
					multiplier = 1u
					option
				} else {
					multiplier = when (option.last().uppercaseChar()) {
						'K' -> 1024u
						'M' -> 1024u * 1024u
						'G' -> 1024u * 1024u * 1024u
						else -> throw UserError("Could not parse stack size $option")
					}
					option.dropLast(1)
				}
				// The product is taken as a ULong so that overflow beyond UInt is caught: "4m"
				// gives 4 × 1048576 = 4194304, while "8G" exceeds UInt.MAX_VALUE and raises a
				// UserError.
				stackSize = pieceToParse.toUIntOrNull()?.toULong()?.times(multiplier)?.takeIf { it <= UInt.MAX_VALUE }?.toUInt() ?:
					throw UserError("Could not parse stack size: $pieceToParse")
			}
			return stackSize
		}

		private fun MutableList<String>.maybeForceJVMFileEncoding(config: IJVMConfig) {
			// A null or "host" encoding adds nothing, so the JVM's own default applies.
			if (config.fileEncoding == null || config.fileEncoding == "host")
				return
			add("-Dfile.encoding=${config.fileEncoding}")
		}

		private fun libPathWithAmpersandsForMachine(machine: Machine): String =
			when (machine.os) {
				OperatingSystems.Windows -> "&&..\\bin"
				OperatingSystems.macOS -> "&&/../runtime/Contents/Home/lib"
				OperatingSystems.Linux -> "&&/../runtime/lib/"
				else -> error("Unsupported OS")
			}

		private fun MutableList<String>.expandLibPathToken(machine: Machine) {
			// Replaces every occurrence in every option, including the one added to
			// java.library.path.
			replaceAll { it.replace("<libpath>", libPathWithAmpersandsForMachine(machine)) }
		}

		private fun MutableList<String>.addJavaLibraryPathProperty(machine: Machine) {
			val propertyName = "-Djava.library.path="
			if (any { it.startsWith(propertyName) }) {
				Logger.debug { "User has specified their own java.library.path value, not setting." }
				return
			}
			// Note the ; path separator syntax on Windows.
			add(propertyName + (if (machine.os == OperatingSystems.Windows) "&&;<libpath>" else "<libpath>:&&"))
		}

		private fun MutableList<String>.addClassPathProperty(staging: Path, launcher: IJVMConfig.Launcher, machine: Machine) {
			val classPathSep = if (machine.os == OperatingSystems.Windows) ";" else ":"
			val dirSep = if (machine.os == OperatingSystems.Windows) "\\" else "/"
			// Each class path entry is listed through the shell, then relativized to staging and
			// rejoined with the target's separator; on Windows, staging/lib/a.jar becomes
			// "&&\lib\a.jar".
			val relClassPath = Shell.at(staging).use { shell ->
				launcher.classPath.flatMap { shell.ls(it) }.map { it.relativeTo(staging).joinToString(dirSep) }
			}
			// If no files match, no class path property is added.
			if (relClassPath.isNotEmpty())
				add("-Djava.class.path=" + relClassPath.joinToString(classPathSep) { "&&$dirSep$it" })
		}
	}
}
