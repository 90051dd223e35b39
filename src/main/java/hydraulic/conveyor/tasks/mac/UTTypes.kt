/*
 * Builds a lookup of macOS uniform type identifiers from a bundled uttypes.conf plus the exported
 * and imported type declarations of an app's info.plist. load merges both sources into one list,
 * wraps it under the key "uttypes" and passes it to the private constructor. The constructor reads
 * the list into UTType entries and derives an extension-to-identifier map and an identifier set.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import hydraulic.config.optOr
import hydraulic.config.req

/**
 * Helper for working with Universal Type Identifiers on macOS
 */
class UTTypes private constructor(config: Config) {
    class UTType(obj: Config) {
        val identifier: String by obj.req()
        /**
         * Defaults to an empty list, so a type with no extensions adds nothing to
         * identifierByExtension.
         */
        val extensions: List<String> by obj.optOr(listOf(), preread = true)
    }

    /**
     * Declared before the derived properties because their initializers run in declaration order
     * and read this delegate.
     */
    private val uttypes: List<UTType> by config.req()

    /** Find the UTType identifier for some file extension */
    val identifierByExtension = uttypes.flatMap { type -> type.extensions.map { it to type.identifier } }.toMap()

    /** Find the set of UTType identifiers provided in uttypes.conf and an app info.plist */
    val identifiers = uttypes.map { it.identifier }.toSet()

    companion object {
        /** Load UTTypes based on base definitions and extra definitions in an app info.plist */
        fun load(infoPlist: Config): UTTypes {
            val list: ConfigList = ConfigFactory.parseResources(UTTypes::class.java, "uttypes.conf").getList("uttypes")
            // Copied into a mutable list because a ConfigList is immutable.
            val listHax = list.toMutableList()

            if (infoPlist.hasPath("UTExportedTypeDeclarations")) {
                for (e in infoPlist.getList("UTExportedTypeDeclarations")) {
                    val child = (e as ConfigObject).toConfig()
                    var c = ConfigFactory.empty().withValue("identifier", child.getValue("UTTypeIdentifier"))
                    // The key is quoted because it contains a dot. Unquoted,
                    // "public.filename-extension" would be read as a nested path, public then
                    // filename-extension.
                    if (child.hasPath("UTTypeTagSpecification.\"public.filename-extension\"")) {
                        c = c.withValue("extensions", child.getList("UTTypeTagSpecification.\"public.filename-extension\""))
                    }
                    if (child.hasPath("UTTypeTagSpecification.\"public.mime-type\"")) {
                        c = c.withValue("mime-types", child.getList("UTTypeTagSpecification.\"public.mime-type\""))
                    }
                    listHax.add(c.root())
                }
            }

            // Same conversion as the exported declarations, appended after them.
            if (infoPlist.hasPath("UTImportedTypeDeclarations")) {
                for (e in infoPlist.getList("UTImportedTypeDeclarations")) {
                    val child = (e as ConfigObject).toConfig()
                    var c = ConfigFactory.empty().withValue("identifier", child.getValue("UTTypeIdentifier"))
                    if (child.hasPath("UTTypeTagSpecification.\"public.filename-extension\"")) {
                        c = c.withValue("extensions", child.getList("UTTypeTagSpecification.\"public.filename-extension\""))
                    }
                    if (child.hasPath("UTTypeTagSpecification.\"public.mime-type\"")) {
                        c = c.withValue("mime-types", child.getList("UTTypeTagSpecification.\"public.mime-type\""))
                    }
                    listHax.add(c.root())
                }
            }

            return UTTypes(
                ConfigFactory.parseMap(
                    mapOf("uttypes" to listHax),
                )
            )
        }
    }
}
