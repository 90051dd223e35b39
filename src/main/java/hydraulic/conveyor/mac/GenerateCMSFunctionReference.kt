/*
 * Wraps a CMSSigningCallback as a seven-argument Kotlin function, so it can be passed where a
 * Function7 is expected. Invoking it forwards every argument unchanged to generateCMS and returns
 * its Int result.
 */
package hydraulic.conveyor.mac

import jdk.incubator.foreign.MemoryAddress

import kotlin.jvm.functions.Function7
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GenerateCMSFunctionReference(callback: Any) :
    FunctionReferenceImpl(
        7, callback, ZSignMacSignerImpl.CMSSigningCallback::class.java, "generateCMS", "generateCMS(Ljdk/incubator/foreign/MemoryAddress;ILjdk/incubator/foreign/MemoryAddress;ILjdk/incubator/foreign/MemoryAddress;Ljdk/incubator/foreign/MemoryAddress;I)I", 0
    ),
    Function7<MemoryAddress, Int, MemoryAddress, Int, MemoryAddress, MemoryAddress, Int, Any?> {
    override fun invoke(
        codeDirectorySlot: MemoryAddress,
        codeDirectorySlotSize: Int,
        cdHashesPList: MemoryAddress,
        cdHashesPListSize: Int,
        archStr: MemoryAddress,
        out: MemoryAddress,
        outSize: Int
    ): Int {
        // The receiver is the callback given to the constructor, and this cast throws
        // ClassCastException if it is any other type.
        return (receiver as ZSignMacSignerImpl.CMSSigningCallback).generateCMS(
            codeDirectorySlot,
            codeDirectorySlotSize,
            cdHashesPList,
            cdHashesPListSize,
            archStr,
            out,
            outSize
        )
    }
}
