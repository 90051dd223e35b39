/*
 * Hands a fixed message string to tinylog as a lazy Supplier, cast unchecked to T.
 */
package hydraulic.conveyor.mac

import org.tinylog.Supplier

public class SparkleDeltaGeneratorCreateDeltaImplLambdaLambdaLambdaLambdaInlinedDebugElapsedDefaultClosure34x33x32x28x2<T>(val msg: String): Supplier<T> {
    override fun get(): T = msg as T
}
