/*
 * Provides the delegate for a Boolean setting, deriving the config key from the property name.
 * With preread set, the value is read once while the delegate is provided, so read errors surface
 * at declaration time; otherwise each property access reads again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigSpecialInlinedOptDefaultClosure<T, D>(
    private val preread: Boolean,
    private val source: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Boolean> {
        // Leading underscores are stripped before kebab conversion, so `_x` and `x` map to the
        // same key.
        val key0 = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            val value = ConfigReaders.read(source, key0, WindowsConfigSpecialInlinedOptDefaultClosure1x1().type)
            OptDefault1Value(value)
        } else {
            OptDefault1Reader(source, key0)
        }
    }
}
