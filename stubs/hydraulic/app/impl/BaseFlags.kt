// Stand-in for the maker's app framework: the flags every command line gets.
package hydraulic.app.impl

import picocli.CommandLine.Option

class BaseFlags {
    @Option(names = ["-h", "--help"], usageHelp = true, description = ["Show this help message and exit."], order = 100)
    var help = false

    @Option(names = ["-V", "--version"], versionHelp = true, description = ["Print version information and exit."], order = 100)
    var version = false
}
