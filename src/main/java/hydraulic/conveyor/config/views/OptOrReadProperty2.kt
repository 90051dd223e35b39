package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the value on every access; used when `preread` is false.
 */
class OptOrReadProperty2<T : Any, V : Any?>(
    private val config: Config,
    private val path: String,
    private val defaultValue: Any?,
) : ReadOnlyProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return config.let { it.read(path, OptOrReadType2().type) } ?: defaultValue
    }
}
