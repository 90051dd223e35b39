package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.TestProject
import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.mac.macho.MachOFat
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import io.kaitai.struct.ByteBufferKaitaiStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import timestampauthority.TimestampAuthority

/** The macOS jobs of `conveyor make`, through the program's own task graph, for a native app. */
class MacTasksTest {
    @TempDir
    lateinit var home: Path

    // rcodesign refuses to run on an Arm Linux host, so there the app is signed through the zsign path.
    private val zsign = Machine.current().cpu == CPUArchitectures.AARCH64

    private fun project(extra: String = ""): TestProject {
        home.resolve("project/macos").createDirectories().resolve("my-app").writeBytes(fatMachO("/System/Library/Frameworks/AppKit.framework/Versions/C/AppKit"))
        return TestProject(home.resolve("project"), """
            app {
                fsname = my-app
                display-name = My App
                rdns-name = com.example.my-app
                version = 1.10
                site.base-url = "https://example.com/downloads"
                machines = [ mac.amd64, mac.aarch64 ]
                inputs = [ "macos/my-app -> Contents/MacOS/my-app" ]
                use-z-sign = $zsign
            }
            $extra
        """)
    }

    private fun appBundle(project: TestProject, machine: Machine): Path =
        (project.build("mac-app", machine) as ExecutableProgramDirectory<*>).root.listDirectoryEntries().single { it.name.endsWith(".app") }

    @Test
    fun macAppWithDefaultConfig() {
        val project = project()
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
                assertEquals("@executable_path/../Frameworks/libconveyor.dylib", dylibs.last())
            }
        }
        val noUpdates = appBundle(project("app.updates = none"), Machine.MACOS_AMD64)
        assertFalse(noUpdates.resolve("Contents/Frameworks/Sparkle.framework").exists())
    }

    companion object {
        private lateinit var tsa: TimestampAuthority

        @BeforeAll @JvmStatic
        fun startStandIns() {
            tsa = TimestampAuthority()
            System.setProperty("conveyor.apple-timestamp-server", tsa.url.toString())
        }

        @AfterAll @JvmStatic
        fun stopStandIns() = tsa.close()

        /** A minimal 64-bit Mach-O executable for [cpuType]: a __TEXT segment with one section, linked against [dylib]. */
        fun machO(cpuType: Int, dylib: String): ByteArray {
            val b = ByteBuffer.allocate(0x210).order(ByteOrder.LITTLE_ENDIAN)
            val dylibCmdSize = (24 + dylib.length + 1 + 7) / 8 * 8
            b.putInt(0xfeedfacf.toInt()).putInt(cpuType).putInt(if (cpuType == X86_64) 3 else 0).putInt(2)  // MH_EXECUTE
                .putInt(2).putInt(152 + dylibCmdSize).putInt(0).putInt(0)
            // LC_SEGMENT_64 __TEXT with a __text section at 0x200.
            b.putInt(0x19).putInt(152).put("__TEXT".toByteArray().copyOf(16)).putLong(0).putLong(0x1000).putLong(0).putLong(0x210)
                .putInt(5).putInt(5).putInt(1).putInt(0)
            b.put("__text".toByteArray().copyOf(16)).put("__TEXT".toByteArray().copyOf(16)).putLong(0x200).putLong(0x10)
                .putInt(0x200).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0)
            // LC_LOAD_DYLIB
            b.putInt(0xc).putInt(dylibCmdSize).putInt(24).putInt(2).putInt(0x10000).putInt(0x10000).put(dylib.toByteArray())
            return b.array()
        }

        /** A fat Mach-O with an x86-64 and an arm64 slice. */
        fun fatMachO(dylib: String): ByteArray {
            val slices = listOf(X86_64, ARM64).map { machO(it, dylib) }
            val b = ByteBuffer.allocate(0x1000 + 0x1000 + slices[1].size)
            b.putInt(0xcafebabe.toInt()).putInt(2)
            for ((i, cpu) in listOf(X86_64, ARM64).withIndex())
                b.putInt(cpu).putInt(if (cpu == X86_64) 3 else 0).putInt(0x1000 * (i + 1)).putInt(slices[i].size).putInt(12)
            slices.forEachIndexed { i, slice -> b.position(0x1000 * (i + 1)).put(slice) }
            return b.array()
        }

        const val X86_64 = 0x01000007
        const val ARM64 = 0x0100000c
    }
}
