package hydraulic.conveyor.tasks

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import java.lang.reflect.Type
import java.util.Properties

import kotlin.Result

@Generated("io.avaje.inject.generator")
object `DownloadOldSiteMetadataTask$DI` {
    @JvmStatic
    fun build(builder: Builder) {
        if (builder.isAddBeanFor(DownloadOldSiteMetadataTask::class.java,
                AbstractDownloadMetadataTask::class.java,
                TYPE_BuildTaskWithResultResultProperties,
                BuildTask::class.java,
                Summarizable::class.java)
        ) {
            builder.register(DownloadOldSiteMetadataTask(builder.get(AppConfig::class.java, "!appConfig")))
        }
    }

    @JvmField
    val TYPE_BuildTaskWithResultResultProperties: Type =
        object : GenericType<BuildTaskWithResult<Result<Properties>>>() {}.type()
}
