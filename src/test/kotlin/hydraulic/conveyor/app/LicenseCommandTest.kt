/*
 * Runs the `license switch-site` command end to end through runConveyor in a temporary home, and
 * checks its exit code and the text on each output stream. The project helper writes a small
 * conveyor.conf under home/project, and both tests build on it. The first test points the command
 * at an in-process LicenseServer through the conveyor.license-server property and expects that
 * server's refusal text on stderr. The second covers three cases: a missing licence key, a missing
 * conveyor.conf and a missing site URL.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.runConveyor
import licenseserver.LicenseServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

class LicenseCommandTest {
    @TempDir
    lateinit var home: Path

    /**
     * createDirectories doesn't fail when the directory exists, and writeText replaces the file,
     * so every call leaves one fresh conveyor.conf in the same place. The extra text goes at top
     * level, after the app block.
     */
    private fun project(extra: String = ""): Path = home.resolve("project").createDirectories().also {
        it.resolve("conveyor.conf").writeText("""
            conveyor.compatibility-level = 16
            app {
                fsname = my-app
                version = 1.0
                site.base-url = "https://example.com/downloads"
                machines = [ linux.amd64.glibc ]
            }
            $extra
        """.trimIndent())
    }

    @Test
    fun switchSiteIsRefusedByTheLicenceServer() {
        LicenseServer().use { server ->
            val run = runConveyor(project("conveyor.license-key = abc-123"), home, "license", "switch-site",
                properties = mapOf("conveyor.license-server" to server.url.toString()))
            // Any nonzero code passes here, while each user error below must exit with exactly 1.
            assertNotEquals(0, run.code)
            // The expected URL ends in a slash that the configured site.base-url lacks.
            assertTrue(run.out.contains("Switching site for license key abc-123 to https://example.com/downloads/"), run.out)
            assertTrue(run.err.contains(LicenseServer.REFUSAL), run.err)
        }
    }

    @Test
    fun userErrors() {
        val noKey = runConveyor(project(), home, "license", "switch-site")
        assertEquals(1, noKey.code)
        assertTrue(noKey.err.contains("Please specify `conveyor.license-key`"), noKey.err)

        // home itself never gets a conveyor.conf, because project() writes only into home/project.
        val noConf = runConveyor(home, home, "license", "switch-site")
        assertEquals(1, noConf.code)
        assertTrue(noConf.err.contains("There is no conveyor.conf in $home"), noConf.err)

        // Replaces the file project() just wrote with one that has no app.site.base-url, so the
        // error must name both the file and the missing key.
        val noSite = runConveyor(project().also { it.resolve("conveyor.conf").writeText("conveyor.compatibility-level = 16\napp.fsname = a\napp.version = 1") },
            home, "license", "switch-site")
        assertEquals(1, noSite.code)
        assertTrue(noSite.err.contains("conveyor.conf") && noSite.err.contains("app.site.base-url"), noSite.err)
    }
}
