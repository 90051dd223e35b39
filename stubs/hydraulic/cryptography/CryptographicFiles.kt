// Stand-in for the maker's cryptography library: reading and writing keys and certificates in files.
package hydraulic.cryptography

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.StringReader
import java.nio.file.Path
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.ProviderException
import java.security.PublicKey
import java.security.Security
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.crypto.BadPaddingException
import javax.security.auth.login.FailedLoginException
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERBMPString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.DESedeEngine
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.params.AsymmetricKeyParameter
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters
import org.bouncycastle.crypto.params.DSAPublicKeyParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters
import org.bouncycastle.crypto.util.PBKDF2Config
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.math.ec.FixedPointCombMultiplier
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.X509TrustedCertificateBlock
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder
import org.bouncycastle.operator.OutputEncryptor
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder
import org.tinylog.kotlin.Logger

/** A file or token held something that isn't a key or certificate in any format we can read. */
class UnrecognizedCryptographicFormatException(message: String, cause: Throwable? = null) : Exception(message, cause)

object CryptographicFiles {
    /** A passphrase was needed and was missing or wrong. */
    open class PasswordException(message: String) : Exception(message)
    class PasswordRequiredException(message: String) : PasswordException(message)
    class WrongPasswordException(message: String) : PasswordException(message)

    /** A hardware token (an HSM or smart card reached through a PKCS#11 driver) or its driver couldn't be used. */
    class HardwareTokenProblemException(message: String, cause: Throwable? = null) : Exception(message, cause)

    internal val bouncyCastle: Provider by lazy { BouncyCastleProvider() }

    /**
     * Reads the keys and certificates in a file: PEM (PKCS#8, encrypted PKCS#8 and OpenSSL keys, certificates, PKCS#7
     * bundles), DER (a certificate, a PKCS#7 bundle or a PKCS#8 key), PKCS#12, JKS and JCEKS key stores. Returns
     * [KeyPair]s and [X509Certificate]s in file order, a key store entry's certificate chain (leaf first) before its
     * key. A private key stored without its public key gets it computed. With [lenient], parts that can't be used
     * (other PEM blocks, key store entries that aren't private keys or certificates) are skipped rather than failing.
     */
    fun loadFrom(path: Path, password: String?, lenient: Boolean): List<Any> {
        val bytes = path.readBytes()
        val source = path.fileName?.toString() ?: path.toString()
        if (String(bytes, 0, minOf(bytes.size, 64 * 1024), Charsets.ISO_8859_1).contains("-----BEGIN "))
            return loadPEM(String(bytes, Charsets.UTF_8), password, lenient, source)
        val magic = if (bytes.size >= 4) bytes.copyOf(4).joinToString("") { "%02x".format(it) } else ""
        if (magic == "feedfeed") return loadKeyStore(bytes, "JKS", password, lenient, source)
        if (magic == "cececece") return loadKeyStore(bytes, "JCEKS", password, lenient, source)
        val seq = try {
            ASN1Primitive.fromByteArray(bytes) as? ASN1Sequence
        } catch (e: Exception) {
            null
        } ?: throw UnrecognizedCryptographicFormatException("$source isn't a PEM, DER, PKCS#12 or JKS file.")
        val first = seq.getObjectAt(0)
        return when {
            first is ASN1Integer && first.hasValue(3) -> loadKeyStore(bytes, "PKCS12", password, lenient, source)
            first is ASN1Integer && seq.size() >= 3 && seq.getObjectAt(1) is ASN1Sequence -> listOf(keyPairOf(PrivateKeyInfo.getInstance(seq)))
            first is ASN1Sequence && seq.size() == 2 -> listOf(keyPairOf(decrypt(PKCS8EncryptedPrivateKeyInfo(bytes), password, source)))
            else -> try {
                CertificateFactory.getInstance("X.509").generateCertificates(ByteArrayInputStream(bytes)).map { it as X509Certificate }
            } catch (e: CertificateException) {
                throw UnrecognizedCryptographicFormatException("$source doesn't hold keys or certificates in a format that can be read.", e)
            }
        }
    }

