/*
 * Returns the value given at construction on every read, cast unchecked to V.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FileAssociationsValueDelegate<T, V>(val converted: Any?): ReadOnlyProperty<T?, V> {
    override fun getValue(thisRef: T?, property: KProperty<*>): V {
        return converted as V
    }
}
