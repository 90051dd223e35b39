/*
 * Looks up the `conveyor` command through java.util.spi.ToolProvider and runs it in-process,
 * capturing its standard and error output as strings. The tests check --version, --help and the
 * rejection of an unknown option.
 */
package hydraulic.conveyor.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.PrintWriter
import java.io.StringWriter
import java.util.spi.ToolProvider

class StartTest {
    private fun run(vararg args: String): Triple<Int, String, String> {
        // orElseThrow fails the test with NoSuchElementException if no provider named conveyor is
        // on the test classpath.
        val tool = ToolProvider.findFirst("conveyor").orElseThrow()
        val out = StringWriter()
        val err = StringWriter()
        // The tool returns its exit code instead of throwing, so every outcome is asserted through
        // the code and the captured text.
        val code = tool.run(PrintWriter(out, true), PrintWriter(err, true), *args)
        return Triple(code, out.toString(), err.toString())
    }

    @Test
    fun versionAndHelp() {
        val (code, out) = run("--version")
        assertEquals(0, code)
        assertTrue(out.startsWith("Conveyor Dev"), out)

        val (helpCode, help) = run("--help")
        assertEquals(0, helpCode)
        assertTrue(help.contains("Usage: conveyor") && help.contains("--conf-dir"), help)
    }

    @Test
    fun unknownOption() {
        val (code, _, err) = run("--no-such-option")
        assertNotEquals(0, code)
        assertTrue(err.contains("Unknown option: '--no-such-option'"), err)
    }
}
