/*
 * Reads an optional Boolean setting on each access and falls back to the stored default.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigGitHubOptionsSpecialOptOr1Lazy<T, V> constructor(
    private val config: Config,
    private val path: String,
    private val defaultValue: Any?,
) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    public override operator fun getValue(thisRef: T, property: KProperty<*>): V {
        // Nothing is cached: each getValue re-reads path, so every null read yields defaultValue.
        val value: Any? = config.read(path, SiteConfigGitHubOptionsSpecialOptOr1LazyType().type) ?: defaultValue
        return value as V
    }
}
