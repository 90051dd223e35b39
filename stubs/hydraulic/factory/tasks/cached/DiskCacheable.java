// Stand-in for the maker's build framework: a result that is built into, and loaded from, a disk cache entry.
package hydraulic.factory.tasks.cached;

import java.nio.file.Path;

public interface DiskCacheable<T> {
    /** Bumped when the way the entry is built changes. */
    int getVersion();

    /** Describes everything the entry's contents depend on, apart from the results of dependencies. */
    String getCacheKey();

    T loadFrom(Path cacheEntry);
}
