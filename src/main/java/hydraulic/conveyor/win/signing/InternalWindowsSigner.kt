package hydraulic.conveyor.win.signing

import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.diskcache.DiskCache
import hydraulic.utils.error.UserError
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import net.jsign.AuthenticodeSigner
import net.jsign.DigestAlgorithm
import net.jsign.Signable
import net.jsign.pe.PEFile
import net.jsign.timestamp.TimestampingMode
import org.tinylog.kotlin.Logger

private val CANNOT_MOVE_CERT_TABLE_ERROR = "The certificate table isn't at the end of the file"

/**
 * Signs with a key Conveyor holds itself (a key file, a hardware token or a cloud signing service) using jsign, and
 * timestamps the signatures. Signed binaries are kept in the disk [cache] under the hash of the unsigned file, so a
 * file that was signed before (e.g. a JDK DLL in every build) isn't sent to the key again. [signatureEvictionMultiplier]
 * says how readily such entries may be evicted; the disk cache used here keeps them all.
 */
class InternalWindowsSigner(
    private val keys: WindowsKeys,
    private val config: RelevantConfig,
    private val verifier: WindowsCertificatePathVerifier?,
    private val cache: DiskCache,
    val signatureEvictionMultiplier: Double,
) : WindowsSigner {
    /** The settings that change what signatures look like. */
    data class RelevantConfig(val signingRequested: Boolean, val timestampingServer: String?) {
        constructor(appConfig: AppConfig) : this(
            appConfig.windows?.signingRequested == true,
            appConfig.windows?.let { if (it.signingRequested) it.timestampingServer else null }
        )
    }

    override val willSign: Boolean get() = config.signingRequested && keys.signingKey != null

    /** Checks once that the certificate chains to a Windows root, if a verifier was given. */
    private val checkedCertificatePath: Boolean by lazy {
        val key = keys.signingKey
        if (verifier != null && key != null) {
            try {
                verifier.buildPath(key.certificates)
            } catch (e: UnableToBuildCertPathException) {
                throw UserError(e.message, e)
            }
        }
        true
    }

    override fun fileIsAlreadySignedByUs(signable: Path): Boolean = fileIsAlreadySignedByUs(keys, signable)

    override fun sign(file: Path) {
        val key = keys.signingKey ?: return
        check(checkedCertificatePath)
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        val unsignedHash = digest.digest().joinToString("") { "%02x".format(it) }
        val cacheKey = "Windows signature of $unsignedHash\nCertificates: ${key.certificatesFingerprint}\n$config"
        cache.get(cacheKey) { dir ->
            Logger.debug { "Signing ${file.fileName}" }
            val signed = dir.resolve(SIGNED_FILE_NAME)
            Files.copy(file, signed)
            signPE(signed, key)
        }.use { entry ->
            Files.copy(entry.directory.resolve(SIGNED_FILE_NAME), file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Signs something that isn't a file jsign knows, e.g. the hashes of an MSIX package, replacing any signature it has. */
    fun sign(signable: Signable) {
        val key = UserError.verifyNotNull(keys.signingKey, "No Windows signing key is available.")
        check(checkedCertificatePath)
        Logger.debug { "Signing $signable" }
        authenticodeSigner(key, replaceSignatures = true).sign(signable)
    }

    private fun signPE(path: Path, key: X509SigningKey) {
        PEFile(path.toFile()).use { pe ->
            try {
                authenticodeSigner(key, replaceSignatures = false).sign(pe)
            } catch (e: IOException) {
                // An existing signature can't get ours nested next to it, so ours replaces it.
                if (e.message?.startsWith(CANNOT_MOVE_CERT_TABLE_ERROR) != true) throw e
                Logger.debug { "${e.message}: replacing the signatures of ${path.fileName}" }
                authenticodeSigner(key, replaceSignatures = true).sign(pe)
            }
        }
    }

    private fun authenticodeSigner(key: X509SigningKey, replaceSignatures: Boolean): AuthenticodeSigner =
        AuthenticodeSigner(key.certificates.toTypedArray(), key.keyPair.private).apply {
            withDigestAlgorithm(DigestAlgorithm.SHA256)
            withSignaturesReplaced(replaceSignatures)
            if (key.provider != null) withSignatureProvider(key.provider)
            if (config.timestampingServer != null) {
                withTimestamping(true)
                withTimestampingMode(TimestampingMode.RFC3161)
                withTimestampingAuthority(config.timestampingServer)
            } else {
                withTimestamping(false)
            }
        }

    override fun toString(): String {
        val key = keys.signingKey
        return if (!willSign || key == null)
            "Not signing."
        else
            "Signing with ${key.summarize()}\nTimestamping server: ${config.timestampingServer ?: "<none>"}"
    }

    private companion object {
        const val SIGNED_FILE_NAME = "signed"
    }
}
