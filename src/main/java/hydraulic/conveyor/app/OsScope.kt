/*
 * Declares an injection scope that requires only BaseScope and an OperatingSystem, with no machine
 * or architecture.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.OperatingSystem

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [BaseScope::class, OperatingSystem::class])
annotation class OsScope
