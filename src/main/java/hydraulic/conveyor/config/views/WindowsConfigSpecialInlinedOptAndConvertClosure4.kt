/*
 * Builds an Updates property delegate when the property is delegated. It reads the kebab-case key
 * made from the property name, runs convert on a non-null raw value, and wraps the result, or
 * null, in UpdatesValueDelegate, so config is read and converted only once.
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

class WindowsConfigSpecialInlinedOptAndConvertClosure4<T, D>(
    val thisOptAndConvert: Config,
    val type: Type,
    val convert: (raw: Any) -> Any
) : PropertyDelegateProvider<D?, ReadOnlyProperty<D?, WindowsConfig.Updates>> {
    override fun provideDelegate(thisRef: D?, property: KProperty<*>) =
        thisOptAndConvert.read<Any?>(property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE), type)
            .let { raw -> if (raw != null) try { convert(raw) } catch (e: Exception) {
                    throw ConfigException.BadValue(property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE),
                        e.message ?: "${property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)} failed validation (${e.javaClass.simpleName})", e)
                } else null }
            .let { UpdatesValueDelegate<D, WindowsConfig.Updates>(it) }
}
