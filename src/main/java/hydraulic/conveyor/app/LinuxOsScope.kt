/*
 * Declares a runtime-retained avaje-inject scope whose module requires the OS scope and
 * `LinuxConfig`.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.LinuxConfig

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
@InjectModule(requires = [OsScope::class, LinuxConfig::class])
annotation class LinuxOsScope
