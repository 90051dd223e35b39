/*
 * Supplies a delegate for a nullable String property that is read from a Typesafe Config at a path
 * taken from the property's name. With preread true, read runs once inside provideDelegate and the
 * result is captured by the returned object. Otherwise, every getValue call runs read again with
 * the same path.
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

class MSIXConfigSpecialInlinedOptDefaultClosure7<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<D, String?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<D, String?> {
        // Config path: property name without leading underscores, in kebab case.
        val path = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            // The anonymous TypeHolder subclass keeps String as a type argument that is visible at
            // runtime, so read is told which type to produce.
            val value: String? = config.read(path, object : TypeHolder<String>() {}.type)
            object : ReadOnlyProperty<D, String?> {
                override fun getValue(
                    thisRef: D,
                    property: KProperty<*>
                ): String? = value
            }
        } else object : ReadOnlyProperty<D, String?> {
            /**
             * Nothing is cached here, so each access repeats the config lookup and any conversion
             * read does.
             */
            override fun getValue(
                thisRef: D,
                property: KProperty<*>
            ): String? = config.read(path, object : TypeHolder<String>() {}.type)
        }
    }
}
