// Stand-in for the maker's app framework: what the framework itself reads from the application.
package hydraulic.app.impl

interface InternalAccess {
    val baseFlags: BaseFlags

    /** Stops [token] from appearing in the logs. */
    fun redactToken(token: String)
}
