package hydraulic.conveyor

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** What a run of Conveyor gave back. */
data class Run(val code: Int, val out: String, val err: String)

/**
 * Runs Conveyor in its own JVM with [dir] as the working directory, as a user would in a project folder. The cache,
 * data, settings and log directories live under [home].
 */
fun runConveyor(dir: Path, home: Path, vararg args: String, properties: Map<String, String> = emptyMap(), input: String = ""): Run {
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    /**
     * The foreign-memory incubator module and native access must be enabled in the child JVM, and
     * app.dir is passed through from the test JVM.
     */
    val command = listOf(java, "--add-modules", "jdk.incubator.foreign", "--enable-native-access=ALL-UNNAMED",
        "-Dapp.dir=" + System.getProperty("app.dir")) +
        properties.map { (k, v) -> "-D$k=$v" } +
        listOf("-cp", System.getProperty("java.class.path"), "hydraulic.conveyor.app.ConveyorApplication",
            "--cache-dir=${home.resolve("cache")}", "--data-dir=${home.resolve("data")}",
            "--conf-dir=${home.resolve("conf")}", "--logs-dir=${home.resolve("logs")}") + args
    /**
     * Output goes to files, not pipes, so a chatty child can't block on a full pipe buffer while
     * the test waits.
     */
    val outFile = Files.createTempFile(home, "out", ".txt")
    val errFile = Files.createTempFile(home, "err", ".txt")
    val process = ProcessBuilder(command).directory(dir.toFile())
        .redirectOutput(outFile.toFile()).redirectError(errFile.toFile()).start()
    /**
     * Closing stdin after the answers gives the child end of input, so a prompt left without an
     * answer doesn't wait for more.
     */
    process.outputStream.use { it.write(input.toByteArray()) }
    check(process.waitFor(2, TimeUnit.MINUTES)) { "Conveyor didn't finish: $command" }
    /**
     * The JVM prints this warning on stderr whenever incubator modules are used; dropping it
     * leaves only Conveyor's own messages to check.
     */
    return Run(process.exitValue(), Files.readString(outFile), Files.readString(errFile).replace("WARNING: Using incubator modules: jdk.incubator.foreign\n", ""))
}
