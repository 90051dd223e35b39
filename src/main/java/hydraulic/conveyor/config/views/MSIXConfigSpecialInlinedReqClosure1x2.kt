/*
 * Wraps an already-known non-null value as a read-only delegate that returns it for every receiver
 * and property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MSIXConfigSpecialInlinedReqClosure1x2<T, V : Any>(
    private val value: V
) : ReadOnlyProperty<T, V> {

    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
