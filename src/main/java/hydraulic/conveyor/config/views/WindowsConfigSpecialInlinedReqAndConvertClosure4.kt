/*
 * Reads a required value from config, converts it with a caller-supplied function and binds the
 * resulting SigningKeyConfig to a property. provideDelegate runs once when the property is
 * initialized, so reading and validation happen eagerly; later reads return the stored result via
 * ConvertSigningKeyValue.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

public class WindowsConfigSpecialInlinedReqAndConvertClosure4
internal constructor(
    private val config: Config,
    private val type: Type,
    private val convert: Function1<Any?, Any?>
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SigningKeyConfig>> {
    public override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, SigningKeyConfig> {
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
    
        val value = ConfigReaders.read<Any>(config, path, type) ?: throw ConfigException.Missing(config.origin(), path)
        val converted =
            try {
                convert(value)
            } catch (e: Exception) {
                val origin = config.getValue(path).origin()
                // Exceptions without a message fall back to a message naming the path and the
                // exception's class.
                val message = e.message ?: "$path failed validation (${e::class.java.simpleName})"
                throw ConfigException.BadValue(origin, path, message, e)
            }
        // The cast sits outside the try, so a wrong result type escapes as ClassCastException, not
        // BadValue.
        return ConvertSigningKeyValue(converted as SigningKeyConfig)
    }
}
