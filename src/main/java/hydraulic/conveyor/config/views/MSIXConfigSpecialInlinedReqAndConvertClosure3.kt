/*
 * Subclasses TypeHolder with String and Type arguments, adding no members.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class MSIXConfigSpecialInlinedReqAndConvertClosure3 : TypeHolder<String, Type>()
