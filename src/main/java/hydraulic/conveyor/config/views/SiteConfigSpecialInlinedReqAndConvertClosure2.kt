/*
 * Builds a property delegate that reads a required config value of the given reflected type, runs
 * it through a conversion function to a URI, and returns that fixed result on every read. The
 * lookup and conversion happen once, when the delegate is provided. A missing key or a failed
 * conversion therefore throws a ConfigException at that point, not on later reads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import java.net.URI
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigSpecialInlinedReqAndConvertClosure2(
    private val thisReqAndConvert: Config,
    private val type: Type,
    private val convert: (Any) -> URI,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, URI>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, URI> {
        // The config key is the property name without leading underscores, in kebab case.
        val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null result from read counts as an absent key.
        val converted = (thisReqAndConvert.read(key, type)
            ?: throw ConfigException.Missing(thisReqAndConvert.origin(), key)).let {
            try {
                convert(it)
            } catch (e: Exception) {
                // The error points at the origin of the stored value rather than the whole config.
                // When the conversion exception has no message, it falls back to one naming the
                // key and the exception class.
                throw ConfigException.BadValue(
                    thisReqAndConvert.getValue(key).origin(), key,
                    e.message ?: ("$key failed validation (${e::class.java.simpleName})"), e
                )
            }
        }
        return ReadOnlyProperty { _, _ -> converted }
    }
}
