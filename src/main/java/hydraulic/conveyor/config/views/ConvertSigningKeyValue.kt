/*
 * Property delegate that returns one SigningKeyConfig fixed at construction, so every read of the
 * property yields that same instance.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

public class ConvertSigningKeyValue
internal constructor(
    private val converted: SigningKeyConfig
) : ReadOnlyProperty<Any?, SigningKeyConfig> {
    public override fun getValue(thisRef: Any?, property: KProperty<*>): SigningKeyConfig = converted
}
