package hydraulic.conveyor.mac

import hydraulic.utils.error.UserError
import java.nio.file.Path
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.ResourceScope
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

val debugMacSigning = System.getenv("DEBUG_MAC_SIGNING") != null

fun logMessageFromCPP(pszMessage: MemoryAddress) {
    if (debugMacSigning) {
        val s = CLinker.toJavaString(pszMessage)
        Logger.trace("libmacsigning: ${s.dropLast(1)}")
    }
}

/** Injects a load command for the dylib [what] into the Mach-O file [into] via libmacsigning, returning [into]. */
fun injectMacDylib(into: Path, what: String, weak: Boolean): Path {
    LibMacSigning.lock.withLock {
        ResourceScope.newConfinedScope().use { scope ->
            val filenamePtr = CLinker.toCString(into.toAbsolutePath().toString(), scope).address()
            val dylibPtr = CLinker.toCString(what, scope).address()
            val ret = LibMacSigning.injectDylibHandle.invoke(filenamePtr, dylibPtr, if (weak) 1 else 0) as Int
            when (ret) {
                -3 -> throw UserError("There is insufficient space in ${into.fileName} to inject the necessary dylib load commands. Please rebuild with the -headerpad flag (consult the guidebook for more info).")
                0   -> return into
                else -> throw Exception("Failed to inject dylib $what into $into [$ret]")
            }
        }
    }
}
