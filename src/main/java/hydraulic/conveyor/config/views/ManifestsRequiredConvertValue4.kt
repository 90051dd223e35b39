/*
 * Property delegate that hands back the value given at construction, ignoring owner and property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ManifestsRequiredConvertValue4<T, V>(
    private val converted: Any?,
) : ReadOnlyProperty<T, Any?> {
    override fun getValue(thisRef: T, property: KProperty<*>): Any? = converted
}
