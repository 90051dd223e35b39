package hydraulic.conveyor.tasks.mac

import com.dd.plist.NSObject
import com.dd.plist.PropertyListParser
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType
import dev.hydraulic.types.machines.CPUArchitectures
import java.nio.file.Path
import kotlin.io.path.inputStream

val CONVEYOR_LS_MINIMUM_SYSTEM_VERSION = mapOf(
    CPUArchitectures.AMD64 to "10.14.0",
    CPUArchitectures.AARCH64 to "11.0"
)

const val INFO_PLIST_FILENAME = "Info.plist"

const val FILE_ASSOCIATIONS_HELP_LINK = "https://docs.example/redir/mac-file-associations"

// Recursively turns arrays into lists so the config library can convert the plist contents.
private fun Any?.convertArrays(): Any? {
    return if (this is Array<*>)
        this.toList().map { it.convertArrays() }
    else if (this is Map<*, *>)
            this.mapValues { (_, value) -> value.convertArrays() }
        else if (this is Set<*>)
            this.map { it.convertArrays() }.toSet()
        else
            this
}

private fun NSObject?.toConfigValue(): ConfigValue {
    val obj = this?.toJavaObject().convertArrays()
    return ConfigValueFactory.fromAnyRef(obj)
}

fun plistToConfigValue(plistPath: Path): ConfigObject {
    val plist = plistPath.inputStream().use {
        PropertyListParser.parse(it)
    }
    val asConfig = plist.toConfigValue()
    val type = asConfig.valueType()
    if (type != ConfigValueType.OBJECT)
        error(
            "${plistPath.fileName} is an unknown format, root object is " + plist?.javaClass?.simpleName + ", converted object was " + asConfig.valueType() + ". Could the file have been corrupted?"
        )
    return asConfig as ConfigObject
}
