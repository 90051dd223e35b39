/*
 * Supplies read-only property delegates that look up a config value at a path derived from the
 * property's name, reading it as a nullable String type. With preread set, the value is read once
 * when the delegate is created; otherwise every property access reads the config again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class WindowsConfigSigningScriptsSpecialInlinedOptDefaultClosure<T, D>(private val preread: Boolean, private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, D>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, D> {
        // Convert the field name to kebab case, skipping leading underscores.
        val path = toCasingStyle(property.name.dropWhile { c -> c == '_' }, CasingStyle.KEBAB_CASE)

        if (preread) {
            // The cast to D is unchecked because D is erased, so a type mismatch only shows up
            // where the caller uses the value.
            val value = ConfigReaders.read<Any>(config, path, object : TypeHolder<String?>() {}.type) as D
            return object : ReadOnlyProperty<Any?, D> {
                override fun getValue(thisRef: Any?, property: KProperty<*>): D = @Suppress("UNCHECKED_CAST") (value as D)
            }
        } else {
            return object : ReadOnlyProperty<Any?, D> {
                override fun getValue(thisRef: Any?, property: KProperty<*>): D {
                    return ConfigReaders.read<Any>(config, path, object : TypeHolder<String?>() {}.type) as D
                }
            }
        }

    }
}
