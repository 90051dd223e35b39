package hydraulic.conveyor.tasks.mac

private const val MISSING_DEVELOPER_ID_MESSAGE =
    "No Developer ID signing certificate or signing disabled. Apple Silicon refuses to run unsigned apps so signing is mandatory."

private const val CFBundleExecutable = "CFBundleExecutable"
private const val CFBundleName = "CFBundleName"
private const val CFBundleIdentifier = "CFBundleIdentifier"
private const val INTERNAL_APP_DIR_NAME = "app"
