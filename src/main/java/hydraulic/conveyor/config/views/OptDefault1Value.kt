/*
 * Property delegate that hands back a value already read when the delegate was created.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptDefault1Value<T, V>(val value: Any?) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V =
        value as V

}
