/*
 * Supplies a delegate for a required URI property. The kebab-case option named after the property
 * is read, passed through convert, and the result is held for later reads. All checks run when the
 * delegate is provided, so a missing or invalid option fails as soon as the owning property is set
 * up.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import java.lang.reflect.Type
import java.net.URI

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigMoveFromSpecialInlinedReqAndConvertClosure2<T, D>(
        private val config: Config,
        private val type: Type,
        private val convert: (Any?) -> Any?
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, URI>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>) =
            property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
                    .let { option ->
                        val value = ConfigReaders.read(config, option, type)
                                ?: throw ConfigException.Missing(config.origin(), option)
                        // A null read means the option is absent, and it has already raised
                        // Missing against the origin of the whole config.
                        val converted = try {
                            convert(value)
                        } catch (e: Exception) {
                            // The failure is reported at the option's own origin. If the exception
                            // has no message, for example an IllegalArgumentException on base-url,
                            // the message becomes "base-url failed validation
                            // (IllegalArgumentException)".
                            throw ConfigException.BadValue(config.getValue(option).origin(),
                                    option,
                                    e.message ?: "$option failed validation (${e.javaClass.simpleName})", e)
                        }
                        MoveFromReqConvertedValue<Any?, URI>(converted)
                    }
}
