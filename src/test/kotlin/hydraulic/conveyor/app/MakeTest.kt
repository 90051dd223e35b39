package hydraulic.conveyor.app

import dev.hydraulic.types.machines.Machine
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.TestProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText

/** What `conveyor make` hands the user behind the licence check: what the tasks made in output/, and text results printed. */
class MakeTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun copiesFilesAndEachMachinesDirectoryAndPrintsText() {
        // The script sits in project/bin, which the "bin -> bin" input maps into the app.
        home.resolve("project/bin").createDirectories().resolve("my-tool").writeText("#!/bin/sh\necho hello\n")
        val project = TestProject(home.resolve("project"), """
            app {
                fsname = my-tool
                version = 1.0
                site.base-url = "https://example.com/downloads"
                machines = [ linux.amd64.glibc, linux.aarch64.glibc, windows.amd64 ]
                inputs = [ "bin -> bin" ]
                linux.contact-email = "dev@example.com"
            }
        """)
        val output = home.resolve("output")

        // The app for this machine alone goes into output/ itself.
        project.make("app", output)
        assertTrue(output.resolve("bin/my-tool").exists(), output.listDirectoryEntries().toString())
        // A directory built for each of several machines goes into a folder named after its machine; files stay on top.
        project.make("linux-app", output)
        for (machine in listOf(Machine.LINUX_AMD64, Machine.LINUX_AARCH64))
            assertTrue(output.resolve("$machine/bin/my-tool").exists(), output.listDirectoryEntries().toString())
        // There are two tarballs, one for each Linux machine; the Windows machine gets none.
        project.make("linux-tarball", output)
        assertEquals(2, output.listDirectoryEntries("*.tar.gz").size, output.listDirectoryEntries().toString())

        val printed = StringWriter()
        val console = PrintUtils.out
        // Text results go to PrintUtils.out, so it is swapped for a buffer. The finally block puts
        // the console back even when make throws, because later tests share it.
        PrintUtils.out = PrintWriter(printed, true)
        try {
            project.make("app-user-model-id", output)
        } finally {
            PrintUtils.out = console
        }
        // Windows is the only machine with this value, so the printed text must match the task
        // result for WINDOWS_AMD64.
        assertEquals(project.build("app-user-model-id", Machine.WINDOWS_AMD64).toString(), printed.toString().trim())
    }
}
