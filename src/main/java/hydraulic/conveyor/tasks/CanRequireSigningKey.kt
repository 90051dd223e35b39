package hydraulic.conveyor.tasks

import hydraulic.factory.tasks.BuildTask

/** A task that may need the signing keys, and so the root key and its passphrase, when it's built. */
interface CanRequireSigningKey : BuildTask {
    val requestingSigningKeyAccess: Boolean get() = true
}
