/*
 * Property delegate that performs the config read on every access of the property; nothing is
 * cached between reads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptDefault1Reader<T, V>(private val source: Config, private val path: String) : ReadOnlyProperty<T, V> {
    /**
     * The result is cast to V without a check, so a type mismatch is not detected here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V =
        ConfigReaders.read(source, path, WindowsConfigSpecialInlinedOptDefaultClosure1x3x1().type) as V

}
