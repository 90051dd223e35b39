package hydraulic.conveyor.win

import hydraulic.utils.hashing.xxhash64
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import net.jsign.DigestAlgorithm
import net.jsign.Signable
import net.jsign.asn1.authenticode.AuthenticodeObjectIdentifiers
import org.bouncycastle.asn1.ASN1Object
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x509.DigestInfo
import org.bouncycastle.cms.CMSSignedData

/**
 * Hack signable so we can pass JSign something that looks like a signable file, and it does all the
 * work in computing the digest, building the ASN1 structures etc, without us having to learn ASN1
 * for ourselves. The digest is taken over the given magic hashes data and the resulting signature
 * is stored into [cmsSignature].
 */
class MSIXHashesSignable internal constructor(
    private val hashesMagicData: ByteArray,
    private val spcInfoValue: DERSequence,
    private val digestInfo: DigestInfo,
    private val cmsSignature: AtomicReference<CMSSignedData?>
) : Signable {
    /**
     * The digest covers only the magic hashes data, so what JSign signs is bound to those bytes
     * and not to any file on disk.
     */
    override fun computeDigest(digest: MessageDigest): ByteArray = digest.digest(hashesMagicData)
    override fun getSignatures(): List<CMSSignedData> {
        throw UnsupportedOperationException()
    }

    /**
     * JSign embeds this as the signed indirect data: the SIP info pair first, then the digest info
     * passed in by the caller.
     */
    override fun createIndirectData(digestAlgorithm: DigestAlgorithm): ASN1Object = DERSequence(
        arrayOf(
            DERSequence(arrayOf(AuthenticodeObjectIdentifiers.SPC_SIPINFO_OBJID, spcInfoValue)),
            digestInfo
        )
    )

    override fun setSignature(signature: CMSSignedData) {
        // The signature goes back to the caller through the shared reference, because save()
        // writes nothing anywhere.
        cmsSignature.set(signature)
    }

    override fun save() {}
    override fun close() {}
    override fun toString(): String {
        // The xxhash64 is printed as unsigned hex so log lines can tell instances apart without
        // dumping the data.
        return "MSIX with magic hashes ${hashesMagicData.xxhash64().toULong().toString(16)}"
    }
}
