/*
 * Gives String as TypeHolder's type argument; WindowsConfigSpecialInlinedOptDefaultClosure3x3
 * reads config with its type.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class OptDefault3ReaderType :
    TypeHolder<String, Type>()
