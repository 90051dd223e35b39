/*
 * Subclass of TypeHolder with String and Type arguments; adds no members.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class S3ReqType2 : TypeHolder<String, Type>()
