/*
 * Supplies a string property delegate whose config path comes from the property's name. It either
 * reads the value once, when the delegate is provided, or hands the config and path on to OptRead4
 * to read later.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigStoreConfigSpecialInlinedOptDefaultClosure4<T : Any, D>(val preread : Boolean, val thisOpt: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        // Leading underscores are dropped first, so "_name" and "name" map to the same path,
        // before the name is converted to kebab case.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // With preread, the value is read here and kept in OptValue4, so later changes to thisOpt
        // go unseen.
        return if(preread) OptValue4<Any?, String>(ConfigReaders.read(thisOpt, path, OptProvider4Type().type)) else OptRead4<Any?, String>(thisOpt,path)
    }
}
