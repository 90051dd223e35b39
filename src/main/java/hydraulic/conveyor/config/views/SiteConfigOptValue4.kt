/*
 * Delegate returning a value fixed at construction, so property access never touches the config.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigOptValue4<T, V>(val value: Any?) : ReadOnlyProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return value
    }
}
