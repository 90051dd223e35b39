/*
 * Turns a file association setting into a FileAssociation with lowercased, dot-stripped extensions
 * and an optional lowercased MIME type. An object value goes through FileAssociationConfig and
 * toData, a string value is split on whitespace and checked inline, and any other value type
 * raises UserError.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

import hydraulic.config.optAndConvert
import hydraulic.config.optAndConvertOr
import hydraulic.utils.error.UserError

data class FileAssociation(val extensions: List<String>, val mimeType: String?) {
    open class FileAssociationConfig(obj: Config) {
        /**
         * An absent setting yields an empty list, and unlike the string form no minimum count is
         * enforced here.
         */
        val extensions by obj.optAndConvertOr(listOf(), FileAssociation.Companion::normalizeExtensions)
        val mimeType: String? by obj.optAndConvert { s: String -> s.lowercase() }

        fun toData(): FileAssociation =
            FileAssociation(extensions, mimeType)
    }

    companion object {
        /**
         * Lowercases, then drops one leading dot, so ".PNG" becomes "png".
         */
        fun normalizeExtensions(value: List<String>): List<String> =
            value.map { it.lowercase().removePrefix(".") }

        fun fromConfigValue(value: ConfigValue): FileAssociation =
            if (value.valueType() == ConfigValueType.OBJECT) {
                FileAssociationConfig((value as ConfigObject).toConfig()).toData()
            } else if (value.valueType() == ConfigValueType.STRING) {
                // Words starting with a dot are extensions, everything else is taken as the MIME type.
                val (extensions, mimeType) = (value.unwrapped() as String)
                    .trim().split("\\s+".toRegex())
                    .partition { it.startsWith(".") }
                // For example ".html .htm text/html" gives extensions [".html", ".htm"] and MIME
                // words ["text/html"].
                if (extensions.isEmpty())
                    throw UserError("File associations need to have at least one file extension.")
                if (mimeType.size > 1)
                    throw UserError(
                        "The file associations for ${extensions.joinToString()} can only be " +
                                "associated to a single MIME type."
                    )
                // Zero MIME words leave mimeType null through singleOrNull.
                FileAssociation(
                    normalizeExtensions(extensions),
                    mimeType.singleOrNull()?.lowercase()
                )
            } else
                throw UserError("A file association must be either a string or an object.")
    }
}
