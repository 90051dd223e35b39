/*
 * Delegate returning a value fixed at construction; the unchecked cast to V means mismatches
 * surface only at use.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class WindowsConfigStoreConfigSpecialInlinedOptDefaultClosure1x2<T, V>(private val value: Any?) : ReadOnlyProperty<T, V> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        return value as V
    }

}
