/*
 * Declares an injection scope for Windows that depends on the OS scope and the Windows
 * configuration.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.WindowsConfig

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [OsScope::class, WindowsConfig::class])
annotation class WindowsOsScope
