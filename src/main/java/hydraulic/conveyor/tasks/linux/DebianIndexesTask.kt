/*
 * Downloads a Debian contents index for one distribution and architecture as a cached build task,
 * then wraps the cached entry in a DebianIndexAccess. The cache key is built from the Distribution
 * value, so it is reused until mirrors, dist or arch change. On first use, Distribution's lazy URL
 * list probes every mirror, and build then fetches from a random one that passed.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.conveyor.linux.DebianIndexAccess
import hydraulic.conveyor.linux.dpkgName
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.singleEntry
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException

import java.io.IOException
import java.net.URI
import java.nio.file.Path

class DebianIndexesTask(
    buildContext: BuildContext,
    private val distribution: Distribution
) : CachedBuildTask<DebianIndexAccess>(buildContext, version = 3) {
    override val downloadsFromNetwork: Boolean get() = true

    override fun getCacheKey(): String {
        return "## Debian index\n\n$distribution"
    }

    override fun build(shell: Shell) {
        // The first access to urls runs the HTTP probe of all mirrors.
        val url = distribution.urls.random()
        shell.wgetOptions.maxRetries = Int.MAX_VALUE
        shell.wget(url)
    }

    override fun loadFrom(cacheEntry: Path): DebianIndexAccess {
        return DebianIndexAccess(cacheEntry.singleEntry)
    }

    data class Distribution(val mirrors: List<URI>, val dist: String, val arch: CPUArchitecture) {
        val urls: List<URI> by lazy {
            val options = ArrayList<URI>()

            // Keep only the mirrors that actually serve a contents index for this architecture.
            options.addAll(mirrors.map {
                // URI.resolve is relative, so a mirror path lacking a trailing slash has its last
                // segment replaced.
                it.resolve("dists/$dist/Contents-${arch.dpkgName}.gz")
            }.filter {
                try {
                    HTTP.exists(it)
                } catch (e: UserError) {
                    // Network failures abort with a UserError rather than dropping that mirror.
                    throw e
                } catch (e: HTTPException) {
                    throw UserError(e)
                } catch (e: IOException) {
                    throw UserError(e)
                }
            })

            // Fails when no mirror serves the index.
            UserError.verify(
                options.isNotEmpty(),
                "No Debian index for ${arch.dpkgName} found at the given mirrors:\n${mirrors.bulletedList()}"
            )
            options
        }
    }
}
