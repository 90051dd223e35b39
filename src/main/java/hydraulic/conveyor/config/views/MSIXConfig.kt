/*
 * Reads MSIX packaging settings from a Typesafe Config through property delegates, using req for
 * keys that must be present and opt or optOr for keys that may be absent. Two identifier values
 * are rewritten from kebab style to Pascal style as they are read, and nested virtualization
 * settings get their own small view.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.opt
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle

class MSIXConfig(config: Config) {
    /**
     * A value matching the kebab style is split by that style and rejoined in Pascal style, while
     * any other value is returned unchanged.
     */
    val identityName by config.reqAndConvert<String, String> {
        if (CasingStyle.KEBAB_CASE.match(it)) {
            it.splitByStyle(CasingStyle.KEBAB_CASE).joinWithCasingStyle(CasingStyle.PASCAL_CASE)
        }
        else it
    }

    /**
     * Uses the same conversion rule as identityName.
     */
    val applicationId by config.reqAndConvert<String, String> {
        if (CasingStyle.KEBAB_CASE.match(it))
            it.splitByStyle(CasingStyle.KEBAB_CASE).joinWithCasingStyle(CasingStyle.PASCAL_CASE)
        else it
    }

    val versionQuad: String by config.req()
    val displayName: String by config.req()
    val description: String? by config.opt()
    val vendor: String? by config.opt()
    val minVersion: String by config.req()
    val maxVersionTested: String by config.req()
    val languages: Set<String> by config.req()
    val capabilities: Set<String> by config.req()
    val extensionsXML: String? by config.opt()
    val packageExtensionsXML: String? by config.opt()
    val additionalPropertiesXML: String? by config.opt()
    val virtualization: Virtualization? by config.opt()
    val backgroundColor: String by config.req()
    val codePage: String by config.req()
    /**
     * Kept as a raw Config subtree rather than converted into a typed collection.
     */
    val mimeTypes: Config by config.req()
    val namespaces: Map<String, String> by config.req()
    val ignorableNamespaces: List<String> by config.req()
    val content: String? by config.opt()
    val dependencies: String by config.optOr("")
    val useUpdateEscapeHatch: Boolean by config.optOr(false)
    /**
     * Nullable, so an absent key stays distinct from an explicit false.
     */
    val appendPublisherIdToAppinstaller: Boolean? by config.opt()

    class Virtualization(obj: Config) {
        // Becomes an empty list when the key is absent.
        val excludedDirectories: List<String> by obj.optOr(emptyList())
    }
}
