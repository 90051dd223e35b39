/*
 * Optional counterpart for a URI property. The kebab-case option is read and passed through
 * convert only when it is present; a null read skips conversion, and the delegate then yields
 * null. The outcome is fixed when the delegate is provided and is wrapped in S3OptConvertedValue.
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

class SiteConfigS3OptionsSpecialInlinedOptAndConvertClosure2<T, D>(
        private val config: Config,
        private val type: Type,
        private val convert: (Any?) -> Any?
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, URI?>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>) =
            toCasingStyle(property.name.trimStart('_'), CasingStyle.KEBAB_CASE)
                    .let { option ->
                        val converted = ConfigReaders.read(config, option, type)
                                ?.let {
                                    try {
                                        convert(it)
                                    } catch (e: Exception) {
                                        // Unlike the required variant, this BadValue carries only
                                        // the option path and no origin. When the exception has no
                                        // message, the text falls back to "<option> failed
                                        // validation (<exception class>)".
                                        throw ConfigException.BadValue(option,
                                                e.message ?: "$option failed validation (${e.javaClass.simpleName})", e)
                                    }
                                }
                        S3OptConvertedValue<Any?, URI?>(converted)
                    }
}
