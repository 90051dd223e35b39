/*
 * Declares an injection scope whose beans require BaseScope and a SiteConfig that must be provided
 * to it.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.SiteConfig

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [BaseScope::class, SiteConfig::class])
annotation class SiteScope
