/*
 * Holds the reflective Type that ConfigReaders.read uses for preread values in the closure-4
 * delegate provider.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class OptProvider4Type : TypeHolder<String, Type>()
