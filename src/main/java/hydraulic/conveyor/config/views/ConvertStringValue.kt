/*
 * Read-only delegate returning the String given to its internal constructor on every access,
 * whatever the owner or property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

public class ConvertStringValue
internal constructor(private val converted: String) : ReadOnlyProperty<Any?, String> {
    public override fun getValue(thisRef: Any?, property: KProperty<*>): String = converted
}
