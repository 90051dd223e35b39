/*
 * A read-only property delegate whose every read returns the stored value, unchecked-cast to V.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConvertedValue2<T, V>(private val converted: Any?) : ReadOnlyProperty<T, V> {
  override fun getValue(thisRef: T, property: KProperty<*>): V = converted as V
}
