package hydraulic.conveyor.tasks

import java.io.BufferedWriter
import java.io.OutputStreamWriter

/**
 * A BufferedWriter that writes out the Unix newline character for every line break, regardless of
 * the platform conveyor is running on.
 */
class UnixNewlineWriter(writer: OutputStreamWriter) : BufferedWriter(writer, DEFAULT_BUFFER_SIZE) {
    override fun newLine() {
        write("\n")
    }
}
