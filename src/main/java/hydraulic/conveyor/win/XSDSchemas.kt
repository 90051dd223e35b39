/*
 * Builds, when the object first loads, a map from XML namespace URI to schema text. Each non-blank
 * line of the schemas/mappings resource under this package's path reads 'namespace = file', and
 * that file is read as UTF-8 with any byte order mark dropped.
 */
package hydraulic.conveyor.win

import hydraulic.kotlin.utils.text.splitToLineSequence
import java.io.InputStreamReader
import java.net.URI
import org.apache.commons.io.input.BOMInputStream

internal object XSDSchemas  {

    private val resourcePath = "/${XSDSchemas::class.java.packageName.replace('.', '/')}/schemas"

    val namespaceToSchemaResource: Map<URI, String> = XSDSchemas::class.java.getResource("$resourcePath/mappings")!!.readText().splitToLineSequence()
            .filterNot(String::isBlank)
            .map {
                // A line without ' = ' throws here.
                val (namespaceText, location) = it.split(" = ")
                val namespace = URI(namespaceText)
                val url = XSDSchemas::class.java.getResource("$resourcePath/$location")!!

                // Remove BOM (byte order mark) if it exists.
                val text = InputStreamReader(BOMInputStream(url.toURI().toURL().openStream()), Charsets.UTF_8).buffered().use { it.readText() }

                namespace to text
            }
            .toMap()
}
