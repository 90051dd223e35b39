// Stand-in for the maker's error type: a problem the user can fix, shown as a message and not as a stack trace.
package hydraulic.utils.error

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

open class UserError(message: String?, cause: Throwable? = null, val isMarkdown: Boolean = false) : Exception(message, cause) {
    /** Wraps another exception whose message is already fit to show to the user (the exception itself if it has none). */
    constructor(cause: Throwable) : this(cause.message ?: cause.toString(), cause)

    companion object {
        @OptIn(ExperimentalContracts::class)
        @JvmStatic
        fun verify(condition: Boolean, message: String) {
            contract { returns() implies condition }
            if (!condition) throw UserError(message)
        }

        @OptIn(ExperimentalContracts::class)
        @JvmStatic
        fun <T : Any> verifyNotNull(value: T?, message: String): T {
            contract { returns() implies (value != null) }
            return value ?: throw UserError(message)
        }
    }
}
