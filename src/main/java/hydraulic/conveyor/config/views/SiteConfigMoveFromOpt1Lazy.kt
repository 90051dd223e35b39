/*
 * Reads an optional setting from its path on each access. No default applies, so a null read is
 * returned as null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigMoveFromOpt1Lazy<T, V> constructor(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    public override operator fun getValue(thisRef: T, property: KProperty<*>): V {
        // The target type comes from a fresh SiteConfigMoveFromOpt1LazyType on every call.
        val value: Any? = config.read(path, SiteConfigMoveFromOpt1LazyType().type)
        return value as V
    }
}
