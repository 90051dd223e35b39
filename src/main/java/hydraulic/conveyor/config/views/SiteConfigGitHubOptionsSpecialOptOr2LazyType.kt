/*
 * Carries a String target type, exposed through TypeHolder's type property, for config.read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SiteConfigGitHubOptionsSpecialOptOr2LazyType constructor() : TypeHolder<String, Type>()
