/*
 * Property delegate that calls ConfigReaders.read on its path each time the property is read, so
 * no value is cached between reads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MoveFromOptConfigValue<T, V>(
        private val config: Config,
        private val path: String
) : ReadOnlyProperty<T, V?> {
    override fun getValue(thisRef: T, property: KProperty<*>): V? = ConfigReaders.read(config, path, MoveFromOptConfigType().type)
}
