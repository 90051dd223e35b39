/*
 * Provides the delegate for a WindowsConfig.StoreConfig setting, keyed by the property name. It
 * reads either immediately, wrapping the result in a fixed-value delegate, or lazily through a
 * reader delegate, depending on the preread flag passed in.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigSpecialInlinedOptDefaultClosure2<T, D>(
    private val preread: Boolean,
    private val source: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, WindowsConfig.StoreConfig>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, WindowsConfig.StoreConfig> {
        // Same key rule as the Boolean variant: leading underscores are trimmed, then the name is
        // kebab-cased.
        val key0 = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // Eager path: read now and freeze the result in a value delegate.
        return if (preread) {
            val value = ConfigReaders.read(source, key0, OptDefault2Type().type)
            OptDefault2Value(value)
        } else {
            OptDefault2Reader(source, key0)
        }
    }
}
