/*
 * Gathers the files an old site root needs after a site move into one output directory: the rss
 * and delta files from the Intel and ARM old-site Mac update tasks, the output of the Linux
 * old-site apt task, and the html, svg, png and properties files from the site task. The task is
 * disabled unless app.site.move-from is set. Its cached output is keyed on the old and new base
 * URLs.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.tasks.linux.OldSiteAptRepositoryTask
import hydraulic.conveyor.tasks.mac.OldSiteMacUpdatesTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

/** Builds a directory where older artifacts can be uploaded into the old site root. */
@SiteScope
class OldSiteTask(
    build: ConveyorBuildContext,
    private val siteConfig: SiteConfig,
    private val siteTask: SiteTask
) : CachedTreeTask(build, 4) {

    /**
     * Each optional task is looked up for its machine or operating system and may be null; build
     * skips any that are missing.
     */
    @OptionalDependency private var sparkleIntel: OldSiteMacUpdatesTask? = build.objectForMachine(Machine.MACOS_AMD64)
    @OptionalDependency private var sparkleArm: OldSiteMacUpdatesTask? = build.objectForMachine(Machine.MACOS_AARCH64)
    @OptionalDependency private var aptTask: OldSiteAptRepositoryTask? = build.objectForOperatingSystem(OperatingSystems.Linux)

    /**
     * A reason from the parent class comes first; move-from is checked only when the parent
     * reports none.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        super.getTaskUnavailability() ?:
            if (siteConfig.moveFrom == null) BuildTask.DisabledByConfiguration("app.site.move-from", "Not generating artifacts for the old site because app.site.move-from wasn't specified")
            else null

    /**
     * moveFrom is dereferenced with !!, so this needs the task to be available. A change to either
     * URL changes the key and forces a rebuild.
     */
    override fun getCacheKey(): String {
        return """
        Moving from: ${siteConfig.moveFrom!!.baseURL}
        Moving to: ${siteConfig.baseURL}
    """.trimIndent()
    }

    override fun build(shell: Shell) {
        val dir = shell.dir()
        for (oldSparkleTask in listOfNotNull(sparkleIntel, sparkleArm)) {
            for (f in shell.ls("${oldSparkleTask.pathToGet}/*.{rss,delta}")) {
                shell.cp(f, dir)
            }
        }
        // The apt task's whole result goes into the output directory as one entry.
        aptTask?.let { shell.cp(it.result, dir) }

        // Only top-level files with these extensions are copied.
        for (f in shell.ls("${siteTask.result}/*.{html,svg,png,properties}")) {
            shell.cp(f, dir)
        }
    }
}
