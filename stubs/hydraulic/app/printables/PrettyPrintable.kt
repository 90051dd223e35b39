// Stand-in for the maker's app framework: something that prints itself for the user, richer on a terminal than in a pipe.
package hydraulic.app.printables

import com.github.ajalt.mordant.terminal.Terminal
import java.io.PrintStream

interface PrettyPrintable {
    /** Prints this to [stream]; [terminal] tells what the output can show (see [PrintUtils.getFancy]). */
    fun print(terminal: Terminal, stream: PrintStream)
}
