// Stand-in for the maker's config library: property delegates that read a config key named after the property.
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** The key a property reads: its name without leading underscores, in kebab case. */
fun configKeyFor(property: KProperty<*>): String = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)

/**
 * Reads the key when the delegate is made if [preread] is set, so problems show up early, else on each access.
 * A value that [convert] rejects is reported as a bad value at the key's origin.
 */
class ConfigDelegate<In, Out>(
    private val config: Config,
    private val type: Type,
    private val required: Boolean,
    private val preread: Boolean,
    private val default: () -> Out,
    private val convert: (In) -> Out,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Out>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Out> {
        val path = configKeyFor(property)
        if (!preread) return ReadOnlyProperty { _, _ -> load(path) }
        val value = load(path)
        return ReadOnlyProperty { _, _ -> value }
    }

    private fun load(path: String): Out {
        val raw = ConfigReaders.read<In>(config, path, type)
            ?: if (required) throw ConfigException.Missing(config.origin(), path) else return default()
        return try {
            convert(raw)
        } catch (e: ConfigException) {
            throw e
        } catch (e: Exception) {
            val message = e.message ?: "$path failed validation (${e::class.java.simpleName})"
            throw ConfigException.BadValue(config.getValue(path).origin(), path, message, e)
        }
    }
}

inline fun <reified T> req(config: Config): ConfigDelegate<T, T> =
    ConfigDelegate(config, object : TypeHolder<T, Type>() {}.type, true, true, { error("unreachable") }, { it })

inline fun <reified T> opt(config: Config): ConfigDelegate<T, T?> =
    ConfigDelegate(config, object : TypeHolder<T, Type>() {}.type, false, false, { null }, { it })

inline fun <reified T> optOr(config: Config, default: T, preread: Boolean = false): ConfigDelegate<T, T> =
    ConfigDelegate(config, object : TypeHolder<T, Type>() {}.type, false, preread, { default }, { it })

inline fun <reified In, Out> reqAndConvert(config: Config, noinline convert: (In) -> Out): ConfigDelegate<In, Out> =
    ConfigDelegate(config, object : TypeHolder<In, Type>() {}.type, true, true, { error("unreachable") }, convert)

inline fun <reified In, Out> optAndConvert(config: Config, noinline convert: (In) -> Out?): ConfigDelegate<In, Out?> =
    ConfigDelegate(config, object : TypeHolder<In, Type>() {}.type, false, false, { null }, convert)

inline fun <reified In, Out> optAndConvertOr(config: Config, default: Out, noinline convert: (In) -> Out): ConfigDelegate<In, Out> =
    ConfigDelegate(config, object : TypeHolder<In, Type>() {}.type, false, false, { default }, convert)

@JvmName("reqExt") inline fun <reified T> Config.req() = req<T>(this)
@JvmName("optExt") inline fun <reified T> Config.opt() = opt<T>(this)
@JvmName("optOrExt") inline fun <reified T> Config.optOr(default: T, preread: Boolean = false) = optOr(this, default, preread)
@JvmName("reqAndConvertExt") inline fun <reified In, Out> Config.reqAndConvert(noinline convert: (In) -> Out) = reqAndConvert(this, convert)
@JvmName("optAndConvertExt") inline fun <reified In, Out> Config.optAndConvert(noinline convert: (In) -> Out?) = optAndConvert(this, convert)
@JvmName("optAndConvertOrExt") inline fun <reified In, Out> Config.optAndConvertOr(default: Out, noinline convert: (In) -> Out) =
    optAndConvertOr(this, default, convert)
