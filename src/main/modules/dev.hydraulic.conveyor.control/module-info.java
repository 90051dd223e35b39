/**
 * The module Conveyor links into every JVM app it packages, for apps to use at runtime. Nothing in the packaged
 * apps depends on it yet, so it has no code of its own.
 */
module dev.hydraulic.conveyor.control {
}
