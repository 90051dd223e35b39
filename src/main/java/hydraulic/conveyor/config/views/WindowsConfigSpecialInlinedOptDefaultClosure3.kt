/*
 * Supplies a String property delegate keyed by the property's kebab-case name. With preread, the
 * key is read once when the delegate is created and the value is captured. Otherwise the config
 * and path go to a second delegate class.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigSpecialInlinedOptDefaultClosure3<T, D>(val preread: Boolean, val thisOpt: Config) : PropertyDelegateProvider<D?, ReadOnlyProperty<D?, String>> {
    override fun provideDelegate(thisRef: D?, property: KProperty<*>): ReadOnlyProperty<D?, String> {
        // Config key: property name without leading underscores, in kebab-case
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)

        return if (preread) {
            // Read's nullable result is passed on unchanged, since no default is applied here.
            WindowsConfigSpecialInlinedOptDefaultClosure3x2(thisOpt.read<String?>(path, WindowsConfigSpecialInlinedOptDefaultClosure3x1().type))
        } else {
            WindowsConfigSpecialInlinedOptDefaultClosure3x3(thisOpt, path)
        }
    }
}
