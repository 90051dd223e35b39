/*
 * Supplies a delegate for a required String property by reading the kebab-case option named after
 * the property, using the type from S3ReqType3.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigS3OptionsSpecialInlinedReqClosure3<T, D>(
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>) =
        property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
            .let { option ->
                val value = ConfigReaders.read(config, option, S3ReqType3().type)
                    ?: throw ConfigException.Missing(config.origin(), option)
                // Reached only with a non-null value, because a null read throws Missing at the
                // config's origin when the delegate is provided.
                S3ReqValue3<Any?, String>(value)
            }
}
