/*
 * Builds the Sparkle appcast for a Mac zip through the superclass, then writes a HOCON fragment
 * that records recent versions as keys mapped to the zip file name and fingerprint.
 * metadataPropertiesContribution reads that file back from result, so build must have run first.
 * trimToLast caps how much version history the fragment keeps.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.types.machines.Machine

import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask
import hydraulic.conveyor.tasks.MetadataPropertiesFileContributor
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell
import hydraulic.utils.hashing.fingerprint

import kotlin.io.path.name

/**
 * Removes the oldest entries (in iteration order) until at most [n] remain.
 */
internal fun <K, V> MutableMap<K, V>.trimToLast(n: Int): MutableMap<K, V> {
    if (this.size <= n) return this

    // Copying the keys with take before removing avoids changing the map while iterating it; e.g.
    // 5 entries with n=3 removes the first two keys.
    this.keys.take(this.size - n).forEach { this.remove(it) }

    return this
}

@MacMachineScope
class MacUpdatesTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    keys: MacKeys,
    machine: Machine,
    metadataTask: DownloadMetadataTask,
    @OptionalDependency
    private var oldMetadataTask: DownloadOldSiteMetadataTask?,
    @OptionalDependency
    private var unnotarized: UnnotarizedMacZipTask?,
    @OptionalDependency
    private var notarized: NotarizedMacZipTask?,
) : AbstractSparkleAppCastTask(
    build,
    appConfig,
    keys,
    machine,
    metadataTask,
    oldMetadataTask,
    unnotarized,
    notarized,
    appConfig.site,
    appConfig.site
), MetadataPropertiesFileContributor {

    private fun generateMetadataFragment(): Config {
        val config = ConfigFactory.empty()
        // A non-positive cap writes an empty fragment, with no known-versions key at all.
        if (maxPreviousVersions <= 0) {
            return config
        }

        // toMutableMap yields a LinkedHashMap, so insertion order holds; re-adding an existing
        // version keeps its old position rather than moving it last.
        val previousVersionsMap = previousVersionHashes.toMutableMap()
        val currentVersion =
            "${zipTask.result.name}:${zipTask.result.fingerprint()}"
        previousVersionsMap[sparkleFullVersion] = currentVersion
        // The current build is a new last entry, so trimming drops only the oldest versions.
        previousVersionsMap.trimToLast(maxPreviousVersions)

        // Each entry becomes key:name:fingerprint, so the value itself contains colons, e.g.
        // "42:app.zip:abc" for key 42.
        return config.withValue(
            knownVersionsMetadataKey,
            ConfigValueFactory.fromAnyRef(previousVersionsMap.entries.joinToString(",", transform = {
                it.key.toString() + ":" + it.value.toString()
            }))
        )
    }

    override fun build(shell: Shell) {
        super.build(shell)

        // Sparkle metadata fragment, to be used
        // later on by [metadataPropertiesContribution]
        val metadata = ConfigUtilities.getHocon(generateMetadataFragment())
        shell.write("sparkle-metadata.conf", metadata)
    }

    override val metadataPropertiesContribution: Config get() {
        // Fails if build has not yet written sparkle-metadata.conf into result.
        val metadataFile = result.resolve("sparkle-metadata.conf")
        return ConfigFactory.parseFile(metadataFile.toFile())
    }
}
