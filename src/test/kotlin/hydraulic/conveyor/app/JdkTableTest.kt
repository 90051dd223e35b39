/*
 * Runs `conveyor jdk-table` with stdout redirected to a file rather than a terminal. It checks for
 * plain rows for JDK 17 and 21 and for no box-drawing characters or rendered-table lines.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.runConveyor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class JdkTableTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun listsTheVersionsAndDistributionsPlainlyWhenPiped() {
        val run = runConveyor(home, home, "jdk-table")
        assertEquals(0, run.code, run.err)
        val lines = run.out.lines()
        assertTrue("17              amazon openjdk" in lines && "21              amazon openjdk" in lines, run.out)
        assertTrue(lines.none { "│" in it || "Rendered table form" in it }, run.out)
    }
}