    /** The certificates in a file of any format [loadFrom] reads, leaf first where they form a chain. */
    fun loadCertificatesFrom(path: Path, password: String?): List<X509Certificate> =
        loadFrom(path, password, lenient = true).filterIsInstance<X509Certificate>()

    /**
     * Logs in to a hardware token through the JDK's SunPKCS11 provider and returns its private keys by alias, each as
     * its certificate chain (leaf first) followed by the [KeyPair]. [driverConfig] holds SunPKCS11 configuration
     * entries, at least `name` and `library` (the path to the PKCS#11 driver); [password] is the PIN. The provider is
     * installed, so that signing with the keys finds it. With [lenient], keys without a certificate are skipped.
     */
    fun loadFromHardware(driverConfig: Map<String, String>, password: String, lenient: Boolean): Map<String, List<Any>> {
        val library = driverConfig["library"] ?: throw HardwareTokenProblemException("No PKCS#11 driver library was given.")
        if (password.isEmpty()) throw PasswordRequiredException("The hardware token requires a PIN.")
        val config = "--" + driverConfig.entries.joinToString("\n") { (key, value) ->
            val quoted = if (value.any { it.isWhitespace() } && !value.startsWith("\"")) "\"$value\"" else value
            "$key = $quoted"
        }
        val base = Security.getProvider("SunPKCS11")
            ?: throw HardwareTokenProblemException("This Java runtime has no PKCS#11 support (the SunPKCS11 provider is missing).")
        val provider = try {
            base.configure(config)
        } catch (e: Exception) {
            if (e !is ProviderException && e !is InvalidParameterException && e !is IllegalArgumentException) throw e
            val cause = generateSequence(e as Throwable) { it.cause }.last()
            throw HardwareTokenProblemException("The PKCS#11 driver $library couldn't be loaded: ${cause.message ?: e.message}", e)
        }
        val keyStore = try {
            KeyStore.getInstance("PKCS11", provider).apply { load(null, password.toCharArray()) }
        } catch (e: Exception) {
            if (generateSequence(e as Throwable) { it.cause }.any { it is FailedLoginException })
                throw WrongPasswordException("The hardware token rejected the PIN.")
            throw HardwareTokenProblemException("Couldn't log in to the hardware token through $library: ${e.message}", e)
        }
        Security.addProvider(provider)
        val result = LinkedHashMap<String, List<Any>>()
        for (alias in keyStore.aliases().toList()) {
            if (!keyStore.isKeyEntry(alias)) continue
            val key = keyStore.getKey(alias, null) as? PrivateKey ?: continue
            val chain = keyStore.getCertificateChain(alias)?.map { it as X509Certificate }.orEmpty()
            if (chain.isEmpty()) {
                if (lenient) {
                    Logger.debug { "Skipping hardware key '$alias' because it has no certificate." }
                    continue
                }
                throw HardwareTokenProblemException("The hardware token's key '$alias' has no certificate.")
            }
            result[alias] = chain + KeyPair(chain[0].publicKey, key)
        }
        return result
    }

