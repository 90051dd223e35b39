/*
 * Read-only delegate returning the String passed to its constructor; every access yields the same
 * value.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

public class ReqStringValue
internal constructor(private val value: String) : ReadOnlyProperty<Any?, String> {
    public override fun getValue(thisRef: Any?, property: KProperty<*>): String = value
}
