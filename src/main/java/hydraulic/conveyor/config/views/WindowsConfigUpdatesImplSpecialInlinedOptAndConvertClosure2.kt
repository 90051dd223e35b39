/*
 * Binds an optional Int setting that is read with a caller-given type and then passed through a
 * caller-given converter. Reading and conversion both happen once, when the delegate is provided,
 * and the delegate returned only holds the converted result.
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

class WindowsConfigUpdatesImplSpecialInlinedOptAndConvertClosure2<T, D>(
    private val source: Config,
    private val type: Type,
    private val convert: (Any) -> Any
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Int>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Int> {
        val key0 = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val value = ConfigReaders.read(source, key0, type)
        // An absent key yields null and skips convert entirely.
        val converted = value?.let {
            try {
                convert(it)
            } catch (e: Exception) {
                // Any converter exception becomes BadValue for the key; with no message, key `foo`
                // and IllegalArgumentException give "foo failed validation
                // (IllegalArgumentException)".
                throw ConfigException.BadValue(key0, e.message ?: ("$key0 failed validation (${e.javaClass.simpleName})"), e)
            }
        }
        return UpdatesOptAndConvert2Value(converted)
    }
}
