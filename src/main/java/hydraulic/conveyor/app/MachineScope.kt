/*
 * Declares a dependency-injection scope whose beans rely on BaseScope plus a Machine,
 * OperatingSystem and CPUArchitecture that must be provided to it.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystem

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [BaseScope::class, Machine::class, OperatingSystem::class, CPUArchitecture::class])
annotation class MachineScope
