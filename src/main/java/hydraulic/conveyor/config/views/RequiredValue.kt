/*
 * Holds one already-resolved value and hands it back unchanged on every property read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredValue<T : Any, V : Any>(
    private val value: Any?
) : ReadOnlyProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return value
    }
}
