package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.jvm.JDKInputsTask

/** What kind of app is being packaged: a JVM app (a JDK is imported), an Electron app, or a native one. */
@MachineScope
class AppTypeHelper(private val appConfig: AppConfig, private val jdkInputs: JDKInputsTask) {
    val isNative: Boolean get() = appConfig.electron.version == null && !jdkInputs.hasImports()

    val typeName: String
        get() = when {
            appConfig.electron.version != null -> "Electron"
            jdkInputs.hasImports() -> "JVM"
            else -> "native"
        }
}
