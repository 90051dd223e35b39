// Stand-in for the maker's app framework: a tinylog writer that appends to a file and hides redacted tokens.
package hydraulic.app.impl

import org.tinylog.core.LogEntry
import org.tinylog.writers.AbstractFormatPatternWriter
import java.io.BufferedWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

class RedactingFileWriter(properties: Map<String, String>) : AbstractFormatPatternWriter(properties) {
    private val output: BufferedWriter = Files.newBufferedWriter(Path.of(getFileName()), StandardOpenOption.CREATE, StandardOpenOption.APPEND)

    @Synchronized
    override fun write(logEntry: LogEntry) {
        output.write(AppFrameworkRuntime.redact(render(logEntry)))
        output.flush()
    }

    override fun flush() = synchronized(this) { output.flush() }
    override fun close() = synchronized(this) { output.close() }
}
