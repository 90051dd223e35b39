/*
 * Supplies a delegate for an optional GitHubOptions property. The config key is the property name
 * with leading underscores removed, converted to kebab case.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigMoveFromSpecialInlinedOptDefaultClosure3<T, D>(
        private val preread: Boolean,
        private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SiteConfig.GitHubOptions?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>) =
            property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
                    .let { option ->
                        if (preread) {
                            MoveFromOptValue<Any?, SiteConfig.GitHubOptions?>(ConfigReaders.read(config, option, MoveFromOptTypeHolder().type))
                        } else {
                            MoveFromOptConfigValue<Any?, SiteConfig.GitHubOptions?>(config, option)
                        }
                    }
}
