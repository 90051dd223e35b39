/*
 * Subclasses TypeHolder with String as its first type argument and adds nothing else.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SiteConfigMoveFromOpt1LazyType constructor() : TypeHolder<String, Type>()
