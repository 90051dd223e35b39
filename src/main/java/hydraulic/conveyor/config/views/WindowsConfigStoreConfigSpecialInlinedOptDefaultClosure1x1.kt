/*
 * Captures the nullable String type as a reusable type token.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

internal class WindowsConfigStoreConfigSpecialInlinedOptDefaultClosure1x1 : TypeHolder<String?>()
