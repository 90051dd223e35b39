/*
 * Carries the Boolean target type that the lazy optional reader passes to config.read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SiteConfigGitHubOptionsSpecialOptOr1LazyType constructor() : TypeHolder<Boolean, Type>()
