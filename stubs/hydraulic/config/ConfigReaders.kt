// Stand-in for the maker's config library: reads typed values out of a HOCON Config.
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.braceExpand
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.nio.file.Path
import kotlin.io.path.Path

object ConfigReaders {
    /**
     * Reads [path] as the given [type], or returns null if the path is missing or set to null. Strings are coerced
     * from numbers and booleans, lists of strings are brace expanded (and a lone string is a list of one), enums
     * match case-insensitively in any casing style, and classes with a (Config) constructor are built from objects.
     */
    @JvmStatic
    fun <T> read(config: Config, path: String, type: Type): T? {
        if (!config.hasPath(path)) return null
        @Suppress("UNCHECKED_CAST")
        return convert(config.getValue(path), path, type) as T?
    }

    @JvmStatic
    fun getValueOrNull(config: Config, path: String): ConfigValue? = if (config.hasPath(path)) config.getValue(path) else null

    /** A path from the config, relative to the directory of the file that set it. */
    @JvmStatic
    fun getFilePathFromKey(config: Config, path: String): Path {
        val value = config.getValue(path)
        val file = Path(value.unwrapped().toString())
        return value.origin().filename()?.let { Path(it).parent }?.resolve(file)?.normalize() ?: file.toAbsolutePath()
    }

    /** Removes the items written as [prefix]item, together with that item. */
    @JvmStatic
    fun applyItemRemovalsPrefixedWith(list: Collection<String>, prefix: String): List<String> {
        val removals = list.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
        return list.filter { !it.startsWith(prefix) && it !in removals }
    }

    private fun convert(value: ConfigValue, path: String, type: Type): Any? {
        if (value.valueType() == ConfigValueType.NULL) return null
        val raw = rawClass(type)
        fun wrong(expected: String): Nothing = throw ConfigException.WrongType(value.origin(), path, expected, value.valueType().name)
        fun element() = (type as? ParameterizedType)?.actualTypeArguments?.get(0)?.let(::upperBound) ?: String::class.java
        return when {
            raw == String::class.java -> when (value.valueType()) {
                ConfigValueType.STRING, ConfigValueType.NUMBER, ConfigValueType.BOOLEAN -> value.unwrapped().toString()
                else -> wrong("string")
            }
            raw == java.lang.Boolean::class.java || raw == Boolean::class.javaPrimitiveType -> when (val v = value.unwrapped()) {
                is Boolean -> v
                "true", "yes", "on" -> true
                "false", "no", "off" -> false
                else -> wrong("boolean")
            }
            raw == Integer::class.java || raw == Int::class.javaPrimitiveType -> number(value, path).toInt()
            raw == java.lang.Long::class.java || raw == Long::class.javaPrimitiveType -> number(value, path).toLong()
            raw == java.lang.Double::class.java || raw == Double::class.javaPrimitiveType -> number(value, path).toDouble()
            raw == Path::class.java -> Path(convert(value, path, String::class.java) as String)
            ConfigValue::class.java == raw -> value
            ConfigObject::class.java == raw -> value as? ConfigObject ?: wrong("object")
            ConfigList::class.java == raw -> value as? ConfigList ?: wrong("list")
            Config::class.java == raw -> (value as? ConfigObject ?: wrong("object")).toConfig()
            raw.isEnum -> {
                val name = (convert(value, path, String::class.java) as String).uppercase().replace('-', '_')
                raw.enumConstants.firstOrNull { (it as Enum<*>).name == name }
                    ?: throw ConfigException.BadValue(value.origin(), path, "Must be one of: " + raw.enumConstants.joinToString(", ") { (it as Enum<*>).name.lowercase() })
            }
            List::class.java.isAssignableFrom(raw) || Collection::class.java == raw -> list(value, path, element())
            Set::class.java.isAssignableFrom(raw) -> LinkedHashSet(list(value, path, element()))
            Map::class.java.isAssignableFrom(raw) -> {
                val valueType = (type as? ParameterizedType)?.actualTypeArguments?.get(1)?.let(::upperBound) ?: String::class.java
                val obj = value as? ConfigObject ?: wrong("object")
                obj.entries.associateTo(LinkedHashMap()) { (k, v) -> k to convert(v, "$path.$k", valueType) }
            }
            else -> {
                val constructor = raw.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Config::class.java)) }
                    ?: throw IllegalArgumentException("Can't read config values of type $type")
                // The view's own exception (a missing key, say) is what the caller should see, not the reflection wrapper.
                try {
                    constructor.newInstance((value as? ConfigObject ?: wrong("object")).toConfig())
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
        }
    }

    private fun list(value: ConfigValue, path: String, element: Type): List<Any?> {
        val items: List<ConfigValue> = when (value.valueType()) {
            ConfigValueType.LIST -> value as ConfigList
            ConfigValueType.STRING, ConfigValueType.NUMBER, ConfigValueType.BOOLEAN, ConfigValueType.OBJECT -> listOf(value)
            else -> throw ConfigException.WrongType(value.origin(), path, "list", value.valueType().name)
        }
        return items.flatMapIndexed { i, item ->
            val converted = convert(item, "$path[$i]", element)
            if (converted is String) braceExpand(converted) else listOf(converted)
        }
    }

    private fun number(value: ConfigValue, path: String): Number = when (val v = value.unwrapped()) {
        is Number -> v
        is String -> v.toBigDecimalOrNull() ?: throw ConfigException.WrongType(value.origin(), path, "number", "STRING")
        else -> throw ConfigException.WrongType(value.origin(), path, "number", value.valueType().name)
    }

    private fun upperBound(type: Type): Type = if (type is WildcardType) type.upperBounds[0] else type

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> throw IllegalArgumentException("Can't read config values of type $type")
    }
}

/** Reads [path] as [T], or null if it's missing. */
inline fun <reified T> Config.read(path: String): T? = ConfigReaders.read(this, path, object : TypeHolder<T, Type>() {}.type)

fun <T> Config.read(path: String, type: Type): T? = ConfigReaders.read(this, path, type)
