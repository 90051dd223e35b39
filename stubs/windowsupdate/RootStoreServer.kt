// Stand-in for Windows Update's root store, on loopback: it serves authrootstl.cab and the <sha1>.crt files of the certificates it is given.
package windowsupdate

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERUTCTime
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.cms.SignedData
import org.bouncycastle.cms.PKCS7ProcessableObject
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.HexFormat

/**
 * Serves, under [url], `authrootstl.cab`: a cabinet holding `authroot.stl`, a certificate trust list (signed with a key
 * made at start) that names the [certificates] by their SHA-1 hashes, and `<SHA-1>.crt`, each certificate in DER form.
 */
class RootStoreServer(certificates: List<X509Certificate>, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The address to point Conveyor at, with the system property `conveyor.windows-root-store`. */
    val url: URI get() = URI.create("http://127.0.0.1:${server.address.port}/")

    private val byHash = certificates.associateBy { sha1(it.encoded) }
    private val cabinet by lazy { cabinet("authroot.stl", trustList()) }

    init {
        server.createContext("/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/")
            val body = if (name == "authrootstl.cab") cabinet
                else byHash[name.removeSuffix(".crt").uppercase()]?.encoded?.takeIf { name.endsWith(".crt") }
            reply(exchange, body)
        }
        server.start()
    }

    private fun sha1(bytes: ByteArray) = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes))

    /** CMS SignedData over a CTL: subject usage, sequence number, this update, subject algorithm, trusted subjects. */
    private fun trustList(): ByteArray {
        val ctl = DERSequence(arrayOf(
            DERSequence(ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.3.9")),
            ASN1Integer(1),
            DERUTCTime(Date()),
            AlgorithmIdentifier(ASN1ObjectIdentifier("1.3.14.3.2.26")),
            DERSequence(byHash.keys.map { DERSequence(DEROctetString(HexFormat.of().parseHex(it))) }.toTypedArray()),
        ))
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(keys.private)
        val name = X500Name("CN=Root store stand-in")
        val cert = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000L), name, keys.public).build(signer)
        val generator = CMSSignedDataGenerator()
        generator.addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build()).build(signer, cert))
        // As in PKCS #7, the CTL sits in the signed data as itself, not wrapped in an OCTET STRING as CMS would.
        val type = ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.1")
        val detached = SignedData.getInstance(generator.generate(PKCS7ProcessableObject(type, ctl), false).toASN1Structure().content)
        val signedData = SignedData(detached.digestAlgorithms, ContentInfo(type, ctl), detached.certificates, detached.crLs, detached.signerInfos)
        return ContentInfo(CMSObjectIdentifiers.signedData, signedData).encoded
    }

    /** An uncompressed cabinet file: header, one folder, one file, then the data in blocks of at most 32 KiB. */
    private fun cabinet(fileName: String, data: ByteArray): ByteArray {
        val blocks = data.asList().chunked(32768).map { it.toByteArray() }
        val name = fileName.toByteArray() + 0
        val dataStart = 36 + 8 + 16 + name.size
        val size = dataStart + blocks.sumOf { 8 + it.size }
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("MSCF".toByteArray()).putInt(0).putInt(size).putInt(0).putInt(36 + 8).putInt(0)
        buffer.put(3).put(1).putShort(1).putShort(1).putShort(0).putShort(0).putShort(0)
        buffer.putInt(dataStart).putShort(blocks.size.toShort()).putShort(0)
        buffer.putInt(data.size).putInt(0).putShort(0).putShort(0x21).putShort(0).putShort(0x20).put(name)
        for (block in blocks) {
            val sizes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort(block.size.toShort()).putShort(block.size.toShort()).array()
            buffer.putInt(checksum(block, checksum(sizes, 0))).put(sizes).put(block)
        }
        return buffer.array()
    }

    /** The cabinet checksum: the little-endian 32-bit words XORed, the last bytes (big-endian) as one more word. */
    private fun checksum(bytes: ByteArray, seed: Int): Int {
        val whole = bytes.size / 4 * 4
        val words = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val sum = (0 until whole step 4).fold(seed) { sum, i -> sum xor words.getInt(i) }
        return sum xor (whole until bytes.size).fold(0) { rest, i -> (rest shl 8) or (bytes[i].toInt() and 0xff) }
    }

    private fun reply(exchange: HttpExchange, body: ByteArray?) {
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (body != null) it.write(body) }
    }

    override fun close() = server.stop(0)

    companion object {
        /** Reads the certificates of PEM or DER files. */
        fun load(files: List<Path>): List<X509Certificate> = files.flatMap { file ->
            Files.newInputStream(file).use { CertificateFactory.getInstance("X.509").generateCertificates(it).map { c -> c as X509Certificate } }
        }

        /** Runs the stand-in on a port (default 8125) with the certificates of the files given (default: this machine's CA certificates). */
        @JvmStatic
        fun main(args: Array<String>) {
            val files = args.drop(1).ifEmpty { listOf("/etc/ssl/certs/ca-certificates.crt") }.map { Path.of(it) }
            val server = RootStoreServer(load(files), args.firstOrNull()?.toInt() ?: 8125)
            println("Windows root store stand-in listening at ${server.url}")
        }
    }
}
