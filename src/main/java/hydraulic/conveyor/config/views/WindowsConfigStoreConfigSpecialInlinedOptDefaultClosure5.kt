/*
 * Builds string property delegates keyed by the property's kebab-cased name. The preread flag
 * picks between reading the value once, now, through OptProvider5Type's type, and leaving the read
 * to OptRead5.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigStoreConfigSpecialInlinedOptDefaultClosure5<T : Any, D>(val preread : Boolean, val thisOpt: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        // Because underscores are trimmed only at the start, an inner underscore stays in the name
        // and reaches the casing conversion.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // Both branches get the same path, so the flag changes only when the read happens, not
        // which key is read.
        return if(preread) OptValue5<Any?, String>(ConfigReaders.read(thisOpt, path, OptProvider5Type().type)) else OptRead5<Any?, String>(thisOpt,path)
    }
}
