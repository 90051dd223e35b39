/*
 * Binds a delegated property to a required string from the Config, keyed by the property name with
 * leading underscores removed and converted to kebab case.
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

class MSIXConfigSpecialInlinedReqClosure4(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String> {
        val relativeConfigPath = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        @Suppress("UNCHECKED_CAST")
        val value = config.read(relativeConfigPath,
        MSIXConfigSpecialInlinedReqClosure4x1().type)
                ?: throw ConfigException.Missing(config.origin(), relativeConfigPath)

        // The Config is read once, when the delegate is created, and the fetched value is wrapped
        // in MSIXConfigSpecialReq4Value, which becomes the property's delegate.
        return MSIXConfigSpecialReq4Value(value)
    }
}
