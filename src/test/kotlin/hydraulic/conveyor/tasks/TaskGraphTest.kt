/*
 * Checks the build engine end to end for a Linux tarball across three runs over one project
 * directory. Each run gets a fresh ConveyorBuildContext, so anything reused between runs can only
 * come from the cache directory under the temporary home, not from in-memory state. The first
 * run's output name, packed content and intermediate results are inspected. A second run with
 * unchanged input must return the same path without adding cache entries. After the script is
 * rewritten, a third run must yield a different tarball carrying the new text.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.TestProject
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.tasks.linux.LinuxAppTask
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.inputStream
import kotlin.io.path.writeText

/** The build engine running the program's own tasks, as `conveyor make linux-tarball` joins them. */
class TaskGraphTest {
    @TempDir
    lateinit var home: Path

    private val machine = Machine.LINUX_AMD64

    private fun context(): ConveyorBuildContext = TestProject(home.resolve("project"), """
        app {
            fsname = my-tool
            version = 1.0
            site.base-url = "https://example.com/downloads"
            machines = [ linux.amd64.glibc ]
            inputs = [ "bin -> bin" ]
            linux.contact-email = "dev@example.com"
        }
    """).context

    /**
     * Maps each regular-file entry name to its text. Inside associate, readAllBytes reads only the
     * entry that nextEntry just opened, because the tar stream stops at that entry's size, so each
     * name is paired with its own content.
     */
    private fun tarballEntries(path: Path): Map<String, String> =
        TarArchiveInputStream(GzipCompressorInputStream(path.inputStream())).use { tar ->
            generateSequence { tar.nextEntry }.filter { it.isFile }.associate { it.name to tar.readAllBytes().decodeToString() }
        }

    /**
     * Builds only the tarball task for the one configured machine, with the engine left to resolve
     * its dependencies. The result map is keyed by task, so the tarball's own output is looked up
     * with the same object that was passed in.
     */
    private fun buildTarball(context: ConveyorBuildContext): Path {
        val tarball = context.objectForMachine<LinuxTarballTask>(machine)!!
        return context.build(listOf(tarball))[tarball] as Path
    }

    @Test
    fun buildsDependenciesFirstCachesAndRebuildsOnChange() {
        val bin = home.resolve("project/bin").createDirectories()
        bin.resolve("my-tool").writeText("#!/bin/sh\necho one\n")

        val first = context()
        val tarball = buildTarball(first)
        assertTrue(tarball.fileName.toString().startsWith("my-tool-1.0-linux-amd64"), tarball.toString())
        assertEquals("#!/bin/sh\necho one\n", tarballEntries(tarball).entries.single { it.key.endsWith("bin/my-tool") }.value)
        // The app isn't an Electron app, so the optional Electron task is unavailable and set aside.
        assertNull(first.objectForMachine<LinuxAppTask>(machine)!!.electron)
        assertTrue(Files.exists(first.objectForMachine<BaseConfiguredInputsTask>(machine)!!.result.resolve("bin/my-tool")))

        // A new run with nothing changed is served from the cache.
        val entriesBefore = Files.list(home.resolve("cache")).use { it.count() }
        // A brand-new context can only return the identical path if the result came from the
        // on-disk cache.
        assertEquals(tarball, buildTarball(context()))
        assertEquals(entriesBefore, Files.list(home.resolve("cache")).use { it.count() })

        // A changed input is built again.
        bin.resolve("my-tool").writeText("#!/bin/sh\necho two\n")
        // The rewritten script changes what the inputs task produces, so the tarball has to be
        // rebuilt under a different path instead of being served from the cache.
        val rebuilt = buildTarball(context())
        assertTrue(rebuilt != tarball)
        assertEquals("#!/bin/sh\necho two\n", tarballEntries(rebuilt).entries.single { it.key.endsWith("bin/my-tool") }.value)
    }
}
