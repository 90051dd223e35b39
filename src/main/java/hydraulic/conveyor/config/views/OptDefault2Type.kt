/*
 * Supplies the reflective type that ConfigReaders.read uses to read the store config.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class OptDefault2Type :
    TypeHolder<WindowsConfig.StoreConfig, Type>()
