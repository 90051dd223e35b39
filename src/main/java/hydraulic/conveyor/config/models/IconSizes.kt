package hydraulic.conveyor.config.models

/** The icon of [size], else the smallest larger one, else the largest. [icons] must not be empty. */
fun findNearestSize(icons: List<Icon>, size: Int): Icon {
    require(icons.isNotEmpty()) { "No icons to choose from." }
    return icons.filter { it.size >= size }.minByOrNull { it.size } ?: icons.maxBy { it.size }
}
