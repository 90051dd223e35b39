/*
 * Supplies a delegate for an optional Boolean config entry that has a default, decided when the
 * delegate is provided. With preread, the kebab-cased property name is read at once and held in
 * OptOrPrereadValue4. Without it, the config, the name and the default pass to OptOrReadProperty4.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigSpecialInlinedOptOrDefaultClosure4<T : Any, D : Any>(
    private val preread: Boolean,
    private val config: Config,
    private val defaultValue: Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Boolean> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val rop = if (preread) {
            // A null read falls back to defaultValue before the value is wrapped.
            val value: Any? = config.let { it.read(name, OptOrPrereadType4().type) } ?: defaultValue
            OptOrPrereadValue4<Any, Boolean>(value)
        } else {
            OptOrReadProperty4<Any, Boolean>(config, name, defaultValue)
        }
        return rop as ReadOnlyProperty<Any?, Boolean>
    }
}
