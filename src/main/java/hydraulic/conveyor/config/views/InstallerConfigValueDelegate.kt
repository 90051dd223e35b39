/*
 * Returns the value captured at construction on every access, cast unchecked to V, without reading
 * config.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class InstallerConfigValueDelegate<T, V>(val value: Any?) : ReadOnlyProperty<T?, V> {
    override fun getValue(thisRef: T?, property: KProperty<*>): V {
        return value as V
    }
}
