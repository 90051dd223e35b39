/*
 * Type holder whose type property the third closure passes to ConfigReaders.read when prereading a
 * value.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class OptProvider3Type : TypeHolder<String, Type>()
