// Stand-in for the maker's utilities: marks a branch that can't be reached, failing loudly if it is.
package hydraulic.utils.grabbag

/** Throws [IllegalStateException]. [what] (a message or the unexpected value) goes into the exception's message. */
fun unreachable(what: Any? = null): Nothing =
    throw IllegalStateException(if (what == null) "Reached code that should be unreachable" else "Reached code that should be unreachable: $what")
