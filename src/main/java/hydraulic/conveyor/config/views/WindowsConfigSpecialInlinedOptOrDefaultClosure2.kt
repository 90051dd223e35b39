/*
 * Supplies Boolean property delegates keyed by the property name in kebab-case. With preread, the
 * key is read once and the value or defaultValue is stored in BooleanValueDelegate. Otherwise
 * BooleanLookupDelegate receives the config, the path and the default.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigSpecialInlinedOptOrDefaultClosure2<T, D>(val preread: Boolean, val thisOptOr: Config, val defaultValue: Any?) :
    PropertyDelegateProvider<D?, ReadOnlyProperty<D?, Boolean>> {
    override fun provideDelegate(thisRef: D?, property: KProperty<*>): ReadOnlyProperty<D?, Boolean> {
        // Config key: property name without leading underscores, in kebab-case
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            // With preread, a failing read throws here during delegation, not on first access.
            BooleanValueDelegate<D, Boolean>(
                thisOptOr.read<Any?>(path, BooleanTypeHolder().type)
                    ?: defaultValue
            )
        } else {
            BooleanLookupDelegate<D, Boolean>(thisOptOr, path, defaultValue)
        }
    }
}
