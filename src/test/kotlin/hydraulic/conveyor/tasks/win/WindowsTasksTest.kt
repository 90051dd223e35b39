/*
 * Exercises the Windows tasks for a project whose EXE is a launcher taken from test resources.
 * Each project lives in its own named directory under one class-wide temporary home, which also
 * holds the shared cache and the served site. The companion makes a test root CA and starts a root
 * store server offering it, a time-stamping authority and a file server on 127.0.0.2. These must
 * run before any project exists, because newProject bakes the site port and timestamp URL into the
 * config. Most tests reuse the one project created in start; the rest call newProject with a
 * directory name that also becomes their site path. Signatures are checked by running osslsigncode
 * against the app's self-signed certificate.
 */
package hydraulic.conveyor.tasks.win

import com.sun.net.httpserver.HttpServer
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.TestProject
import hydraulic.conveyor.serveFiles
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.PEResourceEditor
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.utils.error.UserError
import msstore.MsStoreServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import timestampauthority.TimestampAuthority
import windowsupdate.RootStoreServer
import java.math.BigInteger
import java.net.InetAddress
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Date
import java.util.HexFormat
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.io.path.absolutePathString
import kotlin.io.path.createDirectories
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * The Windows jobs of `conveyor make` for a native app whose EXE is the project's own launcher, self-signed by default,
 * with the root store, the time-stamping authority and the Store pointed at their stand-ins.
 */