    /**
     * Writes private keys with their certificate chains to a PKCS#12 file protected by [password]. With
     * [legacyEncryption] the file uses 3DES and a SHA-1 MAC, which older importers (such as the macOS Keychain)
     * need; otherwise AES-256 with PBKDF2 and a SHA-256 MAC.
     */
    fun saveToPKCS12(path: Path, password: String, legacyEncryption: Boolean, vararg entries: KeyStore.PrivateKeyEntry) {
        val chars = password.toCharArray()
        fun encryptor(): OutputEncryptor = if (legacyEncryption) {
            BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, CBCBlockCipher.newInstance(DESedeEngine()))
                .setIterationCount(2048).build(chars)
        } else {
            val kdf = PBKDF2Config.Builder().withPRF(PBKDF2Config.PRF_SHA256).withIterationCount(10000).withSaltLength(16).build()
            JcePKCSPBEOutputEncryptorBuilder(kdf, NISTObjectIdentifiers.id_aes256_CBC).setProvider(bouncyCastle).build(chars)
        }
        val extensions = JcaX509ExtensionUtils()
        val pfx = PKCS12PfxPduBuilder()
        for ((index, entry) in entries.withIndex()) {
            val chain = entry.certificateChain.map { it as X509Certificate }
            val leaf = chain.first()
            val name = getSubjectNameComponentOrNull(X500Name.getInstance(leaf.subjectX500Principal.encoded), "CN") ?: "key ${index + 1}"
            val keyId = extensions.createSubjectKeyIdentifier(leaf.publicKey)
            val certBags = chain.mapIndexed { i, cert ->
                JcaPKCS12SafeBagBuilder(cert).apply {
                    if (i == 0) {
                        addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, DERBMPString(name))
                        addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId)
                    }
                }.build()
            }
            val keyBag = JcaPKCS12SafeBagBuilder(entry.privateKey, encryptor())
                .addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, DERBMPString(name))
                .addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId)
                .build()
            pfx.addEncryptedData(encryptor(), certBags.toTypedArray())
            pfx.addData(keyBag)
        }
        val mac = if (legacyEncryption) BcPKCS12MacCalculatorBuilder().setIterationCount(2048)
        else BcPKCS12MacCalculatorBuilder(SHA256Digest(), AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE)).setIterationCount(10000)
        path.writeBytes(pfx.build(mac, chars).getEncoded(ASN1Encoding.DER))
    }

    private fun loadPEM(text: String, password: String?, lenient: Boolean, source: String): List<Any> {
        val result = ArrayList<Any>()
        val certificates = JcaX509CertificateConverter()
        PEMParser(StringReader(text)).use { parser ->
            while (true) {
                val item = try {
                    parser.readObject() ?: break
                } catch (e: IOException) {
                    if (lenient) {
                        Logger.debug { "Skipping an unreadable PEM block in $source: ${e.message}" }
                        continue
                    }
                    throw UnrecognizedCryptographicFormatException("$source has a PEM block that can't be read: ${e.message}", e)
                }
                when (item) {
                    is X509CertificateHolder -> result += certificates.getCertificate(item)
                    is X509TrustedCertificateBlock -> result += certificates.getCertificate(item.certificateHolder)
                    is ContentInfo -> CMSSignedData(item).certificates.getMatches(null).forEach { result += certificates.getCertificate(it) }
                    is PEMKeyPair -> result += keyPairOf(item.privateKeyInfo)
                    is PrivateKeyInfo -> result += keyPairOf(item)
                    is PKCS8EncryptedPrivateKeyInfo -> result += keyPairOf(decrypt(item, password, source))
                    is PEMEncryptedKeyPair -> {
                        if (password == null) throw PasswordRequiredException("The key in $source is encrypted, so a passphrase is required.")
                        val decrypted = try {
                            item.decryptKeyPair(JcePEMDecryptorProviderBuilder().setProvider(bouncyCastle).build(password.toCharArray()))
                        } catch (e: Exception) {
                            throw WrongPasswordException("The passphrase for the key in $source is wrong.")
                        }
                        result += keyPairOf(decrypted.privateKeyInfo)
                    }
                    else -> if (lenient) {
                        Logger.debug { "Skipping a ${item.javaClass.simpleName} in $source." }
                    } else {
                        throw UnrecognizedCryptographicFormatException("$source holds a ${item.javaClass.simpleName}, which isn't a private key or certificate.")
                    }
                }
            }
        }
        if (result.isEmpty() && !lenient) throw UnrecognizedCryptographicFormatException("$source holds no private keys or certificates.")
        return result
    }

    private fun decrypt(info: PKCS8EncryptedPrivateKeyInfo, password: String?, source: String): PrivateKeyInfo {
        if (password == null) throw PasswordRequiredException("The key in $source is encrypted, so a passphrase is required.")
        return try {
            info.decryptPrivateKeyInfo(JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(bouncyCastle).build(password.toCharArray()))
        } catch (e: Exception) {
            throw WrongPasswordException("The passphrase for the key in $source is wrong.")
        }
    }

    private fun loadKeyStore(bytes: ByteArray, type: String, password: String?, lenient: Boolean, source: String): List<Any> {
        val keyStore = KeyStore.getInstance(type)
        try {
            keyStore.load(ByteArrayInputStream(bytes), password?.toCharArray())
        } catch (e: IOException) {
            if (e.cause is UnrecoverableKeyException || e.cause is BadPaddingException) {
                if (password == null) throw PasswordRequiredException("The key store $source requires a passphrase.")
                throw WrongPasswordException("The passphrase for the key store $source is wrong.")
            }
            throw UnrecognizedCryptographicFormatException("$source couldn't be read as a $type key store: ${e.message}", e)
        }
        val result = ArrayList<Any>()
        for (alias in keyStore.aliases().toList()) {
            when {
                keyStore.isKeyEntry(alias) -> {
                    if (password == null) throw PasswordRequiredException("The key store $source requires a passphrase.")
                    val key = try {
                        keyStore.getKey(alias, password.toCharArray())
                    } catch (e: UnrecoverableKeyException) {
                        throw WrongPasswordException("The passphrase for the key '$alias' in $source is wrong.")
                    }
                    if (key !is PrivateKey) {
                        if (lenient) continue
                        throw UnrecognizedCryptographicFormatException("The entry '$alias' in $source isn't a private key.")
                    }
                    val chain = keyStore.getCertificateChain(alias)?.map { it as X509Certificate }.orEmpty()
                    result.addAll(chain)
                    result += if (chain.isNotEmpty()) KeyPair(chain[0].publicKey, key) else keyPairOf(PrivateKeyInfo.getInstance(key.encoded))
                }
                keyStore.isCertificateEntry(alias) -> (keyStore.getCertificate(alias) as? X509Certificate)?.let { result += it }
            }
        }
        return result
    }

    /** The key pair of a private key, computing the public key when the encoding doesn't carry it. */
    private fun keyPairOf(info: PrivateKeyInfo): KeyPair {
        val publicKey: AsymmetricKeyParameter = when (val key = PrivateKeyFactory.createKey(info)) {
            is RSAPrivateCrtKeyParameters -> RSAKeyParameters(false, key.modulus, key.publicExponent)
            is ECPrivateKeyParameters -> ECPublicKeyParameters(FixedPointCombMultiplier().multiply(key.parameters.g, key.d).normalize(), key.parameters)
            is Ed25519PrivateKeyParameters -> key.generatePublicKey()
            is Ed448PrivateKeyParameters -> key.generatePublicKey()
            is DSAPrivateKeyParameters -> DSAPublicKeyParameters(key.parameters.g.modPow(key.x, key.parameters.p), key.parameters)
            else -> throw UnrecognizedCryptographicFormatException("The public key of a ${info.privateKeyAlgorithm.algorithm} private key can't be worked out.")
        }
        return KeyPair(jcaPublicKey(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(publicKey)), jcaPrivateKey(info))
    }
}

/**
 * This key as an object of the JDK's own providers, converted through its encoding if it came from another provider
 * (such as Bouncy Castle). Keys of the JDK, and keys that can't be exported (as on hardware tokens), are returned as is.
 */
fun Key.ensureIsJCAKey(): Key {
    val className = javaClass.name
    if (className.startsWith("sun.") || className.startsWith("jdk.") || className.startsWith("com.sun.")) return this
    val encoded = encoded ?: return this
    return when (this) {
        is PrivateKey -> jcaPrivateKey(PrivateKeyInfo.getInstance(encoded))
        is PublicKey -> jcaPublicKey(SubjectPublicKeyInfo.getInstance(encoded))
        else -> this
    }
}

internal fun jcaPrivateKey(info: PrivateKeyInfo): PrivateKey = JcaPEMKeyConverter().getPrivateKey(info)

internal fun jcaPublicKey(info: SubjectPublicKeyInfo): PublicKey = JcaPEMKeyConverter().getPublicKey(info)
