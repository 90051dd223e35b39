/*
 * Supplies a delegate for a required setting that is read with the given Type and then converted.
 * The value is fixed when Kotlin calls provideDelegate, once per delegated property.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigManifestsSpecialInlinedReqAndConvertClosure4<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, WindowsConfig.Manifests.EXEConfig>> {
    @Suppress("UNUSED_PARAMETER")
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, WindowsConfig.Manifests.EXEConfig> {
        val name = property.name

        val key = name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null read fails with ConfigException.Missing before convert runs.
        val value: Any = config.read(key, type) ?: throw ConfigException.Missing(config.origin(), key)
        val converted = try {
            convert(value)
        } catch (e: Exception) {
            // Any conversion exception is rewrapped as BadValue, carrying the origin of the raw
            // value at key. When the exception has no message, text such as "foo failed validation
            // (IllegalStateException)" is used.
            throw ConfigException.BadValue(config.getValue(key).origin(), key, e.message ?: "$key failed validation (${e::class.java.simpleName})", e)
        }

        @Suppress("UNCHECKED_CAST")
        return ManifestsRequiredConvertValue4<Any?, WindowsConfig.Manifests.EXEConfig>(converted) as ReadOnlyProperty<Any?, WindowsConfig.Manifests.EXEConfig>
    }
}
