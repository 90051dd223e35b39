package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path

/** The offset of the COFF file header (just after the "PE\0\0" signature) in a Windows PE file, or null if it isn't one. */
private fun FileChannel.coffHeaderOffset(): Long? {
    val dos = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
    if (read(dos, 0) < 64 || dos.getShort(0) != 0x5A4D.toShort()) return null   // "MZ"
    val peOffset = dos.getInt(0x3C).toLong() and 0xFFFFFFFFL
    val signature = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
    if (peOffset + 6 > size() || read(signature, peOffset) < 4 || signature.getInt(0) != 0x00004550) return null   // "PE\0\0"
    return peOffset + 4
}

private fun <T> readPE(path: Path, block: (FileChannel, Long) -> T): T? {
    if (!Files.isRegularFile(path)) return null
    return try {
        FileChannel.open(path).use { channel -> channel.coffHeaderOffset()?.let { block(channel, it) } }
    } catch (e: IOException) {
        null
    }
}

/** Whether [path] is a Windows executable or DLL (a file in the PE format). */
fun isFileAWindowsPEBinary(path: Path): Boolean = readPE(path) { _, _ -> true } ?: false

/** The CPU the code in this Windows PE file (EXE or DLL) is for, from the machine field of its COFF header; UNKNOWN if it isn't a PE file or the CPU isn't known. */
fun Path.cpuArchitectureFromPE(): CPUArchitecture = readPE(this) { channel, coff ->
    val machine = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
    channel.read(machine, coff)
    when (machine.getShort(0).toInt() and 0xFFFF) {
        0x8664 -> CPUArchitectures.AMD64
        0x014C -> CPUArchitectures.X86
        0xAA64 -> CPUArchitectures.AARCH64
        0x01C0, 0x01C4 -> CPUArchitectures.ARM7
        else -> CPUArchitectures.UNKNOWN
    }
} ?: CPUArchitectures.UNKNOWN
