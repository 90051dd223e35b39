/*
 * Maps each icon style constant to its IconStyleOption counterpart.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.tools.icon.IconStyleOption

enum class IconStyle {
    ROUNDED {
        override val option = IconStyleOption.ROUNDED
    },
    SQUARE {
        override val option = IconStyleOption.SQUARE
    };
    internal abstract val option: IconStyleOption
}
