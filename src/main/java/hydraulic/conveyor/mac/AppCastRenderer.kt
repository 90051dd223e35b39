/*
 * Builds a Sparkle appcast RSS feed, in which each release entry carries an Ed25519 signature.
 * Each addVersion call signs a zip and its delta files, then appends a Version to a shared list. A
 * later render call formats every stored Version, and the DeltaInfo entries inside it, into XML.
 * The output holds only versions added before render runs, in the order they were added.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.types.machines.CPUArchitecture
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.Signature
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.LinkedList
import kotlin.io.path.name

/**
 * Generates and signs the metadata used by Sparkle.
 */
class AppCastRenderer(
    private val siteConfig: DownloadSiteInfo,
    val displayName: String,
    val fsname: String,
    val cpu: CPUArchitecture,
    val signingKey: EdDSASigningKey
) {

    // Stores the versions added so far.
    // Each version is a separate <item> element in the appcast
    private val versions = LinkedList<Version>()

    /**
     * Renders the <item> required for separating each entry in the change log.
     */
    private fun renderVersion(version: Version): String {
        // The %s slots are filled by position from the format arguments. The length attribute is
        // interpolated by the string template before format runs. The final %s takes the deltas
        // block, which starts with its own newline, so an empty block leaves the enclosure line
        // intact. The pubDate is written in UTC in RFC 1123 form, such as "Tue, 3 Jun 2008
        // 11:05:30 GMT".
        return ("""
        <item>
            <title>Version %s</title>
            <link>%s</link>
            <sparkle:version>%s</sparkle:version>
            <sparkle:shortVersionString>%s</sparkle:shortVersionString>
            <description>
                <![CDATA[ %s ]]>
            </description>
            <pubDate>%s</pubDate>
            <enclosure url="%s" 
                       length="${version.zipSizeInBytes}" 
                       type="application/octet-stream" 
                       sparkle:edSignature="%s"/>%s
        </item>
        """
        .trimIndent())
        .format(
            version.displayVersion,
            siteConfig.baseURL,
            version.fullVersion,
            version.displayVersion,
            version.description,
            version.publishedAt.atOffset(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME),
            version.zip.toASCIIString(),
            Base64.getEncoder().encodeToString(version.signature),
            renderDeltas(version.deltas), // Preprocessed to ensure correct formatting
        )
    }

    /**
     * Generates the `sparkle:deltas` block, or the empty string if the deltas are empty.
     */
    private fun renderDeltas(deltas: List<DeltaInfo>): String {
        // With no deltas the item closes straight after the enclosure, with no empty deltas
        // element.
        if (deltas.isEmpty()) {
            return ""
        } else {
            val string = """
                <sparkle:deltas>
                %s
                </sparkle:deltas>
            """.trimIndent().format(
                deltas.joinToString("\n") { it.render() }.prependIndent("    ")
            )
            // Each delta enclosure was indented four spaces inside the deltas element. This extra
            // four spaces nests the whole block under the item, so the enclosures end up eight
            // spaces in.
            return "\n" + string.prependIndent("    ")
        }
    }

    /**
     * Reads the patch size and signs the patch file, reporting to the same tracker as the main
     * zip.
     */
    private fun Delta.toDeltaInfo(progress: ProgressReport.Tracker?): DeltaInfo {
        return DeltaInfo(
            this.remote,
            this.fromVersion,
            Files.size(this.localPath),
            signFile(this.localPath, progress)
        )
    }

    /** Appends a version to the internal state. */
    fun addVersion(
        fullVersion: String,
        displayVersion: String,
        localPath: Path,
        remote: URI,
        deltas: List<Delta>,
        progress: ProgressReport.Tracker?
    ) {
        // Fails with IllegalArgumentException before any size, time or signing work if the zip is
        // absent.
        require(Files.exists(localPath))
        val zipSize = Files.size(localPath)
        val description = "New release: version $displayVersion"
        // The publication date comes from the file's modification time, not the current clock.
        val publishedAt = Files.getLastModifiedTime(localPath).toInstant()
        val signature = signFile(localPath, progress)
        // Shadows the parameter. Every delta file is read in full to sign it, after the main zip
        // has been signed.
        val deltas = deltas.map { it.toDeltaInfo(progress) }
        versions.add(Version(remote, zipSize, fullVersion, displayVersion, description, publishedAt, signature, deltas))
    }

    /**
     * Streams the file through Ed25519 in 64 KiB chunks, so the file is never held whole in
     * memory.
     */
    private fun signFile(localPath: Path, progress: ProgressReport.Tracker?): ByteArray {
        // Files over Integer.MAX_VALUE bytes are rejected as a UserError before any reading.
        if (Files.size(localPath) > Integer.MAX_VALUE)
            throw UserError("File ${localPath.name} is too large to be signed (${Files.size(localPath)} bytes).")
        val signer = Signature.getInstance("Ed25519")
        signer.initSign(signingKey.keyPair.private)
        val buffer = ByteArray(64*1024)
        val reporter = ProgressReport.create(
            "Signing ${localPath.fileName}",
            Files.size(localPath),
            0,
            ProgressReport.Units.BYTES
        )
        // The wrapped stream reports bytes read to the tracker, and use closes it even if a read
        // throws.
        ProgressGenerators.withProgress(Files.newInputStream(localPath).buffered(), progress, reporter).use {
            while (true) {
                val len = it.read(buffer)
                if (len == -1) break
                signer.update(buffer, 0, len)
            }
        }
        val sig = signer.sign()
        // Ed25519 signatures are 64 bytes. Any other size throws IllegalStateException.
        check(sig.size == 64)
        return sig
    }

    /** Renders the AppCast in its entirety. */
    fun render(): String {
        // Items are indented eight spaces to sit inside channel, and the link is the appcast URL
        // for this renderer's CPU. With no versions added, the channel holds only its header
        // elements.
        return ("""
        <rss xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle" xmlns:dc="http://purl.org/dc/elements/1.1/" version="2.0">
            <channel>
                <title>%s Changelog</title>
                <link>%s</link>
                <description>Most recent changes with links to updates.</description>
                <language>en</language>
        %s
            </channel>
        </rss>
        """
                .trimIndent())
                .format(
            displayName,
            siteConfig.appcastURL(cpu),
            versions.joinToString("\n") { renderVersion(it) }.prependIndent("        "),
        )
    }

    /**
     * For each version in the appcast, both a description and a link to the hosted file are required.
     *
     * This class represents the values required for each version, as well as the signature of the file.
     */
    private inner class Version(
        val zip: URI,
        val zipSizeInBytes: Long,
        val fullVersion: String,
        val displayVersion: String,
        val description: String,
        val publishedAt: Instant,
        val signature: ByteArray,
        val deltas: List<DeltaInfo>
    )

    /**
     * Caller-supplied delta input. addVersion converts each one into a signed DeltaInfo.
     */
    data class Delta(
        val remote: URI,
        val fromVersion: String,
        val localPath: Path,
    )

    private class DeltaInfo(
        val remote: URI,
        val fromVersion: String,
        val length: Long,
        val signature: ByteArray,
    ) {
        /**
         * The deltaFrom attribute names the version this patch applies to, and the signature is
         * Base64 encoded like the main enclosure.
         */
        fun render(): String {
            return """
                <enclosure url="${remote.toASCIIString()}"
                           sparkle:deltaFrom="$fromVersion"
                           length="$length"
                           type="application/octet-stream"
                           sparkle:edSignature="${Base64.getEncoder().encodeToString(signature)}"/>
            """.trimIndent()
        }
    }
}
