/*
 * Property delegate that returns a value fixed at construction, cast to V without a check on each
 * access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigStoreConfigSpecialInlinedReqClosure1x2<T, V>(val value : Any?) : ReadOnlyProperty<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>): V = value as V
}
