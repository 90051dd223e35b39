/*
 * Subclass of TypeHolder with String and Type arguments, declaring nothing further.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SiteConfigSpecialInlinedOptDefaultClosure1x1 : TypeHolder<String, Type>()
