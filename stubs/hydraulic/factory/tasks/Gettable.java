// Stand-in for the maker's build framework: something with a file or directory that the user can be given.
package hydraulic.factory.tasks;

import java.nio.file.Path;

public interface Gettable {
    Path getPathToGet();
}
