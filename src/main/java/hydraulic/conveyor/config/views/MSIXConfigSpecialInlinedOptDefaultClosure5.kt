/*
 * Builds the delegate for a nullable String config property, choosing by preread between reading
 * the value now and reading it on every access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MSIXConfigSpecialInlinedOptDefaultClosure5<T, D>(private val preread: Boolean, private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
    // Config key is the property name without leading underscores, in kebab-case.
    val configPath = toCasingStyle(property.name.trimStart('_'), CasingStyle.KEBAB_CASE)
    // With preread, read runs once when the delegate is provided; otherwise SpecialOptReader5
    // calls read on each property access.
    if (preread) {
      return SpecialOptValue5(read(config, configPath, SpecialOptType5().type))
    } else {
      return SpecialOptReader5(config, configPath)
    }
  }
}
