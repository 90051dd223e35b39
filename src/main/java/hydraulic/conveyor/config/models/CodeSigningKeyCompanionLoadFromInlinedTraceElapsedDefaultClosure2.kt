package hydraulic.conveyor.config.models

import org.tinylog.Supplier

class CodeSigningKeyCompanionLoadFromInlinedTraceElapsedDefaultClosure2<T : Any?> (private val msg: String) : Supplier<Any?> {
  override fun get(): Any? = msg

}
