/*
 * Wraps a native code-signing library so Kotlin can sign and staple a path through the incubator
 * foreign-function API. On first use the object loads the library, registers loggingCallback as an
 * upcall so native log lines reach tinylog and LogCollector, then binds downcall handles for
 * signing, stapling and freeing returned strings. Each call builds its C strings and byte buffers
 * in a confined scope that closes once the call returns. A non-null returned string is an error
 * message; it is read, freed through free_string, and turned into an exception together with the
 * log gathered since the last dump.
 */
package hydraulic.conveyor.mac

import java.io.IOException
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.file.Path
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.MemorySegment
import jdk.incubator.foreign.ResourceScope
import jdk.incubator.foreign.SegmentAllocator
import jdk.incubator.foreign.SymbolLookup
import kotlin.concurrent.withLock
import kotlin.reflect.jvm.javaMethod
import org.tinylog.Logger

object LibRCodeSign {
    init {
        // Initializers run in textual order, so the library is loaded before the later init block
        // looks up its symbols.
        System.loadLibrary("rcodesign_lib")
    }

    /**
     * The logging upcall stub is allocated in this shared scope, which lives as long as the
     * object, so the pointer handed to native code stays valid between calls.
     */
    private val scope = try {
        ResourceScope.newSharedScope()
    } catch (e: NoClassDefFoundError) {
        throw IllegalStateException("""Cannot load Panama. Make sure you're using the HDK and you have these VM arguments set: --add-modules jdk.incubator.foreign --enable-native-access=ALL-UNNAMED -Djava.library.path=<checkout>/product/modules/hydraulic.conveyor/src/main/unbundled""")
    }

    private val C_STRING = CLinker.C_POINTER
    private val cLinker = CLinker.getInstance()
    private val symbolLookup = SymbolLookup.loaderLookup()

    private val signHandle: MethodHandle
    private val stapleHandle: MethodHandle
    private val freeStringHandle: MethodHandle

    @Suppress("UNUSED") // invoked from native code via an upcall stub
    @JvmStatic private fun loggingCallback(levelRaw: MemoryAddress, msgRaw: MemoryAddress) {
        try {
            val level = CLinker.toJavaString(levelRaw)
            val msg = CLinker.toJavaString(msgRaw)
            when (level) {
                "ERROR" -> Logger.error { msg }
                "WARN" -> Logger.info { msg }
                "INFO" -> Logger.debug { msg }
                "DEBUG" -> Logger.trace { msg }
                "TRACE" -> if (debugMacSigning) Logger.trace { msg }
                else -> Logger.warn { "$level: $msg" }
            }
            LogCollector.append("[${Instant.now()}] $level: $msg")
        } catch (e: Throwable) {
            Logger.warn(e) { "Exception in logging callback" }
        }
    }

    init {
        // Set up logging callback
        val loggingFunc = MethodHandles.lookup().unreflect(::loggingCallback.javaMethod)
        // The descriptor of two C pointers returning void matches loggingCallback's two
        // MemoryAddress parameters.
        val loggingFuncPointer = cLinker.upcallStub(loggingFunc, FunctionDescriptor.ofVoid(C_STRING, C_STRING), scope)
        cLinker.downcallHandle(
            symbolLookup.lookup("conveyor_init_log").get(),
            MethodType.methodType(Void.TYPE, MemoryAddress::class.java),
            FunctionDescriptor.ofVoid(C_STRING)
        ).invokeExact(loggingFuncPointer)

        // Set up functions that do stuff
        signHandle = cLinker.downcallHandle(
            symbolLookup.lookup("conveyor_sign").get(),
            MethodType.methodType(MemoryAddress::class.java,
                MemoryAddress::class.java,
                MemoryAddress::class.java,
                MemoryAddress::class.java,
                Int::class.java,
                MemoryAddress::class.java,
                Int::class.java),
            FunctionDescriptor.of(C_STRING,
                C_STRING,
                C_STRING,
                C_STRING,
                CLinker.C_INT,
                C_STRING,
                CLinker.C_INT)
        )
        stapleHandle = cLinker.downcallHandle(
            symbolLookup.lookup("conveyor_staple").get(),
            MethodType.methodType(MemoryAddress::class.java, MemoryAddress::class.java),
            FunctionDescriptor.of(C_STRING, C_STRING)
        )
        freeStringHandle = cLinker.downcallHandle(
            symbolLookup.lookup("free_string").get(),
            MethodType.methodType(Void.TYPE, MemoryAddress::class.java),
            FunctionDescriptor.ofVoid(C_STRING)
        )
    }

    /**
     * A NULL pointer means success and yields null. Otherwise the text is copied first, then freed
     * in finally, so it is freed even if decoding throws. This must be called exactly once per
     * returned pointer.
     */
    private fun MemoryAddress.toOwnedJavaString(): String? {
        if (this == MemoryAddress.NULL) return null
        try {
            return CLinker.toJavaString(this)
        } finally {
            freeStringHandle.invokeExact(this)
        }
    }

    private fun ByteArray.toBytePointer(scope: ResourceScope): MemoryAddress {
        // The buffer belongs to the given scope, so the address is valid only until that scope
        // closes.
        val ptr = SegmentAllocator.ofScope(scope).allocate(size.toLong())
        ptr.copyFrom(MemorySegment.ofArray(this))
        return ptr.address()
    }

    fun sign(path: Path, entitlementsXML: String, certificate: X509Certificate, privateKey: PrivateKey) {
        val certBytes = certificate.encoded
        val privateKeyBytes = privateKey.encoded

        // The confined scope stays open through the native call and the read of its result, then
        // frees every buffer allocated for the call.
        ResourceScope.newConfinedScope().use { scope ->
            val msg: String? = (signHandle.invokeExact(
                CLinker.toCString(path.toString(), scope).address(),
                CLinker.toCString(entitlementsXML, scope).address(),
                certBytes.toBytePointer(scope),
                certBytes.size,
                privateKeyBytes.toBytePointer(scope),
                privateKeyBytes.size
            ) as MemoryAddress).toOwnedJavaString()
            if (msg != null) throw makeException(msg, LogCollector.dump())
        }
    }

    @Suppress("UNUSED")
    fun staple(path: Path) {
        ResourceScope.newConfinedScope().use { scope ->
            val msg: String? = (stapleHandle.invokeExact(
                CLinker.toCString(path.toString(), scope).address()
            ) as MemoryAddress).toOwnedJavaString()
            if (msg != null) throw makeException(msg, LogCollector.dump())
        }
    }

    private fun makeException(msg: String, log: String): Exception {
        // A message containing "HTTP error:" becomes an IOException. Any other message becomes an
        // RCodeSignException that carries the collected log.
        if (msg.contains("HTTP error:"))
            return IOException(msg)
        else
            return RCodeSignException(msg, log)
    }

    // util class for getting logs out of rcodesign's logging
    private object LogCollector {
        /**
         * The native callback and the caller of dump can run on different threads, so every access
         * goes through the lock.
         */
        private val log = StringBuilder()
        private val lock = ReentrantLock()

        fun append(msg: String) {
            lock.withLock {
                log.append(msg).append('\n')
            }
        }

        fun dump(): String {
            // The read and the clear happen under one lock, so a line appended between them cannot
            // be lost.
            lock.withLock {
                val msg = log.toString()
                log.clear()
                return msg
            }
        }
    }
}
