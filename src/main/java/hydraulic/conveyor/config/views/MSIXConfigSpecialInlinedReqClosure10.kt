/*
 * Binds a delegated property to a required string-to-string map read from the Config under a key
 * built from the property's name. The read happens once, in provideDelegate, when the owning
 * property is set up.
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

class MSIXConfigSpecialInlinedReqClosure10(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Map<String, String>>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, Map<String, String>> {
        // Leading underscores are stripped before kebab-casing, so _foo and foo look up the same
        // key.
        val relativeConfigPath = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        @Suppress("UNCHECKED_CAST")
        val value = config.read(relativeConfigPath,
        MSIXConfigSpecialReq10Type().type)
                ?: throw ConfigException.Missing(config.origin(), relativeConfigPath)

        return MSIXConfigSpecialReq10Value(value)
    }
}
