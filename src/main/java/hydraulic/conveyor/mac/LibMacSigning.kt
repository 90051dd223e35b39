/*
 * Binds the native macsigning library through the incubating foreign-function API and exposes call
 * handles for signing Mach-O files and injecting dylib load commands. The object's members
 * initialise in declaration order: a shared scope and linker, then the library load, a symbol
 * lookup, and a logging upcall registered before the downcall handles are resolved. injectMacDylib
 * takes the object's lock for each native call and builds its C strings in a confined scope that
 * frees them once the call returns. Native log messages come back through logMessageFromCPP and
 * are traced only when DEBUG_MAC_SIGNING is set.
 */
package hydraulic.conveyor.mac

import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.util.concurrent.locks.ReentrantLock
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.ResourceScope
import jdk.incubator.foreign.SymbolLookup
import kotlin.reflect.jvm.javaMethod
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

object LibMacSigning {
    // Serialises access to the native signing library.
    val lock = ReentrantLock()

    /**
     * The shared scope lives as long as the object and owns the logging upcall stub. A
     * NoClassDefFoundError here means the incubator module is unavailable, so it is rethrown with
     * the setup hint.
     */
    val scope = try {
        ResourceScope.newSharedScope()
    } catch (e: NoClassDefFoundError) {
        throw IllegalStateException("Cannot load Panama. Make sure you're using the HDK and you have these VM arguments set: " +
                "--add-modules jdk.incubator.foreign --enable-native-access=ALL-UNNAMED -Djava.library.path=<checkout>/product/modules/hydraulic.conveyor/src/main/unbundled")
    }
    val cLinker = CLinker.getInstance()

    init {
        // System.loadLibrary loads a file from the dir specified by java.library.path.
        System.loadLibrary("macsigning")
    }

    /**
     * loaderLookup only sees libraries loaded by this class loader, so it must be declared after
     * the loadLibrary block above.
     */
    private val symbolLookup = SymbolLookup.loaderLookup()

    /**
     * The native side gets the upcall stub plus a level: 4 when DEBUG_MAC_SIGNING is set,
     * otherwise 3.
     */
    init {
        // Route the native library's log output back into logMessageFromCPP.
        val loggingCBAddress = cLinker.upcallStub(
            MethodHandles.lookup().unreflect(::logMessageFromCPP.javaMethod),
            FunctionDescriptor.ofVoid(CLinker.C_POINTER),
            scope
        )
        cLinker.downcallHandle(
            symbolLookup.lookup("enable_logging").get(),
            MethodType.methodType(Void.TYPE, MemoryAddress::class.java, Integer.TYPE),
            FunctionDescriptor.ofVoid(CLinker.C_POINTER, CLinker.C_INT)
        ).invoke(loggingCBAddress, if (debugMacSigning) 4 else 3)
    }

    private val C_STRING = CLinker.C_POINTER

    /**
     * Ten arguments, all pointers passed as MemoryAddress, with an int status returned.
     */
    val signMachOHandle = cLinker.downcallHandle(
        symbolLookup.lookup("sign_macho_file").get(),
        MethodType.methodType(
            Integer.TYPE,
            MemoryAddress::class.java,
            *Array(9) { MemoryAddress::class.java }  // The remaining nine arguments.
            ),
        FunctionDescriptor.of(
            CLinker.C_INT,
            C_STRING,
            C_STRING,
            C_STRING,
            C_STRING,
            CLinker.C_POINTER,
            CLinker.C_POINTER,
            C_STRING,
            C_STRING,
            C_STRING,
            CLinker.C_POINTER,
        )
    )

    /**
     * Takes two C strings and an int flag, and returns an int status.
     */
    val injectDylibHandle = cLinker.downcallHandle(
        symbolLookup.lookup("inject_dylib").get(),
        MethodType.methodType(
            Integer.TYPE,
            MemoryAddress::class.java,
            MemoryAddress::class.java,
            Integer.TYPE
        ),
        FunctionDescriptor.of(
            CLinker.C_INT,
            C_STRING, C_STRING,
            CLinker.C_INT
        )
    )
}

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
        // The confined scope frees both C strings when the block exits, after the native call has
        // finished with them.
        ResourceScope.newConfinedScope().use { scope ->
            val filenamePtr = CLinker.toCString(into.toAbsolutePath().toString(), scope).address()
            val dylibPtr = CLinker.toCString(what, scope).address()
            // weak is passed as 1, otherwise 0.
            val ret = LibMacSigning.injectDylibHandle.invoke(filenamePtr, dylibPtr, if (weak) 1 else 0) as Int
            // For example, a return of -3 becomes a UserError asking for a rebuild with
            // -headerpad. Any code other than 0 or -3 becomes a generic Exception that carries the
            // code.
            when (ret) {
                -3 -> throw UserError("There is insufficient space in ${into.fileName} to inject the necessary dylib load commands. Please rebuild with the -headerpad flag (consult the guidebook for more info).")
                0   -> return into
                else -> throw Exception("Failed to inject dylib $what into $into [$ret]")
            }
        }
    }
}
