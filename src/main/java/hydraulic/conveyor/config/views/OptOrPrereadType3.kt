/*
 * Fixes TypeHolder's first type argument to a list of strings.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class OptOrPrereadType3: TypeHolder<List<String>, Type>()
