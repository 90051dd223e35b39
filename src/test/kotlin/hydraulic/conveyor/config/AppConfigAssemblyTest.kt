/*
 * Turns conveyor.conf text into a Config with AppConfigAssembler, which layers the user's settings
 * over reference.conf at a chosen compatibility level. Some results are then read back through an
 * AppConfig view. The tests check that lower levels restore older defaults, and that fsname,
 * version, names and machines are derived from the first input when they aren't set. They also
 * check which unusable configs fail, and with which exception.
 */
package hydraulic.conveyor.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.AppConfigAssembler
import hydraulic.conveyor.config.views.NoSupportedMachinesException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The rules that turn a user's conveyor.conf into the config the program reads. */
class AppConfigAssemblyTest {
    /**
     * Parsed once per test instance from the reference.conf resource on the test classpath.
     */
    private val static = ConfigFactory.parseResources("reference.conf")

    /**
     * The level defaults to 16, so only tests about old defaults pass another.
     */
    private fun assemble(conf: String, level: Int = 16): Config {
        val user = ConfigFactory.parseString(conf)
        return AppConfigAssembler(user.origin(), level).assemble(user, static)
    }

    /**
     * The view gets its own compatibility level as a fallback. The first lambda throws if it is
     * ever called and the second returns null.
     */
    private fun appConfig(config: Config) = AppConfig(config.withFallback(ConfigFactory.parseString("conveyor.compatibility-level = 16")),
        { _, _ -> error("no key") }, { null })

    private val minimal = """
        app.fsname = my-app
        app.version = 1
        app.site.base-url = "https://example.com/downloads"
    """

    @Test
    fun compatibilityLevelsBringBackOldDefaults() {
        // The same minimal config gives different defaults at each level: reinstall-if-required is
        // true at 10 but false at 6.
        val old = assemble(minimal, level = 10)
        assertEquals(0, old.getInt("app.mac.deltas"))
        assertEquals("focal", old.getString("app.linux.debian.distribution.name"))
        assertEquals(true, old.getBoolean("app.windows.manifests.msix.reinstall-if-required"))

        val older = assemble(minimal, level = 6)
        assertEquals(listOf("icon-*.png"), older.getStringList("app.icons"))
        assertEquals(false, older.getBoolean("app.windows.manifests.msix.reinstall-if-required"))

        val current = assemble(minimal)
        assertEquals(5, current.getInt("app.mac.deltas"))
        assertEquals("noble", current.getString("app.linux.debian.distribution.name"))
    }

    @Test
    fun valuesDerivedFromTheFirstInput() {
        // No fsname or version is set. Both come from the jar name, so my-tool-2.4.1.jar splits
        // into my-tool and 2.4.1, and the display name puts the vendor before the title-cased
        // fsname.
        val config = assemble("""
            app.vendor = "Acme Corp."
            app.inputs = [ "build/my-tool-2.4.1.jar" ]
            app.linux.inputs = []
            app.site.base-url = "https://downloads.example.com/tool"
        """)
        val app = appConfig(config)
        assertEquals("my-tool", app.fsname)
        assertEquals("2.4.1", app.version)
        assertEquals("Acme Corp. My Tool", app.displayName)
        assertEquals("acme-corp-my-tool", app.longFsname)
        assertEquals("acme-corp/my-tool", app.longFsnameDir)
        // The base URL's host is reversed, so downloads.example.com becomes com.example.downloads,
        // and the fsname is appended.
        assertEquals("com.example.downloads.my-tool", app.rdnsName)
        // The three-part version 2.4.1 is padded to four parts with a trailing 0.
        assertEquals("2.4.1.0", config.getString("app.windows.manifests.version-quad"))
        // Inputs for all machines, but only Linux has its own section, and ARM Linux isn't a default target.
        assertEquals(setOf(Machine.LINUX_AMD64), app.machines)
    }

    @Test
    fun unusableConfigs() {
        // minimal sets neither machines nor inputs, so no machine can be derived, and the view
        // throws only when machines is first read.
        assertThrows<NoSupportedMachinesException> { appConfig(assemble(minimal)).machines }
        // A config with only a base URL is refused while it is assembled, before any view is
        // built.
        assertThrows<hydraulic.utils.error.UserError> { assemble("app.site.base-url = \"https://example.com\"") }
        // A view that lacks a required key reports that key, which make turns into a user error about the config.
        val noToken = appConfig(assemble("$minimal\napp.machines = [ linux.amd64.glibc ]\napp.site.github.pages-branch = gh-pages"))
        // The missing key only surfaces when site.github is read, not when the view is built.
        assertTrue("oauth-token" in assertThrows<ConfigException.Missing> { noToken.site.github }.message!!)
    }
}
