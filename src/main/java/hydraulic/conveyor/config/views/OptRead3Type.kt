/*
 * Type holder whose type property OptRead3 passes to ConfigReaders.read on each property access.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class OptRead3Type : TypeHolder<String, Type>()
