/*
 * Lazy delegate that reads the GitHub options at its path from the config anew on every property
 * access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigOptReader3<T, V>(val config: Config, val path: String) : ReadOnlyProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return config.read(path, SiteConfigOptReaderType3().type)
    }
}
