package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path

private const val REQUIRED_JDK_MODULES_CACHE_FILE = "required-jdk-modules.txt"
private const val PACKAGES_TO_OPEN_CACHE_FILE = "packages-to-open.txt"
private const val MODULAR_JARS_CACHE_FILE = "modular-jars.txt"

private fun nativeLibsDir(cacheEntry: Path): Path = cacheEntry.resolve("native")
