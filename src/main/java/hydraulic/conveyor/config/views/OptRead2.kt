/*
 * Property delegate that reads its config path again on every access, using the type held by
 * OptRead2Type, and casts the result to V without a check.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptRead2<T, V>(val thisOpt: Config, val path : String) : ReadOnlyProperty<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>): V = ConfigReaders.read(thisOpt,path,OptRead2Type().type) as V
}
