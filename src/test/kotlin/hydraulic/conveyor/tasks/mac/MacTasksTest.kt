/*
 * Exercises the macOS tasks on a hand-built executable: each test writes it into a temporary
 * project, builds one named task for a machine and inspects the bundle, plist, icons, zip, appcast
 * or notarized zip produced. The companion starts a local time-stamping authority, an S3 proxy, a
 * notary server and a site server once for the class, and points the build at them through system
 * properties, which must be in place before any project builds. Every certificate made by
 * certificate is registered in a shared map that the site server hands out by file name, so issuer
 * URLs embedded in certificates resolve. machO and fatMachO lay out Mach-O binaries byte by byte
 * so tests control the load commands and the free header space.
 */
package hydraulic.conveyor.tasks.mac

import com.sun.net.httpserver.HttpServer
import com.github.gino0631.icns.IcnsIcons
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueType
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.progress4j.utils.IgnoreProgress
import hydraulic.conveyor.TestProject
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.NotarizationClient
import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.mac.macho.MachOFat
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import io.kaitai.struct.ByteBufferKaitaiStream
import notaryserver.NotaryServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AccessDescription
import org.bouncycastle.asn1.x509.AuthorityInformationAccess
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.io.path.writeBytes
import timestampauthority.TimestampAuthority

/** The macOS jobs of `conveyor make`, through the program's own task graph, for a native app. */
class MacTasksTest {
    @TempDir
    lateinit var home: Path

    // rcodesign refuses to run on an Arm Linux host, so there the app is signed through the zsign path.
    private val zsign = Machine.current().cpu == CPUArchitectures.AARCH64

    /**
     * One entropy per test instance: its words become the signing key, and the same instance later
     * derives the Sparkle and Apple keys that the assertions check against, so it must not be
     * regenerated between project and verification.
     */
    private val root = RootEntropy.generate()

    /**
     * The executable is written before the config is parsed. extra comes after the app block, so
     * it can add or override keys in that block.
     */
    private fun project(extra: String = "", exe: ByteArray = fatMachO(APPKIT)): TestProject {
        home.resolve("project/macos").createDirectories().resolve("my-app").writeBytes(exe)
        return TestProject(home.resolve("project"), """
            app {
                fsname = my-app
                display-name = My App
                rdns-name = com.example.my-app
                version = 1.10
                signing-key = "${root.toWords(null, "conveyor")}"
                site.base-url = "$site/downloads"
                machines = [ mac.amd64, mac.aarch64 ]
                inputs = [ "macos/my-app -> Contents/MacOS/my-app" ]
                use-z-sign = $zsign
            }
            $extra
        """)
    }

    /**
     * The mac-app output directory must hold exactly one entry ending in .app; single throws if
     * there are none or several.
     */
    private fun appBundle(project: TestProject, machine: Machine): Path =
        (project.build("mac-app", machine) as ExecutableProgramDirectory<*>).root.listDirectoryEntries().single { it.name.endsWith(".app") }

    @Test
    fun macAppWithDefaultConfig() {
        val project = project()
        // Both machines build from the same fat executable, so each produces a bundle from its own
        // config while sharing the input.
        for (machine in listOf(Machine.MACOS_AMD64, Machine.MACOS_AARCH64)) {
            val app = appBundle(project, machine)
            assertTrue(app.resolve("Contents/Frameworks/Sparkle.framework/Resources/Info.plist").exists())
            assertTrue(app.resolve("Contents/Frameworks/libconveyor.dylib").exists())
            assertTrue(app.resolve("Contents/Resources/app.icns").exists())
            assertTrue(app.resolve("Contents/Info.plist").readText().contains(Regex("<key>CFBundleExecutable</key>\\s*<string>my-app</string>")))
            // Each slice of the AppKit-linked executable loads libconveyor.
            val fat = MachOFat(ByteBufferKaitaiStream(app.resolve("Contents/MacOS/my-app").readBytes()))
            assertEquals(2, fat.fatArchs().size)
            for (arch in fat.fatArchs()) {
                val dylibs = arch.`object`().loadCommands().filter { it.type() == MachO.LoadCommandType.LOAD_DYLIB }.map { (it.body() as MachO.DylibCommand).name() }
                // The last LOAD_DYLIB being libconveyor means the new command was appended after
                // the executable's existing AppKit link, not substituted for it.
                assertEquals("@executable_path/../Frameworks/libconveyor.dylib", dylibs.last())
            }
        }
        // With updates turned off, the Sparkle framework must be left out of the bundle.
        val noUpdates = appBundle(project("app.updates = none"), Machine.MACOS_AMD64)
        assertFalse(noUpdates.resolve("Contents/Frameworks/Sparkle.framework").exists())
    }

