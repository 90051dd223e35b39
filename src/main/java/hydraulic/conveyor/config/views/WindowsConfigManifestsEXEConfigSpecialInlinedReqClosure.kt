/*
 * Supplies a delegate for a required setting, with no conversion step. The value is read under a
 * key derived from the property name, using the type held by a new
 * WindowsConfigManifestsEXEConfigSpecialInlinedReqClosure1x1.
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

class WindowsConfigManifestsEXEConfigSpecialInlinedReqClosure<T, D>(
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    @Suppress("UNUSED_PARAMETER")
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        val name = property.name

        val key = name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null read counts as absent and is reported as ConfigException.Missing against the
        // config's origin, so the delegate never wraps null.
        val value: Any = config.read(key, WindowsConfigManifestsEXEConfigSpecialInlinedReqClosure1x1().type) ?: throw ConfigException.Missing(config.origin(), key)
        @Suppress("UNCHECKED_CAST")
        return ExeConfigRequiredValue1<Any?, String>(value) as ReadOnlyProperty<Any?, String>
    }
}
