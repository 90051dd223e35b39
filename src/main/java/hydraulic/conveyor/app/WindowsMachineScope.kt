/*
 * Declares an injection scope that requires both MachineScope and WindowsOsScope, so it needs
 * everything either of them needs.
 */
package hydraulic.conveyor.app

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [MachineScope::class, WindowsOsScope::class])
annotation class WindowsMachineScope