    @Test
    fun appAlreadyUsingSparkleIsNotInjected() {
        val sparkle = "@rpath/Sparkle.framework/Versions/B/Sparkle"
        // A thin x86-64 executable that already links Sparkle through @rpath. The expected list
        // holds only that one dylib, so neither Sparkle nor libconveyor may be added.
        val exe = appBundle(project(exe = machO(X86_64, sparkle)), Machine.MACOS_AMD64).resolve("Contents/MacOS/my-app")
        val dylibs = MachO(ByteBufferKaitaiStream(exe.readBytes())).loadCommands().filter { it.type() == MachO.LoadCommandType.LOAD_DYLIB }
        assertEquals(listOf(sparkle), dylibs.map { (it.body() as MachO.DylibCommand).name() })
    }

    @Test
    fun certificateWithoutExtendedKeyUsageIsNoInstallerCertificate() {
        // With ca set to true, certificate adds no extended key usage, so this self-signed
        // certificate must not count as an installer certificate.
        assertFalse(MacKeys.isMacInstallerCert(listOf(certificate("CN=Custom", generateKey("RSA"), null, null, true).first)))
    }

    @Test
    fun injectionNeedsRoomInTheHeader() {
        // The __text section starts right after the load commands.
        val exe = machO(X86_64, APPKIT, textOffset = 32 + 152 + 88)
        val e = assertThrows(UserError::class.java) { appBundle(project(exe = exe), Machine.MACOS_AMD64) }
        assertTrue(e.message!!.contains("-headerpad"), e.message)
    }

    @Test
    fun infoPlistVersionsAreStrings() {
        // Read as a number, 1.10 would lose its trailing zero. Both keys must therefore keep the
        // STRING type and the exact text.
        val plist = project().build("info-plist", Machine.MACOS_AMD64) as ConfigObject
        for (key in listOf("CFBundleVersion", "CFBundleShortVersionString")) {
            assertEquals(ConfigValueType.STRING, plist.getValue(key).valueType(), key)
            assertEquals("1.10", plist.getValue(key).unwrapped(), key)
        }
    }

    @Test
    fun appleIconsFillEachSlotWithItsPixelSize() {
        // The icns must contain PNG entries for exactly these nine OS types. Each decoded image
        // must be as wide as its type declares, so no slot holds a scaled copy of the wrong size.
        val icns = project().build("apple-icons", Machine.MACOS_AMD64) as Path
        IcnsIcons.load(icns).use { icons ->
            val pngs = icons.entries.filter { it.type.name.endsWith("_JPEG_PNG_IMAGE") }
            assertEquals(setOf("icp6", "ic07", "ic08", "ic09", "ic10", "ic11", "ic12", "ic13", "ic14"), pngs.map { it.osType }.toSet())
            for (entry in pngs)
                assertEquals(entry.type.width, entry.newInputStream().use { ImageIO.read(it).width }, entry.osType)
        }
    }

