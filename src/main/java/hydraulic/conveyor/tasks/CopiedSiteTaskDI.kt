package hydraulic.conveyor.tasks

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.factory.tasks.BuildTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `CopiedSiteTask$DI` {
    @JvmStatic
    fun build(builder: Builder) {
        if (builder.isAddBeanFor(CopiedSiteTask::class.java, BuildTask::class.java)) {
            builder.register(
                CopiedSiteTask(
                    builder.get(SiteTask::class.java, "!site"),
                    builder.get(SiteConfig::class.java, "!config"),
                    builder.get(AppConfig::class.java, "!appConfig"),
                    builder.getNullable(OldSiteTask::class.java, "!oldSite")
                )
            )
        }
    }
}
