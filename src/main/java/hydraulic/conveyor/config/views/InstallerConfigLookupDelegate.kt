/*
 * Reads the config path again on every property access, using defaultValue whenever read yields
 * null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class InstallerConfigLookupDelegate<T, V>(val thisOptOr: Config, val path: String, val defaultValue: Any?) : ReadOnlyProperty<T?, V> {
    override fun getValue(thisRef: T?, property: KProperty<*>): V {
        // Both casts are unchecked, so a type mismatch fails only where the caller uses the
        // result.
        return thisOptOr
            .read<Any?>(path, InstallerConfigLookupType().type) as V?
            ?: defaultValue as V
    }
}
