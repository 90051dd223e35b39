// Stand-in for the maker's utilities: parallel loops and streams that keep the caller's class loader and fail cleanly.
package hydraulic.utils.concurrency

import dev.progress4j.api.ProgressReport
import java.util.Spliterator
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import java.util.stream.Stream
import java.util.stream.StreamSupport
import kotlin.concurrent.thread

/**
 * Runs [block] on every item using a few threads of its own (at least two, at most one per processor), reporting
 * "[message]: n of size" to [tracker] as items finish. Threads run with the caller's context class loader. When an
 * item fails no further items are started, the running ones are waited for, and the first failure is rethrown as it
 * was thrown (later ones are attached as suppressed), so nothing is still running once this returns or throws.
 */
fun <T> Collection<T>.safeParallelForEachWithProgress(tracker: ProgressReport.Tracker?, message: String, block: (T) -> Unit) {
    val items = toList()
    val total = items.size.toLong()
    tracker?.report(ProgressReport.create(message, total))
    if (items.isEmpty()) return
    val next = AtomicInteger()
    val stop = AtomicBoolean()
    val failures = ArrayList<Throwable>()
    var completed = 0L
    val lock = Any()
    val loader = Thread.currentThread().contextClassLoader
    val workers = (1..minOf(items.size, maxOf(2, Runtime.getRuntime().availableProcessors()))).map { n ->
        thread(name = "$message ($n)", isDaemon = true, contextClassLoader = loader) {
            while (!stop.get()) {
                val i = next.getAndIncrement()
                if (i >= items.size) break
                try {
                    block(items[i])
                } catch (t: Throwable) {
                    stop.set(true)
                    synchronized(lock) { failures += t }
                    break
                }
                synchronized(lock) { tracker?.report(ProgressReport.create(message, total, ++completed)) }
            }
        }
    }
    try {
        workers.forEach { it.join() }
    } catch (e: InterruptedException) {
        stop.set(true)
        workers.forEach { it.interrupt() }
        workers.forEach { while (it.isAlive) runCatching { it.join() } }
        Thread.currentThread().interrupt()
        throw e
    }
    val first = failures.firstOrNull() ?: return
    failures.drop(1).forEach { if (it !== first) first.addSuppressed(it) }
    throw first
}

/**
 * A parallel stream over a snapshot of this collection (so later changes to it don't matter) whose elements are
 * processed with the caller's context class loader, even on the common fork-join pool's threads.
 */
fun <T> Collection<T>.safeParallelStream(): Stream<T> =
    StreamSupport.stream(WithClassLoader(ArrayList(this).spliterator(), Thread.currentThread().contextClassLoader), true)

private class WithClassLoader<T>(private val inner: Spliterator<T>, private val loader: ClassLoader?) : Spliterator<T> {
    private inline fun <R> withLoader(body: () -> R): R {
        val thread = Thread.currentThread()
        val old = thread.contextClassLoader
        if (old === loader) return body()
        thread.contextClassLoader = loader
        try {
            return body()
        } finally {
            thread.contextClassLoader = old
        }
    }

    override fun tryAdvance(action: Consumer<in T>): Boolean = withLoader { inner.tryAdvance(action) }
    override fun forEachRemaining(action: Consumer<in T>) = withLoader { inner.forEachRemaining(action) }
    override fun trySplit(): Spliterator<T>? = inner.trySplit()?.let { WithClassLoader(it, loader) }
    override fun estimateSize(): Long = inner.estimateSize()
    override fun getExactSizeIfKnown(): Long = inner.exactSizeIfKnown
    override fun characteristics(): Int = inner.characteristics()
}