    @Test
    fun zipAndUpdates() {
        // The old base URL is placed on the same local server, so the old-site appcast can be
        // built alongside the new one.
        val project = project("app.site.move-from.base-url = \"$site/old\"")
        val zip = project.build("unnotarized-mac-zip", Machine.MACOS_AMD64) as Path
        ZipFile(zip.toFile()).use { assertTrue(it.getEntry("My App.app/Contents/MacOS/my-app") != null) }

        // The appcast offers the zip, signed with the derived Sparkle key; the old site's points at the new site.
        val appcast = (project.build("mac-updates", Machine.MACOS_AMD64) as Path).resolve("contents/appcast-amd64.rss").readText()
        // The Ed25519 signature covers the exact zip bytes and is checked with the public half of
        // the Sparkle key derived from root. A different zip or a different key fails
        // verification.
        val signature = Regex("sparkle:edSignature=\"([^\"]+)\"").find(appcast)!!.groupValues[1]
        assertTrue(Signature.getInstance("Ed25519").run {
            initVerify(root.deriveKeyPairFromRoot(CodeSigningKey.Type.SPARKLE).public)
            update(zip.readBytes())
            verify(Base64.getDecoder().decode(signature))
        })
        val oldSite = (project.build("old-site-mac-updates", Machine.MACOS_AMD64) as Path).resolve("contents/appcast-amd64.rss").readText()
        // The old site's appcast must offer the zip at the new downloads URL, under the same file
        // name as the zip built above.
        assertTrue(oldSite.contains("url=\"$site/downloads/${zip.fileName}\""), oldSite)
    }

    @Test
    fun notarizedMacZip() {
        // A Developer ID certificate for the derived Apple key, under an intermediate and a root served where it says.
        val (rootCA, rootKey) = certificate("CN=Root", generateKey("RSA"), null, null, true)
        val (intermediate, intermediateKey) = certificate("CN=Intermediate", generateKey("RSA"), rootCA to rootKey, "root.cer", true)
        // The leaf carries the public key derived from root for Apple signing and is signed by the
        // intermediate's RSA key. Because ca is false, it also gets the code-signing extended key
        // usage.
        val developer = certificate("CN=Developer ID Application: Example (TEAM)", root.deriveKeyPairFromRoot(CodeSigningKey.Type.APPLE),
            intermediate to intermediateKey, "intermediate.cer", false).first
        val dir = home.resolve("project").createDirectories()
        dir.resolve("apple.cer").writeText(pem("CERTIFICATE", developer.encoded))
        // A fresh EC key in PKCS#8 form serves as the notary API key; it is written next to the
        // certificate so both config paths point into the project.
        dir.resolve("notary.p8").writeText(pem("PRIVATE KEY", generateKey("EC").private.encoded))
        val notarization = """
            app.use-z-sign = true
            app.mac.certificate = "$dir/apple.cer"
            app.mac.notarization { key-id = KEY, issuer-id = ISSUER, private-key = "$dir/notary.p8" }
        """
        // The notarized zip is built with the zsign path forced on, the Developer ID certificate
        // above and the notary credentials, all set in the notarization block.
        val zip = project(notarization).build("notarized-mac-zip", Machine.MACOS_AMD64) as Path
        ZipFile(zip.toFile()).use { entries ->
            // The stapled ticket is the one the notary stand-in issued for what it was sent.
            val ticket = entries.getInputStream(entries.getEntry("My App.app/Contents/CodeResources")).readAllBytes().decodeToString()
            // The stapled ticket must start with the text the local notary server issues for a
            // cdhash, tying it to what was actually submitted.
            assertTrue(ticket.startsWith("Notarization ticket stand-in for cdhash"), ticket)
            // A nested bundle's seal asks for its identifier and common name whichever Apple certificate signed it.
            val seals = entries.getInputStream(entries.getEntry("My App.app/Contents/_CodeSignature/CodeResources")).readAllBytes().decodeToString()
            val requirements = Regex("<key>requirement</key>\\s*<string>([^<]*)</string>").findAll(seals).map { it.groupValues[1] }.toList()
            assertTrue(requirements.isNotEmpty(), seals)
            for (requirement in requirements) {
                // Innermost parenthesised groups are removed repeatedly until nothing changes,
                // leaving only the top level. For example, "identifier x and (certificate leaf = A
                // or certificate leaf = B)" becomes "identifier x and ", which has no top-level
                // or.
                val topLevel = generateSequence(requirement) { r -> r.replace(Regex("\\([^()]*\\)"), "").takeIf { it != r } }.last()
                assertFalse(topLevel.contains(" or "), requirement)
            }
        }

        // A rejected submission comes back with the notary's log.
        val client = NotarizationClient("KEY", "ISSUER", dir.resolve("notary.p8"), IgnoreProgress.INSTANCE)
        // The certificate file is submitted instead of a zip, so the notary rejects it, and the
        // client reports false status and fetches a log with a single issue.
        val id = client.notarize(dir.resolve("apple.cer"))
        assertEquals(false, client.status(id))
        assertEquals("The upload is not a zip archive.", client.fetchIssueLog(id).issues!!.single().message)
    }

