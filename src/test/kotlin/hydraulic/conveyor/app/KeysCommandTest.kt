/*
 * Exercises the `conveyor keys` subcommands in child JVMs that share one temporary home, whose
 * conf/defaults.conf holds the root key. Every test starts with generate(), which writes an
 * unencrypted root key. The other tests then re-encrypt that key, export key files derived from
 * it, or move it into a file keyring. Results are compared by parsing the stored setting with
 * RootEntropy.parse.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.runConveyor
import hydraulic.cryptography.Keyring
import hydraulic.cryptography.RootEntropy
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.util.io.pem.PemReader
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.security.KeyStore
import javax.security.auth.x500.X500Principal
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText

class KeysCommandTest {
    @TempDir
    lateinit var home: Path

    /**
     * This is a getter because home is a lateinit set by JUnit after construction; a plain
     * initializer would read it too early and throw.
     */
    private val defaults get() = home.resolve("conf/defaults.conf")

    private fun generate() {
        // `--no-passphrase` leaves the key unencrypted, and `-s` gives the subject used in the
        // signing requests.
        val run = runConveyor(home, home, "keys", "generate", "--no-passphrase", "-s", "CN=Acme, O=Acme, C=GB")
        assertEquals(0, run.code, run.err)
        assertTrue(run.out.contains("written to $defaults"), run.out)
    }

    @Test
    fun generateWritesTheRootKeyAndSigningRequests() {
        generate()
        assertTrue(defaults.readText().startsWith("app.signing-key = \""))
        val csr = PKCS10CertificationRequest(PemReader(home.resolve("conf/windows.csr").toFile().reader()).readPemObject().content)
        // X500Principal gives back the RFC 2253 form without spaces, so "CN=Acme, O=Acme, C=GB"
        // comes out as "CN=Acme,O=Acme,C=GB".
        assertEquals("CN=Acme,O=Acme,C=GB", X500Principal(csr.subject.encoded).name)
        assertTrue(home.resolve("conf/apple.csr").exists())
        // A second root key would change every derived key, so it isn't made over the first.
        assertEquals(1, runConveyor(home, home, "keys", "generate", "--no-passphrase").code)
    }

    @Test
    fun passphraseReencryptsTheRootKey() {
        generate()
        val plain = defaults.readText()
        // The empty first line answers for the current passphrase, which is none. The next two
        // lines give the new passphrase and its confirmation.
        assertEquals(0, runConveyor(home, home, "keys", "passphrase", input = "\nsecret\nsecret\n").code)
        val encrypted = defaults.readText()
        assertTrue(encrypted.contains("\"encrypted "), encrypted)
        // Takes the text between the first and last quote, so `app.signing-key = "encrypted …"`
        // yields `encrypted …`. Both versions must parse to the same entropy.
        val setting = { text: String -> text.substringAfter('"').substringBeforeLast('"') }
        assertEquals(RootEntropy.parse(setting(plain), null, "conveyor"), RootEntropy.parse(setting(encrypted), "secret", "conveyor"))

        // The key now has a passphrase, so "wrong" as the current passphrase fails with exit code
        // 1.
        val wrong = runConveyor(home, home, "keys", "passphrase", input = "wrong\n")
        assertEquals(1, wrong.code)
        assertTrue(wrong.err.contains("passphrase for the root key is wrong"), wrong.err)
    }

    @Test
    fun exportWritesTheSameKeysEachTime() {
        generate()
        val project = home.resolve("project").createDirectories()
        // A minimal project targeting mac, windows and linux machines, so export has each
        // platform's keys to write.
        project.resolve("conveyor.conf").writeText("""
            conveyor.compatibility-level = 16
            app {
                fsname = my-app
                version = 1
                display-name = "My App"
                site.base-url = "https://example.com/"
                machines = [ mac.aarch64, windows.amd64, linux.amd64.glibc ]
            }
        """.trimIndent())
        // Exporting twice into separate directories lets the outputs be compared.
        for (out in listOf("a", "b")) {
            val run = runConveyor(project, home, "keys", "export", "-o", home.resolve(out).toString())
            assertEquals(0, run.code, run.err)
        }
        for (file in listOf("apple.p12", "sparkle.key", "windows.key", "windows.crt", "gpg.key"))
            assertTrue(home.resolve("a/$file").exists(), file)
        // Loading throws unless apple.p12 is a PKCS12 store openable with the password "conveyor".
        KeyStore.getInstance("PKCS12").load(home.resolve("a/apple.p12").inputStream(), "conveyor".toCharArray())
        // These files must match byte for byte across both exports; apple.p12 and gpg.key are only
        // checked for existence.
        for (file in listOf("sparkle.key", "windows.key", "windows.crt"))
            assertArrayEquals(home.resolve("a/$file").readBytes(), home.resolve("b/$file").readBytes(), file)
    }

    @Test
    fun migrateToKeyringMovesTheRootKey() {
        generate()
        val words = defaults.readText().substringAfter('"').substringBeforeLast('"')
        val keyring = home.resolve("keyring.properties")
        // Without Keyring.FILE_PROPERTY set, the command fails with "No usable keyring".
        val noKeyring = runConveyor(home, home, "keys", "migrate-to-keyring")
        assertTrue(noKeyring.code == 1 && noKeyring.err.contains("No usable keyring"), noKeyring.err)

        // The property reaches the child JVM as a -D option, pointing it at a file-backed keyring.
        val run = runConveyor(home, home, "keys", "migrate-to-keyring", properties = mapOf(Keyring.FILE_PROPERTY to keyring.toString()))
        assertEquals(0, run.code, run.err)
        // After the move, defaults.conf holds only the keyring reference, not the words.
        assertEquals("app.signing-key = keyring", defaults.readText().trim())
        // This JVM needs the same property to read the keyring file the child wrote. It is cleared
        // in finally so other tests don't see it.
        System.setProperty(Keyring.FILE_PROPERTY, keyring.toString())
        try {
            assertEquals(RootEntropy.parse(words, null, "conveyor"), RootEntropy.readFromKeychain(formatKeyringRef(defaults)))
        } finally {
            System.clearProperty(Keyring.FILE_PROPERTY)
        }
    }
}
