/*
 * Binds a required WindowsConfig.Manifests from config to a delegated property, with no conversion
 * step. The read happens once in provideDelegate when the property is initialized, and the result
 * is wrapped in ReqManifestsValue for all later reads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

public class WindowsConfigSpecialInlinedReqClosure2
internal constructor(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, WindowsConfig.Manifests>> {
    public override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, WindowsConfig.Manifests> {
        // Leading underscores are dropped before casing, so _manifests and manifests map to one
        // path.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
    
        val value =
            ConfigReaders.read<WindowsConfig.Manifests>(config, path, ReqManifestsType().type)
                ?: throw ConfigException.Missing(config.origin(), path)
        return ReqManifestsValue(value)
    }
}
