/*
 * Produces the Windows installer EXE by copying a bundled stub to dest and editing that copy in
 * place. First its icon and two PNG resources are replaced through a FileChannel, and the PE
 * subsystem is optionally switched to console. Once that channel is closed, patchBinary writes the
 * configuration into the region marked by the sentinel. That configuration is a fixed sequence of
 * null-terminated strings, a flag byte and the theme. If the data is too large, the resulting
 * buffer overflow is reported as a UserError.
 */
package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.patchBinary
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.readToByteBuffer
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.putNullTerminatedString
import net.jsign.pe.PEFile
import org.tinylog.kotlin.Logger
import java.net.URI
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.experimental.or
import kotlin.io.path.extension

fun generateMSIXStub(
    dest: Path,
    logos: List<Path>,
    downloadURIBase: URI,
    appInstallerAmdPath: String,
    appInstallerArmPath: String,
    msixPackageIdentity: MSIXPackageIdentity,
    iconFile: Path,
    amdAppExe: String,
    armAppExe: String,
    certFile: String,
    exeInstaller: String,
    displayName: String,
    updates: WindowsConfig.Updates?,
    useEscapeHatch: Boolean,
    theme: String = "",
    console: Boolean = false
) {
    logos.forEach { it.verifyIsExistingFile() }
    iconFile.verifyIsExistingFile()
    // This is a require, so a non-.ico icon raises IllegalArgumentException rather than a
    // UserError.
    require(iconFile.extension == "ico")

    Conveyor::class.java.copyResourceTo("/launchers/windows/amd64/MSIXInstallStub.exe", dest)

    FileChannel.open(dest, StandardOpenOption.READ, StandardOpenOption.WRITE).use {
        // The resources are rewritten before PEFile reads the headers below, so the subsystem
        // offset is taken from the edited file.
        insertLogosIntoFile(it, logos, iconFile)

        if (console) {
            val peFile = PEFile(it)
            Logger.debug {
                "Setting console mode in the MSIX stub to true"
            }

            // Value 3 is the PE console subsystem.
            val subsystem = 3
            val buf = ByteBuffer.allocate(Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN).putShort(subsystem.toShort()).flip()
            // The Subsystem field sits 92 bytes past the PE header start: 4 for the signature, 20
            // for the COFF header and 68 into the optional header. It is written as a 2-byte
            // little-endian value.
            it.write(buf, peFile.peHeaderOffset + 64 + 28)
        }
    }
    // An empty installer path means no package for that architecture, so its full name is written
    // as an empty string.
    val msixPackageFullNameAmd = if (appInstallerAmdPath.isNotEmpty()) msixPackageIdentity.packageFullName(CPUArchitectures.AMD64) else ""
    val msixPackageFullNameArm = if (appInstallerArmPath.isNotEmpty()) msixPackageIdentity.packageFullName(CPUArchitectures.AARCH64) else ""

    Logger.debug {
        listOf(
            "Substituting tokens into MSIX stub:",
            "Download URI Base: $downloadURIBase",
            "AppInstaller Intel Path: $appInstallerAmdPath",
            "AppInstaller ARM Path: $appInstallerArmPath",
            "Launch URL: ${msixPackageIdentity.startURL}",
            "Package full name (Intel): $msixPackageFullNameAmd",
            "Package full name (ARM): $msixPackageFullNameArm",
            "App executable (Intel): $amdAppExe",
            "App executable (ARM): $armAppExe",
            "Certificate file name: $certFile",
            "Exe installer file name: $exeInstaller",
            "Display name: $displayName",
            "Aggressive mode: ${updates?.aggressive ?: false}",
            "Use escape hatch: $useEscapeHatch",
            "Theme: ${if (theme.isEmpty()) "<none selected>" else theme}",
        ).joinToLines()
    }

    // The burned-in data must fit in 16 KiB. A larger payload throws BufferOverflowException,
    // which is converted below.
    val MAX_SIZE = 16 * 1024
    val SENTINEL = "BURNED_IN_DATA F9C74507-94B5-4686-836C-B1958AC34633"
    try {
        patchBinary(dest, SENTINEL, MAX_SIZE) { with(it) {
            putNullTerminatedString(downloadURIBase.toASCIIString())
            putNullTerminatedString(msixPackageIdentity.startURL)
            putNullTerminatedString(certFile)
            putNullTerminatedString(exeInstaller)
            putNullTerminatedString(displayName)
            putNullTerminatedString(appInstallerAmdPath)
            putNullTerminatedString(msixPackageFullNameAmd)
            putNullTerminatedString(amdAppExe)
            putNullTerminatedString(appInstallerArmPath)
            putNullTerminatedString(msixPackageFullNameArm)
            putNullTerminatedString(armAppExe)
            // Each option sets one bit, so aggressive updates plus console mode give 1 or 4 = 5.
            var flags: Byte = 0
            flags = flags or flagValue(updates?.aggressive ?: false, 1)
            flags = flags or flagValue(useEscapeHatch, 2)
            flags = flags or flagValue(console, 4)
            put(flags)
            putNullTerminatedString(theme)
        } }
    } catch (e: Throwable) {
        // A UserError passes through unchanged and an overflow is wrapped with a hint about long
        // URLs or names. Anything else is rethrown as it is.
        throw when (e) {
            is UserError -> e
            is BufferOverflowException -> UserError(
                "Unable to encode your application data into the " +
                        "installer EXE. Check that your download site URL and " +
                        "app name aren't too long.", e
            )
            else -> throw e
        }
    }
}

private fun insertLogosIntoFile(file: FileChannel, logos: List<Path>, icon: Path) {
    // The two logos replace the PNG resources with ids 0 and 1, in list order.
    require(logos.size == 2) { "Must have exactly two logo resolutions at the moment." }
    val dest = PEResourceEditor.loadFrom(file)
    dest.setIcons(listOf(readToByteBuffer(icon)))
    logos.forEachIndexed { idx, png -> dest.replaceResource("PNG", idx, readToByteBuffer(png)) }
    // The edited resources are written back through the same channel that the caller keeps open.
    dest.saveTo(file)
}

/**
 * The result is the given bit when the flag is set and 0 otherwise, for or-ing into the flag byte.
 */
private fun flagValue(flag: Boolean, value: Byte): Byte = if (flag) value else 0
