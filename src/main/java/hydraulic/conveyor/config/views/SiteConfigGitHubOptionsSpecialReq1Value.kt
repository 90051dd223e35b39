/*
 * Returns the value fixed at construction on every access, ignoring both the owner and the
 * property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigGitHubOptionsSpecialReq1Value<T, V> constructor(
    private val value: Any?,
) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    public override operator fun getValue(thisRef: T, property: KProperty<*>): V = value as V
}
