package hydraulic.conveyor.linux

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

/** Returns the name of the CPU architecture as per the debian rules */
val CPUArchitecture.dpkgName: String
    get() = when (this) {
        CPUArchitectures.AMD64 -> "amd64"
        CPUArchitectures.AARCH64 -> "arm64"
        else -> throw UnsupportedOperationException("No mapping to dpkg architecture name for $this")
    }
