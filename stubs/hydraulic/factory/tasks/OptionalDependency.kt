// Stand-in for the maker's build framework: marks a field holding a task that may be unavailable without harm.
package hydraulic.factory.tasks

/**
 * When the task in the marked field can't be built, the framework sets the field to null before asking the task that
 * holds it whether it is available, and that task stays available.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class OptionalDependency
