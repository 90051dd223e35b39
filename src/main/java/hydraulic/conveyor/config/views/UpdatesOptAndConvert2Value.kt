/*
 * Property delegate returning a value converted once at delegate creation, or null when the key
 * was absent.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class UpdatesOptAndConvert2Value<T, V>(val converted: Any?) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V =
        converted as V

}
