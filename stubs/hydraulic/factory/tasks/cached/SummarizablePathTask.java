// Stand-in for the maker's build framework: a task whose result is a path.
package hydraulic.factory.tasks.cached;

import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTaskWithResult;

import java.nio.file.Path;

public interface SummarizablePathTask extends BuildTaskWithResult<Path>, Summarizable {
}
