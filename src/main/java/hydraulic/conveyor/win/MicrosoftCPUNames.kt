package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

/**
 * @return the name used by Microsoft to label downloads for the respective CPU architecture.
 */
val CPUArchitecture.microsoftName: String
    get() = when (this) {
        CPUArchitectures.AMD64 -> "x64"
        CPUArchitectures.AARCH64 -> "arm64"
        else -> throw UnsupportedOperationException("No mapping to Microsoft's name for $this")
    }
