/*
 * Builds a property delegate whose value is read from a Typesafe Config and converted once, at the
 * moment the delegate is provided. The config path is the property name with leading underscores
 * stripped and then kebab-cased. Any exception from the conversion becomes a
 * ConfigException.BadValue for that path. The converted result is held in a fixed-value delegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import java.lang.reflect.Type

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigSpecialInlinedOptAndConvertClosure2<T : Any, D : Any>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> Any,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {

        // TODO this duplicated
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val value = config.read(name, type)

        // A null read skips conversion, so the property stays null and no validation error is
        // raised.
        val converted = value?.let {
            try {
                convert.invoke(it)
            } catch (ex: Exception) {
                // When the exception has no message, a fallback naming the path and the
                // exception's class is used instead.
                throw ConfigException.BadValue(name, ex.message ?: "$name failed validation (${ex::class.java.simpleName})", ex)
            }
        }

        @Suppress("RemoveExplicitTypeArguments") val rop = SiteConfigSpecialInlinedOptAndConvertClosure2x1<Any, Any>(converted)
        return rop as ReadOnlyProperty<Any?, String?>
    }
}
