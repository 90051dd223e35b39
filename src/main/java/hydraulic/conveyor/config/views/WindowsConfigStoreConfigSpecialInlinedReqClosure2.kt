/*
 * Binds a required String setting to a property. The key is derived from the property name, and
 * the value is always read immediately when the delegate is provided, never on access.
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

class WindowsConfigStoreConfigSpecialInlinedReqClosure2<T, D>(private val source: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        val key0 = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val value = ConfigReaders.read(source, key0, StoreConfigReq2Type().type)
            ?: throw ConfigException.Missing(source.origin(), key0)
        return StoreConfigReq2Value(value)
    }
}
