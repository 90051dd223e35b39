package hydraulic.conveyor.linux

/** Orders strings by length, shortest first. */
class DebianPackageContentsBuilderCalculateDependenciesLambdaInlinedSortedByClosure19x1: Comparator<String> {
    override fun compare(first: String, second: String) = compareValues(first.length, second.length)
}
