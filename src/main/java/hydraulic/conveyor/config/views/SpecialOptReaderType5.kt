/*
 * Type token for String, captured by subclassing TypeHolder.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SpecialOptReaderType5: TypeHolder<String, Type>()
