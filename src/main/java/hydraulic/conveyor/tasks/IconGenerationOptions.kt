/*
 * Holds the label text and optional gradient for icon generation, built either from defaults or
 * from a config section, with the default label derived from the app display name.
 */
package hydraulic.conveyor.tasks

import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal data class IconGenerationOptions(val label: String, val gradient: String?) {
    companion object {
        fun default(appConfig: AppConfig) =
            IconGenerationOptions(
                label = defaultLabel(appConfig),
                gradient = null
            )

        fun fromConfig(path: String, appConfig: AppConfig): IconGenerationOptions {
            // The not-null assertion throws NullPointerException if getConfig yields null for this
            // path.
            val c = appConfig.config.getConfig(path)!!

            // A null label falls back to the display-name default; the gradient is kept as read.
            return IconGenerationOptions(
                label = ConfigReaders.read(c, "label", object: TypeHolder<String?, Type>() {}.type)
                    ?: defaultLabel(appConfig) ,
                gradient = ConfigReaders.read(c, "gradient", object: TypeHolder<String?, Type>() {}.type)
            )
        }

        private fun defaultLabel(appConfig: AppConfig): String {
            val parts = appConfig.displayName.split(" ").filter { it.isNotEmpty() }

            // Empty pieces from repeated spaces are dropped, so "Web  Browser" gives "WB", while
            // "editor" gives "ED".
            return if (parts.size <= 1) {
                appConfig.displayName.trim().take(2).uppercase()
            } else {
                ("" + parts[0].first() + parts[1].first()).uppercase()
            }
        }
    }
}
