/**
 * The module Conveyor links into every JVM app it packages (and keeps in when the app limits its modules). The native
 * launchers (src/main/c/launcher) start the app's main class themselves, so this module needs no code of its own.
 */
module hydraulic.conveyor.launcher {
}
