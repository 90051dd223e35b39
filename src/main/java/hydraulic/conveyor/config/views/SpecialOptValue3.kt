/*
 * Returns the value fixed at construction for every access, ignoring thisRef and property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SpecialOptValue3<T : Any?, V> (private val value: V) : ReadOnlyProperty<T, V> {
  override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
