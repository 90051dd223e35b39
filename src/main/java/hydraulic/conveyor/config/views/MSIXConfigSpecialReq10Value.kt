package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Implementation of [ReadOnlyProperty] that keeps in memory a parsed value
 */
class MSIXConfigSpecialReq10Value<V>(private val value: Any) :
    ReadOnlyProperty<Any?, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): V = value as V
}
