/*
 * Supplies the delegate for an optional String setting with no default. It chooses between a value
 * read once at binding and a reader that consults the config on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigMoveFromSpecialInlinedOptDefaultClosure<T, D> constructor(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
    public override operator fun provideDelegate(
            thisRef: Any?,
            property: KProperty<*>,
    ): ReadOnlyProperty<Any?, String?> {
        // The config key is the property name without leading underscores, in kebab case.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // With preread, the key is read now, so errors appear when the owner is built. A null read
        // stays null, because unlike the GitHub options closure this one has no fallback.
        return if (preread) {
            SiteConfigMoveFromOpt1PrereadValue(
                config.read(
                        path,
                        SiteConfigMoveFromOpt1PrereadType().type)
            )
        } else {
            // Otherwise only the path is stored, and the key is read on each access.
            SiteConfigMoveFromOpt1Lazy(config, path)
        }
    }
}
