/*
 * Runs `conveyor generate` for four kinds of sample project and checks that the rDNS name
 * org.acme.my-app shows up, renamed, in each one's files and conveyor.conf. It also checks that
 * each generated config loads, by running a later command inside the new project. Then it
 * exercises the output-directory guard: an unchanged sample directory can be generated again,
 * while an edited one, or a directory generate didn't make, is refused with exit code 1. An rDNS
 * name with a slash and a space is refused the same way.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.runConveyor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.appendText
import kotlin.io.path.createDirectories
import kotlin.io.path.readText

class GenerateCommandTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun generatesEachKindAndGuardsTheOutputDirectory() {
        // Maps each kind to the text each file must contain. For example, org.acme.my-app becomes
        // the fsname my-app, the display name My App, the group org.acme and the Java package
        // org.acme.myapp, which drops the hyphen.
        val renamed = mapOf(
            "electron" to mapOf("package.json" to "\"name\": \"my-app\",", "index.html" to "<title>My App</title>"),
            "cmake" to mapOf("CMakeLists.txt" to "add_executable(my-app main.cpp)"),
            "compose" to mapOf("build.gradle.kts" to "group = \"org.acme\"", "settings.gradle.kts" to "rootProject.name = \"my-app\""),
            "javafx" to mapOf("src/main/java/org/acme/myapp/App.java" to "package org.acme.myapp;",
                "src/main/resources/org/acme/myapp/app.css" to ".label", "build.gradle" to "group 'org.acme'"),
        )
        for ((kind, files) in renamed) {
            // The output directory is named after the kind and resolves under home, the working
            // directory.
            val run = runConveyor(home, home, "generate", kind, "org.acme.my-app", "--output-dir", kind)
            assertEquals(0, run.code, run.err)
            // Stdout must contain a tree-drawing line and a first step that changes into the new
            // directory.
            assertTrue(run.out.contains("└── ") && run.out.contains("1. cd $kind"), run.out)
            val dir = home.resolve(kind)
            for ((file, text) in files)
                assertTrue(dir.resolve(file).readText().contains(text), "$kind/$file")
            val conf = dir.resolve("conveyor.conf").readText()
            // The regex accepts the rDNS name with or without quotes.
            assertTrue(conf.contains("display-name = \"My App\"") && conf.contains("fsname = \"my-app\"") &&
                Regex("""rdns-name = "?org\.acme\.my-app""").containsMatchIn(conf), conf)
            // The config loads: `license switch-site` gets as far as asking for a licence key.
            val load = runConveyor(dir, home, "license", "switch-site")
            assertTrue(load.err.contains("Please specify `conveyor.license-key`"), load.err)
        }

        // A sample project that wasn't changed is made again; a changed one, or another directory, is left alone.
        assertEquals(0, runConveyor(home, home, "generate", "cmake", "org.acme.my-app", "--output-dir", "cmake").code)
        // Editing a generated file marks the directory as modified, so the next generate into it
        // must be refused.
        home.resolve("cmake/main.cpp").appendText("// changed\n")
        val changed = runConveyor(home, home, "generate", "cmake", "org.acme.my-app", "--output-dir", "cmake")
        assertTrue(changed.code == 1 && changed.err.contains("has been modified since a project was last created there"), changed.err)
        home.resolve("other").createDirectories()
        val other = runConveyor(home, home, "generate", "cmake", "org.acme.my-app", "--output-dir", "other")
        assertTrue(other.code == 1 && other.err.contains("wasn't created by Conveyor"), other.err)

        // A slash and a space are outside what the rDNS name may contain.
        val badName = runConveyor(home, home, "generate", "electron", "org.acme/my app")
        assertTrue(badName.code == 1 && badName.err.contains("The rDNS name must consist only of"), badName.err)
    }
}
