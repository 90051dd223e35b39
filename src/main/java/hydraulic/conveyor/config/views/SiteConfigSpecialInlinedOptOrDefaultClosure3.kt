/*
 * Supplies a delegate for an optional list-of-strings config entry that has a default. When
 * preread is true, the kebab-cased property name is read at once and the value is frozen in
 * OptOrPrereadValue3. When it is false, OptOrReadProperty3 receives the config, the name and the
 * default.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigSpecialInlinedOptOrDefaultClosure3<T : Any, D : Any>(
    private val preread: Boolean,
    private val config: Config,
    private val defaultValue: Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<String>> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val rop = if (preread) {
            // The default is used only when the read yields null.
            val value: Any? = config.let { it.read(name, OptOrPrereadType3().type) } ?: defaultValue
            OptOrPrereadValue3<Any, List<String>>(value)
        } else {
            OptOrReadProperty3<Any, List<String>>(config, name, defaultValue)
        }
        return rop as ReadOnlyProperty<Any?, List<String>>
    }
}
