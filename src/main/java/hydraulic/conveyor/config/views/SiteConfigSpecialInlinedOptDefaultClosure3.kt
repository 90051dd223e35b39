/*
 * Supplies the delegate behind a GitHubOptions property, taking the config path from the
 * property's name, so a property named _releaseSite reads release-site. With preread set, the
 * value is read once here and then served unchanged by SiteConfigOptValue3. Otherwise
 * SiteConfigOptReader3 reads the path again on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigSpecialInlinedOptDefaultClosure3<T, D>(val preread: Boolean, val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SiteConfig.GitHubOptions>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, SiteConfig.GitHubOptions> {
        // Config path is the property name without leading underscores, in kebab case
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // provideDelegate runs while the owning property is initialised, so reading here makes a
        // missing or invalid value fail at that point rather than at first use.
        return if (preread) {
            val raw = config.read(path, SiteConfigOptType3().type)
            SiteConfigOptValue3<T, D>(raw) as ReadOnlyProperty<Any?, SiteConfig.GitHubOptions>
        } else {
            SiteConfigOptReader3<T, D>(config, path) as ReadOnlyProperty<Any?, SiteConfig.GitHubOptions>
        }
    }
}
