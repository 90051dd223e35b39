package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Path

private fun cpuFromMachOType(cpuType: Int): CPUArchitecture = when (cpuType) {
    0x01000007 -> CPUArchitectures.AMD64      // CPU_TYPE_X86_64
    0x0100000C -> CPUArchitectures.AARCH64    // CPU_TYPE_ARM64
    7 -> CPUArchitectures.X86                 // CPU_TYPE_X86
    12 -> CPUArchitectures.ARM7               // CPU_TYPE_ARM
    else -> CPUArchitectures.UNKNOWN
}

/**
 * The CPUs this macOS Mach-O file (an executable, dylib or JNI library) has code for: one for a thin file, those of
 * each slice for a universal ("fat") file. `setOf(UNKNOWN)` if it isn't a Mach-O file or none of its CPUs is known.
 */
fun Path.cpuArchitecturesFromMachO(): Set<CPUArchitecture> {
    val unknown = setOf(CPUArchitectures.UNKNOWN)
    val found = try {
        FileChannel.open(this).use { channel ->
            val header = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
            if (channel.read(header, 0) < 8) return unknown
            when (header.getInt(0)) {
                // Universal binaries are big endian. Java class files share the magic number but have a version (45 or
                // more) where the slice count is, so a small count tells them apart.
                0xCAFEBABE.toInt(), 0xCAFEBABF.toInt() -> {
                    val is64 = header.getInt(0) == 0xCAFEBABF.toInt()
                    val count = header.getInt(4)
                    if (count <= 0 || count >= 45) return unknown
                    val entrySize = if (is64) 32 else 20
                    val entries = ByteBuffer.allocate(count * entrySize).order(ByteOrder.BIG_ENDIAN)
                    channel.read(entries, 8)
                    (0 until count).map { cpuFromMachOType(entries.getInt(it * entrySize)) }.toSet()
                }
                0xFEEDFACE.toInt(), 0xFEEDFACF.toInt() -> setOf(cpuFromMachOType(header.getInt(4)))
                0xCEFAEDFE.toInt(), 0xCFFAEDFE.toInt() -> setOf(cpuFromMachOType(header.order(ByteOrder.LITTLE_ENDIAN).getInt(4)))
                else -> return unknown
            }
        }
    } catch (e: IOException) {
        return unknown
    }
    return (found - CPUArchitectures.UNKNOWN).ifEmpty { unknown }
}
