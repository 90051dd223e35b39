/*
 * Declares a runtime-retained avaje-inject scope whose module requires the machine scope,
 * `CLibrary`, `LinuxMachine` and the Linux OS scope.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CLibrary
import dev.hydraulic.types.machines.LinuxMachine

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
@InjectModule(requires = [MachineScope::class, CLibrary::class, LinuxMachine::class, LinuxOsScope::class])
annotation class LinuxMachineScope
