/*
 * Provides an optional SigningScripts delegate whose read timing is chosen by preread. With
 * preread set, the value is read once now and kept. Otherwise the config and key are kept, and the
 * value is read again on each access. Unlike the required providers, a null result is passed
 * through rather than raising Missing.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigSigningConfigSpecialInlinedOptDefaultClosure<T, D>(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, WindowsConfig.SigningScripts>> {
    @Suppress("UNUSED_PARAMETER")
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, WindowsConfig.SigningScripts> {
        val name = property.name

        val key = name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        @Suppress("UNCHECKED_CAST")
        return if (preread)
            SigningConfigOptDefaultValue1<Any?, WindowsConfig.SigningScripts>(config.read(key, SigningConfigOptDefaultType1().type)) as ReadOnlyProperty<Any?, WindowsConfig.SigningScripts>
        else SigningConfigOptDefaultLazy<Any?, WindowsConfig.SigningScripts>(config, key) as ReadOnlyProperty<Any?, WindowsConfig.SigningScripts>
    }
}
