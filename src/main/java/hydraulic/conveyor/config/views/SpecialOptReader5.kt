/*
 * Reads the config value at path on every getValue call, with no caching, using
 * SpecialOptReaderType5's type.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SpecialOptReader5<T : Any?, V> (private val config: Config, private val path: String) : ReadOnlyProperty<T, V> {
  override fun getValue(thisRef: T, property: KProperty<*>): V = read(config, path, SpecialOptReaderType5().type)
}
