// Stand-in for the maker's build framework: a task that produces a result for the tasks that depend on it.
package hydraulic.factory.tasks;

import hydraulic.factory.builds.Summarizable;

public interface BuildTaskWithResult<T> extends BuildTask, Summarizable {
    /** What building produced; only valid once the task has been built. */
    T getResult();

    @Override
    default String summarize() {
        return getTaskDisplayName() + ": " + getResult();
    }
}
