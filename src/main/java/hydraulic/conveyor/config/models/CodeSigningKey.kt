/*
 * Builds the signing key for one of four target types from a project's key configuration. loadFrom
 * picks one of three sources: derivation from root entropy, a cloud signing store, or a local key
 * file or hardware token. It then wraps the key pair in the subclass for that type, attaching and
 * checking a certificate chain for the two RSA types. The private helpers are called only from
 * loadFrom, and they turn library and format failures into UserError messages that name the
 * setting to change. No state is kept between calls.
 */
package hydraulic.conveyor.config.models

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.KeyConfig
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.CryptographicFiles.HardwareTokenProblemException
import hydraulic.cryptography.CryptographicFiles.PasswordException
import hydraulic.cryptography.CryptographicFiles.PasswordRequiredException
import hydraulic.cryptography.CryptographicFiles.WrongPasswordException
import hydraulic.cryptography.InvalidX500Name
import hydraulic.cryptography.RootEntropy
import hydraulic.cryptography.SelfSignedCertificate
import hydraulic.cryptography.UnrecognizedCryptographicFormatException
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.hashing.xxhash64
import java.io.FileNotFoundException
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.PrivateKey
import java.security.Provider
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.EnumSet
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.notExists
import org.tinylog.kotlin.Logger

/**
 * Alias looked up first when a hardware token exposes several entries and no alias is configured;
 * the next constant is the second choice.
 */
private const val YUBIKEY_EV_CERT_ALIAS: String = "X.509 Certificate for PIV Authentication"

private const val YUBIKEY_EV_CERT_ALIAS2: String = "X.509 Certificate for Digital Signature"

/**
 * Certificates whose notAfter falls within this many days of now trigger a warning; in
 * checkNotExpired this becomes 60 × 24 × 60 × 60 = 5,184,000 seconds.
 */
private const val CERT_EXPIRY_WARNING_DAYS: Long = 60L

/**
 * Holds the key pair used for signing. loadFrom passes a provider only for keys taken from a cloud
 * store, so that signing can go through the store holding the private key; derived, file and
 * hardware keys get null.
 */
sealed class CodeSigningKey(val keyPair: KeyPair, val provider: Provider? = null) {
	/**
	 * Each type doubles as a deterministic key spec, so deriving from root entropy uses its size,
	 * algorithm and name directly.
	 */
	enum class Type(override val keySize: Int, override val algorithm: String, override val keyName: String) : RootEntropy.DeterministicKeySpec {
		PGP(keySize = 256, algorithm = "EC", keyName = "EC"),
		SPARKLE(keySize = 255, algorithm = "Ed25519", keyName = "Ed25519"),
		APPLE(keySize = 2048, algorithm = "RSA", keyName = "Apple RSA"),
		WINDOWS(keySize = 4096, algorithm = "RSA", keyName = "Windows RSA");

		/**
		 * Used in user messages; WINDOWS becomes Windows and SPARKLE becomes Sparkle.
		 */
		val capitalized = name.lowercase().replaceFirstChar(Character::toUpperCase)
	}

