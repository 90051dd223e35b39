/*
 * Supplies a String property delegate built once, when the property is delegated. It reads the
 * property's path from the config as the given type, rejects a missing value, runs the convert
 * function on the value and wraps the result. Later reads return that stored result without
 * reading the config again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MSIXConfigSpecialInlinedReqAndConvertClosure4<T, D>(
  private val thisReqAndConvert: Config,
  private val type: Type,
  private val convert: (Any?) -> Any?
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
    // The config path is the property name without leading underscores, in kebab-case.
    val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
    val rawValue = ConfigReaders.read(thisReqAndConvert, name, type)
    // A null read throws Missing, carrying the whole config's origin.
    val value = requireNotNull(rawValue) { throw ConfigException.Missing(thisReqAndConvert.origin(), name) }
    val converted = with(thisReqAndConvert) {
      try {
        convert(value)
      } catch (err: Exception) {
        // getValue here is the Config's own, so the error points at the value's origin. A
        // message-less error falls back to one naming the exception class.
        throw ConfigException.BadValue(getValue(name).origin(), name, err.message ?: "$name failed validation (${err.javaClass.simpleName})", err)
      }
    }
    return ConvertedValue2(converted)
  }
}
