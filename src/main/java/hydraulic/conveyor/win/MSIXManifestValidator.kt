/*
 * Validates an MSIX manifest string against the bundled XSD schemas and returns it unchanged if it
 * passes. validateMSIXManifest builds a schema factory whose resolver serves imports from
 * XSDSchemas and compiles every bundled schema into one validator. It then validates the manifest,
 * and time measures both phases. A schema load failure becomes an IllegalStateException, while a
 * manifest failure becomes a UserError that quotes the offending line.
 */
package hydraulic.conveyor.win

import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.utils.error.UserError

import java.io.IOException
import java.io.StringReader

import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory

import org.tinylog.kotlin.Logger
import org.xml.sax.SAXParseException
import java.net.URI

@Throws(UserError::class)
fun validateMSIXManifest(manifest: String): String {
    Logger.debug { "Validating MSIX manifest:\n$manifest" }
    return time("Loading XSD schemas for manifest validation") {
        val factory = SchemaFactory.newDefaultInstance()
        // Schema imports are matched by namespace URI. A namespace missing from the map returns
        // null, which leaves resolution to the factory's default behaviour.
        factory.setResourceResolver { _, namespaceURI, _, _, _ ->
            XSDSchemas.namespaceToSchemaResource[URI(namespaceURI)]?.let {
                LSInputImpl(namespaceURI!!, it)
            }
        }
        // Raise the maxOccurs limit so that the schemas can be loaded.
        factory.setProperty("http://www.oracle.com/xml/jaxp/properties/maxOccurLimit", 100_000)
        val schema = XSDSchemas.namespaceToSchemaResource.map {
            sourceOfString(it.key.toString(), it.value)
        }
        val loadedSchema = try {
            // All schemas are compiled together into one Schema, so references between namespaces
            // resolve within a single validator.
            factory.newSchema(schema.toTypedArray())
        } catch (e: SAXParseException) {
            throw IllegalStateException("Could not load AppxManifest XSD [${e.lineNumber}:${e.columnNumber}:${e.systemId}]", e)
        }
        loadedSchema.newValidator()
    }.let { validator ->
        try {
            time("Validating manifest XML") {
                validator.validate(sourceOfString("manifest", manifest))
                manifest
            }
        } catch (e: SAXParseException) {
            val lineNumber = e.lineNumber
            val line = manifest.splitToLineList()[lineNumber - 1]
            throw UserError("Windows AppX manifest failed validation: ${e.localizedMessage}:\n" +
                    "Line $lineNumber, column ${e.columnNumber}: $line\n\n" +
                    "Full manifest follows:\n\n" +
                    manifest)
        }
    }
}

@Throws(IOException::class)
private fun sourceOfString(name: String, string: String): StreamSource {
    val reader = StringReader(string)
    reader.mark(8)
    return object : StreamSource(reader) {
        // Reports the given name as the public ID, e.g. in parser error messages.
        override fun getPublicId() = name
    }
}

/** Runs [block], logging how long [what] took. */
private inline fun <T> time(what: String, block: () -> T): T {
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        // This runs in a finally block, so the duration is logged even when block throws, as in a
        // failed validation. Dividing by 1_000_000 turns nanoseconds into whole milliseconds,
        // truncating the remainder.
        Logger.debug { "$what took ${(System.nanoTime() - start) / 1_000_000} msec" }
    }
}
