/*
 * Supplies the delegate for a required String setting. The key is read once when the property is
 * bound, and the result is captured in a fixed holder.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigGitHubOptionsSpecialInlinedReqClosure<T, D> constructor(
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    public override operator fun provideDelegate(
            thisRef: Any?,
            property: KProperty<*>,
    ): ReadOnlyProperty<Any?, String> {
        // The config key is the property name without leading underscores, in kebab case.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val option: Any? = config.read(path, SiteConfigGitHubOptionsSpecialReq1Type().type)
        // A null read is treated as missing. Binding then fails at once with
        // ConfigException.Missing, which names the config origin and the path, instead of failing
        // on a later access.
        if (option == null) {
            throw ConfigException.Missing(config.origin(), path)
        }
        return SiteConfigGitHubOptionsSpecialReq1Value(option)
    }
}
