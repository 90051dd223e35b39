// Stand-in for the maker's cryptography library: signing data as a CMS (PKCS#7) SignedData message.
package hydraulic.cryptography

import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSAttributeTableGenerator
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.SignerInformationStore
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder

/**
 * Signs data with [privateKey] as a CMS SignedData message carrying the certificates in [chain], in any order (the
 * signer's certificate is the one that issued none of the others). The signed attributes are the content type,
 * signing time, message digest, optionally the CMS algorithm protection attribute (RFC 6211), and any added with
 * [addSignedAttribute]. With a [timestamper], each signature gets a time-stamp token as an unsigned attribute.
 */
class CMSMessageSigner(
    private val privateKey: PrivateKey,
    private val chain: List<X509Certificate>,
    private val timestamper: TimestampServer? = null,
) {
    /** Whether to include the CMSAlgorithmProtection signed attribute. */
    var algorithmProtection: Boolean = true

    private val extraAttributes = ASN1EncodableVector()

    /** Adds a signed attribute whose value is [value] as an OCTET STRING. */
    fun addSignedAttribute(oid: String, value: ByteArray) {
        extraAttributes.add(Attribute(ASN1ObjectIdentifier(oid), DERSet(DEROctetString(value))))
    }

    /** Signs [data], returning the DER encoded message, which holds the data too unless [detached]. */
    fun sign(data: ByteArray, detached: Boolean): ByteArray {
        require(chain.isNotEmpty()) { "A certificate is needed to sign a CMS message." }
        val signerCertificate = chain.singleOrNull() ?: chain.firstOrNull { cert ->
            chain.none { other -> other !== cert && other.issuerX500Principal == cert.subjectX500Principal }
        } ?: chain.first()
        val defaults = DefaultSignedAttributeTableGenerator(AttributeTable(extraAttributes))
        val attributes = CMSAttributeTableGenerator { parameters ->
            val table = defaults.getAttributes(parameters)
            if (algorithmProtection) table else table.remove(CMSAttributes.cmsAlgorithmProtect)
        }
        val contentSigner = JcaContentSignerBuilder(signatureAlgorithmFor(privateKey)).build(privateKey)
        val signerInfo = JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
            .setSignedAttributeGenerator(attributes)
            .build(contentSigner, signerCertificate)
        val generator = CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(signerInfo)
            addCertificates(JcaCertStore(chain))
        }
        var signed = generator.generate(CMSProcessableByteArray(data), !detached)
        if (timestamper != null) {
            val stamped = signed.signerInfos.signers.map { signer ->
                val token = timestamper.timestamp(signer.signature)
                val unsigned = (signer.unsignedAttributes ?: AttributeTable(ASN1EncodableVector()))
                    .add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token.toCMSSignedData().toASN1Structure())
                SignerInformation.replaceUnsignedAttributes(signer, unsigned)
            }
            signed = CMSSignedData.replaceSigners(signed, SignerInformationStore(stamped))
        }
        return signed.getEncoded(ASN1Encoding.DER)
    }
}