    companion object {
        private lateinit var tsa: TimestampAuthority
        private lateinit var s3: S3Proxy
        private lateinit var notary: NotaryServer
        /**
         * Filled by certificate and read by the site server's handler, keyed by file name without
         * a leading slash.
         */
        private val certificates = HashMap<String, ByteArray>()
        /**
         * Port 0 lets the OS pick a free port when the server is created. The server is only
         * started in startStandIns, but site can already read the bound port.
         */
        private val siteServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                // Only certificates are served: the published sites have no metadata yet.
                val bytes = certificates[exchange.requestURI.path.removePrefix("/")]
                // A length of -1 tells HttpServer there is no body, which fits the 404 case. For
                // 200 the exact byte count is sent.
                exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
                exchange.responseBody.use { if (bytes != null) it.write(bytes) }
            }
        }

        @BeforeAll @JvmStatic
        fun startStandIns() {
            tsa = TimestampAuthority()
            System.setProperty("conveyor.apple-timestamp-server", tsa.url.toString())
            val blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext::class.java).blobStore
            s3 = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "notary", "notary").ignoreUnknownHeaders(true).build()
            s3.start()
            while (s3.state != "STARTED") Thread.sleep(10)
            System.setProperty("conveyor.notary-s3-endpoint", "http://127.0.0.1:${s3.port}")
            // s3proxy can't read the SDK's trailing checksums; Content-MD5 still guards the upload.
            System.setProperty("aws.requestChecksumCalculation", "when_required")
            notary = NotaryServer(URI.create("http://127.0.0.1:${s3.port}"))
            System.setProperty("conveyor.notary-server", notary.url.toString())
            System.setProperty("conveyor.gatekeeper-ticket-lookup", notary.ticketLookupUrl.toString())
            siteServer.start()
        }

        @AfterAll @JvmStatic
        fun stopStandIns() {
            tsa.close()
            notary.close()
            s3.stop()
            siteServer.stop(0)
        }

        /**
         * Computed on every access from the bound port. This works because the server is bound
         * when the companion initialises, even before it starts.
         */
        private val site get() = "http://127.0.0.1:${siteServer.address.port}"

        private fun generateKey(algorithm: String): KeyPair = KeyPairGenerator.getInstance(algorithm).generateKeyPair()

        /**
         * The MIME Base64 encoder wraps the DER at 76 characters per line, as PEM readers expect.
         */
        private fun pem(type: String, der: ByteArray) =
            "-----BEGIN $type-----\n${Base64.getMimeEncoder().encodeToString(der)}\n-----END $type-----\n"

        /** A certificate for [key] issued by [issuer] (else self-signed), whose issuer is served at [issuerFile]. */
        private fun certificate(subject: String, key: KeyPair, issuer: Pair<X509Certificate, KeyPair>?, issuerFile: String?, ca: Boolean): Pair<X509Certificate, KeyPair> {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(issuer?.first?.subjectX500Principal?.let { X500Name(it.name) } ?: X500Name(subject),
                BigInteger.valueOf(now), Date(now - 86_400_000), Date(now + 86_400_000), X500Name(subject), key.public)
                .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
            if (!ca) builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning))
            issuerFile?.let {
                builder.addExtension(Extension.authorityInfoAccess, false, AuthorityInformationAccess(AccessDescription(AccessDescription.id_ad_caIssuers,
                    GeneralName(GeneralName.uniformResourceIdentifier, "$site/$it"))))
            }
            val signer = JcaContentSignerBuilder("SHA256withRSA").build((issuer?.second ?: key).private)
            val certificate = JcaX509CertificateConverter().getCertificate(builder.build(signer))
            // For example, "CN=Developer ID Application: Example (TEAM)" is registered as
            // "developer id application: example (team).cer".
            certificates[subject.removePrefix("CN=").lowercase() + ".cer"] = certificate.encoded
            return certificate to key
        }

        /** A minimal 64-bit Mach-O executable for [cpuType]: a __TEXT segment with a section at [textOffset], linked against [dylib]. */
        fun machO(cpuType: Int, dylib: String, textOffset: Int = 0x200): ByteArray {
            // The buffer is zero-filled, so the unwritten 16-byte tail after textOffset becomes
            // the section data. The same zeros supply the dylib name's terminator and padding.
            val b = ByteBuffer.allocate(textOffset + 0x10).order(ByteOrder.LITTLE_ENDIAN)
            // The 24-byte fixed part plus the name and its terminator, rounded up to a multiple of
            // 8. The 61-character AppKit path gives 88.
            val dylibCmdSize = (24 + dylib.length + 1 + 7) / 8 * 8
            // The header is eight ints, 32 bytes, declaring two commands totalling 152 +
            // dylibCmdSize. With the default textOffset of 0x200 and AppKit, that leaves 512 − 32
            // − 240 = 240 free bytes before the section.
            b.putInt(0xfeedfacf.toInt()).putInt(cpuType).putInt(if (cpuType == X86_64) 3 else 0).putInt(2)  // MH_EXECUTE
                .putInt(2).putInt(152 + dylibCmdSize).putInt(0).putInt(0)
            // LC_SEGMENT_64 __TEXT with its __text section.
            b.putInt(0x19).putInt(152).put("__TEXT".toByteArray().copyOf(16)).putLong(0).putLong(0x1000).putLong(0).putLong(textOffset + 0x10L)
                .putInt(5).putInt(5).putInt(1).putInt(0)
            // The 80-byte section record plus the 72-byte segment record make up the 152 declared
            // as the segment command's size. The section's address and file offset are both
            // textOffset.
            b.put("__text".toByteArray().copyOf(16)).put("__TEXT".toByteArray().copyOf(16)).putLong(textOffset.toLong()).putLong(0x10)
                .putInt(textOffset).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0)
            // LC_LOAD_DYLIB
            b.putInt(0xc).putInt(dylibCmdSize).putInt(24).putInt(2).putInt(0x10000).putInt(0x10000).put(dylib.toByteArray())
            // Nothing is written past the name; the remaining zeros end it and fill the command
            // out to dylibCmdSize.
            return b.array()
        }

        /** A fat Mach-O with an x86-64 and an arm64 slice. */
        fun fatMachO(dylib: String): ByteArray {
            // Each thin slice uses the default textOffset, so it is 0x210 bytes long and fits
            // below the next 0x1000 boundary.
            val slices = listOf(X86_64, ARM64).map { machO(it, dylib) }
            // Slices go at 0x1000 and 0x2000, and the buffer ends exactly where the second slice
            // ends.
            val b = ByteBuffer.allocate(0x1000 + 0x1000 + slices[1].size)
            // ByteBuffer defaults to big-endian, so the fat header is written big-endian while the
            // slices inside keep their own little-endian layout.
            b.putInt(0xcafebabe.toInt()).putInt(2)
            for ((i, cpu) in listOf(X86_64, ARM64).withIndex())
                // Each record gives the slice's CPU type, subtype, offset and length, matching
                // where the slice is placed below.
                b.putInt(cpu).putInt(if (cpu == X86_64) 3 else 0).putInt(0x1000 * (i + 1)).putInt(slices[i].size).putInt(12)
            slices.forEachIndexed { i, slice -> b.position(0x1000 * (i + 1)).put(slice) }
            return b.array()
        }

        const val APPKIT = "/System/Library/Frameworks/AppKit.framework/Versions/C/AppKit"
        const val X86_64 = 0x01000007
        /**
         * These CPU type values appear both in each thin header and in the fat records, and machO
         * chooses the subtype by comparing against X86_64.
         */
        const val ARM64 = 0x0100000c
    }
}
