/*
 * Supplies a delegate for a nullable MSIXConfig.Virtualization property that is read from a
 * Typesafe Config at a path built from the property's name. With preread true, the value is read
 * once while the delegate is provided and then returned on every get. Otherwise, each get reads
 * the config again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MSIXConfigSpecialInlinedOptDefaultClosure6<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<D, MSIXConfig.Virtualization?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<D, MSIXConfig.Virtualization?> {
        // Config path: property name without leading underscores, in kebab case.
        val path = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // Example: a property named __outputDir gets the path output-dir. With preread, any
        // failure from read happens during provideDelegate rather than on the first get.
        return if (preread) {
            val value: MSIXConfig.Virtualization? = config.read(path, MSIXConfigSpecialInlinedOptDefaultClosure6x1().type)
            MSIXConfigSpecialInlinedOptDefaultClosure6x2(value)
        } else object : ReadOnlyProperty<D, MSIXConfig.Virtualization?> {
            override fun getValue(
                thisRef: D,
                property: KProperty<*>
            ): MSIXConfig.Virtualization? = config.read(path, MSIXConfigSpecialInlinedOptDefaultClosure6x3x1().type)
        }
    }
}
