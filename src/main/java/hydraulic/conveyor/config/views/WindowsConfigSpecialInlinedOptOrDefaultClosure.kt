/*
 * Supplies InstallerConfig property delegates keyed by the property name in kebab-case. With
 * preread, the key is read once at delegation, and a null result is replaced by defaultValue
 * before InstallerConfigValueDelegate captures it. Otherwise InstallerConfigLookupDelegate repeats
 * that read and fallback on every access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigSpecialInlinedOptOrDefaultClosure<T, D>(
    val preread: Boolean,
    val thisOptOr: Config,
    val defaultValue: Any?
) : PropertyDelegateProvider<D?, ReadOnlyProperty<D?, WindowsConfig.InstallerConfig>> {
    override fun provideDelegate(thisRef: D?, property: KProperty<*>): ReadOnlyProperty<D?, WindowsConfig.InstallerConfig> {
        // Config key: property name without leading underscores, in kebab-case
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // For the same config, both branches give the same value and differ only in when the read
        // happens.
        return if (preread)
            InstallerConfigValueDelegate<D, WindowsConfig.InstallerConfig>(
                thisOptOr.read<Any?>(path, InstallerConfigTypeHolder().type)
                    ?: defaultValue)
        else {
            InstallerConfigLookupDelegate<D, WindowsConfig.InstallerConfig>(thisOptOr, path, defaultValue)
        }
    }
}
