/*
 * Builds the site jobs of a two-machine native Linux tool and publishes them to a folder that a
 * loopback file server exposes. The PER_CLASS lifecycle lets all tests share one temp home, one
 * server and one lazily published version 1.0, and stop in @AfterAll shuts the server and deletes
 * the home. Later versions are checked against and moved from that published site. The S3 and
 * GitHub tests start their own in-process servers instead.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import githubapi.GitHubServer
import hydraulic.conveyor.TestProject
import hydraulic.conveyor.serveFiles
import hydraulic.utils.error.UserError
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.zip.GZIPOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.jclouds.blobstore.options.ListContainerOptions
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/**
 * The site jobs of `conveyor make` for a native tool on two Linux machines, behind the licence check: the site is
 * published to a folder served on loopback, then moved from and checked against by later versions.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SiteJobsTest {
    private val home = Files.createTempDirectory("site-jobs")
    private val machines = listOf(Machine.LINUX_AMD64, Machine.LINUX_AARCH64)
    private val www = home.resolve("www").createDirectories()
    /**
     * Serves all of home, so the site under www, the Debian mirror and every project are reachable
     * under base.
     */
    private val server = serveFiles(home)
    private val base = "http://127.0.0.1:${server.address.port}"

    /** Version 1.0 with the default settings, published to [www] by copied-site. */
    private val published by lazy {
        // Whichever test reads published first builds and copies version 1.0. Later readers reuse
        // that build, so the tests don't depend on their order.
        project("v1", "1.0", "$base/www/", "site.copy-to = \"$www\"").also { it.build("copied-site") }
    }

    init {
        // A Debian mirror with empty Contents indexes, that the packages look their dependencies up in.
        for (arch in listOf("amd64", "arm64"))
            // Each index holds only a header line, so no package dependencies are found for either
            // architecture. dists/noble matches the default distribution, since project() sets
            // only the mirrors.
            GZIPOutputStream(home.resolve("mirror/dists/noble").createDirectories().resolve("Contents-$arch.gz").outputStream())
                .use { it.write("FILE LOCATION\n".toByteArray()) }
    }

    @AfterAll
    fun stop() {
        server.stop(0)
        home.toFile().deleteRecursively()
    }

    /**
     * Each name gets its own directory. Calling it again with a name already used, as with v1
     * below, rewrites that project's conveyor.conf in place.
     */
    private fun project(name: String, version: String, baseURL: String, extra: String = ""): TestProject {
        val dir = home.resolve(name)
        dir.resolve("bin").createDirectories().resolve("my-tool").writeText("#!/bin/sh\necho hello\n")
        return TestProject(dir, """
            app {
                fsname = my-tool
                version = $version
                site.base-url = "$baseURL"
                machines = [ linux.amd64.glibc, linux.aarch64.glibc ]
                inputs = [ "bin -> bin" ]
                linux.contact-email = "dev@example.com"
                linux.debian.distribution.mirrors = [ "$base/mirror/" ]
                $extra
            }
        """)
    }

    private fun properties(text: String) = Properties().apply { load(text.reader()) }

    /**
     * Relative paths of regular files only, so two trees compare equal when they hold the same
     * file names, whatever their contents.
     */
    private fun siteFiles(dir: Path): Set<String> =
        Files.walk(dir).use { s -> s.filter { it.isRegularFile() }.map { dir.relativize(it).toString() }.toList().toSet() }

    @Test
    fun siteLinksThePackagesOfEachMachineAndExportsTheVersion() {
        val project = published
        val site = project.build("site") as Path
        val html = site.resolve("download.html").readText()
        for (machine in machines) {
            val tarball = (project.build("linux-tarball", machine) as Path).name
            assertTrue(html.contains(tarball), "download.html doesn't link $tarball")
            assertTrue(www.resolve(tarball).exists())
        }
        // copied-site must have copied exactly the files of the site into www, and nothing more.
        assertEquals(siteFiles(site), siteFiles(www))
        // The app has no Mac machine, so the site has no launch script for one.
        assertFalse(site.resolve("launch.mac").exists())
        assertEquals("1.0", properties(www.resolve("metadata.properties").readText()).getProperty("app.version"))
        @Suppress("UNCHECKED_CAST")
        val metadata = project("v1", "1.0", "$base/www/").build("download-metadata") as Result<Properties?>
        assertEquals("0", metadata.getOrThrow()!!.getProperty("app.revision"))
    }

    @Test
    fun theSiteOfAnOlderVersionIsMovedFromAndNoOtherIs() {
        val moveFrom = "site.move-from.base-url = \"${published.appConfig.site.baseURL}\""
        val next = project("v2", "2.0", "$base/v2/", moveFrom)
        // The published site uses the default layout, so the flat Debian layout flag must be
        // false.
        assertFalse((next.build("remote-site-check") as RemoteSiteCheckTask.Result).oldSiteShouldUseFlatDebianLayout!!)
        val oldSite = next.build("old-site") as Path
        assertTrue(oldSite.resolve("download.html").exists() && oldSite.resolve("debian").exists(), oldSite.listDirectoryEntries().toString())

        // Version 0.9 moving from the published 1.0 is refused, because the old site isn't older.
        val e = assertThrows<UserError> { project("v0", "0.9", "$base/v0/", moveFrom).build("remote-site-check") }
        assertTrue(e.message!!.contains("which isn't older than"), e.message)
    }

    @Test
    fun packagesAppAndIcons() {
        val project = published
        for (machine in machines)
            assertTrue((project.build("package", machine) as Path).name.endsWith(".deb"))
        assertTrue((project.build("app") as Path).resolve("bin/my-tool").exists())
        assertTrue((project.build("site-logo") as Path).listDirectoryEntries("*.png").isNotEmpty())
        // The rendered icons are looked up as the Linux object in the build context and built
        // directly. build returns a map from each task to its result.
        val rendered = project.context.objectForOperatingSystem<RenderedIconsTask>(OperatingSystems.Linux)!!
        val icons = project.context.build(listOf(rendered))[rendered] as Path
        assertTrue(icons.listDirectoryEntries("*.png").size > 1, icons.listDirectoryEntries().toString())
    }

    @Test
    fun copiesTheSiteToS3() {
        // The jclouds transient provider keeps the blobs in memory, and the bucket is created with
        // no location.
        val blobs = ContextBuilder.newBuilder("transient").build(BlobStoreContext::class.java).blobStore
        blobs.createContainerInLocation(null, "bucket")
        // Port 0 lets the proxy pick a port, which is read back from s3.port once it is running.
        val s3 = S3Proxy.builder().blobStore(blobs).endpoint(URI("http://127.0.0.1:0"))
            .awsAuthentication(AuthenticationType.NONE, null, null).build()
        s3.start()
        try {
            // Polls every 10 ms until the proxy reports STARTED, before its port is used.
            while (s3.state != "STARTED") Thread.sleep(10)
            val project = project("s3", "1.0", "http://127.0.0.1:${s3.port}/bucket/site/", """
                site.copy-to = "s3:bucket/site"
                site.s3 { region = us-east-1, access-key-id = key, secret-access-key = secret, endpoint = "http://127.0.0.1:${s3.port}" }
                site.consistency-checks = warn
            """)
            project.build("copied-site")
            val uploaded = blobs.list("bucket", ListContainerOptions.Builder.recursive()).map { it.name }
            // Keys ending in / are directory markers and are left out. Every site file must arrive
            // under the site/ prefix.
            assertEquals(siteFiles(project.build("site") as Path).map { "site/$it" }.toSet(), uploaded.filter { !it.endsWith("/") }.toSet())
        } finally {
            s3.stop()
        }
    }

    @Test
    fun copiesTheSiteToAGitHubRelease() {
        GitHubServer(repositories = listOf("owner/repo")).use { github ->
            System.setProperty("conveyor.github-api", github.url.toString())
            try {
                // Shadows the class's project helper. The directory comes from the repo name, so
                // owner/repo uses gh-owner-repo.
                fun project(repo: String) = project("gh-" + repo.replace("/", "-"), "1.0", "$base/gh/", """
                    site { copy-to = "github:$repo", flat = true, github { oauth-token = secret, pages-branch = gh-pages } }
                """)
                fun get(path: String) = Json.parseToJsonElement(HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI("${github.url}/repos/owner/repo/$path")).build(), HttpResponse.BodyHandlers.ofString()).body()).jsonObject
                fun JsonElement.string(key: String) = jsonObject[key]!!.jsonPrimitive.content
                val project = project("owner/repo")
                project.build("copied-site")
                val site = project.build("site") as Path
                // The regex must match the whole file name. HTML, PNG and SVG files are pages, and
                // everything else is a release asset.
                val (pages, files) = site.listDirectoryEntries().partition { Regex(".*\\.(png|svg|html)").matches(it.name) }
                // The files are the release's assets, the pages (HTML and images) are committed to the pages branch.
                val release = get("releases/tags/1.0")
                assertEquals(files.associate { it.name to it.fileSize() },
                    release["assets"]!!.jsonArray.associate { it.string("name") to it.jsonObject["size"]!!.jsonPrimitive.long })
                // The release body ends with a download link built from the owner and repo of
                // GitHub Pages.
                assertTrue(release.string("body").endsWith("[Download](https://owner.github.io/repo/download.html)"), release.toString())
                // Follows the gh-pages ref to its commit and then to its tree, and compares only
                // the top-level paths.
                val commit = get("git/commits/" + get("git/refs/heads/gh-pages")["object"]!!.string("sha"))
                assertEquals(pages.map { it.name }.toSet(), get("git/trees/" + commit["tree"]!!.string("sha"))["tree"]!!.jsonArray.map { it.string("path") }.toSet())

                // A second copy of the same version is refused, because the 1.0 release already
                // exists.
                val again = assertThrows<UserError> { project("owner/repo").build("copied-site") }
                assertTrue(again.message!!.startsWith("There is already a GitHub Release of owner/repo for version 1.0."), again.message)
                val unknown = assertThrows<UserError> { project("owner/other").build("copied-site") }
                assertTrue(unknown.message!!.startsWith("GitHub repository 'owner/other' not found."), unknown.message)
            } finally {
                System.clearProperty("conveyor.github-api")
            }
        }
    }
}
