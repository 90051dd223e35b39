/*
 * Read-only delegate that returns the WindowsConfig.Manifests already read from config, so
 * property access never goes back to the Config.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

public class ReqManifestsValue
internal constructor(private val value: WindowsConfig.Manifests) : ReadOnlyProperty<Any?, WindowsConfig.Manifests> {
    public override fun getValue(thisRef: Any?, property: KProperty<*>): WindowsConfig.Manifests = value
}
