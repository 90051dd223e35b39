// Stand-in for the maker's printable types: a notice for the user, printed with println (information as is, warnings marked).
package hydraulic.types.printables

sealed class Notice(val message: String) {
    /** Printed as the message alone, like PrintUtils.printInfo. */
    class Info(message: String) : Notice(message) {
        override fun toString() = message
    }

    /** Printed as "Warning: message", like PrintUtils.printWarning. */
    class Warning(message: String) : Notice(message) {
        override fun toString() = "Warning: $message"
    }
}
