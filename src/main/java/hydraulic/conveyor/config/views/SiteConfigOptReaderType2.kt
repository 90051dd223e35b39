/*
 * Holds the Boolean target type, exposed through type, for typed config reads.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SiteConfigOptReaderType2 : TypeHolder<Boolean, Type>()
