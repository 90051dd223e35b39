/*
 * Wraps a fixed message string as a tinylog Supplier that returns it cast to T.
 */
package hydraulic.conveyor.mac

import org.tinylog.Supplier

public class SparkleDeltaGeneratorDeltaCompressInlinedTraceElapsedDefaultClosure2<T>(val msg: String): Supplier<T> {
    override fun get(): T = msg as T
}
