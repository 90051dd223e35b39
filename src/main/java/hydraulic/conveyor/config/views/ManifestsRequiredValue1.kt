/*
 * Property delegate that returns its constructor's non-null value on every read, whatever the
 * receiver.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ManifestsRequiredValue1<T, V>(
    private val value: Any,
) : ReadOnlyProperty<T, Any> {
    override fun getValue(thisRef: T, property: KProperty<*>): Any = value
}
