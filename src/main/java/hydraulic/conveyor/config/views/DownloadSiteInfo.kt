package hydraulic.conveyor.config.views

import dev.hydraulic.types.machines.CPUArchitecture
import java.net.URI

/** A download site: where it is served from, and where files are copied to. */
interface DownloadSiteInfo {
    val baseURL: URI
    val copyTo: String?
    val github: SiteConfig.GitHubOptions?
    val s3: SiteConfig.S3Options?

    fun appcastURL(cpu: CPUArchitecture): URI = baseURL.resolve("appcast-${cpu.identifier}.rss")

    fun packagesDirectoryURL(name: String): URI = baseURL.resolve(name)
}
