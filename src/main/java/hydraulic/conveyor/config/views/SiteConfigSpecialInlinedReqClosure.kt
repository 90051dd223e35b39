/*
 * Supplies a delegate for a required config entry, reading it once when the delegate is provided.
 * The path is the property name with leading underscores dropped and then kebab-cased. A null read
 * throws ConfigException.Missing with the config's origin, so a missing entry fails at
 * declaration. A present value is held in a RequiredValue.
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

class SiteConfigSpecialInlinedReqClosure<T : Any, D : Any>(
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
        // TODO this duplicated
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val value = config.let { it.read(name, SiteConfigSpecialInlinedReqClosure1x1().type) }
            ?: throw ConfigException.Missing(config.origin(), name)

        @Suppress("RemoveExplicitTypeArguments") return RequiredValue<Any, Any>(value) as ReadOnlyProperty<Any?, String?>
    }
}
