/*
 * Supplies a delegate for an optional setting: the value is read from a Typesafe Config, under a
 * key derived from the property name, then passed through convert. A null read skips conversion
 * and yields null, and a conversion failure becomes ConfigException.BadValue.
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

class WindowsConfigInstallerConfigSpecialInlinedOptAndConvertClosure2<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
    /**
     * Kotlin calls this once, when the delegated property is initialised, so config errors surface
     * while the owning object is built.
     */
    @Suppress("UNUSED_PARAMETER")
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
        val name = property.name

        // Leading underscores are dropped before the kebab-case conversion, so __fooBar is
        // converted as fooBar.
        val key = name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        val value: Any? = config.read(key, type)
        val converted = if (value != null) {
            try {
                convert(value)
            } catch (e: Exception) {
                throw ConfigException.BadValue(key, e.message ?: "$key failed validation (${e::class.java.simpleName})", e)
            }
        } else {
            null
        }

        @Suppress("UNCHECKED_CAST")
        return InstallerOptAndConvertValue<Any?, String?>(converted) as ReadOnlyProperty<Any?, String?>
    }
}
