// Stand-in for the maker's progress4j utilities: input streams that report how many bytes have been read.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

/** Opens [path] for reading, reporting the bytes read against its size under [message] (the file name if null). */
fun inputStreamWithProgress(path: Path, tracker: ProgressReport.Tracker?, message: String? = null): InputStream =
    withProgress(Files.newInputStream(path), tracker,
        ProgressReport.create(message ?: "Reading ${path.fileName}", Files.size(path), 0, ProgressReport.Units.BYTES))

/** Wraps [stream] so that reading it reports [report] with the bytes read added to its completed amount. */
fun withProgress(stream: InputStream, tracker: ProgressReport.Tracker?, report: ProgressReport): InputStream {
    if (tracker == null) return stream
    return object : FilterInputStream(stream) {
        private var read = 0L
        private var lastReported = -1L

        init { tracker.report(report.immutableReport()) }

        private fun count(n: Long) {
            if (n > 0) read += n
            // Report every 64 KiB, and at the end of the stream.
            if (n < 0 || read - lastReported >= 65536) {
                lastReported = read
                tracker.report(report.withCompleted(report.completed + read))
            }
        }

        override fun read(): Int = super.read().also { count(if (it < 0) -1 else 1) }
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { count(it.toLong()) }
        override fun skip(n: Long): Long = super.skip(n).also { count(it) }
        override fun close() {
            if (read != lastReported) tracker.report(report.withCompleted(report.completed + read))
            super.close()
        }
    }
}
