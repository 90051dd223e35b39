/*
 * Copies the built download site to the destination in copy-to, choosing the route by its prefix:
 * "github:" creates a GitHub Release and can commit pages to a branch, "s3:" puts objects into a
 * bucket, and anything else goes through Shell.at. Each route splits the site into stable files
 * (archives and packages) and volatile files (everything else), and uploads all stable files
 * before any volatile ones. build checks the main site and its move-from settings against each
 * other, uploads the main site and then, if an old site was built, uploads it too. uploadFiles
 * points the shell's progress tracker at one sub-task per file and puts the caller's tracker back
 * afterwards.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.mimetyped.MimeTypedString
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressStreamCombiner
import dev.progress4j.utils.inputStreamWithProgress
import dev.progress4j.utils.withProgress
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.mac.digestToByteArray
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.shell.Shell
import hydraulic.shell.ShellLoginFailedException
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Properties
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.kohsuke.github.GHException
import org.kohsuke.github.GHFileNotFoundException
import org.kohsuke.github.GitHubBuilder
import org.kohsuke.github.HttpException
import org.tinylog.kotlin.Logger
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.PutObjectRequest
import software.amazon.awssdk.services.s3.model.S3Exception

/**
 * A copy-to value with this prefix is read as "owner/repository" for GitHub Releases.
 */
const val GITHUB_SCHEME = "github:"
/**
 * A copy-to value with this prefix is read as "BUCKET/PATH", where the path part is optional.
 */
const val S3_SCHEME = "s3:"

/**
 * The task has no result of its own. When the optional old site task is injected, its output is
 * also uploaded, to move-from's copy-to.
 */
