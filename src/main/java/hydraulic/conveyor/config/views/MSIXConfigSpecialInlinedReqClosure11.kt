/*
 * Binds a delegated property to a required list of strings taken from the Config at a key built
 * from the property's name.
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

class MSIXConfigSpecialInlinedReqClosure11(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<String>> {
        val relativeConfigPath = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null result from read is raised as ConfigException.Missing with the config's origin;
        // this fails when the owning property is set up, not on first access.
        @Suppress("UNCHECKED_CAST")
        val value = config.read(relativeConfigPath,
        MSIXConfigSpecialReq11Type().type)
                ?: throw ConfigException.Missing(config.origin(), relativeConfigPath)

        return MSIXConfigSpecialReq11Value(value)
    }
}
