// Stand-in for the maker's progress4j utilities: loops, collections, streams and futures that report their progress.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

object ProgressGenerators {
    /** Runs [block] on each item in turn, reporting the number done under [message]. */
    @JvmStatic
    fun <T> forEachWithProgress(items: Collection<T>, tracker: ProgressReport.Tracker?, message: String?, block: (T) -> Unit) {
        ProgressEmitter(ProgressReport.create(message, items.size.toLong()), tracker).use { emitter ->
            for (item in items) {
                block(item)
                emitter.increment()
            }
        }
    }

    /** The items of [items], reporting under [message] how many have been taken as they are iterated. */
    @JvmStatic
    fun <T> withProgress(items: Collection<T>, tracker: ProgressReport.Tracker?, message: String?): Iterable<T> =
        withProgress(items, tracker, ProgressReport.create(message, items.size.toLong()))

    /** As the other form, with [report]'s message; its total becomes the number of items. */
    @JvmStatic
    fun <T> withProgress(items: Collection<T>, tracker: ProgressReport.Tracker?, report: ProgressReport): Iterable<T> = Iterable {
        val emitter = ProgressEmitter(ProgressReport.create(report.message, items.size.toLong(), 0, report.units), tracker)
        val iterator = items.iterator()
        var taken = 0
        object : Iterator<T> {
            override fun hasNext(): Boolean {
                if (taken > 0) { emitter.increment(); taken = 0 }
                return iterator.hasNext().also { if (!it) emitter.close() }
            }
            override fun next(): T = iterator.next().also { taken = 1 }
        }
    }

    /** See the top-level [dev.progress4j.utils.withProgress]. */
    @JvmStatic
    fun withProgress(stream: InputStream, tracker: ProgressReport.Tracker?, report: ProgressReport): InputStream =
        dev.progress4j.utils.withProgress(stream, tracker, report)

    /** See the top-level [dev.progress4j.utils.inputStreamWithProgress]. */
    @JvmStatic
    fun inputStreamWithProgress(path: Path, tracker: ProgressReport.Tracker?, message: String?): InputStream =
        dev.progress4j.utils.inputStreamWithProgress(path, tracker, message)

    /** The futures themselves, reporting under [message] how many of them have completed. */
    @JvmStatic
    fun <T> withProgressTrackedFutures(futures: List<CompletableFuture<T>>, tracker: ProgressReport.Tracker?, message: String?): List<CompletableFuture<T>> {
        val emitter = ProgressEmitter(ProgressReport.create(message, futures.size.toLong()), tracker)
        for (future in futures) future.whenComplete { _, _ -> emitter.increment() }
        return futures
    }
}
