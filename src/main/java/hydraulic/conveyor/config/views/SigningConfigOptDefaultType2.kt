/*
 * Declares an empty TypeHolder subclass bound to WindowsConfig.SigningScripts and Type.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class SigningConfigOptDefaultType2 : TypeHolder<WindowsConfig.SigningScripts, Type>()
