/*
 * Runs the Linux jobs for the machine the tests run on, and checks their output with the host's
 * own dpkg-deb, tar and the built launcher. Loopback servers act as the Debian mirror and the JDK
 * download site. nativeApp copies /usr/bin/dpkg-deb into the project as the app's binary, so
 * dependency scanning reads a real ELF file. mirror writes a Contents index naming the package
 * that holds libz.so.1. The server field and the conveyor.linker-jdk-base property are shared
 * state, and stop resets both after every test.
 */
package hydraulic.conveyor.tasks

import com.sun.net.httpserver.HttpServer
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.TestProject
import hydraulic.conveyor.serveFiles
import hydraulic.conveyor.jvm.JVMSettingsCalculation
import hydraulic.conveyor.linux.dpkgName
import hydraulic.conveyor.tasks.jvm.ProcessedJarsTask
import hydraulic.cryptography.sha256
import hydraulic.factory.jvm.JDK
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.spi.ToolProvider
import java.util.zip.GZIPOutputStream
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The Linux jobs for this machine (so that dpkg-deb reads the packages and the launcher runs), behind the licence check. */
class LinuxJobsTest {
    @TempDir
    lateinit var home: Path

    /**
     * Each expectation that depends on the CPU separates only AMD64 from everything else.
     */
    private val machine = Machine.current()
    /**
     * lazy because JUnit injects home after the instance is built, so resolving it in an
     * initializer would hit an uninitialised lateinit.
     */
    private val www by lazy { home.resolve("www") }
    private var server: HttpServer? = null

    @AfterEach
    fun stop() {
        // server is null when a test never served files. Clearing the property stops one test's
        // linker base from leaking into the next.
        server?.stop(0)
        System.clearProperty("conveyor.linker-jdk-base")
    }

    /** Serves the files under [www] on loopback, as a Debian mirror or Adoptium would, and returns its base URL. */
    private fun serve(): String {
        // Stored in the field so stop can shut it down. Calling serve twice in one test would
        // leave the first server unstopped.
        server = serveFiles(www)
        // The !! holds because server was assigned on the line above.
        return "http://127.0.0.1:${server!!.address.port}/"
    }

    /** A native app whose binary needs libz.so.1, with a Debian mirror at [mirror]. */
    private fun nativeApp(mirror: String): TestProject {
        // The copy throws if /usr/bin/dpkg-deb is absent, so these tests need a host with dpkg
        // installed.
        Path.of("/usr/bin/dpkg-deb").copyTo(home.resolve("project/bin").createDirectories().resolve("my-tool"))
        return TestProject(home.resolve("project"), """
            app {
                fsname = my-tool
                version = 1.0
                site.base-url = "http://localhost/downloads"
                machines = [ $machine ]
                inputs = [ "bin -> bin" ]
                linux.contact-email = "dev@example.com"
                linux.debian.distribution { name = test, mirrors = [ "$mirror" ] }
            }
        """)
    }

    /** A mirror whose Contents index says which package holds libz.so.1. */
    private fun mirror(): String {
        // The multiarch directory in the indexed path follows the same AMD64-or-not choice.
        val multiarch = if (machine.cpu == CPUArchitectures.AMD64) "x86_64-linux-gnu" else "aarch64-linux-gnu"
        // The index sits under dists/test, matching distribution name test in nativeApp, and is
        // named after the CPU's dpkg architecture, such as Contents-amd64.gz.
        val index = www.resolve("dists/test/Contents-${machine.cpu.dpkgName}.gz").also { it.parent.createDirectories() }
        // One index line: the file path, whitespace, then the section and package, here zlib1g in
        // section libs.
        GZIPOutputStream(index.outputStream()).use { it.write("usr/lib/$multiarch/libz.so.1    libs/zlib1g\n".toByteArray()) }
        // Starts the file server, so each test may call mirror at most once.
        return serve()
    }

    private fun run(vararg command: String): String {
        // stderr is merged into stdout, so the assert message carries everything printed. The
        // output is read to its end before waitFor, so a full pipe can't block the process.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readAllBytes().decodeToString()
        assertEquals(0, process.waitFor(), output)
        return output
    }

    @Test
    fun debianPackageDependsOnWhatTheIndexSays() {
        val deb = nativeApp(mirror()).build("debian-package", machine) as Path
        val control = run("dpkg-deb", "-f", deb.toString())
        // libc6 and zlib1g must share one Depends line. Only the mirror's index can supply zlib1g.
        assertTrue(control.lines().any { it.startsWith("Depends:") && "libc6" in it && "zlib1g" in it }, control)
        // The description is the title-cased fsname.
        assertTrue("Description: My Tool" in control, control)
        // The control file is written next to the deb's directory, not inside it, and must end
        // with a newline.
        assertTrue(deb.parent.resolveSibling("control").readText().endsWith("\n"))
    }

    @Test
    fun aptRepositoryListsTheDebWithItsHashes() {
        val project = nativeApp(mirror())
        val repo = (project.build("apt-repository", machine) as Path).resolve("debian")
        // single() fails unless the repository holds exactly one .deb.
        val deb = Files.list(repo).use { files -> files.filter { it.name.endsWith(".deb") }.toList().single() }
        val packages = repo.resolve("Packages").readText()
        // Filename is relative to the repository root, so it keeps the debian/ prefix, and it is
        // followed by the size in bytes and the hex SHA-256, in that order.
        assertTrue("Filename: debian/${deb.name}\nSize: ${Files.size(deb)}\nSHA256: ${sha256(deb)}" in packages, packages)
        val inRelease = repo.resolve("InRelease").readText()
        assertTrue(inRelease.startsWith("-----BEGIN PGP SIGNED MESSAGE-----"), inRelease)
        // Each InRelease hash line is a space, the hash, the size right-aligned in 17 columns,
        // then the name. A Packages file of 1234 characters gives 13 spaces before 1234. length
        // counts characters, which equals bytes only for ASCII text.
        assertTrue(" ${sha256(repo.resolve("Packages"))} ${packages.length.toString().padStart(17)} Packages\n" in inRelease, inRelease)
    }