	companion object {
		/**
		 * A derived key skips all files. With no key store or driver configured, the key must come
		 * from a cloud service; otherwise it is read from a file or a hardware library. The
		 * passphrase is used only on the file, hardware and certificate-file paths.
		 */
		fun loadFrom(config: KeyConfig, rootEntropy: RootEntropy, type: Type, passphrase: String?): CodeSigningKey {
			val message = "Loading signing key $type"
			val startTime = System.nanoTime()

			// The try lets a failed load still log its duration before the exception propagates.
			val signingKey: CodeSigningKey = try {
				val keyPair: KeyPair
				val certificate: List<X509Certificate>
				val provider: Provider?

				if (config.signingKey.derived) {
					Logger.debug { "The ${type.capitalized} key is derived from root entropy." }
					keyPair = rootEntropy.deriveKeyPairFromRoot(type)
					certificate = listOf()
					provider = null
				} else {
					if (config.signingKey.keyStoreOrDriver == null) {
						// Cloud stores supply both the certificate chain and the provider through
						// which their private key is used.
						val result = loadKeyAndMaybeCertsFromCloud(config, type)
						keyPair = result.first
						certificate = result.second
						provider = result.third
					} else {
						val result = loadKeyAndMaybeCertsFromFileOrHSM(config, type, passphrase)
						keyPair = result.first
						certificate = result.second
						// Keys read locally use the default provider, so none is kept.
						provider = null
					}
				}

				// PGP and SPARKLE keys carry no X.509 chain, so any certificates loaded above are
				// dropped for them.
				when (type) {
					Type.PGP -> PGPSigningKey(keyPair, rootEntropy.creationDate)
					Type.SPARKLE -> EdDSASigningKey(keyPair)
					else -> {
						// Chain source priority: certificates that came with the key, then a
						// derived self-signed certificate when the config says "self-signed by",
						// then the certificate file. The last one throws rather than returning an
						// empty list, so cert is never empty after this.
						val cert = certificate.takeIf { it.isNotEmpty() }
							?: maybeDeriveSelfSignedCertificate(config.certificate, keyPair, rootEntropy.creationDate)
							?: loadCertsFromConfig(config, type, passphrase, keyPair)

						checkNotExpired(cert, type)
						// Concatenates every certificate's DER bytes in chain order and hashes
						// them; reduce cannot fail because cert is non-empty. toULong keeps the
						// hex unsigned, so a hash of -1 renders as ffffffffffffffff instead of -1.
						val certBlob = cert.map { it.encoded }.reduce { a, b -> a + b }
						X509SigningKey(keyPair, cert, certBlob.xxhash64().toULong().toString(16), provider)
					}
				}
			} catch (e: Throwable) {
				// Converts nanoseconds to whole milliseconds by truncation; 2,500,000 ns gives 2.
				val elapsedMsec = (System.nanoTime() - startTime) / 1000000
				// Zero threshold, so every load is traced.
				if (elapsedMsec >= 0)
					org.tinylog.Logger.trace(FixedMessageSupplier("$message [finished, took $elapsedMsec msec]"))
				throw e
			}

			// The success path repeats the trace so both outcomes record a duration.
			val elapsedMsec = (System.nanoTime() - startTime) / 1000000
			if (elapsedMsec >= 0)
				org.tinylog.Logger.trace(FixedMessageSupplier("$message [finished, took $elapsedMsec msec]"))
			return signingKey
		}

		/**
		 * Checks every certificate in the chain against the current time, not just the leaf, and
		 * warns separately for each one close to expiry.
		 */
		private fun checkNotExpired(certs: List<X509Certificate>, type: Type) {
			val now = Instant.now()
			for (cert in certs) {
				try {
					Logger.trace {
						"Certificate '${cert.subjectX500Principal}' expiry time: ${cert.notAfter}  (current time is $now)"
					}
					// Throws one of the two exceptions caught below when now is after notAfter or
					// before notBefore.
					cert.checkValidity(Date.from(now))

					// Warns when notAfter minus 60 days is already past. A certificate ending 30
					// days from now has that point 30 days ago, so it warns; one ending 90 days
					// out does not.
					val expiresSoon = cert.notAfter.toInstant().minusSeconds(CERT_EXPIRY_WARNING_DAYS * 24 * 60 * 60).isBefore(now)
					if (expiresSoon)
						PrintUtils.printWarning("The ${type.capitalized} certificate expires on ${cert.notAfter}, which is within 60 days.")
				} catch (e: CertificateExpiredException) {
					Logger.error(e, "Certificate expired.\n\n$cert\n\n")
					// Only this named cross-signed root is tolerated when expired; any other
					// expired certificate in the chain stops the load.
					if (cert.subjectX500Principal.name.contains("SSL.com Root Certification Authority RSA")) {
						Logger.info("Ignoring expired SSL.com root certificate, as it's a cross-signed root and Windows will path around it.")
					} else {
						throw UserError("Your ${type.capitalized} certificate or an intermediate has expired.\n${cert.subjectX500Principal}\nExpired at: ${cert.notAfter}")
					}
				} catch (e: CertificateNotYetValidException) {
					Logger.error(e, "Certificate not valid yet.\n\n$cert\n\n")
					throw UserError("Your ${type.capitalized} certificate or an intermediate isn't yet valid.\n${cert.subjectX500Principal}\nValid from: ${cert.notBefore}")
				}
			}
		}

		/**
		 * Both spellings are accepted; any other value is treated as a certificate file path.
		 */
		private fun isSelfSignedCertificate(certSpec: String) =
			certSpec.startsWith("self-signed by ") || certSpec.startsWith("self signed by ")

		/**
		 * Returns null when the spec is not a self-signed request, so the caller falls through to
		 * the certificate file. Every field is fixed from the key pair and the root entropy
		 * creation date, so the same inputs yield the same certificate contents on each run.
		 */
		private fun maybeDeriveSelfSignedCertificate(cert: String, keyPair: KeyPair, creationDate: OffsetDateTime): List<X509Certificate>? {
			if (!isSelfSignedCertificate(cert)) return null

			val builder = SelfSignedCertificate(keyPair)

			// Validity runs 20 years from the root entropy creation date rather than from now, so
			// the result does not depend on when it is built.
			builder.expiryTime = creationDate.plusYears(20).toInstant()
			// Accept either "self-signed by NAME" or "self signed by NAME".
			builder.name = cert.removePrefix("self-signed by ").removePrefix("self signed by ")
			builder.keyUsages = EnumSet.of(SelfSignedCertificate.KeyUsageFlag.DIGITAL_SIGNATURE)
			builder.signAsCertificateAuthority = false
			// The serial is taken from a hash of the encoded public key, so it changes only when
			// the key does.
			builder.serialNumber = BigInteger.valueOf(keyPair.public.encoded.xxhash64().toLong())

			// Clearing first leaves code signing as the only extended key usage, whatever the
			// builder held before.
			builder.extendedKeyUsageFlags.clear()
			builder.extendedKeyUsageFlags.add(SelfSignedCertificate.ExtendedKeyUsageFlag.CODE_SIGNING.oid)

			return listOf(
				try {
					builder.get()
				} catch (e: UserError) {
					throw e
				} catch (e: InvalidX500Name) {
					// A malformed name after the prefix surfaces as a user error instead of a raw
					// exception.
					throw UserError("Could not derive self-signed certificate", e)
				}
			).apply {
				Logger.debug { "Derived self-signed certificate:\n${get(0)}" }
			}
		}

		/**
		 * Used only when neither the key source nor a self-signed spec supplied a chain. The first
		 * certificate is treated as the leaf and must hold the key pair's public key; all
		 * certificates are returned as the chain.
		 */
		private fun loadCertsFromConfig(config: KeyConfig, type: Type, passphrase: String?, keyPair: KeyPair): List<X509Certificate> {
			val certificateAsPath = config.certificateAsPath
			// notExists is false when existence cannot be determined, so such paths are still
			// attempted and fail inside the loader.
			if (!certificateAsPath.notExists()) {
				// Try loading certificate from config path.
				val certificates = try {
					CryptographicFiles.loadCertificatesFrom(certificateAsPath, passphrase)
				} catch (e: PasswordRequiredException) {
					throw UserError("The certificate file '$certificateAsPath' requires a passphrase.")
				} catch (e: WrongPasswordException) {
					throw UserError("The given passphrase does not match the passphrase for the certificate file '$certificateAsPath'.")
				} catch (e: UnrecognizedCryptographicFormatException) {
					throw UserError("Could not load certificates from '$certificateAsPath'. Double check your config and files, or if you're a commercial customer please email support@vendor.example", e)
				}
				UserError.verify(certificates.isNotEmpty(), "${certificateAsPath.fileName} doesn't appear to contain any certificates.")
				val certificate = certificates.first()
				// Stops a key from being paired with a certificate for a different key, whose
				// signatures would not verify against it.
				UserError.verify(certificate.publicKey == keyPair.public,
					"The private key (${config.signingKey}) doesn't match the public key found in the certificate file ${config.certificate}.\n" +
							"Certificate: ${certificate.subjectX500Principal}\n" +
							"             ${certificate.publicKey}\n" +
							"\n" +
							"Public key from key file: ${keyPair.public}\n"
				)

				return certificates
			} else {
				throw FileNotFoundException("No ${type.capitalized} certificate was found, please place one in '$certificateAsPath' or alter the configuration.")
			}
		}

		/**
		 * A password set on the key store entry takes precedence over the passphrase argument.
		 * Exactly one key pair must come back; any certificates alongside it are returned for use
		 * as the chain.
		 */
		private fun loadKeyAndMaybeCertsFromFileOrHSM(config: KeyConfig, type: Type, passphrase: String?): Pair<KeyPair, List<X509Certificate>> {
			val path = config.signingKey.keyStoreOrDriver!!.path
			val password = config.signingKey.keyStoreOrDriver!!.password ?: passphrase

			if (!path.exists()) {
				throw FileNotFoundException("The specified ${type.capitalized} key store path $path doesn't exist.")
			}

			Logger.debug { "Loading ${type.capitalized} key from $path" }

			val hardwareKey = config.signingKey.isHardwareKey
			try {
				val keysAndCerts = if (hardwareKey) {
					try {
						// With Map plus, entries from the configured driver settings replace the
						// default name and library when they use the same keys.
						val driverConfig = mapOf("name" to "HSM", "library" to path.absolutePathString()) +
								config.signingKey.keyStoreOrDriver!!.driverConfig

						val keysAndCerts = CryptographicFiles.loadFromHardware(
							driverConfig,
							UserError.verifyNotNull(password, "Hardware tokens require a passphrase to be supplied."),
							true,
						)
						// Entry choice order: the only entry, then the configured alias, then the
						// first slot label, then the second; otherwise an error lists the aliases.
						if (keysAndCerts.size == 1)
							keysAndCerts.entries.single().value
						else if (config.signingKeyAlias != null) {
							Logger.info("Selecting key by configured alias ${config.signingKeyAlias}")
							val result = keysAndCerts[config.signingKeyAlias]
							// An unknown configured alias fails with the list of aliases rather
							// than falling back to the slot labels.
							UserError.verifyNotNull(result, "The key alias '${config.signingKeyAlias}' wasn't found in your HSM. The options are:\n" + keysAndCerts.keys.bulletedList())
						} else if (keysAndCerts.containsKey(YUBIKEY_EV_CERT_ALIAS)) {
							Logger.info("Selecting key from X.509 Certificate for PIV Authentication")
							keysAndCerts[YUBIKEY_EV_CERT_ALIAS]!!
						} else if (keysAndCerts.containsKey(YUBIKEY_EV_CERT_ALIAS2)) {
							Logger.info("Selecting key from X.509 Certificate for Digital Signature")
							keysAndCerts[YUBIKEY_EV_CERT_ALIAS2]!!
						} else {
							// The alias whose first certificate's notBefore sorts first under
							// NewestDateFirst gets the arrow marker in the error text.
							val aliasOfMostRecentlyIssued = keysAndCerts.entries
								.map { it.key to it.value.filterIsInstance<X509Certificate>().first().notBefore }
								.sortedWith(NewestDateFirst())
								.first().first
							throw UserError("Your HSM has more than one private key entry. Please specify which one should be used by setting `app.windows.signing-key-alias`. The options are as follows, arrow marks the most recently issued:\n" + keysAndCerts.keys.joinToLines { alias ->
								val marker = if (alias == aliasOfMostRecentlyIssued) " ▶ " else " • "
								marker + alias + "\n" +
										"   " + (keysAndCerts[alias]!!.first() as X509Certificate).subjectX500Principal
							})
						}
					} catch (e: HardwareTokenProblemException) {
						throw UserError(e)
					} catch (e: PasswordRequiredException) {
						throw UserError("The HSM requires a passphrase or PIN.")
					} catch (e: WrongPasswordException) {
						throw UserError("The given passphrase does not match the HSM passphrase or PIN.")
					}
				} else {
					CryptographicFiles.loadFrom(path, password, false)
				}

				// Applies to both paths: a hardware entry or key file holding two key pairs, or
				// none, is rejected.
				val keyPairs = keysAndCerts.filterIsInstance<KeyPair>()
				if (keyPairs.size > 1) {
					throw UserError("The key file ${path.fileName} contains more than one private key.")
				} else if (keyPairs.isEmpty()) {
					throw UserError("No usable keys were found.")
				}

				val certificates = keysAndCerts.filterIsInstance<X509Certificate>()
				Logger.trace { "${if (hardwareKey) "HSM" else path.fileName} contained ${keyPairs.size} keys and ${certificates.size} certificates." }

				return Pair(keyPairs.single(), certificates)
			} catch (e: PasswordException) {
				throw UserError(e)
			} catch (e: UnrecognizedCryptographicFormatException) {
				throw UserError("Key file ${path.fileName} wasn't in a recognized format.", e)
			}
		}

		/**
		 * Only Windows keys may use a cloud store. Each service branch builds a jsign key store,
		 * resolves an alias, reads the chain, and pairs the leaf's public key with the store's
		 * private key. The store's provider is returned so that signing goes through it.
		 */
		private fun loadKeyAndMaybeCertsFromCloud(config: KeyConfig, type: Type): Triple<KeyPair, List<X509Certificate>, Provider?> {
			require(config.signingKey.keyStoreOrDriver == null)
			if (type != Type.WINDOWS) {
				throw UserError("Currently cloud signing services are only supported for Windows keys.")
			}
			try {
				try {
					// Branches are tested in this order, so if several services are configured,
					// the first non-null one wins.
					when {
						config.signingKey.sslEsigner != null -> {
							Logger.debug("Loading signing certificate from SSL.com eSigner.")
							val esigner = config.signingKey.sslEsigner!!
							val ks = net.jsign.KeyStoreBuilder().apply {
								storetype(net.jsign.KeyStoreType.ESIGNER)
								esigner.url?.let { keystore(it) }
								storepass(esigner.username + "|" + esigner.password)
							}.build()

							// Without a configured alias, the store must list exactly one alias.
							// singleOrNull gives null for zero or several, which leads to the
							// error below; the other branches follow the same rule.
							val alias = config.signingKeyAlias ?: java.util.Collections.list(ks.aliases()).singleOrNull()
							if (alias == null)
								throw UserError("Unable to determine the key alias, please provide the `app.windows.signing-key-alias` config key.")
							val certchain = (ks.getCertificateChain(alias) ?: emptyArray()).map { it as X509Certificate }
							UserError.verify(certchain.isNotEmpty(), "The SSL.com eSigner store doesn't appear to contain any certificates with alias '$alias'.")
							val keyPair = KeyPair(certchain[0].publicKey, ks.getKey(alias, esigner.totpSecret.toCharArray()) as PrivateKey)
							Logger.trace { "Certificates from eSigner are:\n" + certchain.bulletedList() }
							return Triple(keyPair, certchain, ks.provider)
						}
						config.signingKey.aws != null -> {
							// The AWS store is built with the certificate file, so a self-signed
							// spec is refused up front.
							UserError.verify(!isSelfSignedCertificate(config.certificate), "When using AWS for signing, you need to provide a path to a valid Windows certificate via `app.windows.certificate`")

							Logger.debug("Loading signing certificate from AWS.")
							val aws = config.signingKey.aws!!
							// Credentials are joined with a pipe, and the session token is
							// appended only when present, giving id|secret or id|secret|token. The
							// same string is later used as the key password.
							val storepass = aws.accessKeyId + "|" + aws.secretAccessKey + (if (aws.sessionToken != null) "|" + aws.sessionToken else "")
							val ks = net.jsign.KeyStoreBuilder().apply {
								storetype(net.jsign.KeyStoreType.AWS)
								keystore(aws.region)
								certfile(config.certificateAsPath.toAbsolutePath().verifyIsExistingFile().toString())
								storepass(storepass)
							}.build()

							val alias = config.signingKeyAlias ?: java.util.Collections.list(ks.aliases()).singleOrNull()
							if (alias == null)
								throw UserError("Unable to determine the key alias, please provide the `app.windows.signing-key-alias` config key.")
							val certchain = (ks.getCertificateChain(alias) ?: emptyArray()).map { it as X509Certificate }
							UserError.verify(certchain.isNotEmpty(), "${config.certificateAsPath.fileName} doesn't appear to contain any certificates with alias '$alias'.")
							val keyPair = KeyPair(certchain[0].publicKey, ks.getKey(alias, storepass.toCharArray()) as PrivateKey)
							return Triple(keyPair, certchain, ks.provider)
						}
						config.signingKey.digiCertOne != null -> {
							Logger.debug("Loading signing key from DigiCert ONE")
							val digiCertOne = config.signingKey.digiCertOne!!
							val ks = net.jsign.KeyStoreBuilder().apply {
								storetype(net.jsign.KeyStoreType.DIGICERTONE)
								storepass(digiCertOne.apiKey + "|" + digiCertOne.authCertificate.toAbsolutePath().verifyIsExistingFile() + "|" + digiCertOne.password)
							}.build()
							var alias = config.signingKeyAlias ?: java.util.Collections.list(ks.aliases()).singleOrNull()
							if (alias == null)
								throw UserError("Unable to determine the key alias, please provide the `app.windows.signing-key-alias` config key.")
							var certchain = (ks.getCertificateChain(alias) ?: emptyArray()).map { it as X509Certificate }
							// If the given alias has no chain, it is retried with a cert_ prefix
							// in place of any key_ prefix: key_abc becomes cert_abc, and abc also
							// becomes cert_abc. Aliases already starting with cert_ are not
							// retried.
							if (certchain.isEmpty() && !alias.startsWith("cert_")) {
								val origAlias = alias
								alias = "cert_" + origAlias.removePrefix("key_")
								PrintUtils.warnOnce("Could not find certificate with alias '$origAlias', attempting alias '$alias'.")
								certchain = (ks.getCertificateChain(alias) ?: emptyArray()).map { it as X509Certificate }
							}
							UserError.verify(certchain.isNotEmpty(), "The DigiCert ONE store doesn't appear to contain any certificates with alias '$alias'.")
							// The private key is fetched under the alias as possibly rewritten
							// above.
							val keyPair = KeyPair(certchain[0].publicKey, ks.getKey(alias, digiCertOne.password.toCharArray()) as PrivateKey)
							return Triple(keyPair, certchain, ks.provider)
						}
						config.signingKey.azureKeyVault != null -> {
							Logger.debug("Loading signing key from Azure Key Vault")
							val azureKeyVault = config.signingKey.azureKeyVault!!
							val ks = net.jsign.KeyStoreBuilder().apply {
								storetype(net.jsign.KeyStoreType.AZUREKEYVAULT)
								keystore(azureKeyVault.vaultName)
								storepass(azureKeyVault.apiAccessToken)
							}.build()
							val alias = config.signingKeyAlias ?: java.util.Collections.list(ks.aliases()).singleOrNull()
							if (alias == null)
								throw UserError("Unable to determine the key alias, please provide the `app.windows.signing-key-alias` config key.")
							val certchain = (ks.getCertificateChain(alias) ?: emptyArray()).map { it as X509Certificate }
							UserError.verify(certchain.isNotEmpty(), "The Azure Key Vault store doesn't appear to contain any certificates with alias '$alias'.")
							val keyPair = KeyPair(certchain[0].publicKey, ks.getKey(alias, azureKeyVault.apiAccessToken.toCharArray()) as PrivateKey)
							return Triple(keyPair, certchain, ks.provider)
						}
						else -> unreachable()
					}
				} catch (e: UserError) {
					throw e
				} catch (e: IllegalStateException) {
					// State and argument errors raised while building or reading the store become
					// user errors.
					throw UserError(e)
				} catch (e: IllegalArgumentException) {
					throw UserError(e)
				}
			} catch (e: UserError) {
				throw e
			} catch (e: GeneralSecurityException) {
				// Any remaining security failure from the stores is reported with a generic
				// message, with the original exception attached.
				throw UserError("Unable to retrieve signing data from cloud provider.", e)
			}
		}
	}
}
