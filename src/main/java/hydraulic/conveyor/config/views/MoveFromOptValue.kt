/*
 * Property delegate that returns a value fixed at construction, cast unchecked to V? on every
 * read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MoveFromOptValue<T, V>(
        private val value: Any?
) : ReadOnlyProperty<T, V?> {
    override fun getValue(thisRef: T, property: KProperty<*>): V? = value as V?
}
