// Stand-in for the maker's shell library: a program run by a Shell ended with a non-zero exit code.
package hydraulic.shell

/** [command] exited with [errorCode]; [output] holds the last lines it printed. */
open class SubprocessFailed(command: String, val errorCode: Int, output: String) :
    Exception("Command failed with exit code $errorCode: $command" + if (output.isBlank()) "" else "\n\n$output") {
    /** The signal that killed the program, e.g. SIGINT, if the exit code says it was killed by one. */
    val signalName: String?
        get() = if (errorCode <= 128) null else when (errorCode - 128) {
            1 -> "SIGHUP"; 2 -> "SIGINT"; 3 -> "SIGQUIT"; 6 -> "SIGABRT"; 9 -> "SIGKILL"
            11 -> "SIGSEGV"; 13 -> "SIGPIPE"; 14 -> "SIGALRM"; 15 -> "SIGTERM"
            else -> "SIG${errorCode - 128}"
        }
}
