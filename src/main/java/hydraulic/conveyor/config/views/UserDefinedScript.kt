package hydraulic.conveyor.config.views

import hydraulic.shell.Shell
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Path

fun summarizeExternalSigningScript(commandScript: String?): String {
    if (commandScript == null) return "<none>"

    val fingerprints = Shell.at(Path.of(".")).use {
        // The shell's own directory is searched before the inherited PATH.
        it.PATH = listOf(it.dir()) + it.PATH
        it.which(commandScript).map { it.fingerprint() }
    }.joinToString(" ").trim()

    if (fingerprints.isBlank()) return "<none>"

    return "$commandScript (fingerprints: $fingerprints)"
}
