/*
 * Exposes one section of a Typesafe Config as typed Kotlin properties through property delegate
 * providers. Each provider derives its config key from the property name when the delegate is
 * created, which happens while HTTPServerConfig is being constructed. The port value is required
 * and is checked at that time. The nginx and apache values are optional strings, and with preread
 * set to true they are also read during construction.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.config.renderToFlatProperties
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.utils.error.UserError
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class HTTPServerConfig(private val obj: Config) {

    /**
     * The check accepts 0 through 65535. A value such as 70000 fails verify, and
     * RequiredCheckedProvider rethrows that failure as ConfigException.BadValue for the key
     * "port".
     */
    val port: Int by RequiredCheckedProvider(obj) { port: Int -> UserError.verify(port in 0 until 0x10000, "Port number out of range.") }
    val nginx: String? by OptionalProvider(true, obj)
    /**
     * OptionalApacheProvider behaves the same way as OptionalProvider.
     */
    val apache: String? by OptionalApacheProvider(true, obj)

    // Reads the property's kebab-case key, either once up front or on every access.
    private class OptionalApacheProvider(private val preread: Boolean, private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
        override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
            // Leading underscores are dropped before the name is converted, so "_port" and "port"
            // both map to the key "port".
            val path: String = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

            return if (preread) {
                val value: String? = config.read(path)
                OptionalApacheValue(value)
            } else OptionalApacheLazy(config, path)
        }

        private class OptionalApacheValue<T>(private val value: String?) : ReadOnlyProperty<T, String?> {
            override fun getValue(thisRef: T, property: KProperty<*>): String? = this.value
        }

        private class OptionalApacheLazy<T>(private val config: Config, private val path: String) : ReadOnlyProperty<T, String?> {
            override fun getValue(thisRef: T, property: KProperty<*>): String? = config.read(path)
        }
    }

    // Reads a required value and runs the check on it, reporting failures as a bad config value.
    private class RequiredCheckedProvider(private val config: Config, private val check: (Int) -> Unit) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Int>> {
        override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Int> {
            val path: String = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
            val value: Int? = config.read(path)
            // A null here means no usable value, so Missing is reported against the origin of the
            // whole section.
            if (value == null)
                throw ConfigException.Missing(config.origin(), path)
            try {
                this.check(value)
            } catch (e: Exception) {
                // If the exception has no message, a fallback is built, for example "port failed
                // validation (IllegalArgumentException)".
                val message: String = e.message ?: "$path failed validation (${e.javaClass.simpleName})"
                // The origin is taken from the value itself, so the error points to where the port
                // was set, and the original exception is kept as the cause.
                throw ConfigException.BadValue(this.config.getValue(path).origin(), path, message, e)
            }
            // The value has already been read and checked, so later accesses return it without
            // reading the config again.
            return CheckedValue(value)
        }
    }

    private class CheckedValue<T, V>(private val value: V) : ReadOnlyProperty<T, V> {
        override fun getValue(thisRef: T, property: KProperty<*>): V = this.value
    }

    // Reads the property's kebab-case key, either once up front or on every access.
    private class OptionalProvider(private val preread: Boolean, private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
        override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
            val path: String = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

            // With preread the key is read once at delegate creation; otherwise OptionalLazy reads
            // it again on every access.
            return if (preread) {
                val value: String? = config.read(path)
                OptionalValue(value)
            } else OptionalLazy(config, path)
        }

        private class OptionalValue<T>(private val value: String?) : ReadOnlyProperty<T, String?> {
            override fun getValue(thisRef: T, property: KProperty<*>): String? = this.value
        }

        private class OptionalLazy<T>(private val config: Config, private val path: String) : ReadOnlyProperty<T, String?> {
            override fun getValue(thisRef: T, property: KProperty<*>): String? = config.read(path)
        }
    }

    /**
     * Renders the whole section, not just the three properties.
     */
    override fun toString(): String = obj.renderToFlatProperties()
}
