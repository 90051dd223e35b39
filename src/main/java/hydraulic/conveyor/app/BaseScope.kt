/*
 * Declares a custom avaje-inject scope whose module needs AppConfig and ConveyorBuildContext
 * supplied from outside.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.AppConfig
import io.avaje.inject.InjectModule
import jakarta.inject.Scope

@Scope
@InjectModule(
    requires = [AppConfig::class, ConveyorBuildContext::class],
)
annotation class BaseScope
