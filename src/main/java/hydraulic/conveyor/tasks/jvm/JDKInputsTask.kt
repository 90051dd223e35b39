/*
 * Imports the JDK inputs configured for one machine into a working area, then lazily finds a JDK
 * there. detectedJDK turns a failed detection into a user error with a platform hint when the area
 * has files. It returns null when the area is empty, and rejects a JDK that is not at the area's
 * root.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.factory.jvm.JDK
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Paths
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.relativeTo

@MachineScope
class JDKInputsTask(
    build: ConveyorBuildContext,
    private val machine: Machine,
    private val appConfig: AppConfig
) : ConveyorLayoutTreeTask(build, 4) {
    protected override fun calculateImports() {
        // An empty input list is accepted, which leaves an empty area that detectedJDK maps to
        // null.
        zeroImportsAreAnError = false
        // The !! throws if the config gives no input list for this machine.
        val list = appConfig.jvm.inputsFor(machine)!!
        importFromInputDefinitions(list)
    }

    val detectedJDK by lazy {
        val jdk = kotlin.runCatching { JDK.detect(result) }
        jdk.getOrElse {
            if (result.listDirectoryEntries().isNotEmpty()) {
                val hint = when {
                    // The CPU test comes first, so an ARM macOS machine gets the ARM hint.
                    machine.cpu != CPUArchitectures.AMD64 -> "\n• Does your chosen JDK support ARM? OpenJDK only starts to support it starting\n  with Java 17."
                    machine.os === OperatingSystems.macOS -> "\n• Are you using OpenJDK 11? If so, this distribution no longer supports macOS\n  in the latest revisions. Consider using a different distribution."
                    else -> ""
                }
                val summary: String = Shell.at(result).use { it.tree() }
                throw UserError("You have JDK inputs for $machine but no JDK could be located.\nLook in: $result\n${it.message}\n\n$summary\n\n${didYouImportAJDKMessage}$hint")
            } else {
                null
            }
        }?.also {
            // bundleRoot is preferred over path. For example, a JDK found at result/jdk yields
            // "jdk" and is rejected.
            val jdkRoot = (it.bundleRoot ?: it.path!!).relativeTo(result)
            if (jdkRoot != Paths.get("")) throw UserError("An imported JDK must be placed at the root of the working area, but it was found at: $jdkRoot")
        }
    }
}
