/*
 * Read-only delegate whose getValue always returns the Boolean fixed at construction, regardless
 * of owner or property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

public class ReqFlagValue
internal constructor(private val value: Boolean) : ReadOnlyProperty<Any?, Boolean> {
    public override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = value
}
