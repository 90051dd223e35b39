// Stand-in for the maker's app framework: messages for the user, and questions asked at the terminal.
package hydraulic.app.printables

import com.github.ajalt.mordant.terminal.Terminal
import org.tinylog.kotlin.Logger
import java.io.PrintWriter
import java.util.Collections

object PrintUtils {
    /** Where messages go. The runtime points these at the streams of the command being run. */
    @JvmStatic var out: PrintWriter = PrintWriter(System.out, true)
    @JvmStatic var err: PrintWriter = PrintWriter(System.err, true)

    private val warned = Collections.synchronizedSet(HashSet<String>())

    @JvmStatic fun printInfo(message: Any) = out.println(message)
    @JvmStatic fun printWarning(message: Any) = err.println("Warning: $message")
    @JvmStatic fun printError(message: Any) = err.println("Error: $message")

    /** Prints an error caused by [e], whose details go to the log. */
    @JvmStatic fun printError(message: Any, e: Throwable) {
        printError(message)
        Logger.debug(e) { message.toString() }
    }

    /** Prints a warning, unless the same one was already printed. */
    @JvmStatic fun warnOnce(message: Any) {
        if (warned.add(message.toString())) printWarning(message)
    }

    private val input by lazy { System.`in`.bufferedReader() }

    /**
     * Asks for a line of text at the console, without echoing it if it's a [password]. Without a console the answer
     * is read from the standard input, and if that has ended there is no one to ask: [NoTerminalException].
     */
    @JvmStatic
    fun prompt(password: Boolean = false, promptMessage: String): String? {
        System.console()?.let { console ->
            return if (password) console.readPassword("%s", promptMessage)?.let { String(it) } else console.readLine("%s", promptMessage)
        }
        err.print(promptMessage)
        err.flush()
        return input.readLine() ?: throw NoTerminalException()
    }

    /**
     * Asks [question] (showing [defaultValue], given for an empty answer) until [converter] accepts the answer, and
     * returns what it made of it; null if the console was closed. Without a console the answers are read from the
     * standard input, each failed one followed by the next line, and at its end there is no one to ask:
     * [NoTerminalException].
     */
    @JvmStatic
    fun prompt(question: String, separator: String, defaultValue: String?, converter: (String) -> Result<String>): String? {
        val message = question + (defaultValue?.let { " [$it]" } ?: "") + separator
        while (true) {
            val answer = prompt(promptMessage = message)?.trim() ?: return null
            converter(answer.ifEmpty { defaultValue ?: "" })
                .onSuccess { return it }
                .onFailure { printError(it.message ?: it.toString()) }
        }
    }

    /** Whether output to [terminal] may be drawn (tables, symbols) rather than plain text: only when it goes to a terminal. */
    @JvmStatic
    fun getFancy(terminal: Terminal): Boolean = terminal.info.outputInteractive
}
