/*
 * Supplies the reflective type that ConfigReaders.read uses for the required String setting.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class StoreConfigReq2Type :
    TypeHolder<String, Type>()
