package hydraulic.conveyor.mac

import java.nio.file.Files
import java.nio.file.Path

/**
 * The macOS binaries shipped inside Conveyor's own JAR (launchers, libconveyor) are stored obfuscated, each byte XORed
 * with [OBFUSCATION_KEY], so that tools scanning the JAR for Mach-O files (such as Apple's notary service) don't take
 * these unsigned templates for code. The function is its own inverse.
 */
const val OBFUSCATION_KEY = 0x5A

/**
 * Turns the obfuscated binary copied out of the JAR at [file] back into the Mach-O file, in place. A file that
 * already starts with a Mach-O magic number was stored as it is and is left alone.
 */
fun deobfuscateBinary(file: Path) {
    val bytes = Files.readAllBytes(file)
    if (bytes.size >= 4) {
        val magic = ((bytes[0].toInt() and 0xFF) shl 24) or ((bytes[1].toInt() and 0xFF) shl 16) or
                ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)
        if (magic in MACH_O_MAGICS) return
    }
    for (i in bytes.indices) bytes[i] = (bytes[i].toInt() xor OBFUSCATION_KEY).toByte()
    Files.write(file, bytes)
}

private val MACH_O_MAGICS = setOf(
    0xFEEDFACE.toInt(), 0xFEEDFACF.toInt(), 0xCEFAEDFE.toInt(), 0xCFFAEDFE.toInt(), 0xCAFEBABE.toInt(), 0xBEBAFECA.toInt()
)
