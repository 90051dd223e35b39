/*
 * Turns the configuration value at a path into an icon definition. It yields either a list of
 * inputs with the app's default generation options, or no inputs with options read from an object.
 * The raw value's type picks the branch, and any configuration exception is rethrown as a
 * UserError.
 */
package hydraulic.conveyor.tasks

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.utils.error.UserError
import java.lang.reflect.Type

internal data class IconDefinition(val inputs: List<InputDefinition>?, val generationOptions: IconGenerationOptions) {
    companion object {
        fun fromConfig(path: String, appConfig: AppConfig): IconDefinition {
            return try {
                val conf = appConfig.config

                // A null read gives no inputs and only the app's default options.
                when (val value = ConfigReaders.read<ConfigValue>(conf, path, object: TypeHolder<ConfigValue, Type>() {}.type)) {
                    null -> IconDefinition(null, IconGenerationOptions.default(appConfig))
                    else -> {
                        when (value.valueType()) {
                            ConfigValueType.LIST -> IconDefinition(InputDefinition.fromConfig(path, appConfig.config), IconGenerationOptions.default(appConfig))
                            // A single string becomes a one-element list, or an empty list if the
                            // parser returns null.
                            ConfigValueType.STRING -> IconDefinition(listOfNotNull(InputDefinition.fromConfigValue(value)), IconGenerationOptions.default(appConfig))

                            ConfigValueType.OBJECT -> IconDefinition(null, IconGenerationOptions.fromConfig(path, appConfig))
                            else -> {
                                // Numbers, booleans and null values end up here.
                                throw UserError("Icons must be either a single input string, list of inputs or an object. If using '+=' make sure you don't write 'icons += [\"foo.png\"]', as that would try to add a list inside another list.")
                            }
                        }
                    }
                }
            } catch (e: ConfigException) {
                throw UserError(e)
            }
        }
    }
}
