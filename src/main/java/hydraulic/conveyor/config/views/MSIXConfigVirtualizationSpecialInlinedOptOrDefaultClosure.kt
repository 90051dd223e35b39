/*
 * Builds the delegate for a List<String> config property that falls back to a supplied default.
 * With preread the list is read once while the delegate is provided; otherwise the path and
 * default go to a reader used on access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MSIXConfigVirtualizationSpecialInlinedOptOrDefaultClosure<T, D>(private val preread: Boolean, private val config: Config, private val default: Any?) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<String>> {
    // Config key is the property name without leading underscores, in kebab-case.
    val configPath = toCasingStyle(property.name.trimStart('_'), CasingStyle.KEBAB_CASE)
    if (preread) {
      val value: List<String>? = read(config, configPath, MSIXConfigVirtualizationSpecialInlinedOptOrDefaultClosure1x1().type)
      // A null result from read is replaced by default, so default applies only when read returns
      // null.
      return MSIXConfigVirtualizationSpecialInlinedOptOrDefaultClosure1x2(value ?: default)
    } else {
      return MSIXConfigVirtualizationSpecialInlinedOptOrDefaultClosure1x3(config, configPath, default)
    }
  }
}