@SiteScope
class CopiedSiteTask(
    val site: SiteTask,
    private val config: SiteConfig,
    appConfig: AppConfig,
    @OptionalDependency
    var oldSite: OldSiteTask?
) : BuildTask {
    /**
     * Used only in the body text of the GitHub Release.
     */
    private val displayName = appConfig.displayName
    /**
     * The revision is appended only when it is non-zero. For example, version 1.2 with revision 0
     * gives tag "1.2", and revision 3 gives "1.2.3".
     */
    private val gitHubTag = appConfig.version + (if (appConfig.revision == 0) "" else ("." + appConfig.revision))

    /**
     * A superclass reason wins. Otherwise takeIf yields the disabled reason only when copy-to is
     * null, and yields null (task available) when it is set. This is why later code can use
     * copyTo!! on the main site.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        super.getTaskUnavailability() ?: run {
            BuildTask.DisabledByConfiguration("app.site.copy-to", "Please provide a destination to copy to in app.site.copy-to")
                .takeIf { config.copyTo == null }
        }

    /**
     * All sub-tasks are registered with their byte sizes before any upload starts, so the combined
     * progress knows the full total from the beginning. Each upload call then runs with the
     * shell's tracker set to that file's sub-task, so code that reads progressTracker inside
     * upload reports to the right file.
     */
    private fun Shell.uploadFiles(fileMap: Map<Path, String>, message: String, upload: Shell.(Path, String) -> Unit) {
        val oldTracker = progressTracker
        try {
            val combiner = ProgressStreamCombiner(true, progressTracker)
            val perFileTrackers = mutableMapOf<Path, ProgressReport.Tracker>()
            fileMap.keys.forEach { path ->
                val tracker = combiner.addSubTask()
                perFileTrackers[path] = tracker
                // Each sub-task starts at 0 of the file's size. Files.size throws if a path no
                // longer exists, and that happens before any upload starts.
                tracker.report(ProgressReport.create(null, Files.size(path), 0L, ProgressReport.Units.BYTES))
            }
            combiner.report(ProgressReport.create(message, 1, 0, ProgressReport.Units.BYTES))
            fileMap.forEach { (key, value) ->
                trackProgressWith(perFileTrackers[key]!!)
                upload(key, value)
            }
        } finally {
            // Runs even when an upload throws, so the shell never keeps pointing at a per-file
            // sub-task.
            trackProgressWith(oldTracker)
        }
    }

    override fun build(shell: Shell) {
        // baseURL is used without a null check elsewhere, so a missing move-from (null on the
        // right) never matches here.
        if (config.baseURL == config.moveFrom?.baseURL) {
            throw UserError("The values of `app.site.base-url` and `app.site.move-from.base-url` must not be the same.")
        }
        // build only runs when copy-to is set, so a missing move-from cannot cause a false match
        // here either.
        if (config.copyTo == config.moveFrom?.copyTo) {
            throw UserError("The values of `app.site.copy-to` and `app.site.move-from.copy-to` must not be the same.")
        }
        // Only the main site asks for the range-request check. The old site passes false.
        uploadSite(shell, site.result, config, true, "app.site")

        // Upload old site if specified
        val oldSite = oldSite
        if (oldSite != null) {
            // If an old site task exists while move-from is absent, moveFrom!! throws.
            if (config.moveFrom!!.copyTo == null) {
                PrintUtils.warnOnce(
                    MimeTypedString.markdown("You haven't specified a value for `app.site.move-from.copy-to`. You can run `conveyor make old-site` and copy files to the old site manually.")
                )
            } else {
                uploadSite(shell, oldSite.result, config.moveFrom!!, false, "app.site.move-from")
            }
        }
    }

    /**
     * The range check runs only for the S3 and generic routes. checkRangeSupport always probes the
     * class's own config.baseURL, not the config passed in here.
     */
    private fun uploadSite(shell: Shell, source: Path, config: DownloadSiteInfo, shouldCheckRangeSupport: Boolean, configPath: String) {
        // For the main site, task availability guarantees this value. For the old site, build
        // checks it before calling.
        val dest = config.copyTo!!
        // splitFilesByVolatility returns volatiles first, so the order of this destructuring must
        // match it.
        val (volatiles, stables) = splitFilesByVolatility(source)
        if (dest.startsWith(GITHUB_SCHEME)) {
            uploadToGitHub(source, dest, shell, stables, volatiles, config, configPath)
        } else if (dest.startsWith(S3_SCHEME)) {
            uploadToS3(dest, shell, stables, volatiles, config, configPath)
            if (shouldCheckRangeSupport) {
                checkRangeSupport()
            }
        } else {
            uploadGeneric(dest, shell, stables, volatiles)
            if (shouldCheckRangeSupport) {
                checkRangeSupport()
            }
        }
    }

    /**
     * Files are copied into the same relative folder under the destination. For example,
     * source/a/b/x.html has folder "a/b" and goes to "./a/b/", while a top-level file goes to
     * "./".
     */
    private fun uploadGeneric(copyTo: String, shell: Shell, stables: Map<Path, String>, volatiles: Map<Path, String>) {
        try {
            Shell.at(copyTo).use { destination ->
                fun Shell.upload(path: Path, folder: String) {
                    cp(path, if (folder.isEmpty()) "./" else "./$folder/")
                }

                // The destination shell reports to the caller's tracker, so uploadFiles builds its
                // combiner there.
                destination.trackProgressWith(shell.progressTracker)
                try {
                    destination.uploadFiles(stables, "Copying stable files") { path, folder -> upload(path, folder) }
                    destination.uploadFiles(volatiles, "Copying volatile files") { path, folder -> upload(path, folder) }
                } catch (e: UserError) {
                    throw e
                } catch (e: IOException) {
                    throw UserError(e)
                }
            }
        } catch (e: ShellLoginFailedException) {
            // A failed login becomes a user-facing error with the shell's own message.
            throw UserError(e.message!!)
        }
    }

    private fun uploadToS3(copyTo: String, shell: Shell, stables: Map<Path, String>, volatiles: Map<Path, String>, config: DownloadSiteInfo, configPath: String) {
        // Missing S3 settings are reported with the config key that must be filled in.
        if (config.s3 == null) {
            throw UserError("Releasing to AWS S3 requires region and credentials configuration at key `$configPath.s3`. Please see https://conveyor.hydraulic.dev/redir/publishing-to-amazon-s3 to learn more.")
        }
        val options = config.s3!!
        S3Client.builder()
            .region(Region.of(options.region))
            .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(options.accessKeyId, options.secretAccessKey)))
            .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
            .apply {
                // The endpoint is overridden only when one is configured, for example for an
                // S3-compatible service.
                if (options.endpoint != null) endpointOverride(options.endpoint)
            }
            .build()
            .use { s3 ->
                val bucketAndPath = copyTo.removePrefix(S3_SCHEME).removeSuffix("/")
                // Example: "s3:my-bucket/releases/app/" gives "my-bucket/releases/app" after
                // trimming, bucket "my-bucket", sub-folder "releases/app" and prefix
                // "releases/app/". Plain "s3:my-bucket" gives an empty sub-folder and no prefix.
                val bucketName = bucketAndPath.substringBefore("/")
                UserError.verify(bucketName.isNotEmpty(),
                    "No bucket defined for uploading to S3. The value of `$configPath.copy-to` " +
                            "must be in the format \"s3:BUCKET/PATH\" (got \"$copyTo\").")
                val subFolder = bucketAndPath.substringAfter("/", "")
                val pathPrefix = if (subFolder.isNotEmpty()) "$subFolder/" else ""

                fun Shell.upload(path: Path, folder: String) {
                    // The object key is the prefix, then the folder, then the file name. For
                    // example, prefix "releases/", folder "debian" and file Packages give
                    // "releases/debian/Packages".
                    val subPath = (if (folder.isEmpty()) "" else ("$folder/")) + path.name
                    // S3 compares the Base64 MD5 in Content-MD5 with the bytes it receives and
                    // rejects the object if they differ.
                    val md5 = Base64.getEncoder().encodeToString(path.digestToByteArray("MD5"))
                    val size = Files.size(path)
                    val request = PutObjectRequest.builder()
                        .bucket(bucketName)
                        .key(pathPrefix + subPath)
                        .contentType(mimeTypeFor(subPath))
                        .contentMD5(md5)
                        .build()
                    try {
                        // progressTracker here is the per-file sub-task set by uploadFiles, so S3
                        // bytes count toward that file.
                        inputStreamWithProgress(path, progressTracker).use { stream ->
                            s3.putObject(request, RequestBody.fromInputStream(stream, size))
                        }
                    } catch (e: UserError) {
                        throw e
                    } catch (e: S3Exception) {
                        throw UserError(e)
                    }
                }

                // The caller's shell is used only for progress tracking. Stable files go up before
                // volatile ones.
                shell.uploadFiles(stables, "Copying stable files") { path, folder -> upload(path, folder) }
                shell.uploadFiles(volatiles, "Copying volatile files") { path, folder -> upload(path, folder) }
            }
    }

    /** Only used for GitHub JSON error messages handling. */
    class GHError(e: HttpException) {
        val message: String
        val errors: List<String>

        /**
         * A message that is not JSON is logged and treated like a missing body, so the error still
         * gets a readable fallback text.
         */
        init {
            val json = try {
                e.message?.let { Json.parseToJsonElement(it).jsonObject }?.toMap()
            } catch (e: SerializationException) {
                Logger.error(e) { "Failed to deserialize JSON" }
                null
            }
            // Falls back to the status code and raw text when there is no JSON "message" field.
            message = json?.get("message")?.jsonPrimitive?.content ?: "HTTP error ${e.responseCode}: ${e.message}"
            // Each entry gives its own "message" if present. Otherwise it gives "resource [field
            // ]code", with underscores in code turned into spaces. For example,
            // {"resource":"Release","field":"tag_name","code":"already_exists"} gives "Release
            // tag_name already exists". An entry missing resource or code gives nothing, and a
            // missing "errors" gives an empty list.
            errors = json?.get("errors")?.jsonArray?.flatMap { element ->
                val errorObject = element.jsonObject.toMap()
                val errorMessage = errorObject["message"]?.jsonPrimitive?.content
                errorMessage?.let { listOf(it) } ?: run {
                    val resource = errorObject["resource"]?.jsonPrimitive?.content
                    val field = errorObject["field"]?.jsonPrimitive?.content
                    val message = errorObject["code"]?.jsonPrimitive?.content?.replace("_", " ")
                    if (resource != null && message != null) {
                        listOf("$resource ${if (field != null) "$field " else ""}$message")
                    } else emptyList<String>()
                }
            }.orEmpty()
        }

        /**
         * For example: "Validation Failed. Causes: Release tag_name already exists".
         */
        override fun toString(): String {
            return buildString {
                append(message)
                if (errors.isNotEmpty()) {
                    append(". Causes: ")
                    append(errors.joinToString(", "))
                }
            }
        }
    }

    private fun uploadToGitHub(source: Path, copyTo: String, shell: Shell, stables: Map<Path, String>, volatiles: Map<Path, String>, config: DownloadSiteInfo, configPath: String) {
        if (config.github == null) {
            throw UserError("Releasing to GitHub requires an OAuth token. Please set it in your config at key `$configPath.github.oauth-token`.")
        }
        val options = config.github!!
        val properties = Properties()
        properties["oauth"] = options.oauthToken
        // The system property conveyor.github-api can point the client at a different API
        // endpoint.
        properties["endpoint"] = System.getProperty("conveyor.github-api") ?: "https://api.github.com"

        val repo = copyTo.removePrefix(GITHUB_SCHEME)
        if (!repo.contains("/")) {
            throw UserError(
                "The GitHub repository name has to be in the format 'user/repository' (was '$repo')."
            )
        }

        // limit = 2 keeps any further slashes in name. Owner and name are used only for the GitHub
        // Pages link.
        val (owner, name) = repo.split("/", limit = 2)
        try {
            val github = GitHubBuilder.fromProperties(properties).build()
            val repository = github.getRepository(repo)
            // Re-releasing a tag is refused before anything is created.
            if (repository.getReleaseByTagName(gitHubTag) != null) {
                throw UserError("There is already a GitHub Release of $repo for version $gitHubTag. If you need to re-release it, please delete it from GitHub.")
            }
            // The release, which may be a draft, is created before any asset upload. A failure
            // later therefore leaves a partly filled release.
            val release = repository.createRelease(gitHubTag)
                .name(gitHubTag)
                .body("$displayName v$gitHubTag")
                .draft(options.draft)
                .create()
            val pagesFileExtensions = arrayOf(".png", ".svg", ".html")
            // Entries from shell.ls(source) ending in .png, .svg or .html become branch content.
            // Everything else becomes a release asset.
            val (pages, files) = shell.ls(source).partition { pagePath ->
                val fileName = pagePath.fileName.toString()
                pagesFileExtensions.any { fileName.endsWith(it) }
            }
            // Only asset files are kept from the stable and volatile maps. This drops pages and
            // any file that shell.ls did not list.
            val filesSet = files.toSet()
            val totalUploadSize = files.sumOf { Files.size(it) }
            // One progress report covers all assets. upload moves its starting point forward after
            // each file.
            var progressReport = ProgressReport.create("Uploading files to release", totalUploadSize, 0L, ProgressReport.Units.BYTES)

            // Assets are named by file name alone, so folders are flattened. For example, with
            // assets of 10 and 30 bytes, the second upload starts its progress at 10 of 40.
            fun upload(file: Path) {
                val assetName = file.fileName.toString()
                val mimeType = mimeTypeFor(assetName)
                Files.newInputStream(file).buffered().use { stream ->
                    release.uploadAsset(assetName, withProgress(stream, shell.progressTracker, progressReport), mimeType)
                }
                progressReport = progressReport.withIncremented(Files.size(file))
            }

            shell.uploadFiles(stables.filterKeys { it in filesSet }, "Uploading stable files") { file, _ -> upload(file) }
            shell.uploadFiles(volatiles.filterKeys { it in filesSet }, "Uploading volatile files") { file, _ -> upload(file) }
            // Pages are published only when there are any and a pages branch is configured.
            if (pages.isNotEmpty() && options.pagesBranch.isNotEmpty()) {
                val siteTracker = shell.progressTracker
                val siteTaskName = "Updating site"
                try {
                    // The finally block always reports this indeterminate step as 1 of 1, so it
                    // ends even on failure.
                    siteTracker?.report(ProgressReport.createIndeterminate(siteTaskName))
                    val (ref, tree) = try {
                        val ref = repository.getRef("heads/" + options.pagesBranch)
                        ref to repository.createTree().baseTree(ref.`object`.sha)
                    } catch (e: GHFileNotFoundException) {
                        val ref = repository.getRef("heads/" + repository.defaultBranch)
                        repository.createRef("refs/heads/" + options.pagesBranch, ref.`object`.sha) to repository.createTree()
                    }

                    pages.forEach { key ->
                        val name = key.fileName.toString()
                        val content = Files.readAllBytes(key)
                        // Files are added as non-executable blobs at the tree root. With a base
                        // tree, files of the same name are replaced and other files are kept.
                        tree.add(name, content, false)
                    }

                    val createdTree = tree.create()
                    val commit = repository.createCommit()
                        .tree(createdTree.sha)
                        .message("Publish version $gitHubTag")
                        .parent(ref.`object`.sha).create()
                    // The commit's parent is the branch tip read above, and the branch is then
                    // moved to the new commit.
                    ref.updateTo(commit.getSHA1())
                } finally {
                    siteTracker?.report(ProgressReport.create(siteTaskName, 1, 1))
                }
                // A download link to the owner's GitHub Pages site is appended to the release
                // body.
                release.update().body(release.body + "\n" + "[Download](https://$owner.github.io/$name/download.html)").update()
            }
        } catch (e: GHFileNotFoundException) {
            Logger.error(e)
            throw UserError("GitHub repository '$repo' not found. Please make sure it exists before making a release. If it's a private repository, check that the OAUTH token has read/write permission on the repository contents.")
        } catch (e: GHException) {
            Logger.error(e)
            throw UserError("Error interacting with GitHub.", e)
        } catch (e: HttpException) {
            Logger.error(e)
            // GHError pulls GitHub's JSON message and error causes out of the HTTP exception's
            // text.
            throw UserError("Error interacting with GitHub: ${GHError(e)}")
        }
    }

    /** Splits the files under [source] into volatile and stable groups, each mapping a file to its folder relative to [source]. */
    private fun splitFilesByVolatility(source: Path): Pair<Map<Path, String>, Map<Path, String>> {
        val volatiles = HashMap<Path, String>()
        val stables = HashMap<Path, String>()
        // Walks the whole tree recursively and records regular files only.
        Files.walk(source.verifyIsExistingDirectory()).forEach {
            if (it.isDirectory()) return@forEach
            // The folder is the parent path relative to source: "" for top-level files and "a/b"
            // for source/a/b/x.
            val folder = it.relativeTo(source).parent?.toString() ?: ""
            if (isVolatile(it.name)) {
                volatiles[it] = folder
            } else {
                stables[it] = folder
            }
        }
        return volatiles to stables
    }

    /** Check does the server hosting the site support HTTP range requests? */
    private fun checkRangeSupport() {
        // Probes metadata.properties on the main site with a HEAD request.
        val url = config.baseURL.resolve("metadata.properties")
        try {
            val res = HTTP.head(url)
            if (res.statusCode() != 200) {
                // If siteCheckFailure returns, the header check below still runs on the same
                // response.
                RemoteSiteCheckTask.siteCheckFailure(HTTPException(res.statusCode(), url, res.body()), config.consistencyChecks, "Unable to check site after upload.")
            }
            val accepts = res.headers().firstValue("Accept-Ranges")
            // A missing Accept-Ranges header and the value "none" are both treated as no range
            // support.
            if (accepts.isEmpty || accepts.get() == "none") {
                RemoteSiteCheckTask.siteCheckFailure(null, config.consistencyChecks, """
                    |The download site does not support range requests. Please see https://conveyor.hydraulic.dev/redir/http-range-requests to learn more.
                    """.trimMargin()
                )
            }
        } catch (e: UserError) {
            // A UserError propagates unchanged. Any other failure, such as a network error, goes
            // through siteCheckFailure.
            throw e
        } catch (e: Exception) {
            RemoteSiteCheckTask.siteCheckFailure(e, config.consistencyChecks, "Unable to check site after upload.")
        }
    }

    /**
     * Names ending in one of these archive or package suffixes count as stable. All others are
     * volatile, for example "app.zip" is stable while "metadata.properties" and "download.html"
     * are volatile.
     */
    private fun isVolatile(name: String): Boolean {
        val stableSuffixes = setOf(".tar.gz", ".zip", ".msix", ".deb", ".delta")
        return stableSuffixes.none { name.endsWith(it) }
    }

    private fun mimeTypeFor(name: String): String {
        // A name without a dot yields the whole name as the extension. That falls to the else
        // branch, which gives text/plain only for names exactly equal to InRelease, Packages or
        // Release.
        val extension = name.substringAfterLast(".")
        return when (extension) {
            "html" -> "text/html"
            "msix" -> "application/msix"
            "appinstaller" -> "application/appinstaller"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "rss" -> "application/rss+xml"
            "properties" -> "text/plain"
            else -> if (setOf("InRelease", "Packages", "Release").contains(name)) "text/plain" else "application/octet-stream"
        }
    }
}
