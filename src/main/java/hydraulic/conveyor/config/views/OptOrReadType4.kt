/*
 * Supplies, via its type property, the Boolean type OptOrReadProperty4 reads.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class OptOrReadType4: TypeHolder<Boolean, Type>()
