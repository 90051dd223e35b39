package hydraulic.conveyor

import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.AppConfigAssembler
import hydraulic.cryptography.RootEntropy
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.DefaultBuildContext
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Path
import kotlin.io.path.createDirectories

/**
 * A project in [dir] with the given conveyor.conf text, assembled as Conveyor does and joined into its task graph.
 * Builds start behind the licence check, as `conveyor make` does after it. Tasks are cached under [cache].
 */
class TestProject(val dir: Path, conf: String, private val cache: Path = dir.resolveSibling("cache")) {
    val appConfig: AppConfig
    val context: ConveyorBuildContext

    init {
        dir.createDirectories()
        // Keys in the given text win; the fallback supplies level 16 and a freshly generated root
        // key, so each project has its own key unless the text sets one.
        val user = ConfigFactory.parseString(conf).withFallback(ConfigFactory.parseString(
            "conveyor.compatibility-level = 16\napp.signing-key = \"${RootEntropy.generate().toWords(null, "conveyor")}\""))
        // The 16 here matches the compatibility level in the fallback.
        val config = AppConfigAssembler(user.origin(), 16).assemble(user, ConfigFactory.parseResources("reference.conf"))
        appConfig = AppConfig(config, { setting, passphrase -> RootEntropy.parse(setting, passphrase, "conveyor") }, { null })
        // By default the cache is a sibling of dir, so it stays outside the project.
        context = ConveyorBuildContext(DefaultBuildContext(dir, DiskCache(cache)), appConfig)
    }

    /** The task with this CLI name for [machine], or the site-wide one when [machine] is null. */
    fun task(cliName: String, machine: Machine? = null): BuildTask =
        context.tasksForMachine(machine).single { it.cliName == cliName }

    /** Builds every task with this CLI name and hands on what they made into [output], as `conveyor make` does. */
    fun make(cliName: String, output: Path) {
        val named = Conveyor.tasksByName(context).getValue(cliName)
        // Tasks that can't run here are dropped, but if none is left all are passed on, so a known
        // name never maps to an empty build.
        Conveyor.buildAndHandOn(context, named.filter { context.isAvailable(it) }.ifEmpty { named }, output)
    }

    /** Builds the task and returns its result. */
    fun build(cliName: String, machine: Machine? = null): Any? {
        val task = task(cliName, machine)
        // The build returns results keyed by task.
        return context.build(listOf(task))[task]
    }
}
