/*
 * Declares a runtime-retained avaje-inject scope requiring the machine scope and the Mac OS scope.
 */
package hydraulic.conveyor.app

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
@InjectModule(requires = [MachineScope::class, MacOsScope::class])
annotation class MacMachineScope
