/*
 * Captures Map<String, String> as a java.lang.reflect.Type for typed config reads.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class MSIXConfigSpecialReq10Type : TypeHolder<Map<String, String>, Type>()
