/*
 * Writes a small Electron release zip into home/electron, laid out as a download base holds one,
 * and points electron.download-base-url at it as a file URI. It then builds the electron job for
 * this machine and the app job through TestProject. The electron directory must hold the
 * executable under the app's fsname and the LICENSE, but not default_app.asar. The app directory
 * must hold a packed resources/app.asar instead of an unpacked resources/app folder.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.TestProject
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.outputStream
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The electron and app jobs of an Electron app, behind the licence check, with Electron from a local download base. */
class ElectronJobsTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun laysOutElectronAndPacksTheAppIntoAppAsar() {
        val machine = Machine.current()
        // The archive uses the x64 or arm64 suffix, and any CPU other than AMD64 is treated as
        // arm64. The archive name is always linux, so the build looks it up for a Linux host.
        val cpu = if (machine.cpu == CPUArchitectures.AMD64) "x64" else "arm64"
        val zip = home.resolve("electron/v30.0.0/electron-v30.0.0-linux-$cpu.zip")
        // The entries are an electron launcher script, an empty resources/default_app.asar and a
        // LICENSE. use closes the stream, which finishes the zip before the build reads it.
        ZipOutputStream(zip.parent.createDirectories().resolve(zip.fileName).outputStream()).use { out ->
            for ((name, text) in listOf("electron" to "#!/bin/sh\n", "resources/default_app.asar" to "", "LICENSE" to "MIT")) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        val dir = home.resolve("project").createDirectories()
        dir.resolve("package.json").writeText("""{ "name": "my-app", "version": "1.0.0", "main": "main.js" }""")
        dir.resolve("main.js").writeText("console.log('hello')\n")
        val project = TestProject(dir, """
            internal.electron-stdlib-imported = true
            app {
                fsname = my-app
                version = 1.0
                electron.version = 30.0.0
                electron.download-base-url = "${home.resolve("electron").toUri()}"
                site.base-url = "localhost:8899"
                machines = [ linux.amd64.glibc, linux.aarch64.glibc ]
                inputs = [ package.json, main.js ]
                linux.contact-email = "dev@example.com"
            }
        """)
        // build returns an untyped result, which is cast to the Path of the job's output
        // directory.
        val electron = project.build("electron", machine) as Path
        assertTrue(electron.resolve("my-app").exists() && electron.resolve("LICENSE").exists())
        assertTrue(!electron.resolve("resources/default_app.asar").exists())
        // Built without a machine argument, unlike the electron job above.
        val app = project.build("app") as Path
        assertTrue(app.resolve("resources/app.asar").exists() && !app.resolve("resources/app").exists())
    }
}
