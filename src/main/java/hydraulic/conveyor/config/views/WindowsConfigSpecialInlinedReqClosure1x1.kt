/*
 * Declares a TypeHolder subclass for Boolean and Type, adding no members.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class WindowsConfigSpecialInlinedReqClosure1x1 : TypeHolder<Boolean, Type>()
