package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds a value that was read once when the delegate was provided.
 */
class OptOrPrereadValue4<T : Any, V : Any?>(
    private val value: Any?
) : ReadOnlyProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return value
    }
}
