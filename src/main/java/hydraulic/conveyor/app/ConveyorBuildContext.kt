/*
 * Wraps a BuildContext and delegates everything to it except the tool name and path resolution. It
 * builds a tree of avaje-inject bean scopes from the app config: a base scope, a site scope under
 * it, one scope per operating system under base, and one scope per machine under its OS scope. OS
 * and machine scopes are built on first request and cached in two maps. Lookups return null for an
 * OS or machine that no configured machine uses, while a null OS or machine reads from the site
 * scope. When a scope is built, tasks from its generic module, and for a machine also from its
 * machine module, get a "display-label" entry in taskExtraData.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.BaseModule
import hydraulic.conveyor.LinuxOsModule
import hydraulic.conveyor.WindowsOsModule
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.LinuxMachineModule
import hydraulic.conveyor.tasks.MacMachineModule
import hydraulic.conveyor.tasks.MachineModule
import hydraulic.conveyor.tasks.OsModule
import hydraulic.conveyor.tasks.SiteModule
import hydraulic.conveyor.tasks.WindowsMachineModule
import hydraulic.conveyor.tasks.mac.MacOsModule
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.grabbag.unreachable
import io.avaje.inject.BeanScope
import kotlin.reflect.KClass

/**
 * resolvePath strips this prefix and resolves the rest against the origin directory.
 */
const val TASK_PATH_PREFIX: String = "TASK/"

class ConveyorBuildContext(
    private val delegate: BuildContext,
    var appConfig: AppConfig,
) : BuildContext by delegate {
    override val buildToolName: String
        get() = "Hydraulic Conveyor"

    /**
     * Built on first use from the appConfig held at that moment; the site and OS scopes use it as
     * their parent.
     */
    private val base by lazy {
        BeanScope.builder()
            .modules(BaseModule(appConfig, this))
            .build()
    }

    /**
     * The null-OS and null-machine lookups read from this scope.
     */
    val _site by lazy {
        BeanScope.builder()
            .parent(base)
            .modules(SiteModule(appConfig.site))
            .build()
    }

    private val scopesForMachines = HashMap<Machine, BeanScope>()

    private val scopesForOperatingSystems = HashMap<OperatingSystem, BeanScope>()

    override fun resolvePath(originTask: BuildTask?, path: String): BuildContext.ResolutionResult {
        // Task-relative paths are resolved by the default implementation.
        if (path.startsWith(TASK_PATH_PREFIX)) {
            // For example, "TASK/out/a" is passed on as originDirectory/out/a.
            return super.resolvePath(
                originTask, originDirectory.resolve(path.removePrefix(TASK_PATH_PREFIX)).toString()
            )
        }
        // Any other path is resolved against the origin directory and normalized, so "../x" leaves
        // that directory; the other two result fields are null.
        val path = originDirectory.resolve(path).normalize()
        return BuildContext.ResolutionResult(path, null, null)

    }

    inline fun <reified T : Any> objectForOperatingSystem(os: OperatingSystem): T? = objectForOperatingSystem(os, T::class)
    inline fun <reified T : Any> objectForMachine(machine: Machine): T? = objectForMachine(machine, T::class)

    private fun machineActive(machine: Machine): Boolean =
        appConfig.machines.contains(machine)

    /**
     * An OS counts as active when at least one configured machine runs it.
     */
    private fun osActive(os: OperatingSystem): Boolean =
        appConfig.machines.map { it.os }.contains(os)

    /**
     * An inactive OS yields null here instead of reaching the check in the scope builder.
     */
    fun <T : Any> objectForOperatingSystem(os: OperatingSystem?, type: KClass<T>): T? = when {
        os == null -> _site.get(type.java)
        !osActive(os) -> null
        else -> this._scopeForOperatingSystems(os).get(type.java)
    }

    fun <T : Any> objectForMachine(machine: Machine?, type: KClass<T>): T? =
        when {
            machine == null -> _site.get(type.java)
            !machineActive(machine) -> null
            else -> this._scopeForMachine(machine).get(type.java)
        }

    /**
     * Unlike objectForMachine, an unconfigured machine is not mapped to null: the check in
     * _scopeForMachine throws IllegalStateException.
     */
    fun tasksForMachine(machine: Machine?): Set<BuildTask> = if (machine == null) {
        _site.list(BuildTask::class.java).toSet()
    } else {
        this._scopeForMachine(machine).list(BuildTask::class.java).toSet()
    }

    private fun _scopeForOperatingSystems(os: OperatingSystem): BeanScope {
        val appOses = appConfig.machines.map(Machine::os)
        check(os in appOses.toSet())

        scopesForOperatingSystems[os]?.let { return it }

        // Each supported OS needs its config section, and checkNotNull throws if that section is
        // null; any other OS goes to unreachable.
        val osModule = when (os) {
            OperatingSystems.Windows -> WindowsOsModule(checkNotNull(appConfig.windows))
            OperatingSystems.Linux -> LinuxOsModule(checkNotNull(appConfig.linux))
            OperatingSystems.macOS -> MacOsModule(checkNotNull(appConfig.mac))
            else -> unreachable(os)
        }

        val genModule = OsModule(os)


        val osScope = BeanScope.builder()
            .parent(base)
            .modules(genModule, osModule)
            .build()

        // Only tasks whose class belongs to the generic OsModule get the "for <os>" label.
        for (task in osScope.list(BuildTask::class.java)) {
            val taskClass = task.javaClass
            if (taskClass in genModule.classes()) {
                task.taskExtraData["display-label"] = "for ${os}"
            }
        }

        scopesForOperatingSystems[os] = osScope

        return osScope
    }

    private fun _scopeForMachine(machine: Machine): BeanScope {
        check(machine in appConfig.machines)

        scopesForMachines[machine]?.let { return it }

        // A Linux machine is cast to LinuxMachine so that its C library can be passed to the
        // module.
        val machineModule = when (machine.os) {
            OperatingSystems.Windows -> WindowsMachineModule()
            OperatingSystems.Linux -> LinuxMachineModule(
                (machine as LinuxMachine).cLibrary,
                machine
            )

            OperatingSystems.macOS -> MacMachineModule()
            else -> unreachable(machine.os)
        }

        val genModule = MachineModule(machine, machine.os, machine.cpu)

        // Because the parent is the OS scope, building a machine scope first builds and caches
        // that OS scope.
        val scope = BeanScope.builder()
            .parent(_scopeForOperatingSystems(machine.os))
            .modules(genModule, machineModule)
            .build()

        for (task in scope.list(BuildTask::class.java)) {
            val taskClass = task.javaClass

            // Generic module classes are checked first and get the OS and CPU, for example "for
            // <os> ARM" on AARCH64. Machine module classes get only the CPU, as in "for ARM", and
            // any other task keeps its entry.
            val displayLabel =
                when {
                    taskClass in genModule.classes() -> "for ${machine.os} ${shortDisplayName(machine.cpu)}"
                    taskClass in machineModule.classes() -> "for ${shortDisplayName(machine.cpu)}"
                    else -> continue
                }

            task.taskExtraData["display-label"] = displayLabel
        }

        scopesForMachines[machine] = scope

        return scope
    }

    /**
     * Architectures other than the three listed fall back to their displayName.
     */
    private fun shortDisplayName(arch: CPUArchitecture): String = when (arch) {
        CPUArchitectures.X86 -> "Intel 32-bit"
        CPUArchitectures.AMD64 -> "Intel"
        CPUArchitectures.AARCH64 -> "ARM"
        else -> arch.displayName
    }


}
