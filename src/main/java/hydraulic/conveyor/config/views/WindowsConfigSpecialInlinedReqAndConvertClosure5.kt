/*
 * Named subclass of TypeHolder with its type arguments fixed to String and Type.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

public class WindowsConfigSpecialInlinedReqAndConvertClosure5 : TypeHolder<String, Type>()
