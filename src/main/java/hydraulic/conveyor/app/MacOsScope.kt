/*
 * Declares a runtime-retained avaje-inject scope whose module requires the OS scope and
 * `MacConfig`.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.MacConfig

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
@InjectModule(requires = [OsScope::class, MacConfig::class])
annotation class MacOsScope
