/*
 * Declares a TypeHolder subclass for ConfigValue and Type, adding no members.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigValue
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class WindowsConfigSpecialInlinedOptAndConvertClosure3 : TypeHolder<ConfigValue, Type>()
