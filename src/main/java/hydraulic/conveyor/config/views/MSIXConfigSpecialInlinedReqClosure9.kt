/*
 * Supplies a delegate for a required nested config, read once when the property is delegated,
 * using the type held by MSIXConfigSpecialInlinedReqClosure9x1. A missing path throws instead of
 * yielding a delegate.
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

class MSIXConfigSpecialInlinedReqClosure9<T, D>(private val thisReq: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Config>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Config> {
    // The config path is the property name without leading underscores, in kebab-case.
    val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
    val value = ConfigReaders.read(thisReq, name, MSIXConfigSpecialInlinedReqClosure9x1().type)
    // Because provideDelegate runs when the property is initialized, a missing section fails then,
    // reporting the parent config's origin.
    requireNotNull(value) { throw ConfigException.Missing(thisReq.origin(), name) }
    return RequiredConfigValue(value)
  }
}