    @Test
    fun linuxPackageContentsLayOutTheApp() {
        // Nothing listens on port 1 of loopback, so the test expects this job to finish without
        // reading the mirror.
        val contents = nativeApp("http://127.0.0.1:1/").build("linux-package-contents", machine) as Path
        assertTrue(Files.isExecutable(contents.resolve("usr/lib/my-tool/bin/my-tool")))
        val desktop = Files.list(contents.resolve("usr/share/applications")).use { it.toList() }.single().readText()
        assertTrue("Exec=/usr/lib/my-tool/bin/my-tool" in desktop, desktop)
    }

    @Test
    fun unreachableMirrorIsAUserErrorThatSaysWhatHappened() {
        // Binds a free port and closes it at once, so connecting to it is refused. The UserError
        // must still carry the underlying ConnectException's name.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val e = assertThrows<UserError> { nativeApp("http://127.0.0.1:$port/").build("debian-package", machine) }
        assertTrue("ConnectException" in e.message!!, e.message)
    }

    @Test
    fun linuxOnlyJvmAppIsLinkedAndStarts() {
        // The running JVM's home is both the source of the small linker JDK and the app's JDK
        // input for this CPU.
        val javaHome = Path.of(System.getProperty("java.home"))
        val tool = { name: String, args: List<String> -> assertEquals(0, ToolProvider.findFirst(name).get().run(System.out, System.err, *args.toTypedArray())) }
        // A small JDK of this machine where Adoptium would have it, for the linker.
        tool("jlink", listOf("--add-modules", "jdk.jlink,jdk.jdeps,jdk.jartool", "--release-info", "$javaHome/release", "--output", "$home/linker/jdk"))
        val arch = if (machine.cpu == CPUArchitectures.AMD64) "x64" else "aarch64"
        // The path uses the running feature version, the architecture and fixed segments. The file
        // at that path is a plain, uncompressed tar of the jdk directory.
        val adoptium = www.resolve("${Runtime.version().feature()}/ga/linux/$arch/jdk/hotspot/normal/eclipse")
        run("tar", "cf", adoptium.also { it.parent.createDirectories() }.toString(), "-C", "$home/linker", "jdk")
        // Cleared again in stop.
        System.setProperty("conveyor.linker-jdk-base", serve())
        // An app that logs with java.logging.
        val source = home.resolve("src/Hello.java").also { it.parent.createDirectories() }
        // java.util.logging makes the module scan find java.logging as well as java.base.
        source.writeText("public class Hello { public static void main(String[] a) { java.util.logging.Logger.getLogger(\"h\").info(\"logged\"); System.out.println(\"Hello\"); } }")
        tool("javac", listOf("-d", "$home/classes", source.toString()))
        // also creates the project directory while the arguments are built, before jar writes into
        // it.
        tool("jar", listOf("cf", "$home/project/hello.jar".also { home.resolve("project").createDirectories() }, "-C", "$home/classes", "."))
        val project = TestProject(home.resolve("project"), """
            app {
                fsname = hello
                version = 1.0
                site.base-url = "https://example.com/downloads"
                machines = [ $machine ]
                inputs = [ hello.jar ]
                linux.contact-email = "dev@example.com"
                jvm.gui.main-class = Hello
                jvm.linux.${machine.cpu.identifier}.inputs = [ "$javaHome" ]
            }
        """)

        val jars = project.build("processed-jars", machine) as ProcessedJarsTask.JarInfo
        // Exactly these two modules: nothing the app doesn't use is pulled in.
        assertEquals(setOf("java.base", "java.logging"), jars.requiredJDKModules)
        val jvm = project.build("jvm", machine) as JDK
        // The release file of the linked runtime lists the modules it holds, so java.logging must
        // be among them.
        assertTrue("java.logging" in jvm.path!!.resolve("release").readText())
        val tarball = project.build("linux-tarball", machine) as Path
        run("tar", "xf", tarball.toString(), "-C", home.resolve("unpacked").createDirectories().toString())
        // Path.endsWith compares whole name elements, not a string suffix. single() requires
        // exactly one bin/hello in the unpacked tree.
        val launcher = Files.walk(home.resolve("unpacked")).use { files -> files.filter { it.endsWith("bin/hello") }.toList().single() }
        // Starting the launcher proves the linked runtime runs. The log line goes to stderr, which
        // run merges into the output.
        assertTrue("Hello" in run(launcher.toString()))
    }

    @Test
    fun launcherStackSizeTakesTheUnitsTheJvmTakes() {
        val jvm = TestProject(home.resolve("project"), """
            app {
                fsname = hello
                version = 1.0
                site.base-url = "https://example.com/downloads"
                machines = [ $machine ]
                jvm.gui { main-class = Hello, options = [ "-Xss512k" ] }
            }
        """).appConfig.jvm
        // The JVM's k suffix means 1024, so -Xss512k must come out as 524288 bytes, held as an
        // unsigned value.
        val settings = JVMSettingsCalculation.from(home, jvm, jvm.gui, machine, false, false, false, false, false)
        assertEquals(512u * 1024u, settings.stackSize)
    }

    /**
     * Reads the whole file into memory and hashes it, giving the same hex form that Packages and
     * InRelease use.
     */
    private fun sha256(file: Path): String = Files.readAllBytes(file).sha256().toHexString()
}
