/*
 * Delegate that hands back a value converted before construction, unchanged on every access, doing
 * no work itself.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigSpecialInlinedOptAndConvertClosure2x1<T, V>(private val converted: Any?) : ReadOnlyProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return converted
    }
}
