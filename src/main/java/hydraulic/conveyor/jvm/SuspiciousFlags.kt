package hydraulic.conveyor.jvm

import hydraulic.app.printables.PrintUtils

/**
 * Warns about command line flags that are probably mistakes: several flags written as one item (e.g.
 * `"-Xmx1g -Xss2m"`), which the launcher passes on as a single argument, and items with whitespace around them.
 */
fun List<String>.checkForSuspiciousCommandLineFlags() {
    for (flag in this) {
        if (flag != flag.trim())
            PrintUtils.warnOnce("The command line flag \"$flag\" starts or ends with whitespace, which will be passed on as part of the flag.")
        else if (flag.startsWith("-") && Regex("""\s-""").containsMatchIn(flag))
            PrintUtils.warnOnce("The command line flag \"$flag\" looks like several flags. Each flag should be a separate item in the list.")
    }
}
