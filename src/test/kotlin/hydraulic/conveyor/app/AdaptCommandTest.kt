/*
 * Runs `conveyor adapt` end to end in a child JVM, feeding its questions from standard input. It
 * first adapts a fresh Electron project and checks the conveyor.conf written from the answers. It
 * then turns the project into a git repository with an uncommitted edit and checks that adapt
 * refuses it. Finally it checks that `--just-do-it` goes on, with a local HTTP server answering
 * the LICENSE lookup through the conveyor.raw-content-base property.
 */
package hydraulic.conveyor.app

import com.sun.net.httpserver.HttpServer
import hydraulic.conveyor.runConveyor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Path
import kotlin.io.path.appendText
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

class AdaptCommandTest {
    @TempDir
    lateinit var home: Path

    /**
     * Passing the user name and email with -c lets commits work without any global git identity. A
     * non-zero git exit fails the test.
     */
    private fun git(dir: Path, vararg args: String) =
        assertEquals(0, ProcessBuilder(listOf("git", "-c", "user.name=Test", "-c", "user.email=test@example.com") + args)
            .directory(dir.toFile()).inheritIO().start().waitFor())

    @Test
    fun adaptsAnElectronProjectUnlessItHasUncommittedChanges() {
        // The first run starts in home and names this directory by `-p app`; the later runs start
        // inside it instead.
        val dir = home.resolve("app").createDirectories()
        dir.resolve("package.json").writeText("""{ "name": "app", "version": "1.0.0" }""")
        // The rDNS name, the display name, then the defaults of the site URL and the code URL.
        val answers = "org.acme.app\nMy App\n\n\n"
        val run = runConveyor(home, home, "adapt", "-p", "app", input = answers)
        // Conveyor's stderr is the failure message, so a non-zero exit shows why.
        assertEquals(0, run.code, run.err)
        val conf = dir.resolve("conveyor.conf").readText()
        assertTrue(conf.startsWith("include required(\"/stdlib/electron/electron.conf\")") &&
            conf.contains("rdns-name = org.acme.app") && conf.contains("display-name = My App"), conf)

        // Everything is committed so the tree is clean, then an SSH-style origin is added and
        // package.json gets an extra newline that makes the tree dirty again.
        git(dir, "init", "-q")
        git(dir, "add", ".")
        git(dir, "commit", "-q", "-m", "Start")
        git(dir, "remote", "add", "origin", "git@github.com:acme/app.git")
        dir.resolve("package.json").appendText("\n")
        val refused = runConveyor(dir, home, "adapt", input = answers)
        assertTrue(refused.code == 1 && refused.err.contains("You have uncommitted changes"), refused.err)

        // With --just-do-it it goes on, and offers the origin as the code URL (as https) because it has a public LICENSE file.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only the LICENSE path under acme/app/main gets 200, and every other path gets 404; -1
        // means no response body.
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/acme/app/main/LICENSE") 200 else 404, -1)
            exchange.close()
        }
        server.start()
        try {
            // The server was bound to port 0, so the URL is built from whatever free port it got.
            val forced = runConveyor(dir, home, "adapt", "--just-do-it", input = answers,
                properties = mapOf("conveyor.raw-content-base" to "http://127.0.0.1:${server.address.port}/"))
            assertEquals(0, forced.code, forced.err)
            assertTrue(dir.resolve("conveyor.conf").readText().contains("vcs-url = \"https://github.com/acme/app.git\""))
        } finally {
            // This is in finally so the server stops even when an assertion fails.
            server.stop(0)
        }
    }
}
