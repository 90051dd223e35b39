package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitecture
import dev.progress4j.api.ProgressReport

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AppTypeHelper
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.DiskCacheable

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

import java.lang.reflect.Type

@Generated("io.avaje.inject.generator")
object `SigningInfoPlistTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(
        *arrayOf<Type>(SigningInfoPlistTask::class.java, CachedBuildTask::class.java,
            BuildTaskWithResult::class.java, BuildTask::class.java,
            Summarizable::class.java, ProgressReport.Trackable::class.java,
            Gettable::class.java, DiskCacheable::class.java))
    ) {
      builder.register(SigningInfoPlistTask(
          builder.get(ConveyorBuildContext::class.java, "!build"),
          builder.get(AppConfig::class.java, "!appConfig"),
          builder.get(AppTypeHelper::class.java, "!appTypeHelper"),
          builder.get(BaseConfiguredInputsTask::class.java,
              "!baseConfiguredInputs"),
          builder.get(CPUArchitecture::class.java, "!cpu")))
    }
  }

}
