/*
 * Holds the reflective Type that ConfigReaders.read uses for preread values in the closure-5
 * delegate provider.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class OptProvider5Type : TypeHolder<String, Type>()
