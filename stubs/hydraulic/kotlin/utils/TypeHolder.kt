// Stand-in for the maker's Kotlin utilities: captures a generic type at compile time, as in `object : TypeHolder<List<String>, Type>() {}.type`.
package hydraulic.kotlin.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Subclass this with the type [T] to capture; [type] is then the full [java.lang.reflect.Type] of [T], type arguments
 * included (a [Class] for a plain class, a [ParameterizedType] for `Map<String, String>`). [R] is the kind of
 * [java.lang.reflect.Type] that [type] is declared as: callers pass `Type` itself.
 */
abstract class TypeHolder<T, R : Type> protected constructor() {
    @Suppress("UNCHECKED_CAST")
    val type: R = run {
        var c: Class<*> = javaClass
        while (c.superclass != TypeHolder::class.java) c = c.superclass
        val supertype = c.genericSuperclass as? ParameterizedType
            ?: throw IllegalStateException("${javaClass.name} must give TypeHolder its type arguments")
        supertype.actualTypeArguments[0] as R
    }
}
