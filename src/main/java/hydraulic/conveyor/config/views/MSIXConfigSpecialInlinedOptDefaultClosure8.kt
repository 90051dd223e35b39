/*
 * Supplies a delegate for a nullable Boolean property that is read from a Typesafe Config at a
 * path derived from the property's name. Choosing preread true makes provideDelegate read the
 * value once and return it on every get. Choosing false defers the read to each getValue call.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MSIXConfigSpecialInlinedOptDefaultClosure8<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<D, Boolean?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<D, Boolean?> {
        // Config path: property name without leading underscores, in kebab case.
        val path = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // Example: for a property named _autoStart, the path is auto-start. The preread branch
        // reads it now and keeps the result; the other branch reads it on every get.
        return if (preread) {
            // An anonymous TypeHolder subclass carries Boolean as its type argument at runtime, so
            // read gets the target type.
            val value: Boolean? = config.read(path, object : TypeHolder<Boolean>() {}.type)
            object : ReadOnlyProperty<D, Boolean?> {
                override fun getValue(
                    thisRef: D,
                    property: KProperty<*>
                ): Boolean? = value
            }
        } else object : ReadOnlyProperty<D, Boolean?> {
            override fun getValue(
                thisRef: D,
                property: KProperty<*>
            ): Boolean? = config.read(path, object : TypeHolder<Boolean>() {}.type)
        }
    }
}
