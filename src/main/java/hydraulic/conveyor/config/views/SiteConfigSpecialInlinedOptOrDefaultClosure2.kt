/*
 * Supplies a delegate for an optional config entry with a default, chosen when the delegate is
 * created. With preread set, the value at the kebab-cased property name is read immediately and
 * fixed in OptOrPrereadValue2. Otherwise, OptOrReadProperty2 is handed the config, name and
 * default, and the read is left to it.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigSpecialInlinedOptOrDefaultClosure2<T : Any, D : Any>(
    private val preread: Boolean,
    private val config: Config,
    private val defaultValue: Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SiteConfig.ConsistencyCheckMode?>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, SiteConfig.ConsistencyCheckMode?> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val rop = if (preread) {
            // The default replaces only a null result from read, so a present value always wins.
            val value: Any? = config.let { it.read(name, OptOrPrereadType2().type) } ?: defaultValue
            OptOrPrereadValue2<Any, SiteConfig.ConsistencyCheckMode?>(value)
        } else {
            OptOrReadProperty2<Any, SiteConfig.ConsistencyCheckMode?>(config, name, defaultValue)
        }
        return rop as ReadOnlyProperty<Any?, SiteConfig.ConsistencyCheckMode?>
    }
}
