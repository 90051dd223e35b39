/*
 * Supplies the delegate for an optional Boolean setting with a fallback. Depending on preread, it
 * either reads the key once when the property is bound, or hands off to a reader that consults the
 * config and applies the fallback on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigGitHubOptionsSpecialInlinedOptOrDefaultClosure<T, D> constructor(
    private val preread: Boolean,
    private val config: Config,
    private val defaultValue: Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean?>> {
    public override operator fun provideDelegate(
            thisRef: Any?,
            property: KProperty<*>,
    ): ReadOnlyProperty<Any?, Boolean?> {
        // The config key is the property name without leading underscores, in kebab case.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // With preread, the key is read here at binding time, so a read failure surfaces when the
        // owning object is built. A null result is replaced by defaultValue before it is wrapped.
        return if (preread) {
            SiteConfigGitHubOptionsSpecialOptOr1PrereadValue(
                config.read(path, SiteConfigGitHubOptionsSpecialOptOr1PrereadType().type)
                    ?: defaultValue
            )
        } else {
            // Otherwise the read and the fallback are both deferred to each getValue call.
            SiteConfigGitHubOptionsSpecialOptOr1Lazy(config, path, defaultValue)
        }
    }
}
