/*
 * Property delegate that looks up a fixed path in a config on every access instead of caching the
 * result.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.TypeHolder
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class WindowsConfigStoreConfigSpecialInlinedOptDefaultClosure1x3<T, V>(private val config: Config, private val path: String) : ReadOnlyProperty<T, V> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // Read as a nullable String type, then cast unchecked to V.
        return ConfigReaders.read<Any>(config, path, object : TypeHolder<String?>() {}.type) as V
    }

}
