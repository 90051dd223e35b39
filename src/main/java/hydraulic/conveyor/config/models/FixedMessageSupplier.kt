package hydraulic.conveyor.config.models

import org.tinylog.Supplier

class FixedMessageSupplier(private val msg: String) : Supplier<Any?> {
  override fun get(): Any? = msg

}
