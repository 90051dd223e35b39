/*
 * Builds a property delegate that reads a required list-of-strings value from the given config.
 * The value is keyed by the property name and read once, when the delegate is provided. A null
 * result throws ConfigException.Missing carrying the config's origin, so every later read returns
 * the same stored value.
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

class SiteConfigSpecialInlinedReqClosure2(private val thisReq: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<String>> {
        // The config key is the property name without leading underscores, in kebab case.
        val key = toCasingStyle(property.name.dropWhile { it == '_' }, CasingStyle.KEBAB_CASE)
        // The requested type comes from a new SiteConfigSpecialInlinedReqClosure2x1 instance on
        // each call.
        val value = thisReq.read(key, SiteConfigSpecialInlinedReqClosure2x1().type)
            ?: throw ConfigException.Missing(thisReq.origin(), key)
        // The cast to List<String> is unchecked at runtime.
        @Suppress("UNCHECKED_CAST")
        return ReadOnlyProperty { _, _ -> value as List<String> }
    }
}
