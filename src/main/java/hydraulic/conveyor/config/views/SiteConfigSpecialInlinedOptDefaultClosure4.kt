/*
 * Supplies the delegate behind an S3Options property, taking the config path from the property's
 * name, so a property named _uploadTarget reads upload-target. With preread set, the value is read
 * once here and then served unchanged by SiteConfigOptValue4. Otherwise reading is left to
 * SiteConfigOptReader4, which gets the config and the path.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SiteConfigSpecialInlinedOptDefaultClosure4<T, D>(val preread: Boolean, val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SiteConfig.S3Options>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, SiteConfig.S3Options> {
        // Config path is the property name without leading underscores, in kebab case
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // provideDelegate runs while the owning property is initialised, so an eager read reports
        // a missing or invalid value then, not when the property is first used.
        return if (preread) {
            val raw = config.read(path, SiteConfigOptType4().type)
            SiteConfigOptValue4<T, D>(raw) as ReadOnlyProperty<Any?, SiteConfig.S3Options>
        } else {
            SiteConfigOptReader4<T, D>(config, path) as ReadOnlyProperty<Any?, SiteConfig.S3Options>
        }
    }
}
