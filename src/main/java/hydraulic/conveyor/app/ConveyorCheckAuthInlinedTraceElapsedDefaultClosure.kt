/*
 * Wraps a fixed message as a tinylog Supplier; get returns the string unchanged.
 */
package hydraulic.conveyor.app

import org.tinylog.Supplier

class ConveyorCheckAuthInlinedTraceElapsedDefaultClosure<T>(private val msg: String) : Supplier<Any> {
    override fun get(): Any {
        return msg
    }
}
