/*
 * Subclasses TypeHolder with WindowsConfig.InstallerConfig and Type as its type arguments.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class InstallerConfigLookupType : TypeHolder<WindowsConfig.InstallerConfig, Type>()
