/*
 * Works like SiteConfigMoveFromSpecialInlinedOptDefaultClosure, but for an optional
 * SiteConfig.S3Options value that is read as one typed object.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigMoveFromSpecialInlinedOptDefaultClosure2<T, D> constructor(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SiteConfig.S3Options?>> {
    public override operator fun provideDelegate(
            thisRef: Any?,
            property: KProperty<*>,
    ): ReadOnlyProperty<Any?, SiteConfig.S3Options?> {
        // The config key is the property name without leading underscores, in kebab case.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // In preread mode, the options are read and wrapped at binding time with
        // SiteConfigMoveFromOpt2PrereadType as the target type. No fallback applies, so a null
        // read stays null.
        return if (preread) {
            SiteConfigMoveFromOpt2PrereadValue(
                config.read(
                        path,
                        SiteConfigMoveFromOpt2PrereadType().type)
            )
        } else {
            // Lazy mode defers the read to each access of the property.
            SiteConfigMoveFromOpt2Lazy(config, path)
        }
    }
}