class WindowsTasksTest {
    companion object {
        /**
         * A static TempDir is shared by every test in the class, so builds from different tests
         * land in one cache and one site tree.
         */
        @JvmStatic @TempDir lateinit var home: Path
        private val machine = Machine.WINDOWS_AMD64
        private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        private val caKey = keys.generateKeyPair()
        /**
         * Self-signed: caKey is both subject key and issuer, and issuerName defaults to the
         * subject.
         */
        private val ca = certificate("CN=Test Root CA", caKey, caKey, true)
        private lateinit var rootStore: RootStoreServer
        private lateinit var timestamps: TimestampAuthority
        private lateinit var site: HttpServer
        private lateinit var project: TestProject

        /**
         * The issuer name defaults to the subject and the signature uses issuer's private key.
         * Only critical basic constraints are added, and validity runs one day either side of now.
         */
        private fun certificate(subject: String, key: KeyPair, issuer: KeyPair, isCA: Boolean, issuerName: String = subject): X509Certificate {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(X500Name(issuerName), BigInteger.valueOf(now),
                Date(now - 86_400_000), Date(now + 86_400_000), X500Name(subject), key.public)
                .addExtension(Extension.basicConstraints, true, BasicConstraints(isCA))
            return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(issuer.private)))
        }

        /**
         * The non-null assertion fails if the launcher for that CPU is missing from the test
         * classpath.
         */
        private fun launcher(cpu: String) = WindowsTasksTest::class.java.getResource("/launchers/windows/$cpu/launcher.exe")!!.path

        fun newProject(name: String, extra: String = "") = TestProject(home.resolve(name), """
            app {
                fsname = my-tool
                display-name = My Tool
                vendor = Northwind
                rdns-name = com.northwind.my-tool
                version = 1.0
                site.base-url = "http://127.0.0.2:${site.address.port}/$name/"
                machines = [ windows.amd64, windows.aarch64 ]
                windows.amd64.inputs = [ "${launcher("amd64")} -> my-tool.exe" ]
                windows.aarch64.inputs = [ "${launcher("aarch64")} -> my-tool.exe" ]
                windows.timestamping-server = "${timestamps.url}"
            }
        """ + extra, home.resolve("cache"))

        @JvmStatic @BeforeAll
        fun start() {
            // The property is set before any project is created, so every root-store lookup goes
            // to this server, which offers only the test CA.
            rootStore = RootStoreServer(listOf(ca))
            timestamps = TimestampAuthority()
            System.setProperty("conveyor.windows-root-store", rootStore.url.toString())
            // The site is on a loopback address other than 127.0.0.1, which the site check would skip.
            site = serveFiles(home.resolve("site"), InetAddress.getByName("127.0.0.2"))
            // Created last, because its config reads the site port and the timestamp URL.
            project = newProject("project")
        }

        @JvmStatic @AfterAll
        fun stop() {
            rootStore.close()
            timestamps.close()
            site.stop(0)
            // Only the root-store property is cleared here.
            System.clearProperty("conveyor.windows-root-store")
        }
    }

    /** osslsigncode checks the signature and the digests, trusting the app's self-signed certificate. */
    private fun assertSignatureVerifies(file: Path) {
        val certificate = home.resolve("self-signed.pem")
        val key = project.context.objectForMachine<WindowsKeys>(machine)!!.signingKey!!
        JcaPEMWriter(Files.newBufferedWriter(certificate)).use { it.writeObject(key.certificates.single()) }
        val process = ProcessBuilder("osslsigncode", "verify", "-in", file.absolutePathString(), "-CAfile", certificate.absolutePathString(),
            "-ignore-timestamp", "-ignore-crl").redirectErrorStream(true).start()
        val output = process.inputStream.readAllBytes().decodeToString()
        assertTrue(process.waitFor() == 0 && "Signature verification: ok" in output && "Timestamp time:" in output, output)
    }

    @Test
    fun windowsAppZipIconAndMetadata() {
        val exe = (project.build("windows-app", machine) as ExecutableProgramDirectory<*>).root.resolve("my-tool.exe")
        FileChannel.open(exe).use { channel ->
            val resources = PEResourceEditor.loadFrom(channel)
            assertTrue(resources.icons.isNotEmpty())
            val manifest = resources.getResourceAsString("Manifest", 0)
            assertTrue("<ws3:activeCodePage>UTF-8</ws3:activeCodePage>" in manifest, manifest)
        }
        assertSignatureVerifies(exe)
        ZipFile((project.build("windows-zip", machine) as Path).toFile()).use { zip ->
            assertTrue(zip.entries().asSequence().any { it.name.endsWith("my-tool.exe") })
        }
        assertTrue(project.build("windows-icon", machine).toString().endsWith(".ico"))
        val identity = project.context.objectForMachine<MSIXPackageIdentity>(machine)!!
        // The app user model id must be the package family name followed by !MyTool.
        assertEquals("${identity.packageFamilyName}!MyTool", project.build("app-user-model-id", machine).toString())
        val metadata = (project.build("windows-metadata", machine) as Path).resolve("windows-metadata.conf").readText()
        assertTrue(identity.packageFamilyName in metadata, metadata)
        // The update-check output must hold exactly one EXE, and that one must be signed as well.
        val stub = Files.list(project.build("windows-update-check-exe", machine) as Path).use { it.toList() }.single { it.name.endsWith(".exe") }
        assertSignatureVerifies(stub)
    }

    @Test
    fun resourcesReadTwice() {
        val exe = (project.build("windows-app", machine) as ExecutableProgramDirectory<*>).root.resolve("my-tool.exe")
        FileChannel.open(exe).use { channel ->
            val resources = PEResourceEditor.loadFrom(channel)
            assertEquals(resources.icons, resources.icons)
            assertEquals(resources.manifest, resources.manifest)
        }
    }

    @Test
    fun percentSignsInTheDisplayNameAndSiteURL() {
        // A literal percent sign in the display name and an escaped space in the URL. Both must
        // come through unchanged rather than being decoded or escaped again, for example into
        // %2520.
        val percent = newProject("percent", """
            app.display-name = "100% Tool"
            app.site.base-url = "http://127.0.0.2:${site.address.port}/per%20cent/"
        """)
        // Building windows-msix writes the package to the task's pathToGet, so the build runs
        // before the path is used.
        val msix = percent.context.objectForMachine<WindowsMSIXTask>(machine)!!.also { percent.build("windows-msix", machine) }.pathToGet
        ZipFile(msix.toFile()).use { zip ->
            val manifest = zip.getInputStream(zip.getEntry("AppxManifest.xml")).readAllBytes().decodeToString()
            assertTrue("<DisplayName>100% Tool</DisplayName>" in manifest, manifest)
        }
        assertTrue(Files.list(percent.build("windows-update-check-exe", machine) as Path).use { it.toList() }.any { it.name.endsWith(".exe") })
        val installer = percent.build("app-installer", machine) as Path
        assertTrue("/per%20cent/${msix.name}" in installer.resolve("my-tool.appinstaller").readText())
    }

    @Test
    fun msixAndAppInstaller() {
        val identity = project.context.objectForMachine<MSIXPackageIdentity>(machine)!!
        val msix = project.context.objectForMachine<WindowsMSIXTask>(machine)!!.also { project.build("windows-msix", machine) }.pathToGet
        ZipFile(msix.toFile()).use { zip ->
            val manifest = zip.getInputStream(zip.getEntry("AppxManifest.xml")).readAllBytes().decodeToString()
            // The identity name is the project's rdns-name, and the publisher must equal the one
            // MSIXPackageIdentity computes. The block map and signature entries must be present.
            assertTrue("<Identity Name=\"com.northwind.my-tool\"" in manifest && "Publisher=\"${identity.publisher}\"" in manifest, manifest)
            assertTrue(zip.getEntry("AppxBlockMap.xml") != null && zip.getEntry("AppxSignature.p7x") != null)
        }
        assertSignatureVerifies(msix)

        val installer = project.build("app-installer", machine) as Path
        // The appinstaller Uri is the site base URL plus the package's file name.
        assertTrue("Uri=\"http://127.0.0.2:${site.address.port}/project/${msix.name}\"" in installer.resolve("my-tool.appinstaller").readText())
        assertTrue("\$AppInstaller = \"my-tool\"" in installer.resolve("install.ps1").readText())
    }

    @Test
    fun installScriptNamesTheAppInstallerFilesWithThePublisherId() {
        val appended = newProject("appended", "app.windows.manifests.msix.append-publisher-id-to-appinstaller = true")
        // aarch64 gets an -arm64 suffix and amd64 none. Each installer directory must hold exactly
        // the one appinstaller file named by the script's $AppInstaller value plus that suffix.
        for (machine in listOf(Machine.WINDOWS_AMD64, Machine.WINDOWS_AARCH64)) {
            val installer = appended.build("app-installer", machine) as Path
            val script = installer.resolve("install.ps1").readText()
            val name = Regex("\\\$AppInstaller = \"(.*)\"").find(script)!!.groupValues[1]
            val arch = if (machine == Machine.WINDOWS_AARCH64) "-arm64" else ""
            assertTrue("\$Site/\$AppInstaller\$Arch.appinstaller" in script, script)
            assertEquals(listOf("$name$arch.appinstaller"), Files.list(installer).map { it.name }.filter { it.endsWith(".appinstaller") }.toList())
            // With the publisher id appended, the base name becomes longer than the plain my-tool.
            assertTrue(name.startsWith("my-tool-"), name)
        }
    }

    @Test
    fun siteCheckRefusesARegeneratedVersion() {
        val old = newProject("old")
        val msix = old.context.objectForMachine<WindowsMSIXTask>(machine)!!
        // A file under this package's name already exists on the site, and the metadata records a
        // hash for this CPU. The site check must refuse to regenerate the version.
        home.resolve("site/old").createDirectories().resolve(msix.fileName).writeText("an older build")
        home.resolve("site/old/metadata.properties").writeText("${WindowsMSIXTask.hashMetadataKey(machine.cpu)} = 1234\n")
        val e = assertThrows<UserError> { old.build("windows-site-check", machine) }
        assertTrue("regenerating an already uploaded version" in e.message.toString(), e.message.toString())
    }

    @Test
    fun rootCertificatesAndCertificatePath() {
        // Built without a machine. The output must hold only the test CA, named by the uppercase
        // hex SHA-1 of its DER encoding plus .crt.
        val roots = project.build("windows-root-certificates") as Path
        val sha1 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(ca.encoded))
        assertEquals(listOf("$sha1.crt"), Files.list(roots).map { it.name }.toList())

        // A certificate signed by the CA in the store gets a path; one signed by another CA is refused.
        fun signedBy(name: String, issuer: KeyPair): TestProject {
            val key = keys.generateKeyPair()
            val dir = home.resolve(name).createDirectories()
            JcaPEMWriter(Files.newBufferedWriter(dir.resolve("key.pem"))).use { it.writeObject(key.private) }
            JcaPEMWriter(Files.newBufferedWriter(dir.resolve("cert.pem"))).use { it.writeObject(certificate("CN=Northwind", key, issuer, false, "CN=Test Root CA")) }
            return newProject(name, "app.windows { signing-key = ${dir.resolve("key.pem")}, certificate = ${dir.resolve("cert.pem")} }")
        }
        val path = signedBy("signed", caKey).build("windows-certificate-path") as String
        assertTrue("* CN=Northwind" in path, path)
        // A random key pair signs this certificate, so no chain to a stored root can be found and
        // the error must say so.
        val e = assertThrows<UserError> { signedBy("unknown-ca", keys.generateKeyPair()).build("windows-certificate-path") }
        assertTrue("Could not build a certificate path" in e.message.toString(), e.message.toString())
    }

    @Test
    fun msStoreRelease() {
        // Both properties are set before any store project builds, so login and API calls go to
        // this local server.
        MsStoreServer("client", "secret").use { store ->
            System.setProperty("conveyor.ms-login", store.loginURL.toString())
            System.setProperty("conveyor.ms-store-api", store.apiURL.toString())
            // The app is registered under the store id, identity name and publisher that the store
            // block below uses.
            store.addApp("9NTEST", "My Tool", "com.northwind.my-tool", "CN=Northwind")
            fun storeProject(secret: String) = newProject("store-$secret", """
                app.windows.store { publisher = "CN=Northwind", publisher-display-name = Northwind, store-id = 9NTEST, tenant-id = t, client-id = client, client-secret = $secret }
            """)
            val refused = assertThrows<UserError> { storeProject("wrong").build("ms-store-release", machine) }
            // The expected text may sit at any level of the cause chain, so every message along it
            // is joined before searching.
            assertTrue("Invalid client secret" in generateSequence<Throwable>(refused) { it.cause }.joinToString { it.message ?: "" })

            val released = storeProject("secret")
            released.build("ms-store-release", machine)
            // Status is read from the submission the server holds under id 2; its JSON form keeps
            // quotes, so they are trimmed.
            assertEquals("PreProcessing", store.submission("2")!!["status"].toString().trim('"'))
            val msix = released.context.objectForMachine<WindowsMSIXTask>(machine)!!.pathToGet
            // The uploaded archive's first entry must carry the package's file name, after any
            // folder prefix, and hold byte-for-byte the same package.
            ZipInputStream(store.uploads["2"]!!.inputStream()).use { zip ->
                assertEquals(msix.name, zip.nextEntry!!.name.substringAfterLast('/'))
                assertTrue(zip.readAllBytes().contentEquals(Files.readAllBytes(msix)))
            }
        }
    }
}
