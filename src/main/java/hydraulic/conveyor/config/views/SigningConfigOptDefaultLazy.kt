package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningConfigOptDefaultLazy<T, V>(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<T, Any?> {
    // Reads the value on every access instead of once up front.
    override fun getValue(thisRef: T, property: KProperty<*>): Any? = config.read(path, SigningConfigOptDefaultType2().type)
}
