// Stand-in for the maker's build framework: a cached task whose result is its cache entry directory.
package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.BuildContext
import java.nio.file.Path

abstract class CachedTreeTask(build: BuildContext, cacheFormatVersion: Int) :
    CachedBuildTask<Path>(build, cacheFormatVersion), SummarizablePathTask {
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry
}
