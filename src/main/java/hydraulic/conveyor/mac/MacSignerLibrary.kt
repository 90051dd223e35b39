/*
 * Declares the contract for a macOS signing backend: signing single files inside a scoped context,
 * and signing a whole bundle.
 */
package hydraulic.conveyor.mac

import dev.progress4j.api.ProgressReport
import java.nio.file.Path

interface MacSignerLibrary {
    interface SigningContext {
        fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String)
    }

    fun signingContext(block: SigningContext.() -> Unit)

    fun signBundle(
        bundle: MacBundle,
        entitlementsPListXML: String,
        attrsDir: Path,
        progress: ProgressReport.Tracker
    )
}
