/*
 * Names a TypeHolder subclass fixed to MSIXConfig.Virtualization and Type.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class MSIXConfigSpecialInlinedOptDefaultClosure6x3x1: TypeHolder<MSIXConfig.Virtualization, Type>()
